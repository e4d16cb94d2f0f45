/*
 * A bound two-argument function object whose invoke casts its bound receiver and calls
 * fileContentOf, returning its WorkspaceFileContent.
 */
package com.cynoren.dshmobile.core.wire

import com.cynoren.dshmobile.core.wire.dto.WorkspaceFileContent
import kotlinx.serialization.json.JsonElement
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target and receiver rule as WorkspaceFileReadBytesReference: the receiver must be a
 * DshApiClient, or invoke throws ClassCastException.
 */
internal class WorkspaceFileReadBytesResultReference(receiver: Any) :
    FunctionReferenceImpl(2, receiver, DshApiClient::class.java, "fileContentOf", "fileContentOf(Lkotlinx/serialization/json/JsonElement;Ljava/util/Map;)Lcom/cynoren/dshmobile/core/wire/dto/WorkspaceFileContent;", 0),
    Function2<JsonElement, Map<List<String>, ByteArray>, Any?> {
    /**
     * The cast happens on each call, not at construction, so a wrong receiver fails only when
     * invoked.
     */
    override fun invoke(value: JsonElement, attachments: Map<List<String>, ByteArray>): WorkspaceFileContent =
        (boundReceiver as DshApiClient).fileContentOf(value, attachments)
}
