/*
 * Trades a harness's one-time sign-in token for a session cookie and keeps that cookie in the
 * preferences DataStore, one entry per host and port. exchange posts the token and reads the first
 * Set-Cookie header. Only a granted exchange writes to the store. cookie reads the latest snapshot
 * and clear removes the entry. All three reach the entry through keyOf, so they refer to the same
 * session only when given the same host and port.
 */
package com.cynoren.dshmobile.connection

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.cynoren.dshmobile.core.wire.SessionExchange
import com.cynoren.dshmobile.core.wire.TransportFailure
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The harness path that trades a sign-in token for a session cookie. */
const val SIGN_IN_PATH = "/api/auth/session"

/**
 * Sign-in sessions with harnesses on this phone (loopback): the harness prints a one-time token,
 * [exchange] trades it for a session cookie (POST [SIGN_IN_PATH] `{"token": ...}`, the cookie comes
 * back in Set-Cookie), and the cookie is kept per host:port for every later request.
 */
@Singleton
class HarnessSessionStore @Inject constructor(
    private val dataStore: DataStore<Preferences>,
    private val okHttpClient: OkHttpClient,
) {
    /**
     * The request always goes over plain http, whatever TLS the host uses elsewhere, and the
     * blocking call runs on the IO dispatcher.
     */
    suspend fun exchange(host: String, port: Int, token: String): SessionExchange {
        val body = buildJsonObject { put("token", token) }.toString()
        val request = Request.Builder()
            .url(harnessBaseUrl(host, port, useTls = false) + SIGN_IN_PATH)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // There are three outcomes. A success code with a nonempty cookie is Granted. Any other
        // HTTP answer, including a 2xx without Set-Cookie, is Refused with its status code. An
        // IOException from the call becomes Unreachable, with its classified failure and message.
        val outcome = withContext(Dispatchers.IO) {
            try {
                okHttpClient.newCall(request).execute().use { response ->
                    // Only the name=value pair is sent back; attributes such as Path are dropped.
                    val cookie = response.headers("Set-Cookie").firstOrNull()?.substringBefore(';')?.trim()
                    if (response.isSuccessful && !cookie.isNullOrEmpty()) SessionExchange.Granted(cookie)
                    else SessionExchange.Refused(response.code)
                }
            } catch (e: IOException) {
                SessionExchange.Unreachable(TransportFailure.of(e), e.message)
            }
        }
        // The write comes after the IO block returns, so a refused or unreachable exchange leaves
        // any earlier cookie for this host and port in place.
        if (outcome is SessionExchange.Granted) dataStore.edit { it[keyOf(host, port)] = outcome.cookie }
        return outcome
    }

    /** The session cookie held for [host]:[port], or null when not signed in. */
    suspend fun cookie(host: String, port: Int): String? = dataStore.data.first()[keyOf(host, port)]

    suspend fun clear(host: String, port: Int) {
        dataStore.edit { it.remove(keyOf(host, port)) }
    }

    /**
     * The "harness_session:" prefix gives every session key its own namespace, so clear for one
     * host and port removes nothing else.
     */
    private fun keyOf(host: String, port: Int) = stringPreferencesKey("harness_session:" + urlAuthority(host, port))
}
