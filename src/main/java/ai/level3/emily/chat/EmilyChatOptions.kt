/*
 * Holds the settings for one chat and derives the container page URL by appending the service sid
 * as a query parameter to a fixed base URL.
 */
package ai.level3.emily.chat

import android.net.Uri

data class EmilyChatOptions @JvmOverloads constructor(
  /** Service identifier of the resource to chat with. Required. */
  val serviceSid: String,
  /** Optional end-user token. */
  val userToken: String? = null,
  /** Optional locale. */
  val locale: String? = null,
  /** Optional metadata map. */
  val metadata: Map<String, Any>? = null,
  /** Optional integration host ID. */
  val host: String? = null,
) {
  /**
   * Container page URL.
   *
   * The sid is URL-escaped via [Uri.Builder.appendQueryParameter].
   */
  val containerUrl: String
    get() = Uri.parse(CONTAINER_URL).buildUpon().appendQueryParameter("sid", serviceSid).build().toString()

  /**
   * containerUrl is recomputed on every read from this constant and the current sid, so copies
   * with another sid yield their own URL.
   */
  companion object {
    /** Hosted Emily chat container. */
    const val CONTAINER_URL = "https://sdk.chat-container.example/native/mobile.html"
  }
}
