/*
 * These are the callbacks every attached page gets; the Restored variants replay already-loaded
 * state to a page that attaches later.
 */
package com.melrolin.onboarding

import com.melrolin.models.playerfm.Series

/**
 * A page of the onboarding; OnboardingPresenter tells every page what it loaded.
 */
interface IOnboardingView {
    fun onChannelsLoaded()
    fun onChannelsRestored()
    fun onSubchannelsLoaded()
    fun onSeriesSuggestionsUpdated(suggestions: ArrayList<Series>?)
    fun onSeriesSuggestionsRestored(suggestions: ArrayList<Series>?)
}
