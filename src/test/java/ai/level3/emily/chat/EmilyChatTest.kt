/*
 * Drives the EmilyChat singleton the way a host app would and checks what the ChatContainerPage
 * shadow received, what was logged and what the screen shows. The open helper calls
 * EmilyChat.open, and launch builds the activity it started and idles the main looper. That idle
 * lets the page finish loading, post READY and take any queued dispatches. Screen parts are found
 * by child index under the content view. SDK state and ChatContainerPage.reachable are static, so
 * reset after each test keeps one test's user, token or unreachable page out of the next.
 */
package ai.level3.emily.chat

import ai.level3.emily.chat.EmilyChatActivity.Companion.shouldOpenExternally
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import androidx.core.view.WindowInsetsControllerCompat
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import stubs.ChatContainerPage
import java.time.Duration

/**
 * One test for each thing the SDK does, driven as a host app drives it against the stand-in page,
 * then the rules underneath.
 */
@RunWith(RobolectricTestRunner::class)
class EmilyChatTest {
  /**
   * shadowOf(app) records each started activity, and nextStartedActivity pops them one at a time,
   * so each test reads launches in order.
   */
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Runs after every test: clearing the SDK and making the page reachable again.
   */
  @After fun reset() {
    EmilyChat.resetForTest()
    ChatContainerPage.reachable = true
  }

  /**
   * The attribute "locale" to "fr" collides with the configured locale "en", so INIT carries "en"
   * and the ignored key is logged. The push token set before open waits in the queue until READY.
   */
  @Test fun configureAndOpenLoadsContainerSendsInitThenFlushesQueuedCommandsOnReady() {
    EmilyChat.configure(EmilyChatOptions("IS 1", userToken = "tok", locale = "en"))
    EmilyChat.setAttributes(mapOf("plan" to "pro", "locale" to "fr"))
    EmilyChat.setPushToken("t1")
    val screen = open().get()

    // The serviceSid "IS 1" is percent-encoded into the sid query, giving IS%201.
    assertEquals("https://sdk.chat-container.example/native/mobile.html?sid=IS%201", screen.page.lastLoadedUrl)
    // The token was queued at launch, INIT evaluated when the page finished, the queue flushed on READY.
    assertEquals(listOf("INIT", "SET_PUSH_TOKEN"), screen.page.types())
    // received[0] is INIT. Its payload mixes plan from the attributes with locale and userToken
    // from the options.
    val init = screen.page.received[0].getJSONObject("payload")
    assertEquals("pro", init.getString("plan"))
    assertEquals("en", init.getString("locale"))
    assertEquals("tok", init.getString("userToken"))
    assertTrue(logged().any { it.startsWith("[init.attributes] Ignored attribute(s) locale:") })
    assertEquals(View.GONE, screen.spinner.visibility)
    assertTrue(EmilyChat.isChatOpen())
  }

  /**
   * Without configure, the SDK's only log line is the warning and no activity is started.
   */
  @Test fun openBeforeConfigureWarnsAndLaunchesNothing() {
    EmilyChat.open(app)
    assertNull(shadowOf(app).nextStartedActivity)
    assertTrue(logged().single().startsWith("[open] EmilyChat.configure(...) must be called"))
  }

