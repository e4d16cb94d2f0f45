/*
 * Computes a line-by-line diff of two texts from a longest-common-subsequence table, emitting
 * kept, removed and added lines with 1-based numbers. Null or empty text counts as no lines.
 */
package com.cynoren.dshmobile.core.session

fun lineDiff(before: String?, after: String?): List<DiffLine> {
    val o = before?.takeIf { it.isNotEmpty() }?.lines() ?: emptyList()
    val n = after?.takeIf { it.isNotEmpty() }?.lines() ?: emptyList()
    // Inputs past either size cap skip the table. For example, 600 by 500 lines gives 300,000
    // cells, so every old line comes out removed, followed by every new line added.
    if (o.size.toLong() * n.size <= 250_000 && o.size + n.size <= 10_000) {
        val dp = Array(o.size + 1) { IntArray(n.size + 1) }
        for (i in o.indices.reversed()) for (j in n.indices.reversed()) {
            dp[i][j] = if (o[i] == n[j]) dp[i + 1][j + 1] + 1 else maxOf(dp[i + 1][j], dp[i][j + 1])
        }
        val diff = mutableListOf<DiffLine>(); var i = 0; var j = 0
        while (i < o.size || j < n.size) {
            when {
                i < o.size && j < n.size && o[i] == n[j] -> diff += DiffLine(' ', o[i], ++i, ++j)
                i < o.size && (j == n.size || dp[i + 1][j] >= dp[i][j + 1]) ->
                    diff += DiffLine('-', o[i], ++i, null)
                else -> diff += DiffLine('+', n[j], null, ++j)
            }
        }
        return diff
    }
    return o.mapIndexed { i, l -> DiffLine('-', l, i + 1, null) } +
        n.mapIndexed { i, l -> DiffLine('+', l, null, i + 1) }
}
