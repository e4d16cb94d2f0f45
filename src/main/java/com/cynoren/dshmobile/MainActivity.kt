/*
 * Sets up the single screen. It creates the notification channels and, where the platform requires
 * it, asks for the notification permission whenever it is not yet granted. It keeps the per-app
 * language in step with the locale setting and then shows AppRoot. Injected fields are already set
 * when the onCreate body runs.
 */
package com.cynoren.dshmobile

import android.Manifest
import android.app.LocaleManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.notify.DshNotifications
import com.cynoren.dshmobile.ui.AppRoot
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The one activity: shows [AppRoot]. It creates the notification channels and asks for the
 * notification permission, and applies the language chosen in the settings (Android 13 and later
 * keep a per-app language; res/xml/locales_config lists the choices).
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var hostsStore: HostsStore
    @Inject lateinit var notifications: DshNotifications

    /**
     * Registered as a field, so it exists before the activity starts. The callback ignores the
     * result, and the app goes on either way.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notifications.ensureChannels()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            lifecycleScope.launch {
                // distinctUntilChanged drops settings changes that leave the tag the same.
                // Collection ends with the activity's lifecycle scope.
                hostsStore.settings.map { it.localeOverride }.distinctUntilChanged().collect { tag ->
                    val manager = getSystemService(LOCALE_SERVICE) as LocaleManager
                    val wanted = LocaleList.forLanguageTags(tag.orEmpty())
                    // Writing only when the list differs avoids setting the same locales again
                    // each time the activity is created and its collector receives the current
                    // tag.
                    if (manager.applicationLocales != wanted) manager.applicationLocales = wanted
                }
            }
        }
        setContent { AppRoot() }
    }
}