  /**
   * Opening while the screen is visible sends OPEN without a new launch. After pause and stop,
   * open sends OPEN again and also restarts the activity, so the page sees INIT, OPEN, OPEN.
   */
  @Test fun openWhileAliveSendsOpenAndRelaunchesOnlyAHiddenScreen() {
    EmilyChat.configure(EmilyChatOptions("IS1"))
    val controller = open()
    EmilyChat.open(app)
    assertNull(shadowOf(app).nextStartedActivity)
    controller.pause().stop()
    EmilyChat.open(app)
    // The second OPEN is posted to the main looper, so it must run before the types are read.
    idle()
    assertEquals(listOf("INIT", "OPEN", "OPEN"), controller.get().page.types())
    assertEquals(EmilyChatActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
  }

  @Test fun closeSendsCloseAndFinishesTheScreen() {
    EmilyChat.configure(EmilyChatOptions("IS1"))
    val screen = open().get()
    EmilyChat.close()
    assertSentCloseAndClosed(screen)
  }

  /**
   * The screen is stopped but not destroyed, and isChatOpen already turns false.
   */
  @Test fun isChatOpenOnlyWhileABoundScreenIsVisible() {
    EmilyChat.configure(EmilyChatOptions("IS1"))
    assertFalse(EmilyChat.isChatOpen())
    val controller = open()
    assertTrue(EmilyChat.isChatOpen())
    controller.pause().stop()
    assertFalse(EmilyChat.isChatOpen())
  }

  /**
   * A token set while the screen is live is sent at once with platform FCM and the app's package
   * name as appId. It is also kept, so a screen launched after close gets it after INIT.
   */
  @Test fun pushTokenGoesToTheLiveScreenAndToALaterLaunch() {
    EmilyChat.configure(EmilyChatOptions("IS1"))
    val first = open().get()
    EmilyChat.setPushToken("t2")
    idle()
    val sent = first.page.received.last()
    assertEquals("SET_PUSH_TOKEN", sent.getString("type"))
    assertEquals("""{"token":"t2","platform":"FCM","appId":"${app.packageName}"}""", sent.getJSONObject("payload").toString())
    EmilyChat.close()
    assertEquals(listOf("INIT", "SET_PUSH_TOKEN"), open().get().page.types())
  }

  /**
   * A tap before configure returns false. Within this test, emilyPush "true" is not recognised and
   * a map without emilyPush is rejected, with no launch. After configure, the tap starts the
   * screen, which sends OPEN with conversation c9. A later plain open sends OPEN with an empty
   * payload, so the conversation is used once.
   */
  @Test fun emilyNotificationTapOpensItsConversationOnce() {
    val emily = mapOf("emilyPush" to "1", "emilyConversationId" to "c9")
    assertFalse(EmilyChat.handleNotificationTap(app, emily))
    EmilyChat.configure(EmilyChatOptions("IS1"))
    assertFalse(EmilyChat.isEmilyNotification(mapOf("emilyPush" to "true")))
    assertFalse(EmilyChat.handleNotificationTap(app, mapOf("other" to "1")))
    assertNull(shadowOf(app).nextStartedActivity)

    assertTrue(EmilyChat.handleNotificationTap(app, emily))
    val screen = launch().get()
    EmilyChat.open(app)
    idle()
    val opens = screen.page.received.filter { it.getString("type") == "OPEN" }.map { it.getJSONObject("payload").toString() }
    assertEquals(listOf("""{"conversationId":"c9"}""", "{}"), opens)
  }

  /**
   * {a:1,b:2} merged with {b:3} gives {a:1,b:3}, and only the new entry {"b":3} is dispatched. The
   * Any() value is logged with its path and nothing is sent for it, so the page still holds just
   * INIT and SET_ATTRIBUTES.
   */
  @Test fun setAttributesMergesSendsNewEntriesAndReportsWhatJsonCannotHold() {
    EmilyChat.configure(EmilyChatOptions("IS1"))
    EmilyChat.setAttributes(mapOf("a" to 1, "b" to 2))
    val screen = open().get()
    EmilyChat.setAttributes(mapOf("b" to 3))
    assertEquals(mapOf("a" to 1, "b" to 3), EmilyChat.attributes)
    EmilyChat.setAttributes(mapOf("bad" to Any()))
    idle()
    assertEquals(listOf("INIT", "SET_ATTRIBUTES"), screen.page.types())
    assertEquals("""{"b":3}""", screen.page.received.last().getJSONObject("payload").toString())
    assertTrue(logged().contains("[setAttributes] Value of type java.lang.Object at attributes.bad is not JSON-serializable."))
  }

  /**
   * With a live screen, LOGOUT goes to that page and no headless session starts. Attributes are
   * cleared, and the options keep serviceSid and locale but equal a set built without a userToken.
   */
  @Test fun logoutWithTheChatOpenSendsLogoutAndClearsTheUser() {
    EmilyChat.configure(EmilyChatOptions("IS1", userToken = "tok", locale = "de"))
    EmilyChat.setAttributes(mapOf("a" to 1))
    val screen = open().get()
    EmilyChat.logout(app)
    idle()
    assertEquals("LOGOUT", screen.page.types().last())
    assertFalse(EmilyHeadlessLogoutSession.isRunning)
    assertNull(EmilyChat.attributes)
    assertEquals(EmilyChatOptions("IS1", locale = "de"), EmilyChat.options)
  }

  /**
   * The second logout reuses the running session; the identity check proves no second WebView was
   * made. The headless page gets INIT carrying the token, then LOGOUT. Once the page answers
   * LOGOUT_DONE, the session ends and its WebView is destroyed.
   */
  @Test fun logoutWithNoChatFlushesThroughAHeadlessPageOnce() {
    EmilyChat.configure(EmilyChatOptions("IS1", userToken = "tok"))
    EmilyChat.logout(app)
    val view = EmilyHeadlessLogoutSession.activeWebViewForTest!!
    EmilyChat.logout(app)
    assertTrue(view === EmilyHeadlessLogoutSession.activeWebViewForTest)
    val page = Shadow.extract<ChatContainerPage>(view)
    idle()
    assertEquals(listOf("INIT", "LOGOUT"), page.types())
    assertEquals("tok", page.received[0].getJSONObject("payload").getString("userToken"))
    assertFalse(EmilyHeadlessLogoutSession.isRunning)
    assertTrue(page.wasDestroyCalled())
  }

  @Test fun inboundEventsAreLoggedDroppedOrCloseTheScreen() {
    // "Chat ready." appears in the log only because the app is marked debuggable.
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    EmilyChat.configure(EmilyChatOptions("IS1"))
    val screen = open().get()
    // ERROR is logged as "[stage] message" and LOGOUT_DONE as a confirmation. UNKNOWN adds
    // nothing. None of these finishes the screen; only CLOSE_REQUEST does.
    screen.page.post("ERROR", JSONObject().put("stage", "render").put("message", "boom"))
    screen.page.post("LOGOUT_DONE")
    screen.page.post("UNKNOWN")
    idle()
    assertEquals(listOf("Chat ready.", "[render] boom", "Chat confirmed logout cleanup."), logged())
    assertFalse(screen.isFinishing)
    screen.page.post("CLOSE_REQUEST")
    idle()
    assertTrue(screen.isFinishing)
    assertFalse(EmilyChat.isChatOpen())
  }

  /**
   * An unreachable page never posts READY, so the timeout shows the failure panel. Try again
   * reloads once the page is reachable, and the queued push token and the tap's OPEN arrive after
   * the new INIT.
   */
  @Test fun noReadyInTimeShowsTheFailurePanelAndTryAgainReloads() {
    ChatContainerPage.reachable = false
    EmilyChat.configure(EmilyChatOptions("IS1"))
    EmilyChat.setPushToken("t1")
    EmilyChat.handleNotificationTap(app, mapOf("emilyPush" to "1", "emilyConversationId" to "C1"))
    val screen = launch().get()
    // idleFor advances Robolectric's clock by the timeout, which runs the delayed READY check; a
    // plain idle would not.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EmilyChatActivity.READY_TIMEOUT_MS))
    assertEquals(View.VISIBLE, screen.failurePanel.visibility)
    assertEquals(View.GONE, screen.spinner.visibility)
    assertTrue(logged().contains("Chat failed to load: chat never reported READY within 15s. Showing the retry page."))

    ChatContainerPage.reachable = true
    screen.failurePanel.button("Try again").performClick()
    idle()
    assertEquals(View.GONE, screen.failurePanel.visibility)
    assertEquals(listOf("INIT", "SET_PUSH_TOKEN", "OPEN"), screen.page.types())
    assertEquals(View.GONE, screen.spinner.visibility)
  }

  /**
   * A subresource error (mainFrame false) leaves the panel hidden, while main-frame network and
   * HTTP errors show it. The HTTP error is logged with its status and reason, and Close sends
   * CLOSE and finishes the screen.
   */
  @Test fun mainFrameAndHttpErrorsShowTheFailurePanelAndCloseCloses() {
    EmilyChat.configure(EmilyChatOptions("IS1"))
    val screen = open().get()
    val client = screen.page.webViewClient
    client.onReceivedError(screen.webView, request("https://cdn.example/a.js", mainFrame = false), null)
    assertEquals(View.GONE, screen.failurePanel.visibility)
    client.onReceivedError(screen.webView, request("https://sdk.chat-container.example/"), null)
    assertEquals(View.VISIBLE, screen.failurePanel.visibility)
    client.onReceivedHttpError(screen.webView, request("https://sdk.chat-container.example/"), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null))
    assertEquals(
      listOf("Chat failed to load: load failed. Showing the retry page.", "Chat failed to load: HTTP 503 Unavailable. Showing the retry page."),
      logged(),
    )
    screen.failurePanel.button("Close").performClick()
    assertSentCloseAndClosed(screen)
  }

