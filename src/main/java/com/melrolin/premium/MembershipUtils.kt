/*
 * Answers premium checks from stored preferences and the App flag.
 */
package com.melrolin.premium

import android.content.Context
import com.melrolin.App
import com.melrolin.settings.PrefUtils

object MembershipUtils {

    @JvmStatic
    fun isPremiumMember(context: Context): Boolean {
        // Any one of three sources is enough; isPremiumSubscriber below reads only the stored
        // flag.
        return PrefUtils.isPremiumUser(context) || App.PRO_VERSION || PrefUtils.isMelrolinProInstalled(context)
    }

    @JvmStatic
    fun isPremiumSubscriber(context: Context): Boolean {
        return PrefUtils.isPremiumUser(context)
    }

}
