/*
 * Stand-in for the harness's workspace files, NOT part of the app: the workspaceFiles methods and
 * the workspaceFiles/changes stream over the real folder of a session's workspace. A file's version
 * is its modification time and size; a watch polls for changes of those.
 *
 * workspaceFiles/changes: payload {"workspaceFileScopeId": <sessionId>, "path"?} (the path: one file;
 * without it the whole workspace); frames {"type":"ready"} once, then
 * {"type":"change","change":{"absolutePath","version"?,"absent"}} for each change.
 */
package com.cynoren.dshmobile.stubs

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class WorkspaceFiles(private val state: HarnessState) {
    private class Watch(val sink: StreamSink, val folder: File, val file: File?) {
        var versions: Map<File, String> = emptyMap()
    }

    private val watches = CopyOnWriteArrayList<Watch>()
    private val poller = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-files-watch").apply { isDaemon = true } }

    init {
        poller.scheduleWithFixedDelay({ runCatching { watches.forEach(::poll) } }, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS)
    }

    fun close() {
        poller.shutdownNow()
    }

    val methods: Map<String, (JsonObject) -> JsonElement> = mapOf(
        "workspaceFiles/stat" to { p ->
            val file = fileOf(p.request(), mustExist = true)
            obj("absolutePath" to file.path, "version" to versionOf(file), "bytes" to if (file.isFile) file.length() else null)
        },
        "workspaceFiles/read" to { p -> read(p.request()) },
        "workspaceFiles/list" to { p -> list(p.request()) },
    )

    val binaryMethods: Map<String, (JsonObject) -> BinaryValue> = mapOf(
        "workspaceFiles/readBytes" to { p -> readBytes(p.request()) },
    )

    val streams: Map<String, (JsonObject, StreamSink) -> StreamHandle> = mapOf(
        "workspaceFiles/changes" to ::openChanges,
    )

    /** The workspace folder of the session a request's scope names. */
    fun folderOf(request: JsonObject): File = state.session(request.need("workspaceFileScopeId")).cwd

    /** The file a request names, relative to its workspace folder; one outside the folder is refused. */
    private fun fileOf(request: JsonObject, mustExist: Boolean, base: String? = null): File {
        val folder = folderOf(request)
        return resolve(folder, request.str("path") ?: "", base).also {
            if (mustExist && !it.exists()) throw RpcFailure("workspaceFiles/not-found", "${it.path} does not exist")
        }
    }

    private fun resolve(folder: File, path: String, base: String? = null): File {
        val start = when {
            path.startsWith("/") -> File(path)
            base != null -> File(resolve(folder, base).parentFile ?: folder, path)
            else -> File(folder, path)
        }
        val file = start.canonicalFile
        if (file != folder && !file.path.startsWith(folder.path + File.separator)) {
            throw RpcFailure("workspaceFiles/outside-workspace", "$path is outside the workspace")
        }
        return file
    }

    /** Lines [offset] (1-based) to offset + limit - 1 of a text file. */
    private fun read(request: JsonObject): JsonElement {
        val file = fileOf(request, mustExist = true)
        if (!file.isFile) throw RpcFailure("workspaceFiles/not-a-file", "${file.path} is a folder")
        val range = request.objOrNull("range")
        val offset = (range?.int("offset") ?: 1).coerceAtLeast(1)
        val limit = (range?.int("limit") ?: 500).coerceAtLeast(1)
        val bytes = file.readBytes()
        if (bytes.take(8000).any { it == 0.toByte() }) throw RpcFailure("workspaceFiles/binary", "${file.path} is not text")
        val all = String(bytes, Charsets.UTF_8).split('\n').let { if (it.last().isEmpty()) it.dropLast(1) else it }
        val slice = all.drop(offset - 1).take(limit)
        return obj(
            "absolutePath" to file.path, "version" to versionOf(file), "text" to slice.joinToString("\n"),
            "offset" to offset, "lines" to slice.size, "eof" to (offset - 1 + slice.size >= all.size),
        )
    }

    private fun readBytes(request: JsonObject): BinaryValue {
        val options = request.objOrNull("options")
        val file = fileOf(request, mustExist = true, base = options?.str("baseFile"))
        if (!file.isFile) throw RpcFailure("workspaceFiles/not-a-file", "${file.path} is a folder")
        val range = options?.objOrNull("range")
        val size = file.length()
        val offset = (range?.long("offset") ?: 0L).coerceIn(0L, size)
        val length = (range?.int("length") ?: 262_144).coerceAtLeast(0).toLong().coerceAtMost(size - offset).toInt()
        val data = ByteArray(length)
        RandomAccessFile(file, "r").use {
            it.seek(offset)
            it.readFully(data)
        }
        val meta = obj("absolutePath" to file.path, "version" to versionOf(file), "bytes" to size, "offset" to offset, "eof" to (offset + length >= size))
        return BinaryValue(meta, mapOf("/data" to data))
    }

    private fun list(request: JsonObject): JsonElement {
        val folder = fileOf(request, mustExist = true)
        if (!folder.isDirectory) throw RpcFailure("workspaceFiles/not-a-folder", "${folder.path} is a file")
        val children = folder.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        val entries = children.take(MAX_ENTRIES).map { child ->
            val type = when {
                java.nio.file.Files.isSymbolicLink(child.toPath()) -> "symlink"
                child.isDirectory -> "directory"
                else -> "file"
            }
            obj("name" to child.name, "type" to type, "size" to if (child.isFile) child.length() else null)
        }
        return obj("path" to folder.path, "entries" to entries, "truncated" to (children.size > MAX_ENTRIES))
    }

    private fun openChanges(payload: JsonObject, sink: StreamSink): StreamHandle {
        val folder = folderOf(payload)
        val file = payload.str("path")?.let { resolve(folder, it) }
        val watch = Watch(sink, folder, file)
        watch.versions = snapshot(watch)
        sink.item(obj("type" to "ready"))
        watches += watch
        return object : StreamHandle {
            override fun onCancel() {
                watches.remove(watch)
            }
        }
    }

    private fun poll(watch: Watch) {
        if (watch.sink.closed) {
            watches.remove(watch)
            return
        }
        val now = snapshot(watch)
        val changed = (now.keys + watch.versions.keys).filter { now[it] != watch.versions[it] }
        watch.versions = now
        changed.sortedBy { it.path }.forEach { f ->
            watch.sink.item(obj("type" to "change", "change" to obj("absolutePath" to f.path, "version" to now[f], "absent" to (f !in now))))
        }
    }

    /** The versions of what [watch] covers: its file, or every file of its folder (up to a limit). */
    private fun snapshot(watch: Watch): Map<File, String> {
        watch.file?.let { return if (it.exists()) mapOf(it to versionOf(it)) else emptyMap() }
        return watch.folder.walkTopDown()
            .onEnter { it == watch.folder || !it.name.startsWith(".") }
            .filter { it.isFile }
            .take(MAX_WATCHED)
            .associateWith(::versionOf)
    }

    private companion object {
        const val POLL_MS = 500L
        const val MAX_ENTRIES = 2000
        const val MAX_WATCHED = 5000

        fun versionOf(file: File): String = "${file.lastModified().toString(16)}-${file.length().toString(16)}"
    }
}
