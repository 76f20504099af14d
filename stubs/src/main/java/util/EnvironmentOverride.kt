// Stand-in for the maker's Trumpet SDK debug override (not served): no override is stored.
package util

import android.content.Context
import com.torverel.trumpet.model.Environment

object EnvironmentOverride {
    fun get(context: Context): Environment? = null
}