  /**
   * Back goes through the dispatcher, so it takes the same CLOSE path as close().
   */
  @Test fun backPressSendsCloseAndClosesTheScreen() {
    EmilyChat.configure(EmilyChatOptions("IS1"))
    val screen = open().get()
    screen.onBackPressedDispatcher.onBackPressed()
    assertSentCloseAndClosed(screen)
  }

  /**
   * A link on the container host stays in the WebView (false). A foreign host or a mailto link is
   * handed to ACTION_VIEW. A popup window gets its own WebView whose client also sends foreign
   * links out.
   */
  @Test fun foreignLinksOtherSchemesAndPopupsGoToTheSystem() {
    EmilyChat.configure(EmilyChatOptions("IS1"))
    val screen = open().get()
    val client = screen.page.webViewClient
    val started = shadowOf(app)
    assertFalse(client.shouldOverrideUrlLoading(screen.webView, request("https://sdk.chat-container.example/help")))
    assertNull(started.nextStartedActivity)
    for (url in listOf("https://other.example/x", "mailto:help@example.com")) {
      assertTrue(client.shouldOverrideUrlLoading(screen.webView, request(url)))
      val view = started.nextStartedActivity
      assertEquals(Intent.ACTION_VIEW to url, view.action to view.dataString)
    }

    // The transport inside a Message is what onCreateWindow fills in; transport.webView is read
    // back as the popup.
    val transport = screen.webView.WebViewTransport()
    val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
    assertTrue(screen.page.webChromeClient.onCreateWindow(screen.webView, false, true, message))
    val popup = transport.webView
    Shadow.extract<ChatContainerPage>(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://partner.example/terms"))
    assertEquals("https://partner.example/terms", started.nextStartedActivity.dataString)
  }

  /**
   * The first chooser returns RESULT_OK with a data Uri, which FileChooserResult turns into [uri].
   * The second is cancelled, so the callback gets null. The order in picked proves each callback
   * fired once.
   */
  @Test fun fileChooserHandsPickedUrisOrNullBackToThePage() {
    EmilyChat.configure(EmilyChatOptions("IS1"))
    val screen = open().get()
    val picked = mutableListOf<List<Uri>?>()
    val callback = ValueCallback<Array<Uri>> { picked += it?.toList() }
    val chrome = screen.page.webChromeClient
    val uri = Uri.parse("content://files/1")

    assertTrue(chrome.onShowFileChooser(screen.webView, callback, null))
    val chooser = shadowOf(screen).nextStartedActivityForResult
    assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
    shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
    assertTrue(chrome.onShowFileChooser(screen.webView, callback, null))
    shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals(listOf(listOf(uri), null), picked)
  }

  /**
   * Notification 1 has emilyPush "1" and is cancelled when the screen comes forward. Notification
   * 2 has "0" and stays.
   */
  @Test fun comingToTheForegroundCancelsDeliveredEmilyNotificationsOnly() {
    val manager = app.getSystemService(NotificationManager::class.java)!!
    fun notification(extras: Bundle) =
      Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info).setExtras(extras).build()
    manager.notify(1, notification(Bundle().apply { putString("emilyPush", "1") }))
    manager.notify(2, notification(Bundle().apply { putString("emilyPush", "0") }))
    EmilyChat.configure(EmilyChatOptions("IS1"))
    open()
    assertEquals(listOf(2), manager.activeNotifications.map { it.id })
  }

