package com.renbevia.smartplus

import android.content.Context
import android.os.StrictMode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.evbenia.meshenginelib.MeshEngineConfig
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.renbevia.smartplus.cloud.MeshServiceScheduler
import com.renbevia.smartplus.cloud.ThinCloudInitialiser
import com.renbevia.smartplus.di.components.DaggerApplicationComponent
import com.renbevia.smartplus.meshmanagement.MeshEngine
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.renbevia.smartplus.utils.ActivityStackManager
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import io.fabric.sdk.android.Fabric
import javax.inject.Inject
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SmartPlusApplication : MultiDexApplication(), HasAndroidInjector, LifecycleObserver {

    @Inject
    lateinit var dispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    val meshNavigator: MeshEngine
        get() {
            return MeshEngineManager.shared.mEngine
        }

    @Inject
    lateinit var firebaseJobDispatcher: FirebaseJobDispatcher
    val firebaseDispatcher: FirebaseJobDispatcher
        get() {
            return firebaseJobDispatcher
        }

    override fun onCreate() {
        super.onCreate()
        // Set first so that the init steps below can use appContext.
        appContext = this

        ActivityStackManager.init(this)

        //Initializing Fabric for crash logs
        Fabric.with(appContext, Crashlytics())

        //reset MeshCoreInit Count to zero
        appContext.getSharedPreferences("telink_shared", Context.MODE_PRIVATE).edit()
            .putInt("com.telink.bluetooth.light.meshcoreinitcount", 0).apply()

        // The engine must exist before MeshEngineManager.shared is first read.
        TLMeshEngine.init(this, MeshEngineConfig.Builder().build())

        // Touch the engine so it is created early
        MeshEngineManager.shared.mEngine

        // Must run before the observer is added below. addObserver can send ON_RESUME at once, and
        // that handler reads the lateinit firebaseJobDispatcher.
        DaggerApplicationComponent.builder().application(this).build().inject(this)

        //Initializing application life cycle observe
        val lifecycleOwner = ProcessLifecycleOwner.get()
        lifecycleOwner.lifecycle.addObserver(this)
        // An expired session (the cloud answers 401) logs out and returns to OnBoarding from
        // whichever screen is open, once the app is in front.
        ThinCloudTokenManager.instance.register(lifecycleOwner)

        ThinCloudInitialiser(this).initialise()

        Utility.setInternalMeshFolderPath(this)

        /**
         * Firebase remote config setup
         */
        var remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        //1. Set default values
        val defaultValues = HashMap<String, Any>()

        defaultValues["update_required"] = false
        defaultValues["force_update_msg"] = "App update available"
        defaultValues["force_update_required"] = false
        defaultValues["force_update_current_version"] = "1.0"
        defaultValues["force_update_store_url"] =
            "https://play.google.com/store/apps/details?id=com.renbevia.smartplus"

        // These defaults apply until fetched values are activated.
        remoteConfig.setDefaultsAsync(defaultValues)

        //2. Fetch the remote config values (cache expires after 60 seconds), then activate them
        remoteConfig.fetch(60).addOnCompleteListener {
            remoteConfig.fetchAndActivate()
        }

        var builder: StrictMode.VmPolicy.Builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()

        // The log file is set up before recordingProLog runs.
        FileWrite.instance.initFile()
        recordingProLog()

    }

    /**
     * dagger-android injects Android components through this.
     */
    override fun androidInjector(): AndroidInjector<Any> {
        return dispatchingAndroidInjector
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResume() {
        // Cancels the scheduled job tagged with the MeshServiceScheduler class name while the app
        // is in the foreground.
        firebaseJobDispatcher.cancel(MeshServiceScheduler::class.java.name)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onApplicationStop() {

    }

    /**
     * Starts the production log: recordingProLogLoop has ProductionLogManager copy this process's
     * logcat lines to a file, and starts it again 10 s after logcat's stream ends. Where logcat
     * cannot be started, RecordingProLogExceptionHandler logs why and the loop ends.
     */
    fun recordingProLog() {
        GlobalScope.launch(RecordingProLogExceptionHandler(CoroutineExceptionHandler)) {
            recordingProLogLoop()
        }
    }

    companion object {

        /**
         * Reading this before onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
    }
}
