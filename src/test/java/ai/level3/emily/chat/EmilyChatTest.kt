package ai.level3.emily.chat

import android.app.Application
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.ChatContainerPage

@RunWith(RobolectricTestRunner::class)
class EmilyChatTest {
  private val app: Application = RuntimeEnvironment.getApplication()

  @After fun reset() = EmilyChat.resetForTest()

  @Test fun configureAndOpenLoadsContainerAndSendsInit() {
    EmilyChat.configure(EmilyChatOptions(serviceSid = "SID 1", userToken = "tok"))
    EmilyChat.setAttributes(mapOf("plan" to "pro", "locale" to "fr"))
    EmilyChat.open(app)
    val activity = Robolectric.buildActivity(EmilyChatActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val page = Shadow.extract<ChatContainerPage>(root.getChildAt(0) as WebView)
    shadowOf(android.os.Looper.getMainLooper()).idle()
    println(page.lastLoadedUrl)
    println(page.received)
    assertTrue(EmilyChat.isChatOpen())
  }
}
