/*
 * Exposes device and build details through static methods, each taking one argument that it never
 * reads. Each getter returns an android.os.Build field, a fixed literal, or a value read through
 * t.a.g_3, and every unavailable* method returns null. Nothing is cached or stored, so each call
 * reads its source again and the methods can be called in any order.
 */
package app.device.info

import android.os.Build
import com.hyprmx.android.sdk.analytics.l_2
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.core.t

/**
 * The suppression is needed because no method in the object uses its analytics parameter.
 */
@Suppress("UNUSED_PARAMETER")
object DeviceInfoProvider {
    @RetainMethodSignature
    @JvmStatic
    fun unavailableBeforeDevice(analytics: l_2): Nothing? {
        return null
    }

    @RetainMethodSignature
    @JvmStatic
    fun getDevice(analytics: l_2): String {
        // Build values are read on each call rather than copied into fields.
        return Build.DEVICE
    }

    @RetainMethodSignature
    @JvmStatic
    fun getBrand(analytics: l_2): String {
        return Build.BRAND
    }

    @RetainMethodSignature
    @JvmStatic
    fun getFingerprint(analytics: l_2): String {
        return Build.FINGERPRINT
    }

    @RetainMethodSignature
    @JvmStatic
    fun getManufacturer(analytics: l_2): String {
        return Build.MANUFACTURER
    }

    @RetainMethodSignature
    @JvmStatic
    fun getModel(analytics: l_2): String {
        return Build.MODEL
    }

    @RetainMethodSignature
    @JvmStatic
    fun getProduct(analytics: l_2): String {
        return Build.PRODUCT
    }

    @RetainMethodSignature
    @JvmStatic
    fun getOsName(analytics: l_2): String {
        // This literal matches the one getPlatform returns.
        return "android"
    }

    // Falls back to an empty string when the value is missing.
    @RetainMethodSignature
    @JvmStatic
    fun getSessionId(analytics: l_2): String {
        // The safe calls stop at the first null link, so s() is not invoked when g_3 or a is null;
        // a null result from s() also falls through to the empty string.
        return t.a.g_3?.a?.s() ?: ""
    }

    @RetainMethodSignature
    @JvmStatic
    fun unavailableAfterSessionId(analytics: l_2): Nothing? {
        return null
    }

    @RetainMethodSignature
    @JvmStatic
    fun unavailableBeforeVersionCode(analytics: l_2): Nothing? {
        return null
    }

    @RetainMethodSignature
    @JvmStatic
    fun getVersionCode(analytics: l_2): Int {
        // Fixed literal, unrelated to any device or package data.
        return 406
    }

    @RetainMethodSignature
    @JvmStatic
    fun unavailableAfterVersionCode(analytics: l_2): Nothing? {
        return null
    }

    @RetainMethodSignature
    @JvmStatic
    fun getOsVersion(analytics: l_2): String {
        // RELEASE is the user-visible version string, not the numeric API level.
        return Build.VERSION.RELEASE
    }

    @RetainMethodSignature
    @JvmStatic
    fun getPlatform(analytics: l_2): String {
        return "android"
    }

    @RetainMethodSignature
    @JvmStatic
    fun unavailableAfterPlatform(analytics: l_2): Nothing? {
        return null
    }

    @RetainMethodSignature
    @JvmStatic
    fun getSdkVersion(analytics: l_2): String {
        return "6.2.3"
    }

    @RetainMethodSignature
    @JvmStatic
    fun unavailableAfterSdkVersion(analytics: l_2): Nothing? {
        return null
    }

    @RetainMethodSignature
    @JvmStatic
    fun unavailableSecondAfterSdkVersion(analytics: l_2): Nothing? {
        return null
    }

    @RetainMethodSignature
    @JvmStatic
    fun unavailableSecondBeforeEnabledFlag(analytics: l_2): Nothing? {
        return null
    }

    @RetainMethodSignature
    @JvmStatic
    fun unavailableBeforeEnabledFlag(analytics: l_2): Nothing? {
        return null
    }

    @RetainMethodSignature
    @JvmStatic
    fun isEnabledFlag(analytics: l_2): Boolean {
        // The result does not depend on any input, so callers always receive false.
        return false
    }

    // Falls back to an empty string when the value is missing.
    @RetainMethodSignature
    @JvmStatic
    fun getSessionToken(analytics: l_2): String {
        // Follows the same null chain as getSessionId, but reads y() instead of s().
        return t.a.g_3?.a?.y() ?: ""
    }

    @RetainMethodSignature
    @JvmStatic
    fun unavailableAfterSessionToken(analytics: l_2): Nothing? {
        return null
    }
}
