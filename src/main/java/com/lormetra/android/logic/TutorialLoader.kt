/*
 * Builds tutorial articles from Markdown files bundled as assets. loadArticle opens a file and
 * hands its text to parseArticle, which extracts a title, summary and body; both public entry
 * points then fill in the file name and VIP flag. The file-to-icon table and the VIP condition
 * appear twice and must stay identical.
 */
package com.lormetra.android.logic

import android.content.Context
import com.lormetra.android.data.TutorialArticle
import java.io.BufferedReader
import java.io.InputStreamReader

object TutorialLoader {
    fun loadArticles(context: Context): List<TutorialArticle> {
        val filenames = listOf(
            "home-network-optimization" to "globe",
            "nat3-optimization-guide" to "arrow_up_circle",
            "nat4-optimization-guide" to "ladybug",
            "what-is-nat" to "help_outline",
            "nat-type-impact" to "router",
            "Set-the-ONT-to-bridge" to "device_hub",
            "console-nat-optimization-guide" to "sports_esports",
            "nat-game-latency-guide" to "speed"
        )

        // mapNotNull drops files that failed to load; parseArticle never sets the file name and
        // always returns isVIP false, so both are filled in here.
        return filenames.mapNotNull { (filename, icon) ->
            loadArticle(context, filename, icon)?.let { article ->
                article.copy(
                    filename = filename,
                    isVIP = filename == "home-network-optimization" ||
                            filename == "console-nat-optimization-guide" ||
                            article.title.contains("NAT3") ||
                            article.title.contains("NAT4")
                )
            }
        }.sortedWith(compareByDescending<TutorialArticle> { it.isVIP }.thenBy { it.title.length })
    }

    private fun loadArticle(context: Context, filename: String, icon: String): TutorialArticle? {
        return try {
            val inputStream = context.assets.open("articles/$filename.md")
            val reader = BufferedReader(InputStreamReader(inputStream))
            // use closes the reader and the asset stream even if reading throws.
            val fullContent = reader.use { it.readText() }
            parseArticle(fullContent, icon)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun parseArticle(content: String, icon: String): TutorialArticle {
        val lines = content.lines().toMutableList()
        var title = ""
        
        // 1. Extract Title (first-level header # )
        val titleIndex = lines.indexOfFirst { it.trim().startsWith("# ") }
        if (titleIndex != -1) {
            title = lines[titleIndex].trim().removePrefix("# ").trim()
            lines.removeAt(titleIndex)
        }

        if (title.isEmpty()) title = "未命名文章"

        // 2. Content is remaining lines
        val bodyContent = lines.joinToString("\n")

        // 3. Generate Summary (first non-empty line that is not a header, code fence or image, cut to 50 chars)
        var summary = ""
        for (line in lines) {
            val trimmed = line.trim()
            // Headers, code fences and images are skipped; the first other non-empty line becomes
            // the summary.
            if (trimmed.isNotEmpty() && !trimmed.startsWith("#") && !trimmed.startsWith("```") && !trimmed.startsWith("![")) {
                // An 80-character line becomes its first 50 characters plus "...", 53 in all.
                summary = if (trimmed.length > 50) trimmed.take(50) + "..." else trimmed
                break
            }
        }
        if (summary.isEmpty()) summary = "点击查看详细内容"

        return TutorialArticle(
            title = title,
            icon = icon,
            summary = summary,
            content = bodyContent.trim(),
            isVIP = false 
        )
    }

    fun getArticleByFilename(context: Context, filename: String): TutorialArticle? {
        // Find the icon for this filename
        val iconMap = mapOf(
            "home-network-optimization" to "globe",
            "nat3-optimization-guide" to "arrow_up_circle",
            "nat4-optimization-guide" to "ladybug",
            "what-is-nat" to "help_outline",
            "nat-type-impact" to "router",
            "Set-the-ONT-to-bridge" to "device_hub",
            "console-nat-optimization-guide" to "sports_esports",
            "nat-game-latency-guide" to "speed"
        )
        // Unknown names still try to load, using a default icon.
        val icon = iconMap[filename] ?: "help_outline"
        val article = loadArticle(context, filename, icon)
        // Null when loading failed; otherwise the same VIP rule as loadArticles.
        return article?.copy(
            filename = filename,
            isVIP = filename == "home-network-optimization" ||
                    filename == "console-nat-optimization-guide" ||
                    article.title.contains("NAT3") ||
                    article.title.contains("NAT4")
        )
    }
}
