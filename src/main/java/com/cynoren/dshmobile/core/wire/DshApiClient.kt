package com.cynoren.dshmobile.core.wire

import com.cynoren.dshmobile.core.wire.dto.AgentPresetSelectRequest
import com.cynoren.dshmobile.core.wire.dto.AgentPresetSelectValue
import com.cynoren.dshmobile.core.wire.dto.AutomationDeletePatch
import com.cynoren.dshmobile.core.wire.dto.AutomationMutation
import com.cynoren.dshmobile.core.wire.dto.AutomationRunPatch
import com.cynoren.dshmobile.core.wire.dto.AutomationStatusPatch
import com.cynoren.dshmobile.core.wire.dto.FileUploadValue
import com.cynoren.dshmobile.core.wire.dto.HostOpenPathValue
import com.cynoren.dshmobile.core.wire.dto.MessageFeedbackDeleteRequest
import com.cynoren.dshmobile.core.wire.dto.MessageFeedbackListRequest
import com.cynoren.dshmobile.core.wire.dto.MessageFeedbackPutRequest
import com.cynoren.dshmobile.core.wire.dto.MessageFeedbackResult
import com.cynoren.dshmobile.core.wire.dto.SessionCreateRequest
import com.cynoren.dshmobile.core.wire.dto.SessionSummary
import com.cynoren.dshmobile.core.wire.dto.WorkspaceByteReadOptions
import com.cynoren.dshmobile.core.wire.dto.WorkspaceDirectoryListing
import com.cynoren.dshmobile.core.wire.dto.WorkspaceFileBytesMeta
import com.cynoren.dshmobile.core.wire.dto.WorkspaceFileContent
import com.cynoren.dshmobile.core.wire.dto.WorkspaceFileRange
import com.cynoren.dshmobile.core.wire.dto.WorkspaceFileStat
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

/*
 * The harness RPC, as this client speaks it (RpcTransport carries it; non-2xx answers are
 * RpcTransportException):
 *
 * - Call: POST /api/rpc ([RPC_PATH]), Content-Type application/json, body a ClientRequest
 *   {"type":"client-request","rpcId":"<uuid>","method":"<namespace>/<verb>","payload":{...}}.
 *   A method with arguments takes them as {"request": {...}} (the XxxRequest DTO), except where
 *   noted below. Answer 200 application/json, a ServerResponse
 *   {"type":"server-response","rpcId":"<same>","result":R}, R = {"ok":true,"value":<value>} or
 *   {"ok":false,"error":{"code","message","details"?}} (RpcResultJsonSerializer).
 *   The codes gateway/invocation-unavailable and gateway/definition-unavailable (method unknown to
 *   the host) reach callers as capability-unavailable; gateway/arguments-invalid means the
 *   method exists but refused the arguments.
 * - Binary results: the answer is multipart/mixed; boundary=...: first part application/json,
 *   the ServerResponse; each further part application/octet-stream with a header
 *   "X-Rpc-Path: <JSON Pointer into result.value>" (e.g. "/data") holding those bytes (BinaryRpcValue).
 * - Upload: POST /api/session/uploadFileBinary?sessionId=<id>&name=<file name> ([FILE_UPLOAD_PATH]),
 *   the raw bytes with the file's Content-Type; answer 200 application/json, R above with the
 *   value a FileUploadValue {"receiptId","file":{"attachmentId","name","bytes"}}.
 *
 * Methods of this client (payload -> value):
 * - workspaceFiles/stat      {"request":{"workspaceFileScopeId":<sessionId>,"path"}} -> WorkspaceFileStat
 * - workspaceFiles/read      {"request":{"workspaceFileScopeId","path","range":{"offset","limit"}}} -> WorkspaceFileText
 * - workspaceFiles/readBytes {"request":{"workspaceFileScopeId","path","options":{"range"?,"baseFile"?}}}
 *                            -> binary: WorkspaceFileBytesMeta, the bytes at "/data"
 * - workspaceFiles/list      {"request":{"workspaceFileScopeId","path"}} -> WorkspaceDirectoryListing
 * - session/openWorkspacePath {"request":{"sessionId","path"}} -> HostOpenPathValue
 *                            (probed with {}: gateway/arguments-invalid means the host has it)
 * - messageFeedback/list|put|delete {"request": MessageFeedbackList|Put|DeleteRequest} -> MessageFeedbackResult
 * - session/create           {"request": SessionCreateRequest} -> SessionSummary of the new session
 * - agentPreset/select       {"request": AgentPresetSelectRequest} -> AgentPresetSelectValue
 * - automation/modelAuto     {"request":{"sessionId","taskId"}} -> AutomationMutation
 * - automation/status|run|delete {"request": AutomationStatus|Run|DeletePatch} -> AutomationMutation
 * - automation/runLoops      {"request":{"sessionId","loops":[...]}} -> AutomationMutation
 * - terminal/write           {"request":{"sessionId","terminalId","attachmentId","data"}} -> any value
 * - terminal/resize          {"request":{"sessionId","terminalId","attachmentId","cols","rows"}} -> any value
 * and the calls of ReasoningTranslation.kt, Automations.kt and Plugins.kt.
 */

