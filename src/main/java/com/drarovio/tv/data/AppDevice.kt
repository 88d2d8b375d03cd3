package com.drarovio.tv.data

/** One signed-in device (a token) of the account, as the user API lists it. */
data class AppDevice(
    val tokenId: Long,
    val deviceId: String,
    val deviceName: String,
    val createdAt: String,
    val lastUsedAt: String,
    val expiresAt: String,
    val current: Boolean
)
