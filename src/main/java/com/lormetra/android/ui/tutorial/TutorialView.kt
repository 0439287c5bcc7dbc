/*
 * Shows a list of tutorial articles and a detail screen that renders one article's markdown as a
 * styled HTML page inside a WebView. TutorialListScreen loads the articles once and draws a
 * TutorialCard for each. A tap passes through a VIP gate that either opens the paywall or hands
 * the article to the caller. TutorialDetailScreen logs the open, works out dark mode from the
 * stored theme, and passes the text to MarkdownWebView. MarkdownWebView converts the text with
 * convertMarkdownToHtml and loads it against the bundled articles asset folder. Both screens read
 * shared state flows from StoreManager, and both log the same "tutorial_open" event name with
 * different access values.
 */
package com.lormetra.android.ui.tutorial

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.rounded.ArrowCircleUp
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Cable
import androidx.compose.material.icons.rounded.DeviceHub
import androidx.compose.material.icons.rounded.Eco
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.SettingsEthernet
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lormetra.android.R
import com.lormetra.android.data.TutorialArticle
import com.lormetra.android.logic.AppTheme
import com.lormetra.android.logic.StatManager
import com.lormetra.android.logic.StoreManager
import com.lormetra.android.logic.TutorialLoader
import kotlin.collections.mapOf

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TutorialListScreen(
    onBack: () -> Unit,
    onSelectArticle: (TutorialArticle) -> Unit,
    onShowPaywall: () -> Unit
) {
    // The context is needed only to load the articles; the loaded list is remembered without keys,
    // so the list is built once and kept while this screen stays in composition.
    val context = LocalContext.current
    val articles = remember { TutorialLoader.loadArticles(context) }
    // Collecting the VIP flow as state makes every card and the gate below recompose when the
    // purchase status changes.
    val isVIP by StoreManager.isVIP.collectAsState()
    
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { ComposableSingletonsTutorialView.listTitle() },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        ComposableSingletonsTutorialView.listBackIcon()
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each card receives the same current VIP flag, so its lock icon and the gate decision
            // always agree for a given recomposition.
            items(articles) { article ->
                TutorialCard(
                    article = article,
                    userIsVIP = isVIP,
                    onClick = {
                        // Paywall Gate
                        if (article.isVIP && !isVIP) {
                            // Only refused opens are logged here, with access "denied"; granted
                            // opens are logged by TutorialDetailScreen once it is shown, so the
                            // navigation callback must lead there for those to be counted.
                            StatManager.logEvent("tutorial_open", mapOf(
                                "article_id" to article.filename,
                                "vip_content" to "yes",
                                "access" to "denied",
                                "source" to "tutorial_list"
                            ))
                            // The paywall callback replaces navigation, so onSelectArticle is
                            // never reached for a locked article while the user lacks VIP.
                            onShowPaywall()
                        } else {
                            // Free articles and VIP articles for VIP users both take this branch.
                            onSelectArticle(article)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Draws one article row with an icon badge, the title and a trailing status icon, and forwards
 * taps to the caller, which owns the gate logic.
 */
@Composable
fun TutorialCard(
    article: TutorialArticle,
    userIsVIP: Boolean,
    onClick: () -> Unit
) {
    // Dark mode is inferred by comparing the theme background with two fixed colors rather than
    // from the theme setting, so any other dark background colour is treated as light here and
    // gets a white card.
    val isDarkMode = MaterialTheme.colorScheme.background == Color(0xFF000000) || MaterialTheme.colorScheme.background == Color(0xFF1C1C1E)
    val cardBgColor = if (isDarkMode) MaterialTheme.colorScheme.surface else Color.White
    
    // Card elevation is zero and a custom soft shadow is drawn instead through the shadow
    // modifier, which uses the same 12dp corner shape so the shadow matches the card outline.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 2.dp, shape = RoundedCornerShape(12.dp), spotColor = Color.Black.copy(alpha = 0.1f), ambientColor = Color.Black.copy(alpha = 0.05f))
            .clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardBgColor),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 40dp tinted square behind a 24dp icon forms the leading badge; the tint is the
            // primary colour at 10% alpha.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                        shape = RoundedCornerShape(10.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // getIconForName falls back to a generic article icon, so an unknown icon name in
                // the data still renders.
                Icon(
                    imageVector = getIconForName(article.icon),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            
            Spacer(modifier = Modifier.width(16.dp))
            
            // Weight 1f lets the single-line title take all remaining width, which pins the
            // trailing icon to the right edge regardless of title length.
            Text(
                text = article.title,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            
            // Three trailing states: an orange lock for VIP content the user has not unlocked, a
            // green open-lock drawable for unlocked VIP content, and a grey chevron for free
            // content.
            if (article.isVIP) {
                if (!userIsVIP) {
                    Icon(
                        imageVector = Icons.Outlined.Lock,
                        contentDescription = "Locked",
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFFFF9800)
                    )
                } else {
                    // VIP Unlocked Icon
                    Icon(
                        imageVector = ImageVector.vectorResource(id = R.drawable.ic_lock_open_right),
                        contentDescription = "Unlocked",
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFF4CAF50)
                    )
                }
            } else {
                // The chevron has no content description because it carries no state, unlike the
                // two lock icons.
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.LightGray
                )
            }
        }
    }
}

/**
 * Shows one article full-screen with its title in the app bar and the body rendered as HTML,
 * logging the open when the article is first shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TutorialDetailScreen(
    article: TutorialArticle,
    onBack: () -> Unit
) {
    // Log tutorial open event
    LaunchedEffect(article.filename) {
        // Keyed on the filename, so the event fires once when this article enters composition and
        // again only if a different article is shown or the screen is re-entered, not on every
        // recomposition.
        StatManager.logEvent("tutorial_open", mapOf(
            "article_id" to article.filename,
            "vip_content" to if (article.isVIP) "yes" else "no",
            "access" to "granted",
            "source" to "tutorial_list"
        ))
    }
    
    // The WebView needs its own dark flag because its CSS colours are fixed strings and cannot
    // follow the Compose theme.
    val appTheme by StoreManager.appTheme.collectAsState()
    val isSystemInDark = isSystemInDarkTheme()
    
    // Because this when has no else branch, a new AppTheme value will not compile here until it is
    // mapped. MAOFAN is styled as light, and SYSTEM follows the device setting read above.
    val isDark = when (appTheme) {
        AppTheme.LIGHT, AppTheme.MAOFAN -> false
        AppTheme.DARK -> true
        AppTheme.SYSTEM -> isSystemInDark
    }
    
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { 
                    Text(
                        text = article.title,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The title is limited to one line so long article names do not push the
                        // back button or grow the bar.
                        ComposableSingletonsTutorialView.detailBackIcon()
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        }
    ) { paddingValues ->
        MarkdownWebView(
            content = article.content,
            isDark = isDark,
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
        )
    }
}

/**
 * Hosts a platform WebView in Compose and feeds it HTML generated from markdown.
 */
@Composable
fun MarkdownWebView(
    content: String,
    isDark: Boolean,
    modifier: Modifier = Modifier
) {
    // The factory runs once per view instance to configure it, while update rebuilds and reloads
    // the whole HTML whenever it runs with new content or theme, so scroll position resets on a
    // theme change.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // JavaScript and DOM storage are switched on for the page.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.builtInZoomControls = false
                settings.displayZoomControls = false
                // Setting a plain WebViewClient keeps link navigation inside this WebView instead
                // of handing URLs to an external browser.
                webViewClient = WebViewClient()
            }
        },
        modifier = modifier,
        update = { webView ->
            val html = convertMarkdownToHtml(content, isDark)
            webView.loadDataWithBaseURL("file:///android_asset/articles/", html, "text/html", "utf-8", null)
        }
    )
}

