/*
 * Checks a JSON update feed for a newer app version. check takes a snapshot of the settings and
 * the feed address from HostsStore, fetch runs one blocking OkHttp GET and decodes the body into
 * an AvailableUpdate, and compareVersions decides whether that version is newer than the running
 * one. Only an Available outcome writes to the shared available flow; every other outcome leaves
 * its earlier value in place.
 */
package com.cynoren.dshmobile.update

import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.core.wire.wireJson
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Asks the update feed for the newest version. The feed address is a setting
 * ([HostsStore.updateFeed]); the feed answers a GET with one JSON object, an [AvailableUpdate]
 * (`{"version": "0.19.0", "url": "...", "apk": "..."}`).
 */
@Singleton
class UpdateChecker @Inject constructor(
    private val client: OkHttpClient,
    private val hostsStore: HostsStore,
) {
    /** The update the last check found on offer (a manual one included); AppRoot's dialog shows it. */
    val available = MutableStateFlow<AvailableUpdate?>(null)

    /**
     * The result of a check that did run; check returns null instead when the setting skipped it.
     */
    sealed interface CheckOutcome {
        /** No feed is set, it could not be reached, or its answer was not an update record. */
        data object Unreachable : CheckOutcome
        // The feed's version, which may be equal to or older than the running one.
        data class UpToDate(val latest: String) : CheckOutcome
        data class Available(val update: AvailableUpdate) : CheckOutcome
        /** A newer version, but the one the user dismissed. */
        data class Dismissed(val update: AvailableUpdate) : CheckOutcome
    }

    /**
     * Compares the feed's version with [currentVersion]. Returns null without asking when the
     * update check is off in the settings, unless [manual] (the user asked).
     */
    suspend fun check(currentVersion: String, manual: Boolean = false): CheckOutcome? {
        // Each flow is read once with first(), so a setting changed during the check does not
        // affect it.
        if (!manual && !hostsStore.settings.first().updateCheckEnabled) return null
        val feed = hostsStore.updateFeed.first() ?: return CheckOutcome.Unreachable
        // Any fetch failure, whatever its cause, becomes Unreachable.
        val latest = fetch(feed) ?: return CheckOutcome.Unreachable
        return when {
            // Equal counts as up to date: feed "0.18.0" against running "0.18.0" compares to 0 and
            // gives UpToDate.
            compareVersions(latest.version, currentVersion) <= 0 -> CheckOutcome.UpToDate(latest.version)
            // The dismissal is matched as a plain string, so "v0.19.0" stored does not match a
            // feed "0.19.0".
            hostsStore.dismissedUpdate.first() == latest.version -> CheckOutcome.Dismissed(latest)
            else -> CheckOutcome.Available(latest).also { available.value = latest }
        }
    }

    /**
     * Runs on the IO dispatcher because execute() blocks until the response arrives.
     */
    private suspend fun fetch(feed: String): AvailableUpdate? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(feed).get().build()
            // use closes the response on every path; a non-2xx status gives null without reading
            // the body.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) null
                else wireJson.decodeFromString(AvailableUpdate.serializer(), response.body!!.string())
            }
        } catch (e: IOException) {
            null
        } catch (e: SerializationException) {
            null
        } catch (e: IllegalArgumentException) {
            // An address that is not a URL.
            null
        }
    }
}

/**
 * Orders dotted versions by their numeric parts ("0.18.0" < "0.18.1" < "0.19.0"); with equal
 * parts a pre-release ("-rc.2") sorts before the release.
 */
internal fun compareVersions(a: String, b: String): Int {
    // Trims the string, drops a leading "v" and everything from the first hyphen, then turns each
    // dotted part into an int, with 0 for a part that is not a number: "v1.2-rc.2" gives [1, 2].
    fun numbers(v: String) = v.trim().removePrefix("v").substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
    val x = numbers(a)
    val y = numbers(b)
    // A missing trailing part counts as 0, so "1.2" and "1.2.0" compare equal.
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    // The hyphen test looks at the raw strings: "1.0.0-rc.1" against "1.0.0" has equal numbers,
    // then returns -1.
    val preA = a.contains('-')
    val preB = b.contains('-')
    return if (preA == preB) 0 else if (preA) -1 else 1
}
