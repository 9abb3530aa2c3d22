/*
 * Sends all chat logging under one tag: lifecycle traces are gated by a debuggable flag that bind
 * sets, while integration warnings are always written at warn level.
 */
package ai.level3.emily.chat

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

internal object EmilyChatLog {
  const val TAG = "EmilyChat"

  // Resolved once from ApplicationInfo; lifecycle traces are emitted only in debuggable builds.
  @Volatile private var debuggable: Boolean = false

  /**
   * Until bind runs, the flag stays false and lifecycle traces are dropped; each later call
   * overwrites it from the given context's application flags.
   */
  fun bind(context: Context) {
    debuggable =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
  }

  /** Verbose lifecycle/handshake traces. Debug builds only. */
  fun lifecycle(message: String) {
    if (debuggable) Log.d(TAG, message)
  }

  /**
   * Integrator-visible problems (INIT encode failure, bridge errors, timeouts).
   * Always emitted, also in release builds.
   */
  fun integration(message: String) {
    Log.w(TAG, message)
  }
}