  /**
   * Light status bars off means the icons are drawn light on the 0xFF4F46E5 header colour.
   */
  @Test fun statusBarTakesTheHeaderColourWithLightIconsOnIt() {
    EmilyChat.configure(EmilyChatOptions("IS1"))
    val screen = open().get()
    assertEquals(0xFF4F46E5.toInt(), screen.window.statusBarColor)
    assertFalse(WindowInsetsControllerCompat(screen.window, screen.window.decorView).isAppearanceLightStatusBars)
  }

  // The rules underneath: the bridge's encoding and parsing, link routing, the timeouts.

  @Test fun scriptDispatchesTheEnvelopeOrQueuesItUntilTheBridgeExists() {
    // The type is single-quoted and the payload is JSON, so the apostrophe in c'1 stays inside
    // double quotes. The script calls dispatch if it exists, else pushes onto
    // __EmilyMobilePending. ChatContainerPage's DISPATCH regex reads this same form.
    val script = EmilyChatBridge.script(EmilyOutboundType.OPEN, JSONObject().put("conversationId", "c'1"))
    val envelope = """{type:'OPEN',payload:{"conversationId":"c'1"}}"""
    assertTrue(script.contains("typeof window.EmilyMobile.dispatch==='function'){window.EmilyMobile.dispatch($envelope);}"))
    assertTrue(script.contains("(window.__EmilyMobilePending=window.__EmilyMobilePending||[]).push($envelope);"))
  }

