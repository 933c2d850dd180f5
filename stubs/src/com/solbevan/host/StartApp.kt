/*
 * The host's part of the start command, not a test: Robolectric stands for the phone. It boots the
 * app from its manifest, opens the launcher activity as the launcher icon does, follows the
 * activity the launcher starts, and writes out the screen that shows: its visible texts to
 * target/screen.txt and a picture to target/screen.png. Run by ./start.sh (see README).
 */
package com.solbevan.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solbevan.mobile.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        val texts = buildList { collectTexts(root, this) }
        File("target").mkdirs()
        File("target/screen.txt").writeText("${type.simpleName}\n" + texts.joinToString("\n") + "\n")
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${type.simpleName}\n" + texts.joinToString("\n"))
    }

    private fun collectTexts(view: View, into: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifBlank { view.hint?.toString().orEmpty() }
            if (text.isNotBlank()) into += text
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { collectTexts(view.getChildAt(it), into) }
    }
}
