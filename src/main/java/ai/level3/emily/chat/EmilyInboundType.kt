/*
 * Constant names mirror the container's inbound type strings; most match an EmilyChatEvent.
 */
package ai.level3.emily.chat

/** Message `type` values emitted by the container (inbound). */
enum class EmilyInboundType {
  READY,
  ERROR,
  CLOSE_REQUEST,
  LOGOUT_DONE,
}
