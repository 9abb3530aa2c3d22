/*
 * Hosts a web chat bundle in a full-screen WebView and talks to it through a JavaScript bridge in
 * both directions. onCreate takes the pending options from EmilyChat, stacks the WebView, a
 * spinner and a hidden failure panel, loads containerUrl and starts a ready timeout. Outbound
 * commands pass through enqueue, which either evaluates the script at once or queues it until the
 * bundle posts Ready; inbound JSON is handled on the main thread and forwarded to
 * EmilyChat.handleEvent. Main-frame errors, HTTP errors and the timeout all end in failToLoad, and
 * retryLoad resets the load state and loads again.
 */
package ai.level3.emily.chat

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat
import org.json.JSONObject

/**
 * Chat surface for the Emily WebView bundle.
 *
 * The WebView is created at `onCreate` and destroyed at `onDestroy`; back / close just finish the
 * activity.
 *
 * Inbound events come back via a `@JavascriptInterface` on the `EmilyAndroid` object.
 *
 * Lifecycle: [INIT] is sent once the page has finished loading. Outbound commands that arrive
 * before [EmilyChatEvent.Ready] are buffered and flushed when the bundle reports ready.
 *
 * Files: resolved by the WebView's `WebChromeClient` and surfaced as the system picker.
 *
 * Popups / `target="_blank"`: handed to the system, never kept as an in-app WebView window.
 */
class EmilyChatActivity : AppCompatActivity() {

  /**
   * Assigned only in onCreate; an early finish leaves it unset, which is why onDestroy checks
   * isInitialized.
   */
  private lateinit var webView: WebView
  private lateinit var loadingView: View
  private lateinit var failureView: View

  /**
   * Kept as one instance so every removeCallbacks call (reload, Ready, failure, destroy) cancels
   * the same pending timeout.
   */
  private val readyTimeoutRunnable = Runnable { onReadyTimeout() }
  private val mainHandler = Handler(Looper.getMainLooper())

  private var options: EmilyChatOptions? = null
  private var initialAttributes: Map<String, Any?>? = null
  /**
   * Gates enqueue: false means scripts are buffered, true means they are evaluated directly; it
   * becomes true only in handleInbound and is cleared by retryLoad.
   */
  private var isReady: Boolean = false
  /**
   * Keeps INIT to once per load, because onPageFinished can fire more than once; retryLoad clears
   * it so a reload sends INIT again.
   */
  private var didSendInit: Boolean = false

  /** Encoded outbound scripts queued until [EmilyChatEvent.Ready]. */
  private val pendingScripts: ArrayDeque<String> = ArrayDeque()

  /** Whether the chat UI is currently in the foreground. */
  @Volatile
  internal var isChatVisible: Boolean = false
    private set

  /**
   * Holds at most one WebView file callback, which must be answered exactly once, with Uris or
   * null.
   */
  private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val pending = EmilyChat.consumePendingOptions()
    // With no pending options the activity closes before building views; onDestroy still runs and
    // notifies EmilyChat.
    if (pending == null) {
      finish()
      return
    }
    options = pending
    // Snapshot taken once and used only for the INIT payload.
    initialAttributes = EmilyChat.attributes
    EmilyChatLog.bind(this)
    EmilyChat.bindActivity(this)

    applyStatusBarColor()

