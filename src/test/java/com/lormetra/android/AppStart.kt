/*
 * Starts the app under Robolectric and reports what it shows, asserting nothing. Native graphics
 * mode makes drawing the decor view produce real pixels for the PNG. The code system property
 * chooses between a plain launch and a deep-link launch.
 */
package com.lormetra.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lormetra.stubs.AndroidKeyStoreProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on its host (scripts/start.sh): launches MainActivity from the launcher intent,
 * or from a lormetra://activate link when -Dlormetra.code is set, prints the texts on the screen
 * and draws the window into target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * An empty rule sets no content of its own; it attaches to the Compose content of the activity
     * launched below.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Installed before the application context or activity is touched.
        AndroidKeyStoreProvider.install()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // An unset property becomes "", which selects the launcher intent.
        val code = System.getProperty("lormetra.code").orEmpty()
        // The !! fails the run if the package has no launcher activity; setPackage keeps the link
        // inside this app.
        val intent = if (code.isEmpty()) context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            else Intent(Intent.ACTION_VIEW, Uri.parse("lormetra://activate?code=$code")).setPackage(context.packageName)
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity ->
            rule.waitForIdle()
            // The two-second pause between idles gives background work started at launch time to
            // post results before the screen is read.
            Thread.sleep(2000)
            rule.waitForIdle()
            // Matches both plain and editable text, so text field contents are printed too.
            val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text) or
                SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)
            // The unmerged tree lists texts inside merged nodes such as buttons one by one.
            rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
            }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The relative path resolves against the working directory, and the target directory
            // must already exist.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: target/screen.png")
        }
    }
}
