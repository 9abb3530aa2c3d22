/*
 * The example host app: under Robolectric, against the stand-in chat page in stubs/, it does what
 * a host app does with EmilyChat and prints a transcript of what the page received, whether the
 * chat is open, and the SDK's log. Run it with `mvn -q test -Dtest=EmilyChatExample`.
 */
package example

import ai.level3.emily.chat.EmilyChat
import ai.level3.emily.chat.EmilyChatActivity
import ai.level3.emily.chat.EmilyChatOptions
import ai.level3.emily.chat.EmilyHeadlessLogoutSession
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import stubs.ChatContainerPage

@RunWith(RobolectricTestRunner::class)
class EmilyChatExample {
  private val app = RuntimeEnvironment.getApplication()
  private val shown = mutableMapOf<ChatContainerPage, Int>()
  private var logLines = 0

  @Test
  fun run() {
    // A debug build of the host app, so the SDK writes its lifecycle traces too.
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    EmilyChat.configure(
      EmilyChatOptions(
        serviceSid = "IS0001",
        userToken = "user-token-42",
        locale = "en-GB",
        metadata = mapOf("appVersion" to "3.1.0"),
      ),
    )
    EmilyChat.setAttributes(mapOf("name" to "Ada", "plan" to "pro"))
    EmilyChat.setPushToken("fcm-token-abc")

    EmilyChat.open(app)
    val started = shadowOf(app).nextStartedActivity
    val screen = Robolectric.buildActivity(EmilyChatActivity::class.java, started).setup().get()
    val content = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val page = Shadow.extract<ChatContainerPage>(content.getChildAt(0))
    report("open(context): the screen loads ${page.lastLoadedUrl}", page)

    EmilyChat.handleNotificationTap(app, mapOf("emilyPush" to "1", "emilyConversationId" to "CH42"))
    report("handleNotificationTap(Emily payload)", page)

    EmilyChat.setAttributes(mapOf("plan" to "enterprise"))
    report("setAttributes(plan=enterprise)", page)

    EmilyChat.close()
    report("close()", page)

    EmilyChat.logout(app)
    val flush = Shadow.extract<ChatContainerPage>(EmilyHeadlessLogoutSession.activeWebViewForTest)
    report("logout(context) with no chat open: headless page ${flush.lastLoadedUrl}", flush)
  }

  /** Runs what the step posted, then prints what is new on the page and in the log. */
  private fun report(step: String, page: ChatContainerPage) {
    shadowOf(Looper.getMainLooper()).idle()
    println("== $step")
    for (message in page.received.drop(shown[page] ?: 0)) {
      println("   page received ${message.getString("type")} ${message.getJSONObject("payload")}")
    }
    shown[page] = page.received.size
    val log = ShadowLog.getLogsForTag("EmilyChat")
    for (item in log.drop(logLines)) println("   log: ${item.msg}")
    logLines = log.size
    println("   isChatOpen = ${EmilyChat.isChatOpen()}")
  }
}