    val root = FrameLayout(this).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
      setBackgroundColor(Color.WHITE)
    }
    webView = WebView(this).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
      setBackgroundColor(Color.WHITE)
    }
    loadingView = buildLoadingView()
    failureView = buildFailureView()
    // Add order sets the stacking: the failure panel sits over the spinner, and the spinner sits
    // over the WebView.
    root.addView(webView)
    root.addView(loadingView)
    root.addView(failureView)
    setContentView(root)

    configureWebView()
    registerBackHandler()

    // Both are queued before the page loads, so they reach the bundle only when it reports Ready.
    EmilyChat.pushToken?.let { sendPushToken(it) }
    if (EmilyChat.hasPendingConversationId()) {
      sendOpen()
    }
    loadBundle()
  }

  private fun loadBundle() {
    // Without a containerUrl nothing loads and no timeout is armed, so the spinner stays up.
    val url = options?.containerUrl ?: return
    webView.loadUrl(url)
    // Removing first keeps a retry from arming a second timeout; each load gets a full
    // READY_TIMEOUT_MS window.
    mainHandler.removeCallbacks(readyTimeoutRunnable)
    mainHandler.postDelayed(readyTimeoutRunnable, READY_TIMEOUT_MS)
  }

  internal fun sendOpen() {
    enqueue(
      EmilyOutboundType.OPEN,
      EmilyChatBridge.encodeOpenPayload(EmilyChat.consumePendingConversationId()),
    )
  }

  internal fun sendClose() {
    enqueue(EmilyOutboundType.CLOSE, EmilyChatBridge.emptyPayload())
  }

  internal fun sendPushToken(token: String) {
    enqueue(
      EmilyOutboundType.SET_PUSH_TOKEN,
      EmilyChatBridge.encodePushTokenPayload(token, packageName),
    )
  }

  internal fun updateAttributes(attributes: Map<String, Any?>) {
    try {
      enqueue(
        EmilyOutboundType.SET_ATTRIBUTES,
        EmilyChatBridge.encodeAttributesPayload(attributes),
      )
    } catch (error: EmilyChatBridge.EncodingException) {
      // An attribute map that cannot be encoded is reported as a BridgeError and is not queued.
      emit(
        EmilyChatEvent.BridgeError(
          stage = "setAttributes",
          message = error.message ?: "encode failed",
        ),
      )
    }
  }

  internal fun sendLogout() {
    enqueue(EmilyOutboundType.LOGOUT, EmilyChatBridge.emptyPayload())
  }

  @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
  private fun configureWebView() {
    applyChatSettings(webView.settings)

    // The name must match the one removed in onDestroy and the object the bundle calls.
    webView.addJavascriptInterface(JsBridge(), "EmilyAndroid")

    webView.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView?, url: String?) {
        // INIT is evaluated directly rather than queued, because isReady is still false at this
        // point.
        sendInitIfNeeded()
      }

      // Returning true cancels the load inside the WebView.
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        handleExternalNavigation(request.url)

      @Deprecated("Used on API < 24")
      override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean =
        url != null && handleExternalNavigation(Uri.parse(url))

      override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
      ) {
        // Only main-frame failures count; failed subresources leave the page up.
        if (request?.isForMainFrame == true) {
          failToLoad(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            error?.description?.toString() ?: "load failed"
          } else {
            "load failed"
          })
        }
      }

      override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
      ) {
        if (request?.isForMainFrame == true && errorResponse != null) {
          // For status 404 with an empty reason phrase, "HTTP 404 " is trimmed to "HTTP 404"; a
          // null phrase gives "HTTP 404 error".
          failToLoad("HTTP ${errorResponse.statusCode} ${errorResponse.reasonPhrase ?: "error"}".trim())
        }
      }
    }

    webView.webChromeClient = object : WebChromeClient() {
      override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
      ): Boolean {
        // Any earlier callback is answered with null before being replaced, so the WebView is
        // never left waiting on it.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = filePathCallback
        // When the params are missing, an openable any-type GET_CONTENT intent stands in.
        val chooserIntent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = "*/*"
        }
        return try {
          startFileChooser(chooserIntent)
          true
        } catch (_: Exception) {
          // If no chooser could start, the callback is dropped and false is returned to the
          // WebView.
          fileChooserCallback = null
          false
        }
      }

      override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?,
      ): Boolean {
        // Returning false refuses the new window.
        val message = resultMsg ?: return false
        val transport = message.obj as? WebView.WebViewTransport ?: return false
        // A throwaway WebView hands the popup URL off to the system browser and is discarded —
        // popups never become in-process WebView windows.
        val popup = WebView(this@EmilyChatActivity)
        popup.webViewClient = object : WebViewClient() {
          override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
            // Every popup URL, the bundle's own host included, is handed to the system; the popup
            // navigation is cancelled and the popup destroyed whether or not a handler opened it.
            try { startActivity(Intent(Intent.ACTION_VIEW, request.url)) } catch (_: Exception) {}
            v.destroy()
            return true
          }

          @Deprecated("Used on API < 24")
          override fun shouldOverrideUrlLoading(v: WebView, url: String?): Boolean {
            url?.let { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } catch (_: Exception) {} }
            v.destroy()
            return true
          }
        }
        // Putting the popup in the transport and sending the message hands it to the WebView,
        // whose first navigation then lands in the client above.
        transport.webView = popup
        message.sendToTarget()
        return true
      }
    }
  }

  /** Starts the system chooser for the WebView's file chooser intent. */
  private fun startFileChooser(intent: Intent) {
    // The request code links the result to onActivityResult; the chooser has no title.
    startActivityForResult(
      Intent.createChooser(intent, null),
      REQUEST_FILE_CHOOSER,
    )
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == REQUEST_FILE_CHOOSER) {
      val callback = fileChooserCallback
      // The field is cleared before delivery so a later result cannot answer the same callback
      // twice.
      fileChooserCallback = null
      if (callback == null) return
      // Any result other than RESULT_OK yields null, which the WebView treats as a cancelled pick.
      val results = if (resultCode == Activity.RESULT_OK) {
        WebChromeClient.FileChooserParams.parseResult(resultCode, data)
      } else {
        null
      }
      callback.onReceiveValue(results)
      return
    }
    // Results for other request codes go to the superclass.
    @Suppress("DEPRECATION")
    super.onActivityResult(requestCode, resultCode, data)
  }

  /** Hands a link that leaves the bundle to the system. Returns whether the navigation must be
   *  cancelled inside the WebView. */
  private fun handleExternalNavigation(uri: Uri?): Boolean {
    if (uri == null) return false
    // Null when options are missing, so every web host then counts as external.
    val bundleHost = options?.containerUrl?.let { Uri.parse(it).host }
    // Same-host or host-less web links return false and load inside the WebView.
    if (!shouldOpenExternally(uri, bundleHost)) return false
    val handedOff = try {
      startActivity(Intent(Intent.ACTION_VIEW, uri))
      true
    } catch (_: Exception) {
      false
    }
    // Non-web schemes are always cancelled; a web link no handler took stays in the WebView.
    return handedOff || !isWebScheme(uri)
  }

  private fun registerBackHandler() {
    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        // Back is always consumed: WebView history is never walked. CLOSE is queued, EmilyChat is
        // told, and then the activity finishes.
        override fun handleOnBackPressed() {
          sendClose()
          EmilyChat.notifyActivityClosing()
          finish()
        }
      },
    )
  }

  private fun enqueue(type: EmilyOutboundType, payload: JSONObject) {
    // The script is built on the caller's thread, while the ready flag and the queue are touched
    // only on the UI thread, so callers may be on any thread.
    val script = EmilyChatBridge.script(type, payload)
    runOnUiThread {
      if (isReady) {
        evaluate(script)
      } else {
        pendingScripts.addLast(script)
      }
    }
  }

  private fun sendInitIfNeeded() {
    if (didSendInit) return
    val opts = options ?: return
    // Set before encoding, so a failed encode is not retried on a later onPageFinished.
    didSendInit = true
    try {
      val payload = EmilyChatBridge.encodeInitPayload(opts, initialAttributes)
      evaluate(EmilyChatBridge.script(EmilyOutboundType.INIT, payload))
      // Reserved names found in the initial attributes are reported joined by ", " after INIT is
      // sent.
      val shadowed = EmilyChatBridge.reservedAttributeKeys(initialAttributes)
      if (shadowed.isNotEmpty()) {
        emit(
          EmilyChatEvent.BridgeError(
            stage = "init.attributes",
            message = "Ignored attribute(s) ${shadowed.joinToString(", ")}: the name is " +
              "reserved for Emily's own init options.",
          ),
        )
      }
    } catch (error: EmilyChatBridge.EncodingException) {
      emit(EmilyChatEvent.BridgeError(stage = "init", message = error.message ?: "encode failed"))
    }
  }

  private fun evaluate(script: String) {
    // The script's result is discarded.
    webView.evaluateJavascript(script, null)
  }

  private fun handleInbound(raw: String?) {
    // Messages that do not parse are dropped without an event.
    val event = EmilyChatBridge.parseInbound(raw) ?: return
    if (event is EmilyChatEvent.Ready) {
      isReady = true
      mainHandler.removeCallbacks(readyTimeoutRunnable)
      stopLoadingIndicator()
      // The queue is drained in FIFO order before Ready is emitted, so commands sent from Ready
      // handlers are evaluated directly after the buffered ones.
      while (pendingScripts.isNotEmpty()) {
        evaluate(pendingScripts.removeFirst())
      }
    }
    emit(event)
    // The CloseRequest event is emitted before the activity finishes.
    if (event is EmilyChatEvent.CloseRequest) {
      EmilyChat.notifyActivityClosing()
      finish()
    }
  }

  private fun failToLoad(description: String) {
    // The timeout is cancelled so it cannot report a second failure; the WebView stays loaded
    // beneath the panel.
    mainHandler.removeCallbacks(readyTimeoutRunnable)
    stopLoadingIndicator()
    failureView.visibility = View.VISIBLE
    emit(EmilyChatEvent.LoadFailed(description))
  }

  private fun onReadyTimeout() {
    // Covers a timeout that fires after Ready has already been handled.
    if (isReady) return
    // With 15_000 ms this reads "within 15s"; integer division turns 2_500 into "2s".
    failToLoad("chat never reported READY within ${READY_TIMEOUT_MS / 1000}s")
  }

  private fun retryLoad() {
    isReady = false
    didSendInit = false
    // Commands buffered for the failed load reached no page, so they stay queued for the reload.
    failureView.visibility = View.GONE
    loadingView.visibility = View.VISIBLE
    loadBundle()
  }

  private fun emit(event: EmilyChatEvent) {
    // Events always reach EmilyChat.handleEvent on the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      EmilyChat.handleEvent(event)
    } else {
      mainHandler.post { EmilyChat.handleEvent(event) }
    }
  }

  private fun applyStatusBarColor() {
    @Suppress("DEPRECATION")
    window.statusBarColor = DEFAULT_HEADER_COLOR
    // A luminance below 0.5 counts as dark and gets light status-bar icons.
    val dark = ColorUtils.calculateLuminance(DEFAULT_HEADER_COLOR) < 0.5
    WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = !dark
  }

  private fun buildLoadingView(): View =
    ProgressBar(this).apply {
      isIndeterminate = true
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ).apply { gravity = Gravity.CENTER }
    }

  private fun stopLoadingIndicator() {
    loadingView.visibility = View.GONE
  }

  private fun buildFailureView(): View {
    val density = resources.displayMetrics.density
    // The result is truncated toward zero; at density 2.75, dp(25) gives 68 pixels.
    fun dp(value: Int) = (value * density).toInt()

    val title = TextView(this).apply {
      text = "Chat unavailable"
      textSize = 22f
      setTextColor(Color.BLACK)
      gravity = Gravity.CENTER
    }
    val body = TextView(this).apply {
      text = "Check your connection and try again."
      textSize = 15f
      setTextColor(0xFF666666.toInt())
      gravity = Gravity.CENTER
    }
    val retry = Button(this).apply {
      text = "Try again"
      isAllCaps = false
      textSize = 16f
      typeface = Typeface.DEFAULT_BOLD
      setTextColor(Color.WHITE)
      stateListAnimator = null
      background = GradientDrawable().apply {
        cornerRadius = dp(25).toFloat()
        setColor(DEFAULT_HEADER_COLOR)
      }
      setOnClickListener { retryLoad() }
    }
    val close = Button(this).apply {
      text = "Close"
      isAllCaps = false
      textSize = 15f
      setTextColor(0xFF666666.toInt())
      stateListAnimator = null
      background = null
      setOnClickListener {
        sendClose()
        EmilyChat.notifyActivityClosing()
        finish()
      }
    }

    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setBackgroundColor(Color.WHITE)
      setPadding(dp(32), dp(32), dp(32), dp(32))
      // The panel starts hidden; only failToLoad shows it.
      visibility = View.GONE
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
      addView(title)
      addView(
        body,
        LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(8) },
      )
      addView(
        retry,
        LinearLayout.LayoutParams(dp(280), dp(50)).apply { topMargin = dp(32) },
      )
      addView(
        close,
        LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          dp(44),
        ).apply { topMargin = dp(8) },
      )
    }
  }

  override fun onStart() {
    super.onStart()
    isChatVisible = true
    // Each return to the foreground clears Emily notifications that arrived while the chat was
    // hidden.
    cancelDeliveredEmilyNotifications()
  }

  override fun onStop() {
    isChatVisible = false
    super.onStop()
  }

  /** The chat is now on screen — dismiss every already-delivered Emily notification. */
  private fun cancelDeliveredEmilyNotifications() {
    // Reading active notifications needs API 23, so older devices skip the cleanup.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
    val manager = getSystemService(NotificationManager::class.java) ?: return
    val active = try {
      manager.activeNotifications
    } catch (error: RuntimeException) {
      EmilyChatLog.lifecycle("Could not read active notifications: ${error.message}")
      return
    }
    for (notification in active) {
      val extras = notification.notification?.extras ?: continue
      // Only notifications whose extras hold "emilyPush" set to "1" are cancelled, each by its own
      // tag and id.
      if (extras.getString(EmilyChat.PUSH_FLAG_KEY) == EmilyChat.PUSH_FLAG_VALUE) {
        manager.cancel(notification.tag, notification.id)
      }
    }
  }

  override fun onDestroy() {
    // The timeout is cancelled so it cannot touch views after destruction.
    mainHandler.removeCallbacks(readyTimeoutRunnable)
    EmilyChat.notifyActivityClosing(this)
    if (::webView.isInitialized) {
      (webView.parent as? ViewGroup)?.removeView(webView)
      webView.removeJavascriptInterface("EmilyAndroid")
      webView.destroy()
    }
    super.onDestroy()
  }

  /** Thread-safe JS bridge object; WebView invokes [postMessage] off the main thread. */
  private inner class JsBridge {
    @JavascriptInterface
    fun postMessage(json: String?) {
      // postMessage arrives on a WebView thread; posting moves handling onto the main thread,
      // where the ready flag and the queue live.
      mainHandler.post { handleInbound(json) }
    }
  }

  companion object {
    /**
     * Compared only in onActivityResult to recognise the chooser result.
     */
    private const val REQUEST_FILE_CHOOSER = 15889
    /**
     * Mutable and read on each timeout arm and message, so a change applies from the next load.
     */
    internal var READY_TIMEOUT_MS: Long = 15_000L
    // Status bar and retry button color.
    private const val DEFAULT_HEADER_COLOR = 0xFF4F46E5.toInt()

    @SuppressLint("SetJavaScriptEnabled")
    internal fun applyChatSettings(settings: WebSettings) {
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.databaseEnabled = true
      settings.mediaPlaybackRequiresUserGesture = false
      // Multiple-window support makes window.open and target="_blank" reach onCreateWindow, where
      // they are handed off.
      settings.javaScriptCanOpenWindowsAutomatically = true
      settings.setSupportMultipleWindows(true)
      // Render at device width, never rescale or zoom.
      settings.useWideViewPort = false
      settings.loadWithOverviewMode = false
      settings.setSupportZoom(false)
      settings.builtInZoomControls = false
      settings.displayZoomControls = false
    }

    /**
     * The scheme is lowercased, so "HTTPS" matches; a missing scheme is not web.
     */
    internal fun isWebScheme(uri: Uri): Boolean =
      when (uri.scheme?.lowercase()) {
        "http",
        "https",
        -> true
        else -> false
      }

    /** Non-web schemes and web URLs leaving the bundle host open externally; same-host and
     *  host-less web URLs stay inside. */
    internal fun shouldOpenExternally(uri: Uri, bundleHost: String?): Boolean {
      if (!isWebScheme(uri)) return true
      // A null or empty host keeps the link inside, while any host that differs from bundleHost,
      // including when bundleHost is null, opens it outside.
      val host = uri.host?.takeIf { it.isNotEmpty() } ?: return false
      return host != bundleHost
    }
  }
}
