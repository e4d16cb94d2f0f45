package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.core.wire.decodeFromJsonElement
import com.cynoren.dshmobile.core.wire.dto.ContentBlock
import com.cynoren.dshmobile.ui.components.DisclosureRow
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

private val prettyJson = Json { prettyPrint = true }

/**
 * A collapsed [label] that expands to [value] in a monospace block: a message content of text
 * blocks as its text, a plain string as is, anything else as indented JSON.
 */
@Composable
fun JsonDisclosure(label: String, value: JsonElement) {
    var expanded by rememberSaveable { mutableStateOf(false) }
    DisclosureRow(title = label, expanded = expanded, onClick = { expanded = !expanded }) {
        val text = remember(value) { disclosureText(value) }
        val c = DsTheme.colors
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 280.dp)
                .clip(DsShapes.block)
                .background(c.codeBlockBg)
                .verticalScroll(rememberScrollState())
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            SelectionContainer {
                Text(text, color = c.labelSecondary, style = DsType.small13.copy(fontFamily = DsType.codeFont))
            }
        }
    }
}

private fun disclosureText(value: JsonElement): String {
    if (value is JsonPrimitive && value.isString) return value.content
    if (value is JsonArray && value.isNotEmpty()) {
        val blocks = value.map { runCatching { decodeFromJsonElement(ContentBlock.serializer(), it) }.getOrNull() }
        if (blocks.all { it is ContentBlock.Text }) return blocks.joinToString("\n") { (it as ContentBlock.Text).text }
    }
    return prettyJson.encodeToString(JsonElement.serializer(), value)
}
