/*
 * Stand-in for the update feed, NOT part of the app: the version document the app's UpdateChecker
 * reads, on 127.0.0.1, naming the newest version given at start.
 *
 *   java -cp ... com.cynoren.dshmobile.stubs.StubUpdateFeedKt <port> <newest version> [apk file]
 *
 * - GET /                    {"version", "url" (the download page), "apk"? (when an apk file was given)}
 * - GET /download/<version>  the download page (HTML)
 * - GET /<apk file name>     the apk's bytes
 */
package com.cynoren.dshmobile.stubs

import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull()
    val version = args.getOrNull(1)
    val apk = args.getOrNull(2)?.let(::File)
    if (port == null || version == null || (apk != null && !apk.isFile)) {
        System.err.println("usage: StubUpdateFeedKt <port> <newest version> [apk file]")
        kotlin.system.exitProcess(2)
    }
    val feed = StubUpdateFeed(version, apk).start(port)
    println("stand-in update feed on ${feed.url} (newest version $version)")
    val stop = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { feed.shutdown(); stop.countDown() })
    stop.await()
}

class StubUpdateFeed(private val version: String, private val apk: File? = null) {
    private val server = MockWebServer()

    /** The feed's address, as the app's update setting takes it. */
    val url: String get() = "http://127.0.0.1:${server.port}/"

    fun start(port: Int = 0): StubUpdateFeed {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        Thread({ runCatching { while (true) server.takeRequest() } }, "stub-feed-drain").apply { isDaemon = true }.start()
        return this
    }

    fun shutdown() = server.shutdown()

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: "/"
        val base = "http://127.0.0.1:${server.port}"
        return when {
            request.method != "GET" -> MockResponse().setResponseCode(405)
            path == "/" -> MockResponse().setHeader("Content-Type", "application/json").setBody(
                obj("version" to version, "url" to "$base/download/$version", "apk" to apk?.let { "$base/${it.name}" }).toString(),
            )
            path == "/download/$version" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
                "<html><body><h1>Version $version</h1>" + (apk?.let { "<a href=\"/${it.name}\">${it.name}</a>" } ?: "<p>No package.</p>") + "</body></html>",
            )
            apk != null && path == "/${apk.name}" -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(apk.readBytes()))
            else -> MockResponse().setResponseCode(404)
        }
    }
}
