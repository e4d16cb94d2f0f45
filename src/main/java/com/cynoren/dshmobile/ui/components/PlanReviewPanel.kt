/*
 * Lays out a plan review as an elevated card with a caption, the question, the plan rendered by
 * MarkdownText, and a row of action buttons. The panel keeps no state: each button calls the
 * matching callback directly, and the caller passes sending to lock all of them at once.
 */
package com.cynoren.dshmobile.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.ui.theme.DsShapes
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType

/**
 * The card for a plan review: the question, the plan (scrolls past 320dp), and Discuss (skip and
 * talk it over in the composer), Decline (only when the review has a decline option) and
 * Approve. While [sending], every button is disabled.
 */
@Composable
fun PlanReviewPanel(
    review: PlanReview,
    sending: Boolean,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = DsTheme.colors
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = DsShapes.approvalCard,
        color = c.composerCard,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, c.borderL2),
    ) {
        Column(
            Modifier.padding(horizontal = DsSpacing.medium, vertical = DsSpacing.small),
            verticalArrangement = Arrangement.spacedBy(DsSpacing.small),
        ) {
            Text(stringResource(R.string.plan_review_title), color = c.labelTertiary, style = DsType.caption11)
            Text(review.question, color = c.labelPrimary, style = DsType.std14Strong)
            // A blank detail leaves out the plan block entirely rather than showing an empty
            // scroll area.
            if (review.plan.isNotBlank()) {
                // The 320dp cap sits before verticalScroll, so it limits the visible viewport and
                // not the content; longer plans scroll within it.
                MarkdownText(
                    review.plan,
                    Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                )
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Discuss, wired to onSkip, sits at the left, and the weighted Spacer pushes
                // Decline and Approve to the right edge.
                DsButton(
                    stringResource(R.string.plan_review_discuss),
                    onSkip,
                    enabled = !sending,
                    variant = DsButtonVariant.Ghost,
                    size = DsButtonSize.Small,
                )
                Spacer(Modifier.weight(1f))
                // Shown only when planReviewOf found an option other than approve; without one,
                // this panel never calls onDecline.
                if (review.decline != null) {
                    DsButton(
                        stringResource(R.string.plan_review_decline),
                        onDecline,
                        enabled = !sending,
                        variant = DsButtonVariant.Outline,
                        size = DsButtonSize.Small,
                    )
                    // A Spacer with only start padding takes that padding as its width, which
                    // leaves a small gap before Approve.
                    Spacer(Modifier.padding(start = DsSpacing.small))
                }
                DsButton(
                    stringResource(R.string.plan_review_approve),
                    onApprove,
                    enabled = !sending,
                    variant = DsButtonVariant.Info,
                    size = DsButtonSize.Small,
                )
            }
        }
    }
}
