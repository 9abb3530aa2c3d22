/*
 * Stand-in for the system WebView engine's reading of a file chooser result: Robolectric has no
 * WebView provider, so FileChooserParams.parseResult throws there. Registered in
 * robolectric.properties, it gives the picked Uris (the result's clip data, else its data Uri) on
 * RESULT_OK, and null on any other result.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class FileChooserResult {
  companion object {
    @Implementation
    @JvmStatic
    fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
      if (resultCode != Activity.RESULT_OK || data == null) return null
      val clip = data.clipData ?: return data.data?.let { arrayOf(it) }
      return Array(clip.itemCount) { clip.getItemAt(it).uri }
    }
  }
}
