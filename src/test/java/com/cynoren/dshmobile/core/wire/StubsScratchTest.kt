package com.cynoren.dshmobile.core.wire

import com.cynoren.dshmobile.core.wire.dto.SessionCreateRequest
import com.cynoren.dshmobile.stubs.StubHarness
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import org.junit.Test

class StubsScratchTest {
    @Test
    fun smoke() = runBlocking {
        val dir = File.createTempFile("wsdir", "").apply { delete(); mkdirs() }
        File(dir, "a.txt").writeText("one\ntwo\nthree\n")
        File(dir, "sub").mkdirs()
        val harness = StubHarness(dir).start()
        val http = OkHttpClient()
        val api = DshApiClient(OkHttpRpcTransport(http, harness.url))
        val mux = RemoteStreamMux(http, harness.url)
        fun log(s: Any?) = println("SCRATCH " + s)
        suspend fun call(m: String, p: JsonObject): RpcResult<JsonElement> = api.call(m, p, JsonElement.serializer())
        val sid = featureValue(api.sessionCreate(SessionCreateRequest())).sessionId
        log(api.workspaceFileList(sid, ""))
        log(api.workspaceFileStat(sid, "a.txt"))
        log(api.workspaceFileRead(sid, "a.txt", com.cynoren.dshmobile.core.wire.dto.WorkspaceFileRange(2, 5)))
        val bytes = api.workspaceFileReadBytes(sid, "a.txt")
        log((bytes as RpcResult.Ok).value.let { it.absolutePath + " " + String(it.data) })
        log(api.workspaceFileStat(sid, "../etc"))
        log(api.sessionCanOpenWorkspacePath())
        log(call("nope/x", JsonObject(emptyMap())))

        val events = Channel<JsonElement>(Channel.UNLIMITED)
        val control = Channel<JsonElement>(Channel.UNLIMITED)
        val changes = Channel<JsonElement>(Channel.UNLIMITED)
        val ev = mux.open("\$events")
        launch(Dispatchers.IO) { while (true) events.send(ev.receive() ?: break) }
        launch(Dispatchers.IO) { mux.openStream("session/control").collect { control.send(it) } }
        launch(Dispatchers.IO) { mux.openStream("workspaceFiles/changes", buildJsonObject { put("workspaceFileScopeId", sid) }).collect { changes.send(it) } }
        log(events.receive())
        log(control.receive())
        log(changes.receive())
        File(dir, "b.txt").writeText("new")
        log(withTimeout(5000) { changes.receive() })

        val prompt = { text: String, mode: String ->
            requestOf {
                put("requestId", "r" + text.hashCode())
                put("sessionId", sid)
                put("mode", mode)
                put("content", kotlinx.serialization.json.JsonArray(listOf(buildJsonObject { put("type", "text"); put("text", text) })))
            }
        }
        log(call("session/prompt", prompt("/approve echo approved\n/ask Which? | A | B\n/todo x; y\n/goal win\n/job sleep 1; echo done", "prompt")))
        log(call("session/prompt", prompt("queued one", "queue")))
        val w1 = withTimeout(5000) { events.receive() }.jsonObject
        log(w1)
        ev.send(buildJsonObject { put("eventId", w1["eventId"]!!.jsonPrimitive.content); put("outcome", buildJsonObject { put("kind", "result"); put("value", "allowed-once") }) })
        log(withTimeout(5000) { events.receive() })
        val w2 = withTimeout(5000) { events.receive() }.jsonObject
        log(w2)
        ev.send(buildJsonObject {
            put("eventId", w2["eventId"]!!.jsonPrimitive.content)
            put("outcome", buildJsonObject { put("kind", "result"); put("value", wireJson.parseToJsonElement("""{"answers":[{"id":"q1","selected":["B"]}]}""")) })
        })
        repeat(6) { log(withTimeout(5000) { control.receive() }) }
        kotlinx.coroutines.delay(3000)
        val page = call("session/page", requestOf { put("address", buildJsonObject { put("kind", "session"); put("sessionId", sid) }); put("throughSeq", 1000) })
        ((page as RpcResult.Ok).value.jsonObject["records"] as kotlinx.serialization.json.JsonArray).forEach { log(it.jsonObject["event"]!!.jsonObject.let { e -> e["type"].toString() + " " + e["data"].toString().take(300) }) }
        log(call("session/list", requestOf { }))
        log(call("workspace/archiveSession", requestOf { put("sessionId", sid) }))
        log(call("session/fork", requestOf { put("sessionId", sid); put("atSeq", 3) }))
        log(call("session/search", requestOf { put("query", "queued") }))
        log(call("automation/list", JsonObject(emptyMap())))
        log(call("plugins/bundles", JsonObject(emptyMap())))
        log(call("plugins/inspect", requestOf { put("spec", "formatter") }))
        log(call("command/list", requestOf { put("sessionId", sid) }))
        log(call("session/prompt", prompt("/status", "prompt")))
        mux.close()
        harness.shutdown()
    }
}
