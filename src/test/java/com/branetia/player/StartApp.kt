package com.branetia.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.startup.InitializationProvider
import java.io.File
import java.time.Duration
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity against the stand-ins, then runs the steps of -Dkeys one after
 * another (a key name such as DOWN, CENTER, BACK; `type:text` types the text; `wait:N` lets N
 * seconds pass, e.g. while the operator activates the device), writing a PNG of the screen after
 * each to -Dout. Skipped unless -Dout is given.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartApp {
    @Test
    fun run() {
        val out = System.getProperty("out")?.takeIf { it.isNotBlank() }
        assumeTrue(out != null)
        val dir = File(out!!).apply { mkdirs() }
        val settleMs = System.getProperty("settle")?.toLongOrNull() ?: 3000L
        Stubs.start()
        // The window manager gives the launched window the input focus.
        val controller = launchMainActivity().windowFocusChanged(true)
        settle(settleMs)
        snap(controller, File(dir, "00-start.png"))
        val steps = System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            when {
                step.startsWith("type:") -> KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                    .getEvents(step.removePrefix("type:").toCharArray())?.forEach { send(controller, it) }
                step.startsWith("wait:") -> settle(step.removePrefix("wait:").toLong() * 1000)
                else -> press(controller, step.uppercase())
            }
            settle(settleMs)
            snap(controller, File(dir, "%02d-%s.png".format(i + 1, step.replace(Regex("[^A-Za-z0-9]+"), "_"))))
        }
    }

    private fun press(controller: ActivityController<out Activity>, name: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_DPAD_$name").takeIf { it != KeyEvent.KEYCODE_UNKNOWN }
            ?: KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
        send(controller, KeyEvent(KeyEvent.ACTION_DOWN, code))
        send(controller, KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** Hands a key to the window's input pipeline, as the device does: the first arrow key leaves touch mode and focuses. */
    private fun send(controller: ActivityController<out Activity>, event: KeyEvent) {
        controller.get().window.decorView.viewRootImpl.dispatchInputEvent(event)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Lets real time pass for the app's network and disk work while the main looper's clock follows. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(25)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        }
    }

    private fun snap(controller: ActivityController<out Activity>, file: File) {
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote $file")
    }
}

/**
 * MainActivity as the launcher starts it, after what the platform does from the manifest (the
 * start-up provider initialises WorkManager).
 */
internal fun launchMainActivity(): ActivityController<out Activity> {
    freshComposeDispatcher()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.branetia.player.androidx-startup")
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/**
 * Compose keeps the main thread's dispatcher, with the main thread's Choreographer, for the life of
 * the JVM, while each test starts the clock again: that Choreographer then skips every frame as one
 * from before its last, and a later test's recomposer waits forever. Gives both a new Choreographer.
 */
internal fun freshComposeDispatcher() {
    (Choreographer::class.java.getDeclaredField("sThreadInstance").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
    val dispatcher = AndroidUiDispatcher::class.java.declaredConstructors
        .single { it.parameterCount == 2 }.apply { isAccessible = true }
        .newInstance(Choreographer.getInstance(), Handler(Looper.getMainLooper())) as AndroidUiDispatcher
    val lazy = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null)
    lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, dispatcher + dispatcher.frameClock)
}
