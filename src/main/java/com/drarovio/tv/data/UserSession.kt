/*
 * Bundles an auth token and its expiresIn value with the user.
 */
package com.drarovio.tv.data

data class UserSession(
    val token: String,
    val expiresIn: Long,
    val user: AppUser
)
