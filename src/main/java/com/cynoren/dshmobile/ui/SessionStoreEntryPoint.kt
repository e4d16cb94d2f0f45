/*
 * Gives composables that have no view model a way to get the app-wide SessionStore from Hilt's
 * singleton component. The entry point is resolved from the application context and remembered.
 */
package com.cynoren.dshmobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.cynoren.dshmobile.data.SessionStore
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/** Hands composables that are not hosted by a view model the app-wide [SessionStore]. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface SessionStoreEntryPoint {
    fun sessionStore(): SessionStore
}

/** The app's single [SessionStore], looked up once per composition through [SessionStoreEntryPoint]. */
@Composable
fun rememberSessionStore(): SessionStore {
    val app = LocalContext.current.applicationContext
    // Keyed on the application context, the lookup runs once per composition and runs again only
    // if that context changes.
    return remember(app) {
        EntryPointAccessors.fromApplication(app, SessionStoreEntryPoint::class.java).sessionStore()
    }
}