/**
 * Converts a small markdown subset to a full HTML document in one pass over the lines, tracking
 * whether a table or bullet list is open. Each line is handled by the first matching case: table
 * row, list item, heading, blockquote, image, blank line, or paragraph.
 */
fun convertMarkdownToHtml(md: String, isDark: Boolean): String {
    val htmlBody = StringBuilder()
    val lines = md.lines()
    var inTable = false
    // The two flags let consecutive rows or items share one open tag. A closing tag is written on
    // the first line that no longer belongs to the block.
    var inList = false

    // 简单的内联格式化 helper
    fun formatInline(text: String): String {
        // Formatting is applied in a fixed order: bold, then code, then links, all with non-greedy
        // matches. For example "see `a` and **b**" becomes "see <code>a</code> and <b>b</b>". Bold
        // runs before code, so double asterisks inside backticks are still turned into bold.
        return text
            .replace(Regex("\\*\\*(.*?)\\*\\*"), "<b>$1</b>")
            .replace(Regex("`(.*?)`"), "<code>$1</code>")
            .replace(Regex("\\[(.*?)\\]\\((.*?)\\)"), "<a href=\"$2\">$1</a>")
    }

    for (line in lines) {
        // Trimming lets indented markdown match the prefix tests below; indentation never affects
        // output.
        val trimmed = line.trim()
        
        if (trimmed.startsWith("|")) {
            // The first pipe line of a block becomes the header row. Blank cells are filtered out,
            // so "| A | B |" splits to ["", " A ", " B ", ""] and yields exactly two th cells.
            if (!inTable) {
                htmlBody.append("<table>\n")
                inTable = true
                val cells = trimmed.split("|").filter { it.isNotBlank() }
                htmlBody.append("<tr>")
                cells.forEach { htmlBody.append("<th>${formatInline(it.trim())}</th>") }
                htmlBody.append("</tr>\n")
                continue
            }
            
            // Any later row containing "---" is treated as the separator and emits nothing. Body
            // rows strip only the outer pipes, so "| 1 |  |" keeps its empty second cell as an
            // empty td.
            if (!trimmed.contains("---")) {
                val cells = trimmed.removePrefix("|").removeSuffix("|").split("|")
                htmlBody.append("<tr>")
                cells.forEach { htmlBody.append("<td>${formatInline(it.trim())}</td>") }
                htmlBody.append("</tr>\n")
            }
            continue
        } else if (inTable) {
            htmlBody.append("</table>\n")
            inTable = false
        }
        
        // Only "- " and "* " with a space start an item, so "**bold**" at line start is still a
        // paragraph. substring(2) drops the marker, turning "- **Note** x" into "<li><b>Note</b>
        // x</li>".
        if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
            if (!inList) {
                htmlBody.append("<ul>\n")
                inList = true
            }
            val content = trimmed.substring(2).trim()
            htmlBody.append("<li>${formatInline(content)}</li>\n")
            continue
        } else if (inList) {
            htmlBody.append("</ul>\n")
            inList = false
        }

        when {
            // Each heading prefix requires a trailing space, so "## x" never matches "# " and the
            // order of these cases does not change the result.
            trimmed.startsWith("#### ") -> htmlBody.append("<h4>${formatInline(trimmed.removePrefix("#### ").trim())}</h4>\n")
            trimmed.startsWith("### ") -> htmlBody.append("<h3>${formatInline(trimmed.removePrefix("### ").trim())}</h3>\n")
            trimmed.startsWith("## ") -> htmlBody.append("<h2>${formatInline(trimmed.removePrefix("## ").trim())}</h2>\n")
            trimmed.startsWith("# ") -> htmlBody.append("<h1>${formatInline(trimmed.removePrefix("# ").trim())}</h1>\n")
            trimmed.startsWith("> ") -> htmlBody.append("<blockquote>${formatInline(trimmed.removePrefix("> ").trim())}</blockquote>\n")
            // A line starting with "![" that the image pattern does not match produces no output
            // at all.
            trimmed.startsWith("![") -> {
                // Image handling
                val regex = Regex("!\\[(.*?)\\]\\((.*?)\\)")
                val match = regex.find(trimmed)
                if (match != null) {
                    val (alt, src) = match.destructured
                    // A src starting with "http" or containing a dot is used unchanged; a bare
                    // name gets an extension. "NATLatencyTable" becomes "NATLatencyTable.svg" from
                    // the fixed set, while "diagram" becomes "diagram.png".
                    val imageSrc = if (src.startsWith("http") || src.contains(".")) src else {
                        val imagesNeedingSVG = setOf("ConsoleNATMappingTable", "NATLatencyTable", "NATLayersLatencyTable")
                        if (imagesNeedingSVG.contains(src)) "$src.svg" else "$src.png"
                    }
                    // Since we're loading with baseURL "file:///android_asset/articles/", letting src be "ConsoleNATMappingTable.svg" will resolve correctly.
                    htmlBody.append("<img src=\"$imageSrc\" alt=\"${alt}\" />\n")
                }
            }
            // Each blank line becomes a line break, so two blank lines in a row give two breaks
            // rather than collapsing.
            trimmed.isEmpty() -> htmlBody.append("<br/>\n")
            else -> htmlBody.append("<p>${formatInline(trimmed)}</p>\n")
        }
    }
    
    // Closes a table or list that runs to the last line, since no following line triggered the
    // close.
    if (inTable) htmlBody.append("</table>\n")
    if (inList) htmlBody.append("</ul>\n")
    
    // Colours are chosen per mode and exposed as CSS custom properties, so the stylesheet itself
    // is the same for both modes. The header colour is reused for even table rows.
    val bgColor = if (isDark) "#000000" else "#ffffff"
    val textColor = if (isDark) "#ffffff" else "#24292f"
    val borderColor = if (isDark) "#30363d" else "#eaecef"
    val secondaryColor = if (isDark) "#8b949e" else "#57606a"
    val tableHeaderBg = if (isDark) "#161b22" else "#f6f8fa"
    val codeBg = if (isDark) "#6e768166" else "#afb8c133"

    val styles = """
        :root {
            --bg-color: $bgColor;
            --text-color: $textColor;
            --border-color: $borderColor;
            --blockquote-color: $secondaryColor;
            --blockquote-border: ${if (isDark) "#3b434b" else "#d0d7de"};
            --code-bg: $codeBg;
            --table-row-even: $tableHeaderBg;
            --link-color: ${if (isDark) "#58a6ff" else "#0969da"};
        }
        body { 
            font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Helvetica, Arial, sans-serif;
            line-height: 1.5;
            padding: 16px;
            color: var(--text-color);
            background-color: var(--bg-color);
            font-size: 16px;
            margin: 0;
        }
        h1, h2, h3, h4, h5, h6 {
            margin-top: 16px;
            margin-bottom: 8px;
            font-weight: 600;
            line-height: 1.25;
        }
        h1 { font-size: 1.5em; padding-bottom: 0.3em; border-bottom: 1px solid var(--border-color); }
        h2 { font-size: 1.3em; padding-bottom: 0.3em; border-bottom: 1px solid var(--border-color); }
        h3 { font-size: 1.1em; }
        h4 { font-size: 1em; }
        
        p { margin-top: 0; margin-bottom: 6px; }
        
        blockquote {
            margin: 0 0 8px;
            padding: 0 1em;
            color: var(--blockquote-color);
            border-left: 0.25em solid var(--blockquote-border);
        }
        
        ul, ol {
            padding-left: 2em;
            margin-top: 0;
            margin-bottom: 8px;
        }
        
        li { margin-bottom: 2px; }
        
        img {
            max-width: 100%;
            box-sizing: content-box;
            display: block;
            margin: 8px auto;
            border-radius: 6px;
        }
        
        code {
            padding: 0.2em 0.4em;
            margin: 0;
            font-size: 85%;
            background-color: var(--code-bg);
            border-radius: 6px;
            font-family: ui-monospace, SFMono-Regular, SF Mono, Menlo, Consolas, Liberation Mono, monospace;
        }
        
        table {
            border-spacing: 0;
            border-collapse: collapse;
            display: block;
            margin-top: 0;
            margin-bottom: 8px;
            overflow: auto;
        }
        
        table th, table td {
            padding: 6px 13px;
            border: 1px solid var(--border-color);
        }
        
        table tr {
            background-color: var(--bg-color);
            border-top: 1px solid var(--border-color);
        }
        
        table tr:nth-child(2n) {
            background-color: var(--table-row-even);
        }
        
        a { color: var(--link-color); text-decoration: none; }
    """.trimIndent()

    // The viewport meta sizes the page to the device width, so the 16px body text is not shrunk by
    // the WebView's default wide layout.
    return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
        "<style>\n$styles\n</style>" +
        "</head><body>${htmlBody}</body></html>"
}

/**
 * Maps the icon names stored in article data to Material rounded icons. Any unlisted name,
 * including an empty one, falls back to the article icon.
 */
fun getIconForName(name: String): ImageVector {
    return when (name) {
        "arrow_up_circle" -> Icons.Rounded.ArrowCircleUp
        "settings_ethernet" -> Icons.Rounded.SettingsEthernet
        "router" -> Icons.Rounded.Router
        "ladybug" -> Icons.Rounded.BugReport
        "pets" -> Icons.Rounded.Pets
        "cable" -> Icons.Rounded.Cable
        "globe" -> Icons.Rounded.Public
        "cruelty_free" -> Icons.Rounded.Eco
        "help_outline" -> Icons.Rounded.HelpOutline
        "device_hub" -> Icons.Rounded.DeviceHub
        else -> Icons.Rounded.Article
    }
}
