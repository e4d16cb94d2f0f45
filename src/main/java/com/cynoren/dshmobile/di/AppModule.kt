/*
 * A Hilt module in the singleton component: each provider runs once per process, and its result is
 * injected wherever an OkHttpClient, a Json or a DataStore<Preferences> is asked for.
 */
package com.cynoren.dshmobile.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.cynoren.dshmobile.core.wire.wireJson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/** The app-wide HTTP client, the wire JSON and the one preferences DataStore the stores share. */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * A connection attempt fails after 10 seconds; each read or write fails after 30 seconds
     * without progress.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Hands out the shared wireJson instance, so injected code encodes and decodes with the same
     * settings as the wire helpers.
     */
    @Provides
    @Singleton
    fun provideWireJson(): Json = wireJson

    /** DataStore allows one instance per file, hence the singleton. */
    @Provides
    @Singleton
    fun provideDataStore(@ApplicationContext context: Context): DataStore<Preferences> =
        PreferenceDataStoreFactory.create(produceFile = { context.preferencesDataStoreFile("dsh_settings") })
}
