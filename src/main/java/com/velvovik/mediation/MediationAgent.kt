/*
 * Base for ad unit agents: an adapter's SDK callbacks call the on* methods, which set the status
 * and error fields and pass an event string to the owner. Shown full-screen ads are recorded in
 * ContentManager and released on close, show failure or dispose. Main-thread helpers run load and
 * destroy work through TaskDispatcher, and a load exception becomes a failed load. Status stays
 * null until the first result and returns to null on dispose.
 */
package com.velvovik.mediation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.velvovik.internal.content.ContentManager
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.base.TaskDispatcher

/**
 * The ad unit agent base: adapters load and show through it, it keeps the unit's state and hands
 * every result and event to its [owner].
 */
abstract class MediationAgent(val placementId: String) {

    var owner: MediationOwner? = null
    var creativeIdentifier: String? = null

    /** "loaded", "failed to load", "shown", "closed" or "failed to show"; null before any result. */
    var status: String? = null
        private set
    var errorMessage: String? = null
        private set
    var errorCode = 0
        private set
    /** Seconds to wait before the next load; -1 leaves it to the owner. */
    var errorDelay = -1
        private set

    /**
     * Decides whether the impression event follows onAdShown or waits for onAdRevenuePaid.
     */
    private var waitForPayments = false

    val context: Context
        get() = ServiceLocator.getContextService().context

    abstract fun requestAd()

    open fun showAd(activity: Activity) {
        onAdNotReadyToShow()
    }

    open fun isAdCached(): Boolean = status == "loaded"

    /**
     * Clears status, so isAdCached is false until the next load.
     */
    open fun disposeAd() {
        leaveScreen()
        status = null
    }

    fun findActivity(): Activity = ServiceLocator.getContextService().activityOrNull
        ?: throw ActivityNotFoundException("No foreground Activity")

    /** With payments awaited the impression counts at [onAdRevenuePaid], else at [onAdShown]. */
    fun setWaitForPayments(wait: Boolean) {
        waitForPayments = wait
    }

    /**
     * An exception from onRequestMainThread becomes a load failure with code 0 and the exception
     * text as the message.
     */
    fun requestMainThread() {
        TaskDispatcher.execute {
            try {
                onRequestMainThread()
            } catch (e: Exception) {
                onAdFailedToLoad(e.toString(), 0)
            }
        }
    }

    open fun onRequestMainThread() {}

    fun destroyMainThread(instance: Any?) {
        // Null instances are skipped; a View is detached from its parent on the main thread.
        if (instance != null) TaskDispatcher.execute { onDestroyMainThread(instance) }
    }

    open fun onDestroyMainThread(instance: Any) {
        if (instance is View) (instance.parent as? ViewGroup)?.removeView(instance)
    }

    fun onAdLoaded() {
        status = "loaded"
        emit("loaded")
    }

    /**
     * For example, code 3 gives No fill and code 7 gives Error code 7; the delay stays -1.
     */
    fun onAdFailedToLoad(code: Int) {
        onAdFailedToLoad(
            when (code) {
                2 -> "Timeout"
                3 -> "No fill"
                else -> "Error code $code"
            }, code
        )
    }

    fun onAdFailedToLoad(message: String?, code: Int) {
        onAdFailedToLoad(message, code, -1)
    }

    fun onAdFailedToLoad(message: String?, code: Int, delay: Int) {
        status = "failed to load"
        errorMessage = message
        errorCode = code
        errorDelay = delay
        emit("failed to load")
    }

    fun onAdShown() {
        status = "shown"
        // Banners never take the full-screen slot, so only other agents are recorded as showing.
        if (this !is MediationBannerAgent) ContentManager.setShowingContent(this)
        emit("shown")
        if (!waitForPayments) emit("impression")
    }

    fun onAdRevenuePaid() {
        if (waitForPayments) emit("impression")
    }

    fun onAdClicked() = emit("clicked")

    fun onAdCompleted() = emit("completed")

    fun onAdClosed() {
        status = "closed"
        leaveScreen()
        emit("closed")
    }

    fun onAdFailedToShow(error: Throwable) {
        status = "failed to show"
        errorMessage = error.message
        leaveScreen()
        emit("failed to show")
    }

    fun onAdNotReadyToShow() {
        onAdFailedToShow(IllegalStateException("Ad not ready to show"))
    }

    private fun leaveScreen() {
        // Clears the slot only when this agent holds it, so closing one ad doesn't release another
        // that is on screen.
        if (ContentManager.getShowingContent() == this) ContentManager.setShowingContent(null)
    }

    private fun emit(event: String) {
        owner?.onAgentEvent(this, event)
    }
}
