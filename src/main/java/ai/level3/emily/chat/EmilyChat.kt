/*
 * Holds process-wide chat state and offers static calls that either drive the live chat Activity
 * directly or leave values for it to pick up when it launches. The state covers configured
 * options, merged user attributes, the push token, a target conversation and a weak handle to that
 * Activity. configure must run before open or handleNotificationTap, which otherwise log and
 * return. A launch sets pendingOptions and possibly pendingConversationId, and the Activity binds
 * itself and consumes both through the internal helpers. close, logout and the closing
 * notifications drop the reference again, and bridge events from any thread are logged on the main
 * thread.
 */
package ai.level3.emily.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Public façade for the Emily chat SDK.
 *
 * ```kotlin
 * EmilyChat.configure(EmilyChatOptions(...))
 *
 * // Open the chat screen:
 * EmilyChat.open(context)
 *
 * // Close programmatically (finishes the chat screen):
 * EmilyChat.close()
 * ```
 */
object EmilyChat {

    @Volatile internal var options: EmilyChatOptions? = null
    /**
     * Accumulated attributes: setAttributes merges into this map so later keys win, and
     * clearUserState resets it to null.
     */
    @Volatile internal var attributes: Map<String, Any?>? = null
    /**
     * Last token from setPushToken, stored whether or not an Activity is bound.
     */
    @Volatile internal var pushToken: String? = null
    /**
     * Conversation id from the latest Emily notification tap; it is read once through
     * consumePendingConversationId and cleared by logout.
     */
    @Volatile private var pendingConversationId: String? = null

    /**
     * Used by handleEvent to move work from background threads onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Weak reference to the live chat Activity so static helpers can drive it, with no leak. */
    private var activityRef: WeakReference<EmilyChatActivity>? = null

    /** Transient: options for an Activity launch that happens before `EmilyChatActivity` exists. */
    private var pendingOptions: EmilyChatOptions? = null

    /**
     * Replaces any earlier options wholesale; returning the object lets calls chain.
     */
    @JvmStatic
    fun configure(options: EmilyChatOptions): EmilyChat {
        EmilyChat.options = options
        return this
    }

    /**
     * Open the chat screen in [EmilyChatActivity]. If the chat Activity is already alive it is
     * re-shown instead of being relaunched. A non-Activity Context gets FLAG_ACTIVITY_NEW_TASK.
     */
    @JvmStatic
    fun open(context: Context) {
        if (options == null) {
            EmilyChatLog.integration("[open] EmilyChat.configure(...) must be called before open(context).")
            return
        }
        // A bound Activity is told to open first. If it reports the chat as not visible, a start
        // intent is still issued so the screen comes up again.
        val existing = activityRef?.get()
        if (existing != null) {
            // Already open: just re-show the chat instead of launching a fresh Activity.
            existing.sendOpen()
            if (!existing.isChatVisible) {
                startChatActivity(context)
            }
            return
        }

        // Not open yet: stash the per-open options, then launch the chat Activity.
        pendingOptions = options
        startChatActivity(context)
    }

