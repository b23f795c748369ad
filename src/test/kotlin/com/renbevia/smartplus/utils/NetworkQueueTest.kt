package com.renbevia.smartplus.utils

import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.presentation.refactor_view.home.CreateRoomViewModel
import okhttp3.ResponseBody
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import retrofit2.Response

/** The network's uploads to the cloud, one job at a time, across an expired session. */
@RunWith(RobolectricTestRunner::class)
class NetworkQueueTest {

    /** The network file the cloud holds, or null. */
    private fun uploaded(): String? {
        val answers = AppFixture.Answers()
        ThinCloudManager.getNetworkFile("meshNetwork", answers)
        AppFixture.until { "getNetworkFile" in answers.success }
        @Suppress("UNCHECKED_CAST")
        return (answers.success["getNetworkFile"] as Response<ResponseBody>?)?.body()?.string()
    }

    @Test
    fun afterAnUploadMetTheExpiredTokenTheNextSignInUploadsAgain() {
        // Android starts the manifest's providers with the process; Robolectric leaves them out.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val email = "ida@example.com"
        AppFixture.home(email)
        AppFixture.idle(61 * 60 * 1000L) // the cloud's sessions last an hour
        CreateRoomViewModel().addNewGroup("Den")
        val expired = AppFixture.app.getString(R.string.access_token_expired)
        check(AppFixture.until { ShadowToast.getTextOfLatestToast() == expired })
        AppFixture.idle(3000)
        AppFixture.signIn(email)
        AppFixture.welcomeToHome()
        CreateRoomViewModel().addNewGroup("Study")
        assertTrue(AppFixture.until { uploaded()?.contains("Study") == true })
    }
}
