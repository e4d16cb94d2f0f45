/*
 * Stand-in for Termux (package com.termux), NOT part of the app: this machine has no Termux. Under
 * Robolectric it registers com.termux with its RUN_COMMAND permission and the exported
 * RunCommandService that permission guards, and answers each RUN_COMMAND intent the app starts as
 * Termux does: it runs the named executable with its arguments as a real process here (Termux's usr
 * prefix read as /usr, its home a folder given to the stand-in), and sends stdout, stderr and the
 * exit code back through the intent's PendingIntent. On its PATH, `node` is present and
 * `dsh serve --port N` runs the stand-in harness (StubHarnessKt, with sign-in) on 127.0.0.1:N in a
 * process of its own, so the app's scripts start and stop it for real; `termux-open <file>` opens the
 * file as Termux's does, with an ACTION_VIEW intent through the app's context (when the command ends).
 */
package com.cynoren.dshmobile.stubs

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

class StubTermux(private val home: File, private val workspace: File) {
    private val bin = File(home, ".stub-bin")
    private val pids = File(home, ".stub-termux-pids")
    private val handled = Collections.newSetFromMap(IdentityHashMap<Intent, Boolean>())

    @Volatile
    private var open = true

    /** Installs com.termux in [app]'s package manager and answers its RUN_COMMAND intents from now on. */
    fun install(app: Application): StubTermux {
        File(home, "tmp").mkdirs()
        bin.mkdirs()
        // This node only exits 0, so it runs no JavaScript, unlike the real node that Termux
        // installs.
        File(bin, "node").writeText("#!/bin/sh\nexit 0\n")
        File(bin, "termux-open").writeText("#!/bin/sh\n[ -f \"\$1\" ] || { echo \"termux-open: \$1: no such file\" >&2; exit 1; }\nrealpath \"\$1\" >>\"\$STUB_OPEN\"\n")
        File(bin, "dsh").writeText(
            "#!/bin/sh\n" +
                "[ \"\$1\" = serve ] && [ \"\$2\" = --port ] || { echo 'usage: dsh serve --port N' >&2; exit 2; }\n" +
                "echo \$\$ >>'${pids.path}'\n" +
                "exec \"\$STUB_JAVA\" -Xmx256m -cp \"\$STUB_CLASSPATH\" com.cynoren.dshmobile.stubs.StubHarnessKt \"\$3\" \"\$STUB_WORKSPACE\" sign-in\n",
        )
        bin.listFiles()!!.forEach { it.setExecutable(true) }
        val app0 = ApplicationInfo().apply { packageName = PACKAGE }
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = PACKAGE
                applicationInfo = app0
                permissions = arrayOf(PermissionInfo().apply { name = PERMISSION; packageName = PACKAGE })
                services = arrayOf(
                    ServiceInfo().apply {
                        packageName = PACKAGE
                        name = SERVICE
                        exported = true
                        permission = PERMISSION
                        applicationInfo = app0
                    },
                )
            },
        )
        thread(isDaemon = true, name = "stub-termux") {
            while (open) {
                // The app starts services from any thread; a list read while one is added is read again.
                val started = runCatching { shadowOf(app).allStartedServices }.getOrDefault(emptyList())
                started.filter { it.component?.packageName == PACKAGE && handled.add(it) }
                    .forEach { intent -> thread(isDaemon = true, name = "stub-termux-command") { run(app, intent) } }
                Thread.sleep(50)
            }
        }
        return this
    }

    /** Stops answering and ends the harnesses `dsh` started. */
    fun close() {
        open = false
        if (pids.exists()) pids.readLines().mapNotNull { it.trim().toLongOrNull() }.forEach { pid ->
            ProcessHandle.of(pid).ifPresent { it.destroy() }
        }
    }

    /**
     * Every command runs here with no check of the allow-external-apps property, which real Termux
     * requires to be true before it runs a command sent by another app.
     */
    private fun run(app: Application, intent: Intent) {
        val path = intent.getStringExtra("$PACKAGE.RUN_COMMAND_PATH").orEmpty().replace(TERMUX_PREFIX, "/usr")
        val args = intent.getStringArrayExtra("$PACKAGE.RUN_COMMAND_ARGUMENTS").orEmpty()
        val stderr = File.createTempFile("stub-termux", ".err", File(home, "tmp"))
        val opened = File.createTempFile("stub-termux", ".open", File(home, "tmp"))
        val process = ProcessBuilder(listOf(path) + args).directory(home).redirectError(stderr).apply {
            environment()["HOME"] = home.path
            environment()["TMPDIR"] = File(home, "tmp").path
            environment()["PATH"] = bin.path + File.pathSeparator + System.getenv("PATH")
            environment()["STUB_JAVA"] = File(System.getProperty("java.home"), "bin/java").path
            environment()["STUB_CLASSPATH"] = System.getProperty("java.class.path")
            environment()["STUB_WORKSPACE"] = workspace.path
            environment()["STUB_OPEN"] = opened.path
        }.start()
        // Standard input is closed at once, so a RUN_COMMAND_STDIN extra is ignored here, although
        // Termux feeds that text to a background command.
        process.outputStream.close()
        val stdout = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()
        // What termux-open was given opens as in Termux: viewed through the app, on its main thread.
        opened.readLines().map(::File).forEach { file ->
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            Handler(Looper.getMainLooper()).post { app.startActivity(view) }
        }
        opened.delete()
        // Termux's plugin result: err -1 (RESULT_OK) says the command ran, whatever its exit code.
        val result = Bundle().apply {
            putString("stdout", stdout)
            putString("stderr", stderr.readText().also { stderr.delete() })
            putInt("exitCode", exitCode)
            putInt("err", -1)
        }
        @Suppress("DEPRECATION")
        val reply = intent.getParcelableExtra<PendingIntent>("$PACKAGE.RUN_COMMAND_PENDING_INTENT") ?: return
        reply.send(app, 0, Intent().putExtra("result", result))
    }

    companion object {
        const val PACKAGE = "com.termux"
        const val SERVICE = "com.termux.app.RunCommandService"
        const val PERMISSION = "com.termux.permission.RUN_COMMAND"
        private const val TERMUX_PREFIX = "/data/data/com.termux/files/usr"
    }
}
