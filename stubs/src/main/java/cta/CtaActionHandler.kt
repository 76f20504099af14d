// Stand-in for the maker's Trumpet SDK call-to-action handler (not served): opens the action's link.
package cta

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.torverel.trumpet.model.Promo

object CtaActionHandler {
    fun perform(context: Context, action: Promo.Action) {
        val url = action.url ?: return
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
