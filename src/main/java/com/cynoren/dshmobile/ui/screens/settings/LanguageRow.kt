/*
 * Builds the language menu from a fixed system entry followed by every locale that
 * res/xml/locales_config lists, each labelled in its own language. The option whose tag equals the
 * stored locale override is shown as current. Choosing an item passes that item's tag upward, or
 * null for the system entry.
 */
package com.cynoren.dshmobile.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cynoren.dshmobile.R
import com.cynoren.dshmobile.connection.AppSettings
import com.cynoren.dshmobile.ui.components.DsMenu
import com.cynoren.dshmobile.ui.components.MenuItem
import com.cynoren.dshmobile.ui.theme.DsSpacing
import com.cynoren.dshmobile.ui.theme.DsTheme
import com.cynoren.dshmobile.ui.theme.DsType
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

/**
 * The app's language: the system's, or one of those res/xml/locales_config lists. [onLanguageChanged]
 * gets the chosen language tag, null for the system's.
 */
@Composable
internal fun LanguageRow(settings: AppSettings, onLanguageChanged: (String?) -> Unit) {
    val colors = DsTheme.colors
    val context = LocalContext.current
    // Keyed on the context, the XML parse runs once rather than on every recomposition.
    val options = remember(context) {
        listOf(LanguageOption(null, null, R.string.settings_language_system)) + shippedLanguages(context)
    }
    // Entries with no label read their text from the resource id instead. Only the system entry is
    // built that way here.
    val labels = options.associateWith { it.label ?: stringResource(it.labelRes!!) }
    // A null override matches the system entry, whose tag is null. A tag that matches no shipped
    // option also falls back to the first entry, the system one.
    val current = options.firstOrNull { it.tag == settings.localeOverride } ?: options.first()
    Row(Modifier.fillMaxWidth().heightIn(min = DsSpacing.touchTarget), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.settings_language), Modifier.weight(1f), color = colors.labelPrimary, style = DsType.std14)
        DsMenu(
            items = options.map { option -> MenuItem(labels.getValue(option)) { onLanguageChanged(option.tag) } },
            trigger = { LanguageRowContent(colors, labels, current)() },
        )
    }
}

/** The languages of res/xml/locales_config, each named in itself. */
private fun shippedLanguages(context: Context): List<LanguageOption> {
    val parser = context.resources.getXml(R.xml.locales_config)
    val tags = buildList {
        // Walks every XML event to the end of the document and keeps the android:name of each
        // locale start tag, in document order.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "locale") {
                add(parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name"))
            }
        }
    }
    return tags.map { tag ->
        val locale = Locale.forLanguageTag(tag)
        // For example, tag "fr" gives a French Locale whose display name in French is "français",
        // capitalised to "Français".
        LanguageOption(tag, locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) })
    }
}
