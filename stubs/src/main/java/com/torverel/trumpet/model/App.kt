// Stand-in for the maker's Trumpet SDK model (not served): the app that asks for promos.
package com.torverel.trumpet.model

data class App(
    val name: String,
    val packageName: String,
    val isSubscriber: Boolean,
    val country: String,
    val language: String,
)
