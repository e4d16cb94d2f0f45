/*
 * Drives UpdateChecker against a MockWebServer feed, with its settings held by HostsStore in a
 * Preferences DataStore under a temporary folder. One test walks the outcomes in order: no feed
 * set, a newer version, the same version, a dismissed version with a prerelease of it installed,
 * and checks turned off. The feed's queued answers serve only the checks that reach it.
 */
package com.cynoren.dshmobile.update

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.cynoren.dshmobile.connection.HostsStore
import com.cynoren.dshmobile.connection.RelayCredentialStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckerTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Scope the DataStore runs in. tearDown cancels it so its coroutines end with the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val feed = MockWebServer()

    @After fun tearDown() {
        feed.shutdown()
        scope.cancel()
    }

    @Test
    fun reportsNewerVersionUntilDismissedAndHonoursTheSetting() = runBlocking {
        val dataStore = PreferenceDataStoreFactory.create(scope = scope) { File(folder.root, "prefs.preferences_pb") }
        val store = HostsStore(dataStore, RelayCredentialStore(dataStore), RuntimeEnvironment.getApplication())
        val checker = UpdateChecker(OkHttpClient(), store)
        // One identical answer for each of the three checks made with the feed set and checking
        // on.
        repeat(3) {
            feed.enqueue(MockResponse().setBody("""{"version":"0.19.0","url":"http://127.0.0.1/dl","apk":"http://127.0.0.1/dsh.apk"}"""))
        }
        feed.start()

        // Before the feed is pointed at this server, the check gives Unreachable.
        assertEquals(UpdateChecker.CheckOutcome.Unreachable, checker.check("0.18.0"))
        store.setUpdateFeed(feed.url("/latest.json").toString())

        val update = AvailableUpdate("0.19.0", "http://127.0.0.1/dl", "http://127.0.0.1/dsh.apk")
        assertEquals(UpdateChecker.CheckOutcome.Available(update), checker.check("0.18.0"))
        assertEquals(UpdateChecker.CheckOutcome.UpToDate("0.19.0"), checker.check("0.19.0"))
        store.setDismissedUpdate("0.19.0")
        // Once 0.19.0 is dismissed, a 0.19.0 prerelease still sees the update, but as Dismissed
        // rather than Available.
        assertEquals(UpdateChecker.CheckOutcome.Dismissed(update), checker.check("0.19.0-rc.1"))

        store.setSetting { it.copy(updateCheckEnabled = false) }
        assertNull(checker.check("0.18.0"))
        // Only three requests reached the server, so the disabled check gave null without asking
        // the feed.
        assertEquals(3, feed.requestCount)
    }
}