/**
 * Private, so code outside this file cannot name this error code.
 */
private const val ARGUMENTS_INVALID = "gateway/arguments-invalid"

/** Where RPC calls are posted. */
const val RPC_PATH = "/api/rpc"

/**
 * Starts with '/', so it is an absolute path on the gateway.
 */
const val FILE_UPLOAD_PATH = "/api/session/uploadFileBinary"

/** The header naming, as a JSON Pointer into the result value, the bytes of a binary answer's part. */
const val RPC_PATH_HEADER = "X-Rpc-Path"

/**
 * Gateway codes meaning the invocation or definition is unavailable are
 * remapped to "capability-unavailable".
 */
fun RpcError.classifyCapability(): RpcError =
    if (code == "gateway/invocation-unavailable" || code == "gateway/definition-unavailable") copy(code = "capability-unavailable") else this

// URLEncoder emits '+' for spaces; use %20 instead.
internal fun encodeQueryComponent(value: String): String =
    URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/** The harness's RPC methods over [transport]. */
class DshApiClient(private val transport: RpcTransport) {
    /** Calls [method] with [params] as its payload and decodes an answered value with [resultSerializer]. */
    suspend fun <T> call(method: String, params: JsonObject, resultSerializer: KSerializer<T>): RpcResult<T> {
        val response = transport.post(RPC_PATH, requestBody(method, params))
        return decodeResult(wireJson.decodeFromString(ServerResponse.serializer(), response.body).result) {
            decodeFromJsonElement(resultSerializer, it)
        }
    }

    /** Calls a method whose value may carry bytes, which [decode] gets keyed by their JSON path. */
    suspend fun <T> callBinary(
        method: String,
        params: JsonObject,
        decode: (JsonElement, Map<List<String>, ByteArray>) -> T,
    ): RpcResult<T> =
        when (val answer = binaryResultOf(transport.post(RPC_PATH, requestBody(method, params)))) {
            is RpcResult.Ok -> RpcResult.Ok(decode(answer.value.value, answer.value.attachments))
            is RpcResult.Err -> answer
        }

    /** Uploads a file for [sessionId]; [onProgress] gets the bytes sent so far. */
    suspend fun uploadFile(
        sessionId: String,
        name: String,
        contentType: String,
        contentLength: Long,
        body: InputStream,
        onProgress: ((Long) -> Unit)? = null,
    ): RpcResult<FileUploadValue> {
        val path = "$FILE_UPLOAD_PATH?sessionId=${encodeQueryComponent(sessionId)}&name=${encodeQueryComponent(name)}"
        val response = transport.upload(path, contentType, contentLength, body, onProgress)
        return decodeResult(wireJson.decodeFromString(RpcResultJsonSerializer, response.body)) {
            decodeFromJsonElement(FileUploadValue.serializer(), it)
        }
    }

    /** A workspace file's bytes and metadata out of a binary answer; the bytes travel at "/data". */
    fun fileContentOf(value: JsonElement, attachments: Map<List<String>, ByteArray>): WorkspaceFileContent {
        val meta = decodeFromJsonElement(WorkspaceFileBytesMeta.serializer(), value)
        val data = attachments[listOf("data")] ?: throw IOException("file bytes missing from the answer")
        return WorkspaceFileContent(meta.absolutePath, meta.version, meta.bytes, meta.offset, meta.eof, data)
    }

