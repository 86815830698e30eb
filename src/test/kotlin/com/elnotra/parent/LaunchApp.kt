/*
 * Starts whatever activity the manifest marks as launcher, with prefs pointing at the stub server.
 * It then dumps that activity's visible texts and a 480×800 screenshot. Nothing is asserted, so
 * the run fails only if launching, drawing or writing the file throws.
 */
package com.elnotra.parent

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: the stub server in-process, then the manifest's launcher activity under
 * Robolectric with "api_base_url" pointed at it; prints the visible texts and writes target/launch.png.
 * Run with: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // Written before the activity is built so its first requests already go to the stub.
        context.getSharedPreferences("elnotra_parent", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", StubSession.baseUrl).commit()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // first() throws if the package has no launcher activity; if there are several, only the
        // first match is started.
        val info = context.packageManager.queryIntentActivities(main, 0).first().activityInfo!!
        val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<android.app.Activity>, main).setup().get()
        println("stub server: ${StubSession.baseUrl}\nscreen: ${info.name}")
        val root = activity.window.decorView
        // Walks the view tree depth first, and a hidden view hides its whole subtree. Each
        // TextView gives its non-blank text and its hint in brackets, so an empty field with hint
        // "手机号" prints "[手机号]".
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() }, v.hint?.let { "[$it]" })
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        texts(root).forEach { println("  $it") }
        // The decor view is measured and laid out at exactly 480×800 by hand so draw() fills a
        // bitmap of the same size; native graphics mode makes the drawing produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // A relative path, so the file lands in the target folder under the working directory.
        val png = File("target/launch.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }
}
