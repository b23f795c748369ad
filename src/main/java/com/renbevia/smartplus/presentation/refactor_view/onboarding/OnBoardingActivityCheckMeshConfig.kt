package com.renbevia.smartplus.presentation.refactor_view.onboarding

import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.meshmanagement.MeshConfigManager
import timber.log.Timber

/**
 * Body of OnBoardingActivity.checkMeshConfig: reads the mesh config from the server (or its cached
 * copy) and, when it names a newer Android app than this build, offers it; an upgrade type other
 * than 0 makes the offer forced. A missing config or any failure is only logged.
 */
internal suspend fun checkMeshConfigBody(activity: OnBoardingActivity) {
    try {
        val meshConfig = MeshConfigManager.requestMeshConfig()
        if (meshConfig == null) {
            Timber.e("checkMeshConfig get null data from server")
            return
        }
        if (meshConfig.targetVersionAndroid > BuildConfig.VERSION_CODE) {
            activity.showNewAppSuggestion(meshConfig.targetAppUpgradeType != 0, meshConfig)
        }
    } catch (exception: Exception) {
        Timber.e(exception, exception.localizedMessage)
    }
}
