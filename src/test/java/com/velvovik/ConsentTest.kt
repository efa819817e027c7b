/*
 * Robolectric tests of the consent manager taken from ServiceLocator. Before each test, freshApp
 * resets the manager's singleton state. Each test then drives the manager either through
 * applyConfig and onDataReceived, or through presentFlow. It drains the main looper with idle() so
 * posted callbacks run, and clicks the dialogs that the shadows recorded. The assertions check the
 * ordered status codes that the flows' dismiss listeners received and whether any dialog was
 * shown. The last test reads IAB values that were written to the default SharedPreferences.
 */
package com.velvovik

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ConsentFlow
import com.velvovik.internal.ConfigData
import com.velvovik.internal.consent.ConsentPreferences
import com.velvovik.internal.impl.AdsManagerBuilder
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class ConsentTest {

    /**
     * Collects, in arrival order, every status passed to the dismiss listener of each flow made by
     * flow(). JUnit builds a new instance for each test, so the list starts empty every time.
     */
    private val statuses = ArrayList<Int>()
    /**
     * The manager is a shared singleton, so its fields outlive a test; freshApp in setUp resets
     * them.
     */
    private val manager = ServiceLocator.getConsentManager()

    private fun flow(enabled: Boolean = true) =
        ConsentFlow(enabled).setDismissListener { statuses += it }

    /**
     * Applies the flow through the builder, then feeds a config of the given type, then drains the
     * looper so that callbacks posted by the manager or the stubs have run before the caller
     * asserts.
     */
    private fun auto(flow: ConsentFlow, type: Int) {
        manager.applyConfig(AdsManagerBuilder().withConsentFlow(flow))
        manager.onDataReceived(ConfigData(type))
        idle()
    }

    /**
     * The !! fails the test if the latest dialog has no accept view, for example when no dialog of
     * that kind was shown.
     */
    private fun answerSimpleDialog() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cas_consent_accept)!!.performClick()
        idle()
    }

    @Before
    fun setUp() {
        freshApp()
        // Every test starts with test mode off; the UMP test turns it on only for the part that
        // should show the form.
        AdsSettings.Shared.testMode = false
    }

    @Test
    fun autoFlowPresentsSimpleDialogAndEndsWith3() {
        ServiceLocator.setActivity(resumedActivity())
        auto(flow(), 1)
        answerSimpleDialog()
        assertEquals(listOf(3), statuses)
        assertEquals(false, manager.isPresenting())
    }

    @Test
    fun configType0EndsWithoutDialog() {
        // The same config type runs twice, before and after IABTCF_gdprApplies is stored as 1; the
        // expected list [4, 5] ties the stored value to the changed status.
        auto(flow(), 0)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putInt("IABTCF_gdprApplies", 1).commit()
        // Clears ConsentPreferences.preferencesRef and the manager's fields before the second run.
        freshApp()
        auto(flow(), 0)
        assertEquals(listOf(4, 5), statuses)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun disabledFlowPresentsNothing() {
        ServiceLocator.setActivity(resumedActivity())
        auto(flow(false), 1)
        // A second config arriving while the flow is disabled must still present nothing and
        // report no status.
        manager.onDataReceived(ConfigData(1))
        idle()
        assertEquals(listOf<Int>(), statuses)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun secondPresentWhileShownGets13() {
        ServiceLocator.setActivity(resumedActivity())
        manager.presentFlow(flow(), false)
        // The second call comes before idle(), so it overlaps the first session; it alone is
        // expected to end at once with 13, while the first one shows its dialog and ends with 3
        // once answered.
        manager.presentFlow(flow(), false)
        idle()
        assertEquals(listOf(13), statuses)
        answerSimpleDialog()
        assertEquals(listOf(13, 3), statuses)
    }

    @Test
    fun requiredActivityFinishingOrDestroyedGets12() {
        val activity = resumedActivity()
        // The Activity is finishing before the flow is presented, and the test expects 12 with no
        // dialog.
        activity.finish()
        manager.presentFlow(flow().setActivity(activity), false)
        idle()
        assertEquals(listOf(12), statuses)
        // Destroyed while another Activity exists: the ended session is not run again on it
        val bound = Robolectric.buildActivity(Activity::class.java).setup()
        manager.presentFlow(flow().setActivity(bound.get()), false)
        idle()
        // A second resumed Activity exists when the bound one is destroyed; exactly one dialog
        // shown in total means the session was not moved to it.
        resumedActivity()
        bound.pause().stop().destroy()
        idle()
        assertEquals(listOf(12, 12), statuses)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun borrowedFlowWaitsForAnActivity() {
        // Neither the flow nor ServiceLocator has an Activity here, so nothing may appear until
        // one is resumed.
        manager.presentFlow(flow(), false)
        idle()
        assertNull(ShadowDialog.getLatestDialog())
        resumedActivity()
        idle()
        answerSimpleDialog()
        assertEquals(listOf(3), statuses)
    }

    @Test
    fun umpEndsWith3OnAnswerAnd4WhenNotRequired() {
        val activity: Activity = resumedActivity()
        // With test mode on, config type 2 brings up the UMP stub's AlertDialog; either of its
        // buttons stores the obtained status.
        AdsSettings.Shared.testMode = true
        auto(flow(), 2)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // Obtained consent is kept: no form the second time
        manager.presentFlow(flow().setActivity(activity), false)
        idle()
        AdsSettings.Shared.testMode = false
        // With test mode off again, the expected status is 4 rather than 3.
        manager.presentFlow(flow(), true)
        idle()
        assertEquals(listOf(3, 3, 4), statuses)
    }

    @Test
    fun umpOfflineGets10() {
        val activity = resumedActivity()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // A null active network makes the UMP stub's requestConsentInfoUpdate fail with error code
        // 2, which the test expects to surface as 10.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Drops the flow that freshApp left pending, so that only the presentFlow calls below
        // report statuses.
        setField(manager, "pendingFlow", null)
        manager.onDataReceived(ConfigData(2))
        manager.presentFlow(flow().setActivity(activity), false)
        idle()
        assertEquals(listOf(10), statuses)
        // A borrowed session retries the network error once, then ends with 10 too
        manager.presentFlow(flow(), false)
        // idle() runs only tasks already due, whereas runOneTask moves the clock to the next
        // posted task, so a delayed retry can run; 20 steps bound the loop.
        repeat(20) { shadowOf(Looper.getMainLooper()).runOneTask() }
        assertEquals(listOf(10, 10), statuses)
    }

    @Test
    fun preferencesReadIabValues() {
        // In the vendor consents string, only the character at index 754 is '1'; with gdprApplies
        // 0, the expected TCF consent state is 1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putInt("IABTCF_CmpSdkID", 300)
            .putInt("IABTCF_gdprApplies", 0)
            .putString("IABTCF_VendorConsents", "0".repeat(754) + "1")
            .putString("IABTCF_TCString", "CP-tc")
            .putString("IABUSPrivacy_String", "1YNN")
            .commit()
        assertEquals("Google UMP", ConsentPreferences.getCmpName(ConsentPreferences.getCmpSdkId()))
        // An id with no known name gives "Unknown Id: " followed by the number.
        assertEquals("Unknown Id: 999", ConsentPreferences.getCmpName(999))
        assertEquals(false, ConsentPreferences.getGdprApplies())
        assertEquals(1, ConsentPreferences.getTcfConsentState())
        // The US privacy string "1YNN" is expected to map to state 2.
        assertEquals(2, ConsentPreferences.getUspConsentState())
        assertEquals("CP-tc", ConsentPreferences.getTcfString())
        assertEquals("1YNN", ConsentPreferences.getUspString())
    }
}
