/*
 * Declares every event the chat container can report as a sealed hierarchy, so a `when` over it
 * can be exhaustive; objects carry nothing, classes carry text.
 */
package ai.level3.emily.chat

sealed class EmilyChatEvent {
  /** Container is ready to receive messages. */
  data object Ready : EmilyChatEvent()

  /** Chat wants to be closed (CLOSE_REQUEST). */
  data object CloseRequest : EmilyChatEvent()

  /** Logout flush confirmed by the container (LOGOUT_DONE). */
  data object LogoutDone : EmilyChatEvent()

  /**
   * The stage names where the failure arose; the headless logout flush logs it as a
   * "[logout.stage]" prefix.
   */
  data class BridgeError(val stage: String, val message: String) : EmilyChatEvent()

  /** The chat failed to load. */
  data class LoadFailed(val description: String) : EmilyChatEvent()
}
