/*
 * Registers the activities that dagger.android may inject. For each listed method, Dagger
 * generates a small subcomponent and an injector factory, keyed by the returned activity class,
 * into the map that AndroidInjectionModule collects on ApplicationComponent. When an activity is
 * injected at runtime, that map is looked up by the activity's class, and the matching factory
 * creates a subcomponent that fills the activity's injected members. These subcomponents list no
 * modules of their own, so an activity can only receive bindings from the application graph, such
 * as the singleton Context, AnalyticsManager, FirebaseJobDispatcher and BleWrapper.
 */
package com.renbevia.smartplus.di.modules

import com.renbevia.smartplus.presentation.refactor_view.about.AboutActivity
import com.renbevia.smartplus.presentation.refactor_view.adddevice.AddDeviceActivity
import com.renbevia.smartplus.presentation.refactor_view.applehomekit.AppleHomeKitActivity
import com.renbevia.smartplus.presentation.refactor_view.firmware.FirmwareUpdateActivity
import com.renbevia.smartplus.presentation.refactor_view.home.CreateRoomActivity
import com.renbevia.smartplus.presentation.refactor_view.home.HomeActivity
import com.renbevia.smartplus.presentation.refactor_view.home.MeshRepairActivity
import com.renbevia.smartplus.presentation.refactor_view.node.NodeActivity
import com.renbevia.smartplus.presentation.refactor_view.onboarding.MoreSpeakerActivity
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome.GoogleHomeActivity
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesActivity
import com.renbevia.smartplus.presentation.refactor_view.profile.ProfileActivity
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity
import com.renbevia.smartplus.presentation.refactor_view.routine.RoutineDetailActivity
import com.renbevia.smartplus.presentation.refactor_view.routine.RoutineTaskActivity
import com.renbevia.smartplus.presentation.refactor_view.routine.RoutineTaskDetailActivity
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity

import dagger.Module
import dagger.android.ContributesAndroidInjector

@Module
abstract class ActivityModule {

    /**
     * An activity that is injected but not listed here has no factory in the map, and its
     * injection fails at runtime with an error saying no injector factory is bound for that class.
     */
    @ContributesAndroidInjector
    abstract fun bindOnBoardingActivity(): OnBoardingActivity

    @ContributesAndroidInjector
    abstract fun bindMoreSpeakerActivity(): MoreSpeakerActivity

    @ContributesAndroidInjector
    abstract fun bindLoginActivity(): LoginActivity

    @ContributesAndroidInjector
    abstract fun bindWelcomeActivity(): WelcomeActivity

    @ContributesAndroidInjector
    abstract fun bindHomeActivity(): HomeActivity

    @ContributesAndroidInjector
    abstract fun bindGoogleHomeActivity(): GoogleHomeActivity

    @ContributesAndroidInjector
    abstract fun bindAppleHomeKitActivity(): AppleHomeKitActivity

    @ContributesAndroidInjector
    abstract fun bindCreateRoomActivity(): CreateRoomActivity

    @ContributesAndroidInjector
    abstract fun bindAddDeviceActivity(): AddDeviceActivity

    @ContributesAndroidInjector
    abstract fun bindFirmwareUpdateActivity(): FirmwareUpdateActivity

    @ContributesAndroidInjector
    abstract fun bindNodeActivity(): NodeActivity

    @ContributesAndroidInjector
    abstract fun bindMeshRepairActivity(): MeshRepairActivity

    @ContributesAndroidInjector
    abstract fun bindRoomActivity(): RoomActivity

    @ContributesAndroidInjector
    abstract fun bindRoutineTaskActivity(): RoutineTaskActivity

    @ContributesAndroidInjector
    abstract fun bindRoutineTaskDetailActivity(): RoutineTaskDetailActivity

    @ContributesAndroidInjector
    abstract fun bindRoutineDetailActivity(): RoutineDetailActivity

    @ContributesAndroidInjector
    abstract fun bindAboutActivity():AboutActivity

    @ContributesAndroidInjector
    abstract fun bindProfileActivity():ProfileActivity

    /**
     * Only the return type, RoutinesActivity, keys the generated binding. The method name plays no
     * part in the lookup, so it can differ from the class name without effect.
     */
    @ContributesAndroidInjector
    abstract fun bindPresetActivity():RoutinesActivity

}
