/*
 * Constant names mirror the outbound type strings; the headless logout flush sends only INIT and
 * LOGOUT.
 */
package ai.level3.emily.chat

/** Message `type` values sent to the container (outbound). */
enum class EmilyOutboundType {
  INIT,
  SET_ATTRIBUTES,
  OPEN,
  CLOSE,
  LOGOUT,
  SET_PUSH_TOKEN,
}
