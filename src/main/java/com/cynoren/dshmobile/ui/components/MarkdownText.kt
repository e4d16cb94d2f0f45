/*
 * Renders a subset of Markdown in two passes. markdownBlocks splits the source line by line into
 * MdBlock values. MarkdownText lays out each block as text or a divider, and inline turns each
 * non-code block's text into an AnnotatedString with styled spans and URL links. Parsing repeats
 * only when the text changes, because the block list is remembered by text. Code blocks skip
 * inline styling, so their content appears exactly as written.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cynoren.dshmobile.ui.theme.DsColors
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * Renders the common Markdown of agent messages: paragraphs (single line breaks kept), `#`
 * headings, bullet and numbered lists, `>` quotes, `---` rules and fenced code blocks, with
 * inline **bold**, *italic*, ~~strike~~, `code` and [links](https://…) (tappable).
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = DsTheme.colors.labelPrimary,
    style: TextStyle = DsType.std14,
) {
    val c = DsTheme.colors
    // Keyed on the text alone, so a new colour or style re-lays out the blocks without parsing
    // again.
    val blocks = remember(text) { markdownBlocks(text) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(DsSpacing.small)) {
        for (block in blocks) {
            // Heading size grows by 2sp per level above 4: with a 14sp base, # is 20sp, ## is
            // 18sp, ### is 16sp, and levels 4 to 6 stay at 14sp.
            when (block) {
                is MdBlock.Paragraph -> Text(inline(block.text, c), color = color, style = style)
                is MdBlock.Heading -> Text(
                    inline(block.text, c),
                    color = color,
                    style = style.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontSize = (style.fontSize.value + (4 - block.level.coerceAtMost(4)) * 2).sp,
                    ),
                )
                is MdBlock.Item -> Row {
                    // The 12dp-per-depth indent is padding taken from inside the fixed 24dp marker
                    // column.
                    Text(block.marker, color = c.labelTertiary, style = style, modifier = Modifier.width(24.dp).padding(start = (block.depth * 12).dp))
                    // weight(1f) gives the body the rest of the row, so long items wrap within it.
                    Text(inline(block.text, c), color = color, style = style, modifier = Modifier.weight(1f))
                }
                is MdBlock.Quote -> Row(Modifier.fillMaxWidth()) {
                    // The quote bar has a fixed 20dp height and is centred on the text, whatever
                    // the quote's length.
                    Box(Modifier.width(3.dp).height(20.dp).background(c.borderL3, DsShapes.chip).align(Alignment.CenterVertically))
                    Text(inline(block.text, c), color = c.labelSecondary, style = style, modifier = Modifier.padding(start = DsSpacing.small))
                }
                is MdBlock.Code -> Text(
                    block.text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(DsShapes.row)
                        .background(c.codeBlockBg)
                        .horizontalScroll(rememberScrollState())
                        .padding(DsSpacing.small),
                    color = color,
                    style = DsType.small13.copy(fontFamily = DsType.codeFont),
                    softWrap = false,
                )
                // Rule is a data object, so this branch matches by equality without an is check.
                MdBlock.Rule -> Box(Modifier.fillMaxWidth().height(1.dp).background(c.borderL2))
            }
        }
    }
}

/**
 * One parsed unit of the source. MarkdownText's when is exhaustive over this sealed set, so adding
 * a case requires a new layout branch there.
 */
private sealed interface MdBlock {
    data class Paragraph(val text: String) : MdBlock
    data class Heading(val level: Int, val text: String) : MdBlock
    /**
     * marker is the gutter text ('•', or the number as typed with its '.' or ')'); depth is the
     * count of leading whitespace characters divided by two.
     */
    data class Item(val marker: String, val depth: Int, val text: String) : MdBlock
    data class Quote(val text: String) : MdBlock
    data class Code(val text: String) : MdBlock
    data object Rule : MdBlock
}

/**
 * One to six '#' followed by required whitespace; '#title' with no space stays paragraph text. The
 * length of group 1 is the level.
 */
private val headingLine = Regex("^(#{1,6})\\s+(.*)$")
/**
 * Group 1 keeps the leading whitespace that sets the depth: 4 spaces give depth 2, and 3 spaces
 * give depth 1.
 */
private val bulletLine = Regex("^(\\s*)[-*+]\\s+(.*)$")
private val numberLine = Regex("^(\\s*)(\\d+[.)])\\s+(.*)$")
/**
 * Three or more of the same '-', '*' or '_', with spaces allowed between them; the backreference
 * rejects mixes such as '-*-'.
 */
private val ruleLine = Regex("^\\s*([-*_])(\\s*\\1){2,}\\s*$")

