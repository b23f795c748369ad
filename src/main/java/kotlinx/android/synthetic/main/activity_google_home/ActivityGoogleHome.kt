/*
 * Extension properties on any Activity: they compile in every activity that imports this package,
 * but they find a view only when that activity's content was inflated from a layout holding these
 * ids.
 */
package kotlinx.android.synthetic.main.activity_google_home

import android.app.Activity
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renbevia.smartplus.R

/**
 * The views of layout activity_google_home that GoogleHomeActivity reads by id, in place of the
 * retired synthetic accessors: each looks its view up on every read.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * The drawer and create-device packages declare this name with the same id, so importing two of
 * them by star makes the name ambiguous.
 */
val Activity.relative_proxy_indicator: RelativeLayout get() = findViewById(R.id.relative_proxy_indicator)
val Activity.imgLogoEu: ImageView get() = findViewById(R.id.imgLogoEu)
val Activity.tvHeading: TextView get() = findViewById(R.id.tvHeading)
val Activity.tvHeadingNote: TextView get() = findViewById(R.id.tvHeadingNote)
/**
 * Each read finds the same WebView object while the layout stays set, so state set on it earlier
 * is still there on the next read.
 */
val Activity.webView_google: WebView get() = findViewById(R.id.webView_google)
val Activity.swipeContainer: SwipeRefreshLayout get() = findViewById(R.id.swipeContainer)
val Activity.recyclerViewGoogleHome: RecyclerView get() = findViewById(R.id.recyclerViewGoogleHome)
val Activity.imgViewGoogleHome: ImageView get() = findViewById(R.id.imgViewGoogleHome)
val Activity.txt_to_open_google_home: TextView get() = findViewById(R.id.txt_to_open_google_home)
val Activity.button_google_home: Button get() = findViewById(R.id.button_google_home)
val Activity.buttonHelp: Button get() = findViewById(R.id.buttonHelp)