    private fun startChatActivity(context: Context) {
        val intent = Intent(context, EmilyChatActivity::class.java)
        // Starting an Activity from a non-Activity Context such as an Application or Service
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** Programmatically close the chat screen and return to the host app. */
    @JvmStatic
    fun close() {
        // With no bound Activity, or one already collected, close does nothing.
        val activity = activityRef?.get() ?: return
        activity.sendClose()
        activity.finish()
        // Clearing at once makes open and isChatOpen treat the chat as gone before the Activity is
        // destroyed.
        activityRef = null
    }

    /**
     * True only when a bound Activity is still alive, not finishing, and reports the chat visible.
     */
    @JvmStatic
    fun isChatOpen(): Boolean = activityRef?.get()?.let { !it.isFinishing && it.isChatVisible } ?: false

    /**
     * Register the device's FCM token with Emily. The token always comes from the host app.
     */
    @JvmStatic
    fun setPushToken(token: String) {
        // Stored first so a later launch also has it, even when no Activity is bound now.
        pushToken = token
        // If the chat screen is alive, hand the token over immediately.
        activityRef?.get()?.sendPushToken(token)
    }

    /** True when a push/remote-message `data` map carries the Emily flag. */
    @JvmStatic
    fun isEmilyNotification(data: Map<String, String>): Boolean = data[PUSH_FLAG_KEY] == PUSH_FLAG_VALUE

    /**
     * Handle a notification tap in one call: check the payload is an Emily message
     * (via [isEmilyNotification]), remember its `conversationId` so the chat opens
     * directly on that conversation, then launch the chat screen. Returns `true`
     * when the notification was an Emily message (chat launch initiated), `false`
     * otherwise so the host can route other notifications itself.
     */
    @JvmStatic
    fun handleNotificationTap(context: Context, data: Map<String, String>): Boolean {
        if (options == null) {
            EmilyChatLog.integration("[handleNotificationTap] EmilyChat.configure(...) must be called before a notification tap can open the chat.")
            return false
        }
        if (!isEmilyNotification(data)) {
            EmilyChatLog.integration("""[handleNotificationTap] Not an Emily notification ("$PUSH_FLAG_KEY" != "$PUSH_FLAG_VALUE"); ignoring.""")
            return false
        }
        // Remember the target conversation for this open.
        pendingConversationId = data[PUSH_CONVERSATION_ID_KEY]
        open(context)
        return true
    }

    /**
     * Push additional per-user attributes to the running chat (if any) and merge them into
     * the attributes kept for the next launch.
     */
    @JvmStatic
    fun setAttributes(attributes: Map<String, Any?>) {
        // The live chat receives only the new entries, while the stored map is the merge. For
        // example, stored {a:1, b:2} plus {b:3} becomes {a:1, b:3}.
        activityRef?.get()?.updateAttributes(attributes)
        val merged = (EmilyChat.attributes ?: emptyMap()).toMutableMap()
        for ((key, value) in attributes) {
            merged[key] = value
        }
        EmilyChat.attributes = merged
    }

    /**
     * Drop the active user identity: cached attributes, the pending conversation and the
     * configured `userToken` are cleared. If the chat screen is alive it is told to log out;
     * otherwise a headless logout session is started with the previously configured options.
     */
    @JvmStatic
    fun logout(context: Context) {
        val activity = activityRef?.get()
        if (activity != null) {
            // The live chat does its own logout, so no headless session is started here.
            activity.sendLogout()
            clearUserState()
            return
        }

        // Captured before clearUserState, which strips userToken from options, so the headless
        // session still gets the token being logged out.
        val opts = options

        // No chat screen open: clear local user state immediately.
        clearUserState()

        if (opts != null) {
            // Passing applicationContext keeps the session from holding the caller's Activity.
            EmilyHeadlessLogoutSession.start(context.applicationContext, opts)
        }
    }

    private fun clearUserState() {
        attributes = null
        pendingConversationId = null
        // Options stay configured, so open works after logout; only userToken is removed through
        // copy.
        val current = options
        if (current != null) {
            options = current.copy(userToken = null)
        }
    }

    // MARK: - Activity ↔ static-API plumbing (package-internal)

    /** The options to use for the next/current launch; consumes any per-open override. */
    internal fun consumePendingOptions(): EmilyChatOptions? {
        // A per-open override wins over the configured options. Reading clears it so a later
        // launch falls back to the configured options.
        val opts = pendingOptions ?: options
        pendingOptions = null
        return opts
    }

    /**
     * Lets the Activity check for a target without consuming it.
     */
    internal fun hasPendingConversationId(): Boolean = pendingConversationId != null

    internal fun consumePendingConversationId(): String? {
        // Read-and-clear, so one notification opens its conversation only once.
        val id = pendingConversationId
        pendingConversationId = null
        return id
    }

    /**
     * Replaces any previous binding, so only the most recent Activity receives the static calls.
     */
    internal fun bindActivity(activity: EmilyChatActivity) {
        activityRef = WeakReference(activity)
    }

    /**
     * Mirror a bridge event to the log, always on the main thread (posted there when called
     * from another thread).
     */
    internal fun handleEvent(event: EmilyChatEvent) {
        // Looper identity tells whether the caller is already on the main thread; if so the event
        // is handled synchronously, otherwise it is posted.
        if (Looper.myLooper() === Looper.getMainLooper()) onMainThread(event)
        else mainHandler.post { onMainThread(event) }
    }

    private fun onMainThread(event: EmilyChatEvent) {
        when (event) {
            EmilyChatEvent.Ready -> EmilyChatLog.lifecycle("Chat ready.")
            EmilyChatEvent.CloseRequest -> EmilyChatLog.lifecycle("Chat asked to close; finishing.")
            EmilyChatEvent.LogoutDone -> EmilyChatLog.lifecycle("Chat confirmed logout cleanup.")
            is EmilyChatEvent.BridgeError -> EmilyChatLog.integration("[${event.stage}] ${event.message}")
            is EmilyChatEvent.LoadFailed ->
                EmilyChatLog.integration("Chat failed to load: ${event.description}. Showing the retry page.")
        }
    }

    /**
     * Unbinds unconditionally.
     */
    internal fun notifyActivityClosing() {
        activityRef = null
    }

    /**
     * Unbinds only if this Activity is still the bound one, so an older instance that is closing
     * cannot drop a newer binding.
     */
    internal fun notifyActivityClosing(activity: EmilyChatActivity) {
        if (activityRef?.get() === activity) activityRef = null
    }

    /** Test-only: clear all shared SDK state. */
    internal fun resetForTest() {
        options = null
        pendingOptions = null
        attributes = null
        pushToken = null
        pendingConversationId = null
        activityRef = null
    }

    // MARK: - Push notification constants

    const val PUSH_FLAG_KEY = "emilyPush"
    /**
     * isEmilyNotification compares with ==, so only this exact string matches; "true" or "01" does
     * not.
     */
    const val PUSH_FLAG_VALUE = "1"

    /**
     * Data key whose value becomes the pending conversation on a tap.
     */
    private const val PUSH_CONVERSATION_ID_KEY = "emilyConversationId"
}
