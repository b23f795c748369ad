/*
 * Signs a fresh account in through AppFixture.home, opens the profile from the drawer header's
 * rlProfile view and exercises its save button twice. A blank first name must set the field's
 * error and leave the local user row without a first name. A full name must then reach the local
 * row and, read back through ThinCloudManager.getUser, the cloud.
 */
package com.renbevia.smartplus.presentation.refactor_view.profile

import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.yonomi.thincloud.tcsdk.thincloud.models.User
import com.google.android.material.navigation.NavigationView
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.presentation.refactor_view.opened
import com.renbevia.smartplus.room.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

/** The profile opened from the drawer header: its name changed locally and in the cloud. */
@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    @Test
    fun nameChangeReachesTheLocalRowAndTheCloud() {
        val email = "profile@example.com"
        val home = AppFixture.home(email)
        home.get().findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<View>(R.id.rlProfile).performClick()
        val profile = opened(ProfileActivity::class.java).get()
        assertEquals(email, profile.findViewById<TextView>(R.id.textViewEmail).text.toString())
        // A lambda, so each call queries the user DAO afresh and the waits below see later writes;
        // first throws if no row has this email.
        val row = { AppDatabase.instance.userDao.getUsers().first { it.email == email } }
        // Without a first name nothing is sent and the field says why.
        profile.findViewById<EditText>(R.id.editFirstName).setText(" ")
        profile.findViewById<View>(R.id.buttonSaveProfile).performClick()
        AppFixture.idle(500)
        assertNotNull(profile.findViewById<EditText>(R.id.editFirstName).error)
        assertTrue(row().firstName.isNullOrEmpty())
        profile.findViewById<EditText>(R.id.editFirstName).setText("Anna")
        profile.findViewById<EditText>(R.id.editLastName).setText("Berg")
        profile.findViewById<View>(R.id.buttonSaveProfile).performClick()

        // The result of until is not checked: if the row never changes within ten seconds, the
        // assertEquals below is what fails.
        AppFixture.until { row().firstName == "Anna" }
        assertEquals("Anna Berg", "${row().firstName} ${row().lastName}")
        val answers = AppFixture.Answers()
        ThinCloudManager.getUser(answers)
        AppFixture.until { "getUser" in answers.success }
        // The answer is stored as the raw Retrofit Response, hence the cast; the cloud keeps first
        // and last names joined by two dollar signs.
        @Suppress("UNCHECKED_CAST")
        assertEquals("Anna\$\$Berg", (answers.success["getUser"] as Response<User>).body()!!.name())
    }
}
