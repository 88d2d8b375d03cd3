/*
 * Immutable user record holding an id, login and display names, role text and a VIP flag.
 */
package com.drarovio.tv.data

data class AppUser(
    val id: Long,
    val username: String,
    val displayName: String,
    val role: String,
    val isVip: Boolean
)
