/*
 * Data classes that the portal bootstrap yields and that MainScreen and startSession read:
 * settings for URL parsing, home sections and an optional release.
 */
package com.drarovio.tv.data

/** Everything the portal (admin) API hands the app at start. */
data class PortalBootstrap(
    val settings: Map<String, String>,
    val banners: List<PortalBanner>,
    val notices: List<PortalNotice>,
    val recommendations: List<PortalRecommendation>,
    val categories: List<PortalCategory>,
    val latestRelease: PortalRelease?
)

data class PortalNotice(val id: Long, val title: String, val content: String)

/**
 * vodId is a string; MainScreen maps a non-numeric value to title id 0.
 */
data class PortalRecommendation(val id: Long, val vodId: String, val name: String, val poster: String, val label: String)

data class PortalCategory(val id: Int, val name: String)

/**
 * When forced is true, MainScreen shows no dismiss button.
 */
data class PortalRelease(
    val versionName: String,
    val versionCode: Int,
    val downloadUrl: String,
    val releaseNotes: String,
    val forced: Boolean
)
