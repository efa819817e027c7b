/*
 * Stand-in for the Unity Ads SDK, an ad service that is not rebuilt: a plain stand-in with only the
 * members that the Unity adapters call. Load and show answer through the listeners on the main
 * thread; an empty placement id is refused as an invalid argument.
 */
package com.unity3d.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

open class UnityAdsBaseOptions {
    val data = JSONObject()

    fun setObjectId(objectId: String?) {
        data.put("objectId", objectId)
    }
}

class UnityAdsLoadOptions : UnityAdsBaseOptions()

class UnityAdsShowOptions : UnityAdsBaseOptions()

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(placementId: String?)
    fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?)
    fun onUnityAdsShowStart(placementId: String?)
    fun onUnityAdsShowClick(placementId: String?)
    fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?)
}

object UnityAds {

    enum class UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }

    enum class UnityAdsShowError { NOT_READY, INTERNAL_ERROR, TIMEOUT }

    enum class UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private val loaded = HashSet<String>()

    private fun post(task: () -> Unit) {
        Handler(Looper.getMainLooper()).post(task)
    }

    fun load(placementId: String, options: UnityAdsLoadOptions, listener: IUnityAdsLoadListener) {
        post {
            if (placementId.isEmpty()) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "Placement ID is empty")
            } else {
                loaded += placementId
                listener.onUnityAdsAdLoaded(placementId)
            }
        }
    }

    /** Plays the loaded ad to its end. */
    fun show(activity: Activity, placementId: String, options: UnityAdsShowOptions, listener: IUnityAdsShowListener) {
        post {
            if (!loaded.remove(placementId)) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement $placementId is not ready")
            } else {
                listener.onUnityAdsShowStart(placementId)
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
            }
        }
    }
}
