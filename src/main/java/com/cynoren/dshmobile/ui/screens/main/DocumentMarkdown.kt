package com.cynoren.dshmobile.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cynoren.dshmobile.ui.components.DsCard
import com.cynoren.dshmobile.ui.components.MarkdownText
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/** A markdown file of the workspace: its frontmatter, when it has one, as key/value lines, then its body rendered. */
@Composable
fun DocumentMarkdown(text: String) {
    val document = remember(text) { frontmatterOf(text) }
    Column(verticalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
        if (document.fields.isNotEmpty()) {
            DsCard {
                for ((name, value) in document.fields) {
                    Text("$name: $value", color = DsTheme.colors.labelSecondary, style = DsType.caption11)
                }
            }
        }
        MarkdownText(document.body)
    }
}

/** Splits a `---` fenced block off the top of [text]: its `key: value` lines become fields. */
private fun frontmatterOf(text: String): Frontmatter {
    val lines = text.lines()
    val end = if (lines.firstOrNull()?.trim() == "---") lines.drop(1).indexOfFirst { it.trim() == "---" } + 1 else 0
    if (end <= 0) return Frontmatter(emptyList(), text)
    val fields = lines.subList(1, end).mapNotNull { line ->
        line.split(':', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() }
    }
    return Frontmatter(fields, lines.drop(end + 1).joinToString("\n"))
}
