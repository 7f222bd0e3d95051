/*
 * Runs the app under Robolectric's native graphics as a manual, scriptable session. System
 * properties give the output folder, settle time, qualifiers and key steps, and each step is
 * followed by a settle and a PNG of all showing windows. Input goes where the window manager would
 * send it. focusedWindow tracks the topmost focusable window in the shared focused field and tells
 * windows when they gain or lose focus, and press, send and tap all route through it. The
 * top-level helpers at the end prepare the network and a fresh Compose dispatcher and launch
 * MainActivity, and AppShellTest launches through them too.
 */
package com.branetia.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.hardware.input.InputManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewRootImpl
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.startup.InitializationProvider
import java.io.File
import java.time.Duration
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The start: launches MainActivity against the stand-ins (as a TV, or with the Robolectric
 * qualifiers of -Dqualifiers), then runs the steps of -Dkeys one after another (a key name such as
 * DOWN, CENTER, BACK; `type:text` types the text; `tap:X,Y` taps the screen at X,Y dp; `wait:N` lets
 * N seconds pass, e.g. while the operator activates the device), writing a PNG of the screen (every
 * window showing, a dialog over the activity) after each to -Dout. Skipped unless -Dout is given.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartApp {
    /**
     * The root that was last told it has window focus; it is null before the first input or
     * settle.
     */
    private var focused: ViewRootImpl? = null

    /** The remote that the key steps come from: a D-pad, not virtual (its id isn't negative), as a TV's remote is. */
    private val remote: InputDevice by lazy {
        // Built once on first use and registered with the input manager in connectDevice before
        // any key is sent.
        InputDeviceBuilder.newBuilder().setId(1).setName("Remote").setExternal(true)
            .setSources(InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_DPAD).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)
            .setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)).build()
    }

    @Test
    fun run() {
        // A blank property counts as absent, and assumeTrue then marks the test as skipped rather
        // than failed.
        val out = System.getProperty("out")?.takeIf { it.isNotBlank() }
        assumeTrue(out != null)
        val dir = File(out!!).apply { mkdirs() }
        // The pause after launch and after each step, which is 3000 ms when the property is
        // missing or not a number.
        val settleMs = System.getProperty("settle")?.toLongOrNull() ?: 3000L
        // Set before MainActivity launches, so these qualifiers replace the ones in @Config for
        // the whole run.
        System.getProperty("qualifiers")?.takeIf { it.isNotBlank() }?.let(RuntimeEnvironment::setQualifiers)
        Stubs.start()
        connectDevice()
        val controller = launchMainActivity()
        settle(settleMs)
        snap(File(dir, "00-start.png"))
        // Steps are split at commas, but for the one inside `tap:X,Y`.
        val steps = Regex("tap:[^,]*,[^,]*|[^,]+").findAll(System.getProperty("keys").orEmpty()).map { it.value.trim() }.filter { it.isNotEmpty() }.toList()
        steps.forEachIndexed { i, step ->
            when {
                // Each character becomes key events through the virtual keyboard map; when a
                // character has no mapping, getEvents gives null and the step sends nothing.
                step.startsWith("type:") -> KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                    .getEvents(step.removePrefix("type:").toCharArray())?.forEach(::send)
                // wait:5 settles for 5000 ms, and a count that is not a number throws.
                step.startsWith("wait:") -> settle(step.removePrefix("wait:").toLong() * 1000)
                // tap:100,50 yields the list 100.0, 50.0, which tap reads as dp.
                step.startsWith("tap:") -> tap(step.removePrefix("tap:").split(',').map { it.trim().toFloat() })
                else -> press(step.uppercase())
            }
            settle(settleMs)
            // File names follow the step's index and text, with each run of other characters
            // replaced by an underscore; tap:10,20 as the third step writes 03-tap_10_20.png.
            snap(File(dir, "%02d-%s.png".format(i + 1, step.replace(Regex("[^A-Za-z0-9]+"), "_"))))
            // The remaining steps are skipped once a step has made the activity finish.
            if (controller.get().isFinishing) return println("MainActivity finished")
        }
    }

    /**
     * The device as a connected TV or phone is: its active network reaches the internet (Robolectric's
     * has no capabilities unless they are set), and its remote is registered with the input manager.
     */
    private fun connectDevice() {
        online()
        // The remote is added so the input manager knows the device id that press puts on each
        // event.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java)!!).addInputDevice(remote)
    }

    /** The app's windows that are showing, in the order they were added (the bottom one first). */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    /**
     * The window that has the input focus, the topmost one that can take it, as the window manager
     * chooses it; when that changes, the old window loses the focus and the new one gains it.
     */
    private fun focusedWindow(): ViewRootImpl {
        // last throws if every showing window is marked as not focusable.
        val root = windows().last { (it.layoutParams as WindowManager.LayoutParams).flags and FLAG_NOT_FOCUSABLE == 0 }.viewRootImpl
        if (root !== focused) {
            // The old root is told of the loss only while it is still showing; a window that has
            // been removed is left alone.
            focused?.takeIf { old -> windows().any { it.viewRootImpl === old } }?.windowFocusChanged(false)
            root.windowFocusChanged(true)
            focused = root
            // Idles the looper so focus callbacks run before the caller dispatches anything.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return root
    }

    private fun press(name: String) {
        // The D-pad name is tried first, so DOWN gives KEYCODE_DPAD_DOWN and CENTER gives the
        // D-pad centre. BACK has no DPAD_ form, so it falls back to KEYCODE_BACK.
        val code = KeyEvent.keyCodeFromString("KEYCODE_DPAD_$name").takeIf { it != KeyEvent.KEYCODE_UNKNOWN }
            ?: KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
        // Both events share the down time, as the events of a single key press do.
        val down = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // The repeat count, meta state, scan code and flags are zero, and the device id and
            // sources come from the remote.
            val event = KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0, 0, remote.id, 0, 0, remote.sources)
            // Robolectric's InputEvent.getDevice answers from its shadow, not from the input manager.
            Shadow.extract<ShadowInputEvent>(event).setDevice(remote)
            send(event)
        }
    }

    /** Hands a key to the focused window's input pipeline, as the device does: the first arrow key leaves touch mode and focuses. */
    private fun send(event: KeyEvent) {
        focusedWindow().dispatchInputEvent(event)
        // Idles the looper after each event so its handling finishes before the next event is
        // sent.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Taps the screen at [at] (x, y in dp): the topmost window under the point takes the touch, or a
     * window above it that takes every touch (a dialog), as the window manager hands it on.
     */
    private fun tap(at: List<Float>) {
        val density = RuntimeEnvironment.getApplication().resources.displayMetrics.density
        // Converts dp to pixels by the display density; at mdpi the density is 1, so tap:100,50
        // lands at pixel 100,50.
        val (x, y) = at.map { it * density }
        // Searching from the top, a window with neither FLAG_NOT_FOCUSABLE nor
        // FLAG_NOT_TOUCH_MODAL takes the touch wherever it lands, and any other window takes it
        // only inside its frame.
        val view = windows().last { w ->
            (w.layoutParams as WindowManager.LayoutParams).flags and (FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCH_MODAL) == 0 || frame(w).contains(x.toInt(), y.toInt())
        }
        // Brings window focus up to date before the touch, as settle would.
        focusedWindow()
        val frame = frame(view)
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Coordinates are made relative to the window's frame: with a frame at left 280,
            // screen x 300 becomes 20.
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x - frame.left, y - frame.top, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            view.viewRootImpl.dispatchInputEvent(event)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Lets real time pass for the app's network and disk work while the main looper's clock follows;
     * a window that opens on top takes the input focus at once.
     */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Each 25 ms of real sleep advances the main looper by 25 ms, so its clock keeps pace with
        // wall time, unlike until in AppShellTest. Focus is re-checked on every pass.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            focusedWindow()
        }
    }

    /** Where the window manager places a window on the screen: by its gravity and offsets (a dialog is centred). */
    private fun frame(window: View): Rect {
        val params = window.layoutParams as WindowManager.LayoutParams
        val screen = RuntimeEnvironment.getApplication().resources.displayMetrics
        // Gravity.apply places the window's measured size within the full screen; a centred window
        // 400 px wide on a 960 px screen gets left 280.
        return Rect().also { Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, screen.widthPixels, screen.heightPixels), params.x, params.y, it) }
    }

    /** Draws every window showing at its place on the screen, bottom first, dimming behind a dialog that asks for it. */
    private fun snap(file: File) {
        val screen = RuntimeEnvironment.getApplication().resources.displayMetrics
        val bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in windows()) {
            val params = view.layoutParams as WindowManager.LayoutParams
            // The dim is drawn over everything drawn so far and before the window itself; a
            // dimAmount of 0.6 gives alpha 153.
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            val frame = frame(view)
            canvas.save()
            // Each window is drawn at its frame position and the canvas is then restored, so
            // offsets do not add up across windows.
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote $file")
    }
}

