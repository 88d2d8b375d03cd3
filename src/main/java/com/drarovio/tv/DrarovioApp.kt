package com.drarovio.tv

import android.app.Application
import androidx.work.Configuration

/** The application: hands WorkManager its configuration, so background cloud sync can run. */
class DrarovioApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
