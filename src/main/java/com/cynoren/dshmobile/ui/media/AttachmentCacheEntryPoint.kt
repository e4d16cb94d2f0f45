/*
 * Lets a composable, which cannot be injected, reach the singleton AttachmentCache from the
 * application's Hilt component.
 */
package com.cynoren.dshmobile.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/** Hands composables the app-wide [AttachmentCache]. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface AttachmentCacheEntryPoint {
    fun attachmentCache(): AttachmentCache
}

/** The app's single [AttachmentCache], looked up once per composition through [AttachmentCacheEntryPoint]. */
@Composable
fun rememberAttachmentCache(): AttachmentCache {
    val app = LocalContext.current.applicationContext
    // Keyed on the application context, so the lookup runs once and stays the same across
    // recompositions.
    return remember(app) {
        EntryPointAccessors.fromApplication(app, AttachmentCacheEntryPoint::class.java).attachmentCache()
    }
}
