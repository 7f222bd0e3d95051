/*
 * Hosts a composable in a fresh ComponentActivity and drives it the way a user would, through
 * unmerged semantics nodes gathered from every window's Compose root. Each action (click, type,
 * key) ends in idle, so the screen has recomposed before a test reads state. waitUntil covers work
 * that finishes off the main thread. The companion prepares shared state before a screen is built:
 * syncCatalog activates the Xtream account and fills the catalog, and newDevice swaps in a new
 * ANDROID_ID and registers it.
 */
package com.branetia.player.ui.screens

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.branetia.player.Stubs
import com.branetia.player.freshComposeDispatcher
import com.branetia.player.ui.data.ActivationStore
import com.branetia.player.ui.data.SourceConfig
import com.branetia.player.ui.data.SourceSyncManager
import com.branetia.player.ui.data.SourceType
import com.branetia.player.ui.network.GoldApiClient
import com.branetia.player.ui.util.DeviceIdentity
import com.branetia.player.ui.util.deviceIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** Composes [content] in an activity and drives it through the semantics of every window, as a user would. */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
class ScreenKit(content: @Composable () -> Unit) {
    val activity: ComponentActivity

    init {
        freshComposeDispatcher()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { content() }
        // Runs the first composition before the constructor returns, so nodes() finds content
        // straight away.
        idle()
    }

    fun idle(ms: Long = 100) {
        // Writes made outside a composition reach the recomposer through these notifications.
        Snapshot.sendApplyNotifications()
        // Under Robolectric's paused looper this advances the main looper's clock by ms and runs
        // every task due by then. Delayed effects scheduled within that window therefore fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /**
     * Measure and layout run first, so the bounds and node tree reflect the latest recomposition.
     * Merging is off, so each text is its own node, and click later climbs to a clickable parent.
     */
    private fun nodes(): List<SemanticsNode> = composeRoots().onEach { it.measureAndLayoutForTest() }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    /**
     * Joins the node's Text entries and then its EditableText with spaces. For example, a field
     * labelled Search that holds st reads "Search st".
     */
    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ") { it.text }

    /**
     * Used in failure messages and checks: one line per node, giving its text, bounds and whether
     * it has a click action.
     */
    fun texts(): String = nodes().joinToString("\n") { it.text() + " @" + it.boundsInRoot + " click=" + (it.config.getOrNull(SemanticsActions.OnClick) != null) }

    /**
     * This is a substring match, so has("ms") also matches any longer text that contains ms.
     */
    fun has(text: String) = nodes().any { text in it.text() }

    /** Idles the main looper until [condition] holds (background work runs meanwhile). */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The timeout is wall-clock time. On expiry check throws IllegalStateException and
            // dumps what is on screen.
            check(System.currentTimeMillis() < end) { "timed out; on screen:\n" + texts() }
            idle(50)
            // The real sleep gives background threads time to run, because idle only advances the
            // looper's own clock.
            Thread.sleep(20)
        }
    }

    /** Clicks the clickable node around the [nth] [text] (exact texts first, then from the top). */
    fun click(text: String, nth: Int = 0) {
        // Exact matches sort first, because false orders before true, then by top and then by
        // left. For example, click("2") picks a node reading 2 before one reading 12.
        val found = nodes().filter { text in it.text() }.sortedWith(
            compareBy<SemanticsNode>({ it.text() != text }, { it.boundsInRoot.top }, { it.boundsInRoot.left }))
        // Asking for an nth match beyond the found count fails and dumps the screen.
        var node: SemanticsNode? = found.getOrNull(nth) ?: error("no '$text' in:\n" + texts())
        // Climbs from the matched text node to the nearest ancestor that has OnClick. If none has
        // one, node ends as null and the check below fails.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "'$text' is not clickable" }.invoke()
        idle()
    }

    /** Types [value] into the last text field on screen (a dialog's comes after the screen's). */
    fun type(value: String) {
        // Throws NoSuchElementException when no node on any window accepts SetText.
        val field = nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }
        checkNotNull(field.config[SemanticsActions.SetText].action).invoke(AnnotatedString(value))
        idle()
    }

    /** Presses and releases a key on the focused view, as a remote does. */
    fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    companion object {
        /** Activates the Xtream stand-in account and syncs its catalog into ContentRepository. */
        fun syncCatalog(context: Context) {
            Stubs.start()
            val source = SourceConfig(SourceType.XTREAM, baseUrl = Stubs.PROVIDER, username = "active_user", password = "active-pass")
            ActivationStore.saveActivated(context, source).getOrThrow()
            // Sync runs on the IO dispatcher while this thread keeps idling the main looper, so
            // any work the sync posts to the main thread can run instead of stalling. await then
            // yields the Result, and getOrThrow fails the test on error.
            val job = CoroutineScope(Dispatchers.IO).async { SourceSyncManager.sync(context, source) }
            while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
            runBlocking { job.await() }.getOrThrow()
        }

        /** Gives the app a device of its own (a new ANDROID_ID) and registers it with the control stand-in. */
        fun newDevice(context: Context): DeviceIdentity {
            Stubs.start()
            // A random ANDROID_ID per call makes deviceIdentity return an identity that no earlier
            // test registered.
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "screen-" + UUID.randomUUID())
            val identity = deviceIdentity(context)
            runBlocking { GoldApiClient.registerDevice(identity.deviceId, identity.key, "android", "test") }.getOrThrow()
            return identity
        }
    }
}

/** This view and every view below it. */
internal fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** Every window's Compose root (the activity and any dialog), in the order the windows were added. */
internal fun composeRoots(): List<ViewRootForTest> {
    // Stops descending at the first ViewRootForTest in a branch and collects the rest depth-first.
    fun find(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
        else -> emptyList()
    }
    // WindowManagerGlobal holds the root view of every window, dialogs included, so dialog content
    // is searched too.
    return WindowManagerGlobal.getInstance().windowViews.flatMap(::find)
}
