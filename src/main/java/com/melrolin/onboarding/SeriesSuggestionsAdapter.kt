/*
 * Supplies a ListView with one OnboardingSeriesItem row per series, reading directly from the
 * caller's mutable list. A toggle made inside a row goes back through SubscribeListener. addAll
 * and removeAll flip isSubscribed on every series at once and then redraw the rows.
 */
package com.melrolin.onboarding

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.melrolin.customviews.OnboardingSeriesItem
import com.melrolin.models.playerfm.Series

/**
 * Rows of the suggestions page. The list is the fragment's own, so the fragment's changes show
 * after notifyDataSetChanged.
 */
class SeriesSuggestionsAdapter(
    private val context: Context,
    private val items: MutableList<Series>,
    private val subscribeListener: SubscribeListener,
    private val impressionListener: OnboardingSeriesItem.SponsoredContentImpressionListener
) : BaseAdapter() {

    interface SubscribeListener {
        fun onSubscribeStatusChanged(series: Series?, subscribe: Boolean)
    }

    /**
     * Returns the same list object, not a copy, so it reflects every change made by this adapter
     * or its owner.
     */
    val series: List<Series>? get() = items

    /** Chooses every row. */
    fun addAll() {
        // Only the flags on the Series objects change; subscribeListener is not called for these
        // bulk changes.
        items.forEach { it.isSubscribed = true }
        notifyDataSetChanged()
    }

    /** Unchooses every row. */
    fun removeAll() {
        items.forEach { it.isSubscribed = false }
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Series = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused when it is an OnboardingSeriesItem, otherwise a new one is
        // built; bind then fills it with this position's series.
        val item = convertView as? OnboardingSeriesItem ?: OnboardingSeriesItem(context)
        item.bind(getItem(position), impressionListener) { series, subscribe ->
            subscribeListener.onSubscribeStatusChanged(series, subscribe)
        }
        return item
    }
}
