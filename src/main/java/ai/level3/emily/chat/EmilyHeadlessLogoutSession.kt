/*
 * Runs a logout from an off-screen WebView when no chat is shown. start creates at most one
 * session on the main thread, and begin loads the container page. The page's READY triggers INIT
 * followed by LOGOUT, and finish then runs once on LOGOUT_DONE, on an encoding failure or on
 * timeout. The companion's active slot is the state all of these share; finish clears it so a new
 * flush can begin.
 */
package ai.level3.emily.chat

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Drives a logout flush with a throwaway, never-attached [WebView] for when the
 * chat UI is NOT on screen. It has no Activity-lifecycle owner, so it tears itself
 * down: debounced (at most one in flight) and time-boxed (a container that never
 * acknowledges can't hold it open).
 *
 * The session is detached ([webView] == null) until the WebView is materialized on
 * the main thread by [begin].
 */
internal class EmilyHeadlessLogoutSession private constructor(private val options: EmilyChatOptions) {
    /**
     * Schedules the timeout and moves bridge callbacks onto the main thread, so the unsynchronized
     * fields below are only touched there.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private var webView: WebView? = null
    /**
     * Never reset, so a repeated READY cannot send INIT and LOGOUT twice in one session.
     */
    private var didSendLogout = false

    private val timeoutRunnable = Runnable {
        EmilyChatLog.integration(
            "[logout] Headless flush got no LOGOUT_DONE within ${TIMEOUT_MS / 1000}s; " +
                "tearing down anyway. (An older chat bundle simply never acknowledges — " +
                "this is tolerated.)",
        )
        finish()
    }

    /** Materializes the WebView and starts the load. Runs on the main thread. */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    internal fun begin(appContext: Context) {
        EmilyChatLog.lifecycle("Headless logout flush started (no chat on screen).")
        val view = WebView(appContext)
        webView = view
        EmilyChatActivity.applyChatSettings(view.settings)
        // Registered before loadUrl so the page can post READY; finish removes it under the same
        // name.
        view.addJavascriptInterface(JsBridge(), "EmilyAndroid")
        view.loadUrl(options.containerUrl)
        // The clock starts with the load, so a page that never sends READY is also torn down.
        mainHandler.postDelayed(timeoutRunnable, TIMEOUT_MS)
    }

    private fun onReady() {
        // Set before the null check, so nothing is sent later even if the view is already gone.
        if (didSendLogout) return
        didSendLogout = true
        val view = webView ?: return
        val payload = try {
            EmilyChatBridge.encodeInitPayload(options, null)
        } catch (e: EmilyChatBridge.EncodingException) {
            EmilyChatLog.integration("[logout] Headless flush could not encode INIT: ${e.message}")
            finish()
            return
        }
        // INIT is evaluated before LOGOUT, so the container receives these options before it is
        // asked to log out.
        view.evaluateJavascript(EmilyChatBridge.script(EmilyOutboundType.INIT, payload), null)
        view.evaluateJavascript(
            EmilyChatBridge.script(EmilyOutboundType.LOGOUT, EmilyChatBridge.emptyPayload()),
            null,
        )
    }

    private fun handleInbound(raw: String?) {
        when (val event = EmilyChatBridge.parseInbound(raw)) {
            EmilyChatEvent.Ready -> onReady()
            EmilyChatEvent.LogoutDone -> {
                EmilyChatLog.lifecycle("Headless logout flush confirmed by the chat.")
                finish()
            }
            is EmilyChatEvent.BridgeError ->
                EmilyChatLog.integration("[logout.${event.stage}] ${event.message}")
            else -> Unit
        }
    }

    private fun finish() {
        // Runs its teardown once: the first call clears webView, so a later timeout or LOGOUT_DONE
        // returns here.
        val view = webView ?: return
        webView = null
        mainHandler.removeCallbacks(timeoutRunnable)
        view.removeJavascriptInterface("EmilyAndroid")
        view.destroy()
        // Identity check, so only the session holding the slot clears it and lets start launch
        // another.
        if (active === this) active = null
    }

    // WebView invokes the interface on its own (background) thread.
    private inner class JsBridge {
        @JavascriptInterface
        fun postMessage(json: String?) {
            // Posted to the main thread because handleInbound reads and writes unsynchronized
            // state.
            mainHandler.post { handleInbound(json) }
        }
    }

    companion object {
        /** Bound on how long a flush may hold a never-attached WebView open. */
        internal var TIMEOUT_MS = 10_000L

        private var active: EmilyHeadlessLogoutSession? = null

        internal val isRunning: Boolean
            get() = active != null

        /** Test seam: the session's live WebView (null when idle or already finished). */
        internal val activeWebViewForTest: WebView?
            get() = active?.webView

        /**
         * Starts a headless logout flush once (debounced). Safe to call from any
         * thread: the work runs on the main thread.
         */
        fun start(
            appContext: Context,
            options: EmilyChatOptions,
        ) {
            runOnMain {
                // Debounce: while one session is active, further calls are ignored rather than
                // queued.
                if (active != null) {
                    EmilyChatLog.lifecycle("Headless logout already in flight; ignoring.")
                    return@runOnMain
                }
                val session = EmilyHeadlessLogoutSession(options)
                active = session
                session.begin(appContext)
            }
        }

        /** Runs [block] on the main thread, directly if already there. */
        private fun runOnMain(block: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                block()
            } else {
                Handler(Looper.getMainLooper()).post(block)
            }
        }
    }
}
