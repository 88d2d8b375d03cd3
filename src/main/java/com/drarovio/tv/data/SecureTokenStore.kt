package com.drarovio.tv.data

import android.content.Context

/** Keeps the user API token in the app's private storage. */
class SecureTokenStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("drarovio_account", Context.MODE_PRIVATE)

    fun save(token: String) = prefs.edit().putString("token", token).apply()

    fun read(): String? = prefs.getString("token", null)

    fun clear() = prefs.edit().remove("token").apply()
}
