/*
 * Checks that an expired cloud session logs the user out. It signs in through to Home, moves the
 * main looper's clock past the session's life and makes one cloud call. It then expects the expiry
 * toast, a start of OnBoarding that clears the task, an empty user_id and an empty stored access
 * token.
 */
package com.renbevia.smartplus

import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.preference.PreferenceManager
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.room.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** An expired cloud session logs the user out, wherever the app is. */
@RunWith(RobolectricTestRunner::class)
class ThinCloudTokenManagerTest {

    @Test
    fun anExpiredTokenLogsOutToOnBoardingWithItsMessage() {
        // Android starts the manifest's providers with the process; Robolectric leaves them out.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // Makes and verifies the account, signs it in, and runs Welcome through to Home.
        AppFixture.home("tom@example.com")
        AppFixture.idle(61 * 60 * 1000L) // the cloud's sessions last an hour
        // Time alone changes nothing; a cloud call is what meets the expired token. Its answers
        // are not checked.
        ThinCloudManager.getUser(AppFixture.Answers())
        val expired = AppFixture.app.getString(R.string.access_token_expired)
        assertTrue(AppFixture.until { ShadowToast.getTextOfLatestToast() == expired })
        // Gives the main looper time for the logout to carry on after the toast.
        AppFixture.idle(3000)
        // FLAG_ACTIVITY_CLEAR_TASK leaves OnBoarding as the only activity in its task.
        assertTrue(StartSteps.started(OnBoardingActivity::class.java).flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The user_id entry is set to an empty string rather than removed, and the single local
        // user row stays but with an empty token.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(AppFixture.app).getString("user_id", null))
        assertEquals("", AppDatabase.instance.userDao.users.single().accessToken)
    }
}
