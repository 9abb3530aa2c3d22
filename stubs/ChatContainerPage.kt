/*
 * Stand-in for the hosted Emily chat container page, which is not here: Robolectric's WebView
 * loads nothing and runs no JavaScript. This shadow of android.webkit.WebView, registered in
 * robolectric.properties, plays the page for the SDK's own WebViews. A load finishes the page and
 * posts READY; each script the SDK evaluates is read back into the {type, payload} it dispatches
 * and kept in order, and LOGOUT is answered with LOGOUT_DONE. post sends what a person's action in
 * the page would (CLOSE_REQUEST, ERROR).
 */
package stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ChatContainerPage : ShadowWebView() {
  /** Every message the page was dispatched, as {type, payload}, in order. */
  val received = mutableListOf<JSONObject>()

  @Implementation
  override fun loadUrl(url: String) {
    if (reachable) performSuccessfulPageLoadClientCallbacks() else performNoPageLoadClientCallbacks()
    super.loadUrl(url)
    if (reachable) post("READY")
  }

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    val call = DISPATCH.find(script) ?: return
    val type = call.groupValues[1]
    val payload = JSONTokener(script.substring(call.range.last + 1)).nextValue() as JSONObject
    received += JSONObject().put("type", type).put("payload", payload)
    if (type == "LOGOUT") post("LOGOUT_DONE")
  }

  /** Posts {type, payload} to the object the SDK registered as "EmilyAndroid", as the page does. */
  fun post(type: String, payload: JSONObject = JSONObject()) {
    val bridge = getJavascriptInterface("EmilyAndroid") ?: return
    val postMessage = bridge.javaClass.getMethod("postMessage", String::class.java)
    postMessage.isAccessible = true
    postMessage.invoke(bridge, JSONObject().put("type", type).put("payload", payload).toString())
  }

  companion object {
    private val DISPATCH = Regex("""EmilyMobile\.dispatch\(\{type:'(\w+)',payload:""")

    /** False makes every load hang unanswered, as an unreachable host does. */
    var reachable = true
  }
}