/** Splits [source] into blocks; lines of one paragraph stay together with their line breaks. */
private fun markdownBlocks(source: String): List<MdBlock> {
    val blocks = mutableListOf<MdBlock>()
    val paragraph = mutableListOf<String>()
    // Joins the buffered paragraph lines with newlines, so single line breaks survive into the
    // rendered text; it does nothing when the buffer is empty.
    fun flush() {
        if (paragraph.isNotEmpty()) blocks += MdBlock.Paragraph(paragraph.joinToString("\n"))
        paragraph.clear()
    }
    val lines = source.replace("\r\n", "\n").lines()
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trimStart()
        when {
            // Fences are checked first, so rule, heading and list syntax inside a code block stays
            // literal; the opening fence line itself, including any text after the backticks, is
            // not kept.
            trimmed.startsWith("```") -> {
                flush()
                val code = mutableListOf<String>()
                // Steps past the opening fence. The loop below leaves i on the closing fence, and
                // the shared i++ at the bottom steps past that.
                i++
                // An unclosed fence runs to the end of the text.
                while (i < lines.size && !lines[i].trimStart().startsWith("```")) code += lines[i++]
                blocks += MdBlock.Code(code.joinToString("\n"))
            }
            // A blank line ends the current paragraph and adds nothing itself, so runs of blank
            // lines collapse.
            line.isBlank() -> flush()
            // The rule test must come before the bullet test, because '- - -' and '* * *' also
            // match bulletLine.
            ruleLine.matches(line) -> { flush(); blocks += MdBlock.Rule }
            // Headings and quotes are matched on the trimmed line, so their indentation is
            // ignored; bullets and numbers use the raw line to keep indentation for depth.
            headingLine.matches(trimmed) -> {
                flush()
                val m = headingLine.find(trimmed)!!
                blocks += MdBlock.Heading(m.groupValues[1].length, m.groupValues[2])
            }
            bulletLine.matches(line) -> {
                flush()
                val m = bulletLine.find(line)!!
                // '-', '*' and '+' all display as the same '•'. Integer division means a single
                // tab or space gives depth 0.
                blocks += MdBlock.Item("•", m.groupValues[1].length / 2, m.groupValues[2])
            }
            numberLine.matches(line) -> {
                flush()
                val m = numberLine.find(line)!!
                blocks += MdBlock.Item(m.groupValues[2], m.groupValues[1].length / 2, m.groupValues[3])
            }
            // Each '>' line becomes its own Quote block, so consecutive quote lines are not
            // merged. Only one '>' is removed, so '>> x' shows as '> x'.
            trimmed.startsWith(">") -> { flush(); blocks += MdBlock.Quote(trimmed.removePrefix(">").trimStart()) }
            else -> paragraph += line
        }
        i++
    }
    // This final flush emits a paragraph that runs to the end of the source.
    flush()
    return blocks
}

/** Inline spans of one block; unmatched markers stay as typed. */
private fun inline(text: String, c: DsColors): AnnotatedString = buildAnnotatedString {
    // Scans left to right, and at each position the first matching rule wins, in the order code,
    // bold, strike, italic, link, plain character. Bold, strike and italic parse their inner text
    // again, so '**see `x`**' gives bold text with a code span. Code spans are not parsed again,
    // so markers inside backticks stay literal.
    var i = 0
    // Finds the next marker at or after from, but accepts it only if it lies strictly after from,
    // so an empty span such as '``' or '****' is not styled.
    fun closing(marker: String, from: Int): Int =
        text.indexOf(marker, from).takeIf { it > from } ?: -1
    // Underscores inside a word (snake_case) are not emphasis.
    fun wordStart(at: Int) = text[at] == '*' || at == 0 || !text[at - 1].isLetterOrDigit()
    while (i < text.length) {
        val rest = text.substring(i)
        // A link is tried only at '['. The label must be non-empty, and the URL must contain no
        // ')' or whitespace.
        val link = if (rest.startsWith("[")) Regex("^\\[([^\\]]+)]\\(([^)\\s]+)\\)").find(rest) else null
        when {
            // Code is tested first, so '**' inside backticks is never parsed; i moves past the
            // closing backtick.
            rest.startsWith("`") && closing("`", i + 1) > 0 -> {
                val end = closing("`", i + 1)
                withStyle(SpanStyle(fontFamily = DsType.codeFont, background = c.inlineCode)) { append(text.substring(i + 1, end)) }
                i = end + 1
            }
            (rest.startsWith("**") || rest.startsWith("__")) && wordStart(i) && closing(rest.take(2), i + 2) > 0 -> {
                val end = closing(rest.take(2), i + 2)
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(inline(text.substring(i + 2, end), c)) }
                i = end + 2
            }
            rest.startsWith("~~") && closing("~~", i + 2) > 0 -> {
                val end = closing("~~", i + 2)
                withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { append(inline(text.substring(i + 2, end), c)) }
                i = end + 2
            }
            (rest.startsWith("*") || rest.startsWith("_")) && rest.length > 1 && !rest[1].isWhitespace() && wordStart(i) &&
                closing(rest.take(1), i + 1) > 0 -> {
                // Reached only when bold and strike did not match. The opener must be followed by
                // a non-space character, so '2 * 3' stays plain. In 'a *b* c' the span opens at 2,
                // closing finds 4, 'b' is italic and i jumps to 5.
                val end = closing(rest.take(1), i + 1)
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(inline(text.substring(i + 1, end), c)) }
                i = end + 1
            }
            link != null -> {
                val (label, url) = link.destructured
                withLink(LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(color = c.accent, textDecoration = TextDecoration.Underline)))) {
                    append(label)
                }
                // Advances past the whole '[label](url)' match. The label is appended as-is, so
                // markers inside it are not styled.
                i += link.value.length
            }
            else -> {
                // Anything else, including unmatched markers, is copied one character at a time.
                append(text[i])
                i++
            }
        }
    }
}
