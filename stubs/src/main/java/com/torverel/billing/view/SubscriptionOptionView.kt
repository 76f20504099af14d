// Stand-in for the maker's billing view library (not served): one selectable plan of the subscription tray,
// with badge, title, price, details and description texts.
package com.torverel.billing.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

class SubscriptionOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    val badge = TextView(context)
    val title = TextView(context)
    val price = TextView(context)
    val details = TextView(context)
    val description = TextView(context)

    private var selectedColor = 0
    private var unselectedColor = 0

    init {
        orientation = VERTICAL
        listOf(badge, title, price, details, description).forEach { addView(it) }
        badge.visibility = GONE
    }

    /** Colours the title of a selected plan with the first colour, of an unselected one with the second. */
    fun setColors(selectedColor: Int, unselectedColor: Int) {
        this.selectedColor = selectedColor
        this.unselectedColor = unselectedColor
        applyColors()
    }

    fun setStyle(style: SubscriptionOptionView.() -> Unit) {
        style()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        applyColors()
    }

    private fun applyColors() {
        if (selectedColor != 0 || unselectedColor != 0) {
            title.setTextColor(if (isSelected) selectedColor else unselectedColor)
        }
    }
}
