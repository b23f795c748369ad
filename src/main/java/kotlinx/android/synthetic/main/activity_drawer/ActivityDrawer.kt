// Accessors of layout activity_drawer's views, in the form the retired kotlin-android-extensions
// plugin generated them (kotlinx.android.synthetic.main.activity_drawer.*), for HomeActivity.
package kotlinx.android.synthetic.main.activity_drawer

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.renbevia.smartplus.R

/**
 * Each getter searches the activity's current view tree on every read and keeps nothing, so code
 * that touches one view many times can hold it in a local. The result is cast to the declared
 * class, so a view of another class under that id fails when it is read.
 */
val Activity.btn_status_indicator: Button get() = findViewById(R.id.btn_status_indicator)
val Activity.buttonAddRoom: Button get() = findViewById(R.id.buttonAddRoom)
/**
 * Typed only as View, so callers reach just the View members of whatever class the layout uses at
 * this id.
 */
val Activity.cvEmptyHomeScreen: View get() = findViewById(R.id.cvEmptyHomeScreen)
val Activity.drawerLayoutHome: DrawerLayout get() = findViewById(R.id.drawerLayoutHome)
val Activity.img_status_indicator: ImageView get() = findViewById(R.id.img_status_indicator)
val Activity.navigationView: NavigationView get() = findViewById(R.id.navigationView)
val Activity.recyclerViewRooms: RecyclerView get() = findViewById(R.id.recyclerViewRooms)
/**
 * The same name and id are declared in other layout packages too, so an activity that star-imports
 * two of these packages gets an ambiguity error where it uses this name.
 */
val Activity.relative_proxy_indicator: RelativeLayout get() = findViewById(R.id.relative_proxy_indicator)
val Activity.routinesRecyclerView: RecyclerView get() = findViewById(R.id.routinesRecyclerView)
val Activity.swipeContainer: SwipeRefreshLayout get() = findViewById(R.id.swipeContainer)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tvRoomCount: TextView get() = findViewById(R.id.tvRoomCount)
val Activity.upload_cloud_img: ImageView get() = findViewById(R.id.upload_cloud_img)