/** Robolectric's default network has no internet capability (downloads wait for one): gives the active network it. */
internal fun online() {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    // A new capabilities object that holds only the internet capability.
    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    // Attached to whichever network is active at the time of the call.
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
}

/**
 * MainActivity as the launcher starts it, after what the platform does from the manifest (the
 * start-up provider initialises WorkManager).
 */
internal fun launchMainActivity(): ActivityController<out Activity> {
    // Runs first, so the activity's compositions get a dispatcher on a Choreographer made for this
    // test.
    freshComposeDispatcher()
    // The provider is set up by hand, with the authority it has in the manifest, before the
    // activity is built.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.branetia.player.androidx-startup")
    // setup takes the activity through create, start and resume until it is visible.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/**
 * Compose keeps the main thread's dispatcher, with the main thread's Choreographer, for the life of
 * the JVM, while each test starts the clock again: that Choreographer then skips every frame as one
 * from before its last, and a later test's recomposer waits forever. Gives both a new Choreographer.
 */
internal fun freshComposeDispatcher() {
    (Choreographer::class.java.getDeclaredField("sThreadInstance").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
    // The private two-argument constructor builds a dispatcher on the new Choreographer, which
    // getInstance creates because the thread-local was removed above.
    val dispatcher = AndroidUiDispatcher::class.java.declaredConstructors
        .single { it.parameterCount == 2 }.apply { isAccessible = true }
        .newInstance(Choreographer.getInstance(), Handler(Looper.getMainLooper())) as AndroidUiDispatcher
    // This is Kotlin's lazy backing field for Main. Its _value is overwritten with the new
    // dispatcher plus its frame clock, so later readers of Main get these rather than the first
    // test's.
    val lazy = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null)
    lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, dispatcher + dispatcher.frameClock)
}