    suspend fun workspaceFileStat(sessionId: String, path: String): RpcResult<WorkspaceFileStat> =
        call("workspaceFiles/stat", requestOf { workspaceFile(sessionId, path) }, WorkspaceFileStat.serializer())

    suspend fun workspaceFileRead(sessionId: String, path: String, range: WorkspaceFileRange): RpcResult<WorkspaceFileText> =
        call(
            "workspaceFiles/read",
            requestOf {
                workspaceFile(sessionId, path)
                put("range", encodeToJsonElement(WorkspaceFileRange.serializer(), range))
            },
            WorkspaceFileText.serializer(),
        )

    suspend fun workspaceFileReadBytes(
        sessionId: String,
        path: String,
        options: WorkspaceByteReadOptions = WorkspaceByteReadOptions(),
    ): RpcResult<WorkspaceFileContent> =
        callBinary(
            "workspaceFiles/readBytes",
            requestOf {
                workspaceFile(sessionId, path)
                put("options", encodeToJsonElement(WorkspaceByteReadOptions.serializer(), options))
            },
            ::fileContentOf,
        )

    suspend fun workspaceFileList(sessionId: String, path: String): RpcResult<WorkspaceDirectoryListing> =
        call("workspaceFiles/list", requestOf { workspaceFile(sessionId, path) }, WorkspaceDirectoryListing.serializer())

    /**
     * Whether the host can open a path on its own desktop: the method is called without arguments,
     * and a host that has it refuses them.
     */
    suspend fun sessionCanOpenWorkspacePath(): RpcResult<Boolean> =
        when (val result = call("session/openWorkspacePath", JsonObject(emptyMap()), HostOpenPathValue.serializer())) {
            is RpcResult.Ok -> RpcResult.Ok(true)
            is RpcResult.Err -> when (result.error.code) {
                ARGUMENTS_INVALID -> RpcResult.Ok(true)
                "capability-unavailable" -> RpcResult.Ok(false)
                else -> result
            }
        }

    suspend fun sessionOpenWorkspacePath(sessionId: String, path: String): RpcResult<HostOpenPathValue> =
        call(
            "session/openWorkspacePath",
            requestOf {
                put("sessionId", sessionId)
                put("path", path)
            },
            HostOpenPathValue.serializer(),
        )

    suspend fun messageFeedbackList(sessionId: String): RpcResult<MessageFeedbackResult> =
        call("messageFeedback/list", requestOf(MessageFeedbackListRequest.serializer(), MessageFeedbackListRequest(sessionId)), MessageFeedbackResult.serializer())

    suspend fun messageFeedbackPut(request: MessageFeedbackPutRequest): RpcResult<MessageFeedbackResult> =
        call("messageFeedback/put", requestOf(MessageFeedbackPutRequest.serializer(), request), MessageFeedbackResult.serializer())

    suspend fun messageFeedbackDelete(request: MessageFeedbackDeleteRequest): RpcResult<MessageFeedbackResult> =
        call("messageFeedback/delete", requestOf(MessageFeedbackDeleteRequest.serializer(), request), MessageFeedbackResult.serializer())

    suspend fun sessionCreate(request: SessionCreateRequest): RpcResult<SessionSummary> =
        call("session/create", requestOf(SessionCreateRequest.serializer(), request), SessionSummary.serializer())

    suspend fun agentPresetSelect(sessionId: String, agentPreset: String): RpcResult<AgentPresetSelectValue> =
        call(
            "agentPreset/select",
            requestOf(AgentPresetSelectRequest.serializer(), AgentPresetSelectRequest(sessionId, agentPreset)),
            AgentPresetSelectValue.serializer(),
        )

    /** Lets an automation run with the session's model again instead of a fixed one. */
    suspend fun automationModelAuto(sessionId: String, taskId: String): RpcResult<AutomationMutation> =
        call(
            "automation/modelAuto",
            requestOf {
                put("sessionId", sessionId)
                put("taskId", taskId)
            },
            AutomationMutation.serializer(),
        )

    suspend fun automationStatus(patch: AutomationStatusPatch): RpcResult<AutomationMutation> =
        call("automation/status", requestOf(AutomationStatusPatch.serializer(), patch), AutomationMutation.serializer())

    suspend fun automationRun(patch: AutomationRunPatch): RpcResult<AutomationMutation> =
        call("automation/run", requestOf(AutomationRunPatch.serializer(), patch), AutomationMutation.serializer())

