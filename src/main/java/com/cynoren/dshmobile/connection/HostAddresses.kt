/*
 * Turns what a user types into a host field into a HostInput, and builds the URL prefixes and
 * stored keys for a host. parseHostInput strips an optional http or https scheme and rejects
 * userinfo, backslashes and whitespace. It then splits off a normalized base path and separates
 * host from port, handling bracketed IPv6 and bare IPv6 differently. harnessBaseUrl and
 * endpointKey both build on urlAuthority, so one host, port and path give the same authority in a
 * URL and in a key.
 */
package com.cynoren.dshmobile.connection

import com.cynoren.dshmobile.core.wire.authorityOf
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Parse the client-side host field. Returns null when the input is unusable.
 * Accepted: `host`, `host:port`, `[ipv6]:port`, `http(s)://host[:port]`, with an optional path.
 * Leading and trailing whitespace is trimmed.
 */
fun parseHostInput(raw: String): HostInput? {
    var s = raw.trim()
    if (s.isBlank()) return null
    // Null means no scheme was typed, which leaves TLS open; only an explicit scheme sets it.
    var useTls: Boolean? = null
    val sep = s.indexOf("://")
    if (sep >= 0) {
        // The scheme match ignores case. Any scheme other than http or https rejects the input.
        useTls = when (s.take(sep).lowercase()) {
            "https" -> true
            "http" -> false
            else -> return null
        }
        s = s.substring(sep + 3)
    }
    // Reject URL metacharacters that could redirect the connection off the typed host.
    // Userinfo is only legal before the path, so an `@` inside the path is data, not userinfo.
    val beforePath = s.substringBefore('/')
    // For example, "a@b:80/x" is rejected while "a:80/x@y" passes, since only the part before the
    // first '/' is searched for '@'.
    if (beforePath.contains('@') || s.contains('\\')) return null
    if (s.any { it.isWhitespace() }) return null
    // Base path: everything after the first '/', with query and fragment removed.
    val basePath = s.substringBefore('?').substringBefore('#').substringAfter('/', "")
        .let { p ->
            // Normalize through okhttp; a bare "/" becomes "".
            if (p.isEmpty()) "" else "https://placeholder/$p".toHttpUrlOrNull()?.encodedPath?.trimEnd('/') ?: return null
        }
    // Host and port end at the first '/', '?' or '#', so "h:80?x" yields "h:80".
    var hostPort = s.takeWhile { it !in "/?#" }
    if (hostPort.isBlank()) return null
    var port: Int? = null
    val host = if (hostPort.startsWith("[")) {
        val end = hostPort.indexOf(']')
        // A missing ']' gives -1 and "[]" gives 1, so both are rejected.
        if (end <= 1) return null
        val h = hostPort.substring(1, end)
        val tail = hostPort.substring(end + 1)
        // Only ":port" may follow the ']'. "[::1]:8080" gives host "::1" and port 8080, while
        // "[::1]x" is rejected.
        if (tail.isNotEmpty()) { if (!tail.startsWith(":")) return null; port = tail.drop(1).toValidPort() ?: return null }
        h
    } else {
        val colons = hostPort.count { it == ':' }
        when {
            colons == 0 -> hostPort
            // Exactly one colon means host:port. Two or more are taken as a bare IPv6 address with
            // no port, so "::1:80" keeps 80 as part of the host.
            colons == 1 -> { port = hostPort.substringAfter(':').toValidPort() ?: return null; hostPort.substringBefore(':') }
            else -> hostPort // bare IPv6 (no port)
        }
    }
    // Input such as ":80" leaves an empty host here.
    if (host.isBlank() || host.any { it.isWhitespace() }) return null
    // A null port means no port was typed.
    return HostInput(host, port, useTls, basePath)
}

/**
 * Out-of-range ports such as 0 or 65536 become null, and the caller then rejects the whole input.
 */
private fun String.toValidPort(): Int? = toIntOrNull()?.takeIf { it in 1..65535 }

/** Authority fragment for host and port, built by the shared wire formatter. */
fun urlAuthority(host: String, port: Int): String = authorityOf(host, port)

fun harnessBaseUrl(host: String, port: Int, useTls: Boolean, basePath: String = ""): String =
    "${if (useTls) "https://" else "http://"}${urlAuthority(host, port)}$basePath"

fun endpointKey(host: String, port: Int, useTls: Boolean, basePath: String = ""): String =
    "${if (useTls) "https://" else ""}${urlAuthority(host, port)}$basePath"