  @Test fun initPayloadPutsOptionsOverAttributesAndDropsReservedKeys() {
    val attributes = mapOf("plan" to "pro", "serviceSid" to "X", "userToken" to "evil", "host" to "h", "style" to 1)
    // serviceSid, userToken, host and style are dropped from the attributes, and serviceSid comes
    // from the options. A null inside a metadata list survives as JSON null.
    val init = EmilyChatBridge.encodeInitPayload(EmilyChatOptions("IS1", metadata = mapOf("v" to listOf(1, null))), attributes)
    assertEquals("""{"plan":"pro","serviceSid":"IS1","metadata":{"v":[1,null]}}""", init.toString())
    // The keys come back in alphabetical order, not input order. Null attributes give an empty
    // list.
    assertEquals(listOf("host", "serviceSid", "style", "userToken"), EmilyChatBridge.reservedAttributeKeys(attributes))
    assertEquals(emptyList<String>(), EmilyChatBridge.reservedAttributeKeys(null))
  }

  @Test fun valuesJsonCannotHoldFailWithTheirPath() {
    // fail throws AssertionError, not EncodingException, so a missing exception escapes the catch
    // and fails the test.
    fun failure(block: () -> Unit): String? =
      try { block(); fail("no EncodingException"); null } catch (e: EmilyChatBridge.EncodingException) { e.message }
    assertEquals(
      "Value of type java.lang.Object at metadata.tags[1] is not JSON-serializable.",
      failure { EmilyChatBridge.encodeInitPayload(EmilyChatOptions("IS1", metadata = mapOf("tags" to listOf("a", Any()))), null) },
    )
    assertEquals(
      "Non-string map key at attributes.profile is not JSON-serializable.",
      failure { EmilyChatBridge.encodeAttributesPayload(mapOf("profile" to mapOf(1 to "x"))) },
    )
  }

  @Test fun parseInboundFallsBackForErrorsAndRejectsWhatItCannotRead() {
    // null, blank, non-JSON, an array, a missing type and a lowercase type all parse to null. The
    // raw value doubles as the assertion message.
    for (raw in listOf(null, " ", "not json", "[]", """{"payload":{}}""", """{"type":"ready"}""")) {
      assertNull(raw, EmilyChatBridge.parseInbound(raw))
    }
    // A READY whose payload is not an object still parses as Ready.
    assertEquals(EmilyChatEvent.Ready, EmilyChatBridge.parseInbound("""{"type":"READY","payload":"x"}"""))
    // A blank stage becomes "unknown", and the message is read from the nested error.message. A
    // bare ERROR gets a default message.
    assertEquals(
      EmilyChatEvent.BridgeError("unknown", "timeout"),
      EmilyChatBridge.parseInbound("""{"type":"ERROR","payload":{"stage":" ","error":{"message":"timeout"}}}"""),
    )
    assertEquals(
      EmilyChatEvent.BridgeError("unknown", "Unknown error from web bridge."),
      EmilyChatBridge.parseInbound("""{"type":"ERROR"}"""),
    )
  }

