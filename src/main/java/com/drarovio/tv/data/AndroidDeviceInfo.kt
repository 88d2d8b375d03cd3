package com.drarovio.tv.data

import android.content.Context
import android.os.Build
import java.util.UUID

/** Names this device to the user API: a stable id kept in private storage, and the model. */
object AndroidDeviceInfo {
    fun id(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences("drarovio_device", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }

    fun name(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
}
