package ai.level3.emily.chat

import ai.level3.emily.chat.EmilyChatActivity.Companion.shouldOpenExternally
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.shadows.ShadowLog
import stubs.ChatContainerPage
import java.time.Duration

/** The rules the jobs rest on: the bridge's encoding and parsing, link routing, the timeouts. */
@RunWith(RobolectricTestRunner::class)
class EmilyChatRulesTest {
  private val app = RuntimeEnvironment.getApplication()

  @After fun reset() {
    EmilyChat.resetForTest()
    ChatContainerPage.reachable = true
  }

  @Test fun scriptDispatchesTheEnvelopeOrQueuesItUntilTheBridgeExists() {
    val script = EmilyChatBridge.script(EmilyOutboundType.OPEN, JSONObject().put("conversationId", "c'1"))
    val envelope = """{type:'OPEN',payload:{"conversationId":"c'1"}}"""
    assertTrue(script.contains("typeof window.EmilyMobile.dispatch==='function'){window.EmilyMobile.dispatch($envelope);}"))
    assertTrue(script.contains("(window.__EmilyMobilePending=window.__EmilyMobilePending||[]).push($envelope);"))
  }

  @Test fun initPayloadPutsOptionsOverAttributesAndDropsReservedKeys() {
    val attributes = mapOf("plan" to "pro", "serviceSid" to "X", "userToken" to "evil", "host" to "h", "style" to 1)
    val init = EmilyChatBridge.encodeInitPayload(EmilyChatOptions("IS1", metadata = mapOf("v" to listOf(1, null))), attributes)
    assertEquals("""{"plan":"pro","serviceSid":"IS1","metadata":{"v":[1,null]}}""", init.toString())
    assertEquals(listOf("host", "serviceSid", "style", "userToken"), EmilyChatBridge.reservedAttributeKeys(attributes))
    assertEquals(emptyList<String>(), EmilyChatBridge.reservedAttributeKeys(null))
  }

  @Test fun valuesJsonCannotHoldFailWithTheirPath() {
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
    for (raw in listOf(null, " ", "not json", "[]", """{"payload":{}}""", """{"type":"ready"}""")) {
      assertNull(raw, EmilyChatBridge.parseInbound(raw))
    }
    assertEquals(EmilyChatEvent.Ready, EmilyChatBridge.parseInbound("""{"type":"READY","payload":"x"}"""))
    assertEquals(
      EmilyChatEvent.BridgeError("unknown", "timeout"),
      EmilyChatBridge.parseInbound("""{"type":"ERROR","payload":{"stage":" ","error":{"message":"timeout"}}}"""),
    )
    assertEquals(
      EmilyChatEvent.BridgeError("unknown", "Unknown error from web bridge."),
      EmilyChatBridge.parseInbound("""{"type":"ERROR"}"""),
    )
  }

  @Test fun onlyForeignHostsAndNonWebSchemesOpenExternally() {
    val host = "sdk.chat-container.example"
    assertFalse(shouldOpenExternally(Uri.parse("HTTPS://$host/a"), host))
    assertFalse(shouldOpenExternally(Uri.parse("https:///a"), host))
    assertTrue(shouldOpenExternally(Uri.parse("https://$host.evil.example/a"), host))
    assertTrue(shouldOpenExternally(Uri.parse("https://$host/a"), null))
    assertTrue(shouldOpenExternally(Uri.parse("intent://$host/a"), host))
  }

  @Test fun readyTimeoutIsCancelledByReady() {
    EmilyChat.configure(EmilyChatOptions("IS1"))
    EmilyChat.open(app)
    val screen = Robolectric.buildActivity(EmilyChatActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EmilyChatActivity.READY_TIMEOUT_MS * 2))
    val failurePanel = (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(2)
    assertEquals(View.GONE, failurePanel.visibility)
    assertTrue(EmilyChat.isChatOpen())
  }

  @Test fun anUnansweredHeadlessLogoutIsTornDownAtItsTimeout() {
    ChatContainerPage.reachable = false
    EmilyChat.configure(EmilyChatOptions("IS1"))
    EmilyChat.logout(app)
    assertTrue(EmilyHeadlessLogoutSession.isRunning)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EmilyHeadlessLogoutSession.TIMEOUT_MS))
    assertFalse(EmilyHeadlessLogoutSession.isRunning)
    assertTrue(ShadowLog.getLogsForTag("EmilyChat").any { it.msg.startsWith("[logout] Headless flush got no LOGOUT_DONE within 10s") })
    EmilyChat.logout(app)
    assertTrue(EmilyHeadlessLogoutSession.isRunning)
  }
}
