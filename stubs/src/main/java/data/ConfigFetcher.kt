// Stand-in for the maker's Trumpet SDK config fetch (not served): no promo server exists, so the default
// configuration is the answer.
package data

import android.content.Context
import com.torverel.trumpet.model.App
import com.torverel.trumpet.model.Environment
import com.torverel.trumpet.model.GlobalConfig

object ConfigFetcher {
    fun fetch(context: Context, app: App, environment: Environment): GlobalConfig = GlobalConfig.DEFAULT
}
