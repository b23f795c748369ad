package kotlinx.android.synthetic.main.activity_create_device

import android.app.Activity
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renbevia.smartplus.R

/**
 * The views of layout activity_create_device that AddDeviceActivity reads by id, in place of the
 * retired synthetic accessors: each looks its view up on every read.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.relative_proxy_indicator: RelativeLayout get() = findViewById(R.id.relative_proxy_indicator)
val Activity.addDeviceContainer: RelativeLayout get() = findViewById(R.id.addDeviceContainer)
val Activity.progressBarAddDevice: ProgressBar get() = findViewById(R.id.progressBarAddDevice)
val Activity.swipeContainer: SwipeRefreshLayout get() = findViewById(R.id.swipeContainer)
val Activity.recyclerViewDevices: RecyclerView get() = findViewById(R.id.recyclerViewDevices)
