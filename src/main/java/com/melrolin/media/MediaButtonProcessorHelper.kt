/*
 * Maps the media next and previous key events onto a `Playback`. A preference turns these keys
 * into fast-forward and rewind instead of track skipping. A null event and any other key code
 * return false; next and previous return true whether or not `playback` is null.
 */
package com.melrolin.media

import android.content.Context
import android.view.KeyEvent
import com.melrolin.media.playback.Playback
import com.melrolin.settings.PrefUtils

object MediaButtonProcessorHelper {
    
    @JvmStatic
    fun processKey(context: Context, playback: Playback?, event: KeyEvent?): Boolean {
        if (event == null) {
            return false
        }

        val keyCode = event.keyCode
        when(keyCode) {
            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                // When `actAsFwdRew` is true, the next key seeks forward within the current item
                // instead of skipping to the next item.
                if (PrefUtils.actAsFwdRew(context)) {
                    playback?.handleFastForward()
                }
                else {
                    playback?.handleSkipToNext()
                }
            }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                // Uses the same preference as the next key, so the two keys always switch
                // behaviour together.
                if (PrefUtils.actAsFwdRew(context)) {
                    playback?.handleRewind()
                } else {
                    playback?.handleSkipToPrevious()
                }
            }
            else -> return false
        }
        // Next and previous are reported as handled even when `playback` is null. All other keys
        // return false.
        return true
    }

}
