/*
 * Checks the transcript's pure functions on hand-built session nodes. renderableChatNodes picks
 * which nodes are drawn, groupToolRows folds runs of tool calls and of context into single rows,
 * and classifyTool and toolRowModel map a tool's name and arguments to a row variant and a
 * summary. The helpers derive ids from seq, so a result built with callSeq 2 points at the call
 * with id c2.
 */
package com.cynoren.dshmobile.ui.screens.main

import com.cynoren.dshmobile.core.session.AssistantMessageNode
import com.cynoren.dshmobile.core.session.DeveloperMessageNode
import com.cynoren.dshmobile.core.session.OtherNode
import com.cynoren.dshmobile.core.session.ToolCallNode
import com.cynoren.dshmobile.core.session.ToolResultNode
import com.cynoren.dshmobile.core.session.UserMessageNode
import com.cynoren.dshmobile.core.wire.dto.ContentBlock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** The transcript's rows: what is drawn, how tool calls and context group, and how tools are told apart. */
class TranscriptRowsTest {
    /**
     * Text and plain text are both p<seq>, and context marks the prompt as added context.
     */
    private fun user(seq: Long, context: Boolean = false) =
        UserMessageNode(seq, listOf(ContentBlock.Text("p$seq")), "p$seq", context, null)
    /**
     * A streaming reply has no message id yet, and only a finished one gets m<seq>.
     */
    private fun reply(seq: Long, streaming: Boolean = false, text: String = "r$seq") =
        AssistantMessageNode(seq, 1, 0, if (streaming) null else "m$seq", listOf(ContentBlock.Text(text)), streaming)
    private fun call(seq: Long, name: String = "bash", arguments: String = "{}") = ToolCallNode(seq, 1, 0, "c$seq", name, arguments)
    /**
     * Refers to its call as c<callSeq>, the id call() gives, so results pair with their calls.
     */
    private fun result(seq: Long, callSeq: Long, error: Boolean = false) = ToolResultNode(seq, 1, "c$callSeq", JsonArray(emptyList()), null, error)
    /**
     * A turn end is an OtherNode of TURN_END_TYPE whose payload carries the turn number and its
     * end reason.
     */
    private fun turnEnd(seq: Long, reason: String) =
        OtherNode(seq, TURN_END_TYPE, JsonObject(mapOf("turn" to JsonPrimitive(1), "reason" to JsonPrimitive(reason))))

    @Test
    fun drawsWhatTheTurnLeftAndGroupsRuns() {
        val editArgs = """{"file_path":"/w/a.kt"}"""
        // Seq 1 to 5 are a prompt and a bash call and an edit_file call with their results. Seq 6
        // and 7 are a context prompt and a developer message, 8 a reply, 9 a blank reply, 10 a
        // completed turn end, 11 a streaming reply and 12 a cancelled turn end.
        val nodes = listOf(
            user(1), call(2), result(3, 2), call(4, "edit_file", editArgs), result(5, 4),
            user(6, context = true), DeveloperMessageNode(7, listOf("grep"), emptyList(), null, JsonObject(emptyMap())),
            reply(8), reply(9, text = " "), turnEnd(10, "completed"), reply(11, streaming = true), turnEnd(12, "cancelled"),
        )
        // Results go with their calls, a blank reply and a stale stream are not drawn; the turn that
        // changed a file and the cancelled one are.
        assertEquals(listOf(1L, 2, 4, 6, 7, 8, 10, 12), renderableChatNodes(nodes, running = false).map { it.seq })
        // While running, the streaming reply 11 counts as live and is drawn. Everything else is as
        // in the not-running case.
        assertEquals(listOf(1L, 2, 4, 6, 7, 8, 10, 11, 12), renderableChatNodes(nodes, running = true).map { it.seq })

        // Calls 2 and 4 become one Tools row at seq 2, the context prompt 6 and developer message
        // 7 one Context row at seq 6, and both turn ends are drawn as Message rows.
        val rows = groupToolRows(renderableChatNodes(nodes, running = false))
        assertEquals(
            listOf("Message 1", "Tools 2", "Context 6", "Message 8", "Message 10", "Message 12"),
            rows.map { "${it::class.simpleName} ${it.seq}" },
        )
        assertEquals(2, (rows[1] as TranscriptRow.Tools).calls.size)
        assertEquals(2, (rows[2] as TranscriptRow.Context).nodes.size)
    }

    @Test
    fun toldApartByTheirNames() {
        assertEquals(ToolRowVariant.Todo, classifyTool("todo_write"))
        assertEquals(ToolRowVariant.Write, classifyTool("write_file"))
        assertEquals(ToolRowVariant.Edit, classifyTool("str_replace"))
        assertEquals(ToolRowVariant.Web, classifyTool("web_search"))
        assertEquals(ToolRowVariant.Shell, classifyTool("run_in_background"))
        assertEquals(ToolRowVariant.Other, classifyTool("goal_create"))
        // The summary is the path relative to the root "/w": "/w/src/a.kt" becomes "src/a.kt".
        assertEquals("src/a.kt", toolRowModel(call(1, "read_file", """{"path":"/w/src/a.kt"}"""), "/w").summary)
    }
}