  /**
   * Scheme case does not matter, an empty host is not treated as foreign, a host that merely
   * starts with the container host is foreign, a null container host sends everything out, and the
   * intent scheme always goes external.
   */
  @Test fun onlyForeignHostsAndNonWebSchemesOpenExternally() {
    val host = "sdk.chat-container.example"
    assertFalse(shouldOpenExternally(Uri.parse("HTTPS://$host/a"), host))
    assertFalse(shouldOpenExternally(Uri.parse("https:///a"), host))
    assertTrue(shouldOpenExternally(Uri.parse("https://$host.evil.example/a"), host))
    assertTrue(shouldOpenExternally(Uri.parse("https://$host/a"), null))
    assertTrue(shouldOpenExternally(Uri.parse("intent://$host/a"), host))
  }

  /**
   * Twice the timeout passes with no panel, so READY cancelled the pending check.
   */
  @Test fun readyTimeoutIsCancelledByReady() {
    EmilyChat.configure(EmilyChatOptions("IS1"))
    val screen = open().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EmilyChatActivity.READY_TIMEOUT_MS * 2))
    assertEquals(View.GONE, screen.failurePanel.visibility)
    assertTrue(EmilyChat.isChatOpen())
  }

  /**
   * With no LOGOUT_DONE, the session stays running until TIMEOUT_MS passes, then it is torn down
   * and the 10s limit is logged.
   */
  @Test fun anUnansweredHeadlessLogoutIsTornDownAtItsTimeout() {
    ChatContainerPage.reachable = false
    EmilyChat.configure(EmilyChatOptions("IS1"))
    EmilyChat.logout(app)
    assertTrue(EmilyHeadlessLogoutSession.isRunning)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EmilyHeadlessLogoutSession.TIMEOUT_MS))
    assertFalse(EmilyHeadlessLogoutSession.isRunning)
    assertTrue(logged().any { it.startsWith("[logout] Headless flush got no LOGOUT_DONE within 10s") })
  }
  /**
   * Runs only tasks already due on the main looper; delayed ones need idleFor.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** EmilyChat.open, then Android creates the screen it started and the page loads. */
  private fun open(): ActivityController<EmilyChatActivity> {
    EmilyChat.open(app)
    return launch()
  }

  /**
   * setup runs create, start and resume, and the idle lets the load callbacks, READY and queued
   * dispatches run before the test reads anything.
   */
  private fun launch(): ActivityController<EmilyChatActivity> {
    val intent = shadowOf(app).nextStartedActivity
    return Robolectric.buildActivity(EmilyChatActivity::class.java, intent).setup().also { idle() }
  }

  /**
   * The screen's root is the content view's first child, holding the WebView, spinner and failure
   * panel at indexes 0, 1 and 2. The getters below break if that order changes.
   */
  private val EmilyChatActivity.screenViews: ViewGroup
    get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
  private val EmilyChatActivity.webView get() = screenViews.getChildAt(0) as WebView
  private val EmilyChatActivity.spinner get() = screenViews.getChildAt(1)
  private val EmilyChatActivity.failurePanel get() = screenViews.getChildAt(2) as ViewGroup
  private val EmilyChatActivity.page get() = Shadow.extract<ChatContainerPage>(webView)

  /**
   * Idle first so the posted CLOSE dispatch has reached the page.
   */
  private fun assertSentCloseAndClosed(screen: EmilyChatActivity) {
    idle()
    assertEquals("CLOSE", screen.page.types().last())
    assertTrue(screen.isFinishing)
    assertFalse(EmilyChat.isChatOpen())
  }

  /**
   * single throws unless exactly one direct Button child carries the text.
   */
  private fun ViewGroup.button(text: String) =
    (0 until childCount).map { getChildAt(it) }.filterIsInstance<Button>().single { it.text == text }

  private fun ChatContainerPage.types() = received.map { it.getString("type") }

  /**
   * Returns every message under the "EmilyChat" tag since the test began, not just new ones.
   */
  private fun logged() = ShadowLog.getLogsForTag("EmilyChat").map { it.msg }

  /**
   * A minimal request for the client callbacks. mainFrame defaults to true, so only the
   * subresource case passes false.
   */
  private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }
}
