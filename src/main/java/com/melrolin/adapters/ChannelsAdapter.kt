/*
 * Feeds a RecyclerView with podcast rows: a header that shows the filter name, one row per
 * channel, a footer with an add-more button, and up to two sponsored series rows spliced in later.
 * Callers replace the whole list through updateData, which also reads the filter's sort order to
 * decide whether rows show the latest episode time. addSponsoredContent then works on the list
 * already set. Colors, language and the time formatter are read once at construction. The holders
 * read that adapter state plus showLatest and filterName when binding, so changing them needs a
 * rebind, as setFilterName and resetTimeFormatter trigger.
 */
package com.melrolin.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melrolin.Filter
import com.melrolin.R
import com.melrolin.campaigns.CampaignsAnalytics
import com.melrolin.customviews.SponsoredSeriesItem
import com.melrolin.models.playerfm.Series
import com.melrolin.utils.Misc
import com.melrolin.utils.TimeFormatter
import com.melrolin.utils.UiUtils
import org.xmlpull.v1.XmlPullParserException
import settings.AppSettings

class ChannelsAdapter(
    context: Context,
    private val contextMenuListener: View.OnCreateContextMenuListener,
    private val onChannelClick: (ChannelItem.Channel) -> Unit,
    private val onFooterClick: () -> Unit,
    private val sponsoredSubscriptionListener: SponsoredSeriesItem.SubscriptionListener,
    private val sponsoredContentImpressionListener: SponsoredSeriesItem.SponsoredContentImpressionListener,
) : RecyclerView.Adapter<ChannelsAdapter.Holder>() {
    /**
     * True when the app language code is empty or exactly "en"; only then are new-episode counts
     * spelled out with the plural resource.
     */
    private var isEnglishLanguage = true
    private var filterName: String? = null
    private var channelItems: List<ChannelItem> = emptyList()
    private var colorAccent = 0
    private var colorSecondaryText = 0
    private var colorBodyText1 = 0
    /**
     * Set by updateData; when true each channel row shows its last episode time instead of the
     * new-episode count.
     */
    private var showLatest = false
    private val imageLazy: ImageLazy
    private var timeFormatter: TimeFormatter


    init {
        colorAccent = UiUtils.attributeToColor(context, R.attr.colorAccent)
        colorSecondaryText = UiUtils.attributeToColor(context, R.attr.themedBodyText2Color)
        colorBodyText1 = UiUtils.attributeToColor(context, R.attr.themedBodyText1Color)

        imageLazy = ImageLazy.getInstance(context)

        val languageCode: String = AppSettings.instance.get().languageCode()
        isEnglishLanguage = TextUtils.isEmpty(languageCode) || "en".equals(languageCode)
        timeFormatter = TimeFormatter(context)
    }

    override fun getItemCount(): Int = channelItems.size

    /**
     * Guards addSponsoredContent so sponsored rows go into a list at most once; a fresh list from
     * updateData without them allows insertion again.
     */
    private fun hasSponsoredContent(): Boolean =
        channelItems.any { it is ChannelItem.SponsoredContent }

    override fun getItemViewType(position: Int): Int {
        return when (channelItems[position]) {
            is ChannelItem.Header -> TYPE_HEADER
            is ChannelItem.Channel -> TYPE_CHANNEL
            is ChannelItem.Footer -> TYPE_FOOTER
            is ChannelItem.SponsoredContent -> TYPE_SPONSORED
        }
    }

    /**
     * Only position 0 is rebound, so the header row is expected to be first in the list.
     */
    fun setFilterName(filterName: String?) {
        this.filterName = filterName;
        notifyItemChanged(0);
    }


    /**
     * Rebinds every row so last-episode times already on screen are formatted again with the new
     * context.
     */
    fun resetTimeFormatter(context: Context) {
        timeFormatter = TimeFormatter(context)
        notifyDataSetChanged()
    }

    fun getFilterName(): String? = filterName

    fun updateData(newData: List<ChannelItem>, filter: Filter) {
        // The match is exact, trailing space included; any other order string leaves showLatest
        // false.
        showLatest = "ch_leptime DESC " == filter.getOrder(null)
        setChannelItems(newData)
    }

    private fun setChannelItems(value: List<ChannelItem>) {
        channelItems = value
        notifyDataSetChanged()
    }

    /**
     * Does nothing when either list is empty or sponsored rows are already present. The first
     * series goes at index 1; a second goes at index 11 if the list had 12 or more items, else at
     * the old size minus one. Example: with 5 items the first insert makes 6, then the second
     * lands at index 4, leaving the last original item after it. Series beyond the second are
     * ignored.
     */
    fun addSponsoredContent(sponsoredContent: List<Series>) {
        if (sponsoredContent.isNotEmpty()) {
            if (channelItems.isNotEmpty()) {
                if (!hasSponsoredContent()) {
                    val updatedItems = channelItems.toMutableList().also {
                        it.add(1, ChannelItem.SponsoredContent(sponsoredContent[0]))
                        if (sponsoredContent.size > 1) {
                            it.add(
                                if (channelItems.size >= 12) 11 else channelItems.size - 1,
                                ChannelItem.SponsoredContent(sponsoredContent[1]),
                            )
                        }
                    }
                    setChannelItems(updatedItems)
                }
            }
        }
    }

    /**
     * Footer rows have no bind step; if the item at a position isn't the type its holder expects,
     * the row is left unchanged.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        when (holder) {
            is HeaderHolder -> holder.bind()
            is ChannelHolder -> holder.bind(channelItems[position] as? ChannelItem.Channel ?: return)
            is SponsoredContentHolder -> holder.bind(
                channelItems[position] as? ChannelItem.SponsoredContent ?: return
            )
        }
    }

    /**
     * viewType values come from getItemViewType through the companion constants; any other value
     * throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return when (viewType) {
            TYPE_HEADER -> HeaderHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.listitem_generic_header, parent, false
                )
            )

            TYPE_CHANNEL -> ChannelHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.listitem_channel, parent, false
                ), onChannelClick
            )

            TYPE_FOOTER -> FooterHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.footer_episode_series_list, parent, false
                ), onFooterClick
            )

            TYPE_SPONSORED -> SponsoredContentHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.sponsored_series, parent, false
                ), sponsoredSubscriptionListener, sponsoredContentImpressionListener
            )

            else -> throw IllegalArgumentException("Invalid viewType $viewType")
        }
    }

    abstract class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class HeaderHolder(itemView: View) : Holder(itemView) {
        fun bind() {

            val view: TextView = itemView.findViewById(R.id.textView1)
            view.text = filterName
            // Hidden for both null and empty names, so an unfiltered list shows no blank header.
            val showHeader = filterName != null && filterName?.isNotEmpty() == true

            if (showHeader) {
                view.visibility = View.VISIBLE
            } else {
                view.visibility = View.GONE
            }
        }
    }

    inner class ChannelHolder(itemView: View, onClick: (ChannelItem.Channel) -> Unit) :
        Holder(itemView) {

        /**
         * Holds the last bound channel so the click listener set once in init reports the row
         * currently shown; before the first bind a click does nothing.
         */
        private var channel: ChannelItem.Channel? = null

        init {
            itemView.setOnClickListener {
                channel?.let(onClick)
            }
            itemView.setOnCreateContextMenuListener(contextMenuListener)
        }

        fun bind(channel: ChannelItem.Channel) {
            this.channel = channel

            itemView.tag = channel.id
            val context: Context = itemView.context

            val icon = itemView.findViewById<ImageView>(R.id.icon_series)
            val title = itemView.findViewById<TextView>(R.id.title)
            val details = itemView.findViewById<TextView>(R.id.textView7)
            val auto = itemView.findViewById<ImageView>(R.id.imageViewAutoDownload)
            val notif = itemView.findViewById<ImageView>(R.id.imageViewAutonotification)
            val disabled = itemView.findViewById<ImageView>(R.id.imageViewDisabled)

            val notificationsOn = channel.notifications
            val lastCheck = channel.lastCheck
            val countNewAfterLastRefresh = channel.countNewAfterLastRefresh
            val exception = channel.exception

            // Colors are reset on every bind because a recycled row may still carry the faded
            // color from another channel.
            details.setTextColor(colorSecondaryText)
            title.setTextColor(colorBodyText1)

            if (showLatest) {
                // Color indicates how long ago
                val age = System.currentTimeMillis() - channel.metaLastEpisodeTime
                val oneWeek = 1000f * 60f * 60f * 24f * 7f
                // Age as a fraction of one week: an episode 3.5 days old gives 0.5 and one two
                // weeks old gives 2.0. This ratio is passed to Misc.fadeColor with the accent and
                // secondary-text colors.
                val ratio = age / oneWeek
                details.setTextColor(Misc.fadeColor(colorAccent, colorSecondaryText, ratio))
                details.text = timeFormatter.format(channel.metaLastEpisodeTime)
            } else if (countNewAfterLastRefresh > 0) {
                // In English the plural string's {count} placeholder is filled, so 3 new episodes
                // give "+" followed by the resource text with 3. Other languages just get "+3".
                val newEps = if (isEnglishLanguage) {
                    "+" + context.resources.getQuantityString(
                        R.plurals.episodes_count_abbrev,
                        countNewAfterLastRefresh.toInt()
                    ).replace(
                        "{count}",
                        countNewAfterLastRefresh.toString(),
                        false
                    )
                } else {
                    "+$countNewAfterLastRefresh"
                }

                details.text = newEps
            } else {
                details.text = null
            }
            auto.visibility = if (!channel.disabled && channel.autoDownload) View.VISIBLE else View.GONE
            notif.visibility = if (!channel.disabled && notificationsOn) View.VISIBLE else View.GONE
            disabled.visibility = if (channel.disabled) View.VISIBLE else View.GONE

            var titleText = channel.title
            if (TextUtils.isEmpty(titleText)) {
                titleText = context.getString(R.string.podcast_list_item_missing_title)
            }
            // A last check of -1 marks a feed that could not be loaded
            if (lastCheck == -1L) {
                // A title equal to the need_refresh text is replaced by the feed link, so the row
                // shows the feed link instead.
                if (context.getString(R.string.need_refresh) == titleText) {
                    titleText = channel.feedLink
                }
                // This branch runs after the time and new-count text, so for failed feeds it
                // replaces both the text and the color set earlier.
                details.setTextColor(colorSecondaryText)
                details.setText(R.string.podcast_list_item_unable_to_load)
                if (exception != null) {
                    // A parser exception shows the generic error string. Other exceptions keep the
                    // unable-to-load text and append their message if it is not empty.
                    if (exception is XmlPullParserException) {
                        details.setText(R.string.podcast_list_item_error)
                    } else if (!TextUtils.isEmpty(exception.message)) {
                        details.append(" - " + exception.message)
                    }
                }
            } else if (lastCheck == -2L) {
                // A last check of -2 shows only an asterisk, overriding any count or time set
                // above.
                details.setTextColor(colorSecondaryText)
                details.text = "*"
            }
            title.text = titleText

            // Each bind submits a new image request for this row's icon view, using the channel's
            // imageUrl.
            imageLazy.submit(
                ImageLazy.ListItemImageLoader(channel.imageUrl, icon, context)
            )
        }
    }

    class SponsoredContentHolder(
        itemView: View,
        subscriptionListener: SponsoredSeriesItem.SubscriptionListener,
        impressionListener: SponsoredSeriesItem.SponsoredContentImpressionListener,
    ) : Holder(itemView) {

        /**
         * The sponsored_series layout root must be a SponsoredSeriesItem, or this cast throws. The
         * placement and the listeners are set once per holder.
         */
        init {
            (itemView as SponsoredSeriesItem).setPlacement(CampaignsAnalytics.Placement.PODCASTS)
            itemView.subscriptionListener = subscriptionListener
            itemView.impressionListener = impressionListener
        }

        fun bind(sponsoredContent: ChannelItem.SponsoredContent) {
            (itemView as SponsoredSeriesItem).bind(sponsoredContent.series)
        }
    }

    /**
     * The footer binds nothing per position; its add-more button calls onFooterClick through the
     * listener set at creation.
     */
    class FooterHolder(itemView: View, onFooterClick: () -> Unit) :
        Holder(itemView) {

        init {
            itemView.findViewById<View>(R.id.add_more_button).setOnClickListener {
                onFooterClick.invoke()
            }
        }
    }

    /**
     * Returned by getItemViewType and matched in onCreateViewHolder, so each value must be
     * distinct.
     */
    companion object {
        private const val TYPE_HEADER = 0;
        private const val TYPE_CHANNEL = 1;
        private const val TYPE_SPONSORED = 2;
        private const val TYPE_FOOTER = 3;
    }
}
