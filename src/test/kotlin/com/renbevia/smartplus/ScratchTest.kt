package com.renbevia.smartplus

import android.content.pm.PackageManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    @Test
    fun scratch() {
        val app = AppFixture.app
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        println("DBG pkg=${app.packageName} proc=${app.applicationInfo.processName} providers=${info.providers?.map { it.name + "/" + it.processName + "/" + it.enabled }}")
        println("DBG state=${androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.currentState}")
        println("DBG cr=${app.contentResolver.acquireContentProviderClient("com.renbevia.smartplus.eu.lifecycle-process")}")
    }
}
