// Stand-in for the maker's Trumpet SDK carousel view (not served): a title row (icon with notification dot,
// title, collapse/expand button) above a horizontal promo strip, with the style hooks the app calls. No promo
// server exists, so the strip stays empty.
package com.torverel.trumpet.ui.carousel

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class TrumpetCarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    class IconView(context: Context) : FrameLayout(context) {
        private val icon = ImageView(context)
        private val dot = View(context)

        init {
            addView(icon, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(dot, LayoutParams(12, 12))
            dot.visibility = GONE
        }

        fun setIconColor(color: Int) {
            icon.setColorFilter(color)
        }

        fun setIconDrawableResource(resId: Int) {
            icon.setImageResource(resId)
        }

        fun setIconStyle(style: ImageView.() -> Unit) {
            icon.style()
        }

        fun setNotificationDotStyle(style: View.() -> Unit) {
            dot.style()
        }

        internal fun showDot(show: Boolean) {
            dot.visibility = if (show) VISIBLE else GONE
        }
    }

    private val titleContainer = LinearLayout(context)
    private val iconView = IconView(context)
    private val title = TextView(context)
    private val collapseExpandButton = ImageView(context)
    private val carousel = HorizontalScrollView(context)
    private var placement: String? = null

    var isNotificationBadgeEnabled: Boolean = false
        set(value) {
            field = value
            iconView.showDot(false)
        }

    init {
        orientation = VERTICAL
        titleContainer.orientation = HORIZONTAL
        titleContainer.addView(iconView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        titleContainer.addView(title, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        titleContainer.addView(collapseExpandButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(titleContainer, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(carousel, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        collapseExpandButton.visibility = GONE
        collapseExpandButton.setOnClickListener {
            carousel.visibility = if (carousel.visibility == VISIBLE) GONE else VISIBLE
        }
    }

    fun setPlacement(placement: String) {
        this.placement = placement
    }

    fun setCollapseExpandEnabled(enabled: Boolean) {
        collapseExpandButton.visibility = if (enabled) VISIBLE else GONE
    }

    fun setTitleContainerStyle(style: View.() -> Unit) {
        titleContainer.style()
    }

    fun setIconStyle(style: IconView.() -> Unit) {
        iconView.style()
    }

    fun setTitleStyle(style: TextView.() -> Unit) {
        title.style()
    }

    fun setCollapseExpandButtonStyle(style: ImageView.() -> Unit) {
        collapseExpandButton.style()
    }

    fun setCarouselStyle(style: View.() -> Unit) {
        carousel.style()
    }
}
