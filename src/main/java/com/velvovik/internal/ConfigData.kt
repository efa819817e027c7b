package com.velvovik.internal

/**
 * The remote config: consentPlatformType 0 shows no consent dialog, 1 the simple one or UMP where
 * IAB vendor consents are stored, 2 UMP.
 */
class ConfigData(val consentPlatformType: Int)
