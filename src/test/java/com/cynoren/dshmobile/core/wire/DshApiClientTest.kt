/*
 * Checks DshApiClient over OkHttpRpcTransport against a MockWebServer. It covers the request
 * envelope the client posts, how ok and error results decode, and how a multipart reply yields
 * file bytes. Each test queues canned responses, which the server hands out in order.
 */
package com.cynoren.dshmobile.core.wire

import com.cynoren.dshmobile.core.wire.dto.WorkspaceFileStat
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class DshApiClientTest {
    /**
     * The server is started during construction so that its URL is known when api is built.
     */
    private val server = MockWebServer().apply { start() }
    private val api = DshApiClient(OkHttpRpcTransport(OkHttpClient(), server.url("/").toString()))

    @After
    fun stop() = server.shutdown()

    /**
     * Wraps result in a server-response envelope with the fixed rpcId r.
     */
    private fun answer(result: String) = server.enqueue(
        MockResponse().setHeader("Content-Type", "application/json")
            .setBody("""{"type":"server-response","rpcId":"r","result":$result}"""),
    )

    @Test
    fun callPostsTheRequestAndDecodesTheValue() = runBlocking {
        answer("""{"ok":true,"value":{"absolutePath":"/w/a.txt","version":"v3","bytes":12}}""")

        val result = api.workspaceFileStat("s1", "a.txt")

        assertEquals(RpcResult.Ok(WorkspaceFileStat("/w/a.txt", "v3", 12)), result)
        val sent = server.takeRequest()
        assertEquals("/api/rpc", sent.path)
        val body = wireJson.parseToJsonElement(sent.body.readUtf8()).jsonObject
        assertEquals("client-request", body["type"]!!.jsonPrimitive.content)
        assertEquals("workspaceFiles/stat", body["method"]!!.jsonPrimitive.content)
        // The method's arguments travel under payload.request, while type and method sit at the
        // top level.
        val request = body["payload"]!!.jsonObject["request"]!!.jsonObject
        assertEquals("s1", request["workspaceFileScopeId"]!!.jsonPrimitive.content)
        assertEquals("a.txt", request["path"]!!.jsonPrimitive.content)
    }

    @Test
    fun anErrorDecodesAndAnUnknownMethodReadsAsCapabilityUnavailable() = runBlocking {
        answer("""{"ok":false,"error":{"code":"workspace-file/not-directory","message":"a file","details":{"kind":"file"}}}""")
        answer("""{"ok":false,"error":{"code":"gateway/definition-unavailable","message":"no such method"}}""")

        val refused = api.workspaceFileList("s1", "a.txt") as RpcResult.Err
        val unknown = api.workspaceFileList("s1", "src") as RpcResult.Err

        assertEquals("workspace-file/not-directory", refused.error.code)
        assertEquals("a file", refused.error.message)
        assertEquals("file", refused.error.details.jsonObject["kind"]!!.jsonPrimitive.content)
        // The gateway's definition-unavailable code reaches the caller as capability-unavailable.
        // Other codes, messages and details pass through unchanged.
        assertEquals("capability-unavailable", unknown.error.code)
    }

    @Test
    fun binaryAnswerCarriesTheFileBytes() = runBlocking {
        // -1 is the byte 0xFF, which cannot appear in UTF-8, so the data must come through as raw
        // bytes.
        val bytes = byteArrayOf(0, 1, 2, -1)
        // A multipart/mixed body with boundary b. A JSON part holds the usual response, and then
        // an octet-stream part tagged with RPC_PATH_HEADER /data holds the raw bytes.
        val body = Buffer()
            .writeUtf8("--b\r\nContent-Type: application/json\r\n\r\n")
            .writeUtf8("""{"type":"server-response","rpcId":"r","result":{"ok":true,"value":{"absolutePath":"/w/p.png","version":"v1","bytes":4,"offset":0,"eof":true}}}""")
            .writeUtf8("\r\n--b\r\nContent-Type: application/octet-stream\r\n$RPC_PATH_HEADER: /data\r\n\r\n")
            .write(bytes)
            .writeUtf8("\r\n--b--\r\n")
        server.enqueue(MockResponse().setHeader("Content-Type", "multipart/mixed; boundary=b").setBody(body))

        val content = (api.workspaceFileReadBytes("s1", "p.png") as RpcResult.Ok).value

        assertEquals("v1", content.version)
        // The data comes from the binary part and the version from the JSON value.
        assertArrayEquals(bytes, content.data)
    }
}