    suspend fun automationDelete(patch: AutomationDeletePatch): RpcResult<AutomationMutation> =
        call("automation/delete", requestOf(AutomationDeletePatch.serializer(), patch), AutomationMutation.serializer())

    /** Hands the session's scheduler [loops], each in its wire form. */
    suspend fun runLoops(sessionId: String, loops: List<JsonElement>): RpcResult<AutomationMutation> =
        call(
            "automation/runLoops",
            requestOf {
                put("sessionId", sessionId)
                put("loops", encodeToJsonElement(ListSerializer(JsonElement.serializer()), loops))
            },
            AutomationMutation.serializer(),
        )

    suspend fun terminalWrite(sessionId: String, terminalId: String, attachmentId: String, data: String): RpcResult<JsonElement> =
        call(
            "terminal/write",
            requestOf {
                terminal(sessionId, terminalId, attachmentId)
                put("data", data)
            },
            JsonElement.serializer(),
        )

    suspend fun terminalResize(
        sessionId: String,
        terminalId: String,
        attachmentId: String,
        cols: Int,
        rows: Int,
    ): RpcResult<JsonElement> =
        call(
            "terminal/resize",
            requestOf {
                terminal(sessionId, terminalId, attachmentId)
                put("cols", cols)
                put("rows", rows)
            },
            JsonElement.serializer(),
        )

    /** A binary call's answer: its value with the bytes of the further parts; a plain JSON answer has none. */
    private fun binaryResultOf(response: RpcHttpResponse): RpcResult<BinaryRpcValue> {
        val multipart = response.multipart
            ?: return decodeResult(wireJson.decodeFromString(ServerResponse.serializer(), response.body).result) { BinaryRpcValue(it, emptyMap()) }
        val boundary = response.contentType?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw IOException("multipart answer without a boundary")
        var result: RpcResult<JsonElement>? = null
        val attachments = LinkedHashMap<List<String>, ByteArray>()
        MultipartReader(Buffer().write(multipart), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                if (result == null) {
                    result = wireJson.decodeFromString(ServerResponse.serializer(), part.body.readUtf8()).result
                } else {
                    val pointer = part.headers[RPC_PATH_HEADER] ?: throw IOException("binary part without $RPC_PATH_HEADER")
                    attachments[jsonPointerPath(pointer)] = part.body.readByteArray()
                }
            }
        }
        return decodeResult(result ?: throw IOException("empty multipart answer")) { BinaryRpcValue(it, attachments) }
    }

    private fun requestBody(method: String, params: JsonObject): String =
        wireJson.encodeToString(
            ClientRequest.serializer(),
            ClientRequest(rpcId = UUID.randomUUID().toString(), method = method, payload = params),
        )

    private inline fun <T> decodeResult(result: RpcResult<JsonElement>, decode: (JsonElement) -> T): RpcResult<T> =
        when (result) {
            is RpcResult.Ok -> RpcResult.Ok(decode(result.value))
            is RpcResult.Err -> RpcResult.Err(result.error.classifyCapability())
        }
}

/** A payload `{"request": <value>}`. */
internal fun <T> requestOf(serializer: SerializationStrategy<T>, value: T): JsonObject =
    buildJsonObject { put("request", encodeToJsonElement(serializer, value)) }

/** A payload `{"request": {...}}` built by [fill]. */
internal fun requestOf(fill: JsonObjectBuilder.() -> Unit): JsonObject =
    buildJsonObject { put("request", buildJsonObject(fill)) }

private fun JsonObjectBuilder.workspaceFile(sessionId: String, path: String) {
    put("workspaceFileScopeId", sessionId)
    put("path", path)
}

private fun JsonObjectBuilder.terminal(sessionId: String, terminalId: String, attachmentId: String) {
    put("sessionId", sessionId)
    put("terminalId", terminalId)
    put("attachmentId", attachmentId)
}

/** The path a JSON Pointer (RFC 6901) names: "/files/0/data" -> ["files", "0", "data"]. */
internal fun jsonPointerPath(pointer: String): List<String> =
    if (pointer.isEmpty()) emptyList()
    else pointer.removePrefix("/").split('/').map { it.replace("~1", "/").replace("~0", "~") }
