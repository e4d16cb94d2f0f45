/*
 * Serves version 0.19.0 from StubUpdateFeed with a three-byte APK and points HostsStore at its
 * URL. It then builds AppViewModel by hand, with an UpdateChecker over the fixture's client and
 * StubTermux installed with its permission granted. The test checks that a check from 0.18.0
 * offers 0.19.0 with an install command, and that installViaTermux returns the controller to Idle
 * and starts a package viewer on the downloaded file. Last, after dismissUpdate, the checker
 * reports Dismissed and a new check offers nothing.
 */
package com.cynoren.dshmobile.ui.screens.connect

import android.content.Intent
import com.cynoren.dshmobile.connection.PhoneTestApp
import com.cynoren.dshmobile.stubs.StubTermux
import com.cynoren.dshmobile.stubs.StubUpdateFeed
import com.cynoren.dshmobile.termux.HarnessControl
import com.cynoren.dshmobile.ui.AppViewModel
import com.cynoren.dshmobile.update.UpdateChecker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The update the feed on 127.0.0.1 names reaches the root's model with its install command, installs through
 * Termux (the stand-in); later dismisses it for good.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PhoneTestApp::class)
class UpdateCheckTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var f: ConnectFixture
    private lateinit var feed: StubUpdateFeed
    private lateinit var termux: StubTermux

    @Before fun setUp() {
        f = ConnectFixture(folder.root)
        // The bytes only need to arrive unchanged; the test compares them at the installer.
        feed = StubUpdateFeed("0.19.0", folder.newFile("dsh-0.19.0.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }).start()
        runBlocking { f.hostsStore.setUpdateFeed(feed.url) }
        (f.app as PhoneTestApp).bridge = f.bridge
        termux = StubTermux(folder.newFolder("termux-home"), folder.newFolder("phone-workspace")).install(f.app)
        // Granted up front, so no permission request interrupts the install.
        shadowOf(f.app).grantPermissions(StubTermux.PERMISSION)
    }

    @After fun tearDown() {
        feed.shutdown()
        termux.close()
        f.close()
    }

    @Test
    fun offersTheNewerVersionUntilDismissed() {
        val checker = UpdateChecker(f.http, f.hostsStore)
        val model = AppViewModel(f.hostsStore, f.manager, checker, f.termux)
        model.checkForUpdate("0.18.0")
        f.waitUntil("the update") { model.availableUpdate.value != null }
        val update = model.availableUpdate.value!!
        assertEquals("0.19.0", update.version)
        val command = model.installCommand(update)!!
        // The command is passed as the message, so a failure shows it.
        assertTrue(command, command.contains(update.apk!!) && command.contains("termux-open"))

        // "Update in Termux" (the dialog says "Update started"): downloaded there, the package opens in the installer.
        model.installViaTermux(update)
        // Waits for Installing to end rather than for Idle, so any other end state also stops the
        // wait and then fails the next assertion.
        f.waitUntil("the install") { f.termux.control.value !is HarnessControl.Installing }
        assertEquals(HarnessControl.Idle, f.termux.control.value)
        val view = shadowOf(f.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", view.action to view.type)
        // The file the viewer is given must hold the same three bytes the feed served.
        assertEquals(listOf<Byte>(1, 2, 3), java.io.File(view.data!!.path!!).readBytes().toList())

        // Later: the dialog goes, and the same version is not offered again.
        model.dismissUpdate(update.version)
        // dismissUpdate clears the offer at once; storing the dismissal finishes later, hence the
        // wait below.
        assertNull(model.availableUpdate.value)
        f.waitUntil("the dismissal to be stored") { runBlocking { f.hostsStore.dismissedUpdate.first() } == "0.19.0" }
        assertEquals(UpdateChecker.CheckOutcome.Dismissed(update), runBlocking { checker.check("0.18.0") })
        model.checkForUpdate("0.18.0")
        // There is no change to wait for, so 25 rounds of one idle plus a 20 ms sleep give the
        // repeated check about half a second to finish before asserting that nothing is offered.
        repeat(25) { f.waitUntil("a check on resume") { true }; Thread.sleep(20) }
        assertNull(model.availableUpdate.value)
    }
}
