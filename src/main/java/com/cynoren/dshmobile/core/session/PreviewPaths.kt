/*
 * Converts preview paths. One function resolves a reference against a document's directory, and
 * the other builds a relative path using "..", from a document's directory to a resource.
 */
package com.cynoren.dshmobile.core.session

/** Resolves a reference against the directory of [document], normalising `.` and `..` segments. */
fun resolvePreviewReference(document: String, reference: String): String {
    val raw = reference.replace('\\', '/').substringBefore('#')
    // Absolute paths and anything carrying a URI scheme such as "http:" are returned as they are,
    // with only the fragment removed.
    if (raw.startsWith('/') || Regex("^[A-Za-z][A-Za-z0-9+.-]*:").containsMatchIn(raw)) return raw
    val base = document.replace('\\', '/').substringBeforeLast('/', "")
    val joined = if (base.isEmpty()) raw else "$base/$raw"
    val out = mutableListOf<String>()
    // Each ".." drops the previous segment while one remains. For example, document "a/b" with
    // reference "../../x" joins to "a/../../x" and yields "../x".
    for (p in joined.split(*charArrayOf('/', '\\'))) when (p) {
        "", "." -> {}
        ".." -> if (out.isEmpty() || out.last() == ".." || out.last().endsWith(':')) out += p else out.removeAt(out.lastIndex)
        else -> out += p
    }
    return (if (joined.startsWith('/')) "/" else "") + out.joinToString("/")
}

/** Builds the relative path from the directory of [documentUrlPath] to [resourceUrlPath]. */
fun relativePreviewResource(documentUrlPath: String, resourceUrlPath: String): String {
    val d = documentUrlPath.substringBeforeLast('/').split('/').filter(String::isNotEmpty)
    val t = resourceUrlPath.split(*charArrayOf('/', '\\')).filter(String::isNotEmpty)
    var common = 0
    while (common < d.size && common < t.size && d[common] == t[common]) common++
    return (List(d.size - common) { ".." } + t.drop(common)).joinToString("/")
}
