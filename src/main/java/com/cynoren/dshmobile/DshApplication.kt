/*
 * Starts the app's notification observer once the process is up and gives WorkManager a
 * configuration built with its defaults. Injection runs inside super.onCreate(), so
 * notificationObserver is already set when start() is called; reading the lateinit field before
 * that would throw.
 */
package com.cynoren.dshmobile

import androidx.work.Configuration
import com.cynoren.dshmobile.notify.NotificationObserver
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/**
 * The application: builds the Hilt component (see [Hilt_DshApplication]) and starts the
 * notification observer. It gives WorkManager its configuration, so WorkManager starts on first
 * use wherever the manifest's initializer does not run.
 */
@HiltAndroidApp
class DshApplication : Hilt_DshApplication(), Configuration.Provider {
    @Inject lateinit var notificationObserver: NotificationObserver

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        notificationObserver.start()
    }
}
