package com.melroto.audiosunrisealarm

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, not a test (its name keeps it out of `mvn test`): `mvn -q test -Dtest=StartApp`
 * launches the launcher activity on a phone-sized screen, stretched to the height of its scrolling
 * content, and writes what it shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val component = context.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(component) as Class<Activity>, launch).setup().get()
        val decor = activity.window.decorView
        val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val height = decor.height - content.height + content.getChildAt(0).height
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, decor.width, height)
        val bitmap = Bitmap.createBitmap(decor.width, height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $file")
    }
}
