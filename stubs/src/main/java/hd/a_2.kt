// Stand-in for the maker's email-collection module (obfuscated package hd, not served): its analytics listener.
package hd

import android.os.Bundle

interface a_2 {
    fun trackEvent(event: String, params: Bundle?)
}
