/*
 * Wraps one fixed event string as a function that forwards it to any given listener's
 * emitIvoryEvent.
 */
package io.torverel.marketing.promo.ui

import io.torverel.marketing.promo.MM_MarketingPromo

private class EmitIvoryEventAction(
        private val event: String
) : (MM_MarketingPromo.EventsListener) -> Unit {
    /**
     * The listener arrives per call, so one instance can emit the same event to many listeners.
     */
    override fun invoke(emitEvent: MM_MarketingPromo.EventsListener) {
        emitEvent.emitIvoryEvent(event)
    }
}
