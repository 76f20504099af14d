/*
 * Row kinds for a channel list: a header and a footer singleton, a channel with its refresh
 * status, and a sponsored series. The interface is sealed, so a when over a row can cover every
 * kind without an else branch.
 */
package com.melrolin.adapters

import com.melrolin.models.playerfm.Series

sealed interface ChannelItem {

    object Header : ChannelItem
    object Footer : ChannelItem

    data class Channel(val id: Long,
                       val title: String,
                       val feedLink: String,
                       val imageUrl: String?,
                       val autoDownload: Boolean,
                       val notifications: Boolean,
                       val disabled: Boolean,
                       val lastCheck: Long,
                       val countNewAfterLastRefresh: Long,
                       val exception: Exception?,
                       val metaLastEpisodeTime: Long) : ChannelItem

    data class SponsoredContent(val series: Series) : ChannelItem
}
