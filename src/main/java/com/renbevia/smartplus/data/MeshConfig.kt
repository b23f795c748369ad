/*
 * Immutable settings for brightness bounds and new-app prompts: notify and force flags,
 * per-platform paths, title and content maps, and a defaulted upgrade type and target Android
 * version.
 */
package com.renbevia.smartplus.data

data class MeshConfig(
    val minBrightness: Int,
    val maxBrightness: Int,
    val isNotifyNewApp: Boolean,
    val isForceUpdateNewApp: Boolean,
    val newAppPathAndroid: String,
    val newAppPathIOS: String,
    val newAppMessageTitle: Map<String, String>,
    val newAppMessageContent: Map<String, String>,
    val targetAppUpgradeType: Int = 1,
    val targetVersionAndroid: Int = 2040006
)
