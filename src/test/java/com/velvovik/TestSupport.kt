/*
 * Shared helpers for the Robolectric tests. idle runs the main looper, where the stubs post their
 * callbacks. freshApp points the library at this test's Application and resets singleton fields by
 * reflection through setField. resumedActivity builds a fully started Activity. Recorder is a
 * MediationOwner that stores every agent event and bid result it gets.
 */
package com.velvovik

import android.app.Activity
import android.os.Looper
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.bidding.BidError
import com.velvovik.mediation.bidding.Bidder
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationOwner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Gives the library this test's Application; the singletons outlive a test, so their state is reset. */
fun freshApp() {
    ServiceLocator.getContextService().setContext(RuntimeEnvironment.getApplication())
    val manager = ServiceLocator.getConsentManager()
    // These names must match fields declared on the manager's runtime class, or getDeclaredField
    // throws NoSuchFieldException.
    setField(manager, "platform", null)
    setField(manager, "pendingFlow", com.cleversolutions.ads.ConsentFlow())
    setField(manager, "platformType", 1)
    setField(com.velvovik.internal.consent.ConsentPreferences, "preferencesRef", null)
}

/**
 * setup() takes the Activity through create, start, post-create, resume and visible, so it is both
 * resumed and attached to a window.
 */
fun resumedActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

fun setField(target: Any, name: String, value: Any?) {
    // getDeclaredField searches only the object's own class, not its superclasses, and
    // setAccessible is needed for private fields.
    target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
}

/** The owner: records what agents and bidders hand on. */
class Recorder : MediationOwner {
    val events = ArrayList<String>()
    /**
     * Stores a null for each bid that succeeded, so the list size counts all bid results.
     */
    val bids = ArrayList<BidError?>()

    override fun onAgentEvent(agent: MediationAgent, event: String) {
        events += event
    }

    override fun onBidResult(bidder: Bidder, error: BidError?) {
        bids += error
    }
}
