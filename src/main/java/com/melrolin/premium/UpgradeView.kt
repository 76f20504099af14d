package com.melrolin.premium

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import com.android.billingclient.api.ProductDetails
import com.torverel.billing.view.SubscriptionOptionView
import com.torverel.billing.view.SubscriptionTrayView
import com.torverel.ivorysdk.core.Ivory_Java
import com.melrolin.R
import com.melrolin.config.RemoteConfig
import com.melrolin.databinding.UpgradeViewBinding
import com.melrolin.utils.CustomTypefaceSpan
import com.melrolin.utils.StringUtils
import com.melrolin.utils.Typefaces
import subscriptionparser.SubscriptionConfigParser
import subscriptionconfig.SubscriptionConfig
import logging.AppLogger

/**
 * The premium upgrade view to show the products and their price.
 * It provides buttons to interact with the billing and listeners for info buttons
 */
class UpgradeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : UpgradeViewBase(context, attrs, defStyle), SubscriptionTrayView.Listener {

    private val binding: UpgradeViewBinding

    init {
        val inflater = LayoutInflater.from(context)
        // Passing this view as parent attaches the inflated layout directly under the FrameLayout.
        binding = UpgradeViewBinding.inflate(inflater, this)
        // The layout preview skips setup, which reads remote config and calls the SDK.
        if (!isInEditMode) {
            afterViews()
        }
    }

    /**
     * Initialize the inflated layout.
     */
    private fun afterViews() {
        // The title is styled first. The tray is then styled before it is bound to the config.
        setupTitle()
        setupSubscriptionTrayView()
    }

    /**
     * Styles the subscription tray and binds it to the remote subscription config.
     */
    private fun setupSubscriptionTrayView() {
        val accentColor = ContextCompat.getColor(context, R.color.upgrade_view_accent_color)
        val defaultTextColor = Color.WHITE
        val unselectedTextColor = Color.parseColor("#494949")

        binding.subscriptionTrayView.setStyle {
            // Set the background of the tray itself to opaque black
            root.setBackgroundColor(Color.BLACK)

            firstOption.setBackgroundResource(R.drawable.subscription_option_background)
            firstOption.setColors(accentColor, unselectedTextColor)
            firstOption.setStyle {
                badge.setBackgroundResource(R.drawable.ic_subscription_badge)
                badge.setTextColor(defaultTextColor)
                // For the first plan, ensure all text is white
                title.setTextColor(defaultTextColor)    // Title
                price.setTextColor(defaultTextColor) // Price string
                details.setTextColor(defaultTextColor) // Details string
                description.setTextColor(defaultTextColor)       // Description
            }

            // Style the second option the same way, without the badge
            secondOption.setBackgroundResource(R.drawable.subscription_option_background)
            secondOption.setColors(accentColor, unselectedTextColor)
            secondOption.setStyle {
                // Ensure all explicit TextViews in this option are white
                title.setTextColor(defaultTextColor)    // Title
                price.setTextColor(defaultTextColor) // Price string
                details.setTextColor(defaultTextColor) // Details string
                description.setTextColor(defaultTextColor)       // Description
            }

            // Style the Call-to-Action button
            purchaseButton.setBackgroundResource(R.drawable.upgrade_button_background_pill_filled)
            purchaseButton.setTextColor(Color.BLACK)
            // This keeps the button's current font family and only adds bold.
            purchaseButton.setTypeface(purchaseButton.getTypeface(), Typeface.BOLD)

            // Apply white color to the main title
            title.setTextColor(Color.WHITE)

            // Color for the description text
            description.setTextColor(Color.parseColor("#B9B9B9"))

            // Set the color and underline for the link-style texts
            restoreButton.setTextColor(accentColor)
            termsOfServiceLink.setTextColor(accentColor)
            // OR keeps the existing paint flags and adds the underline.
            termsOfServiceLink.paintFlags = termsOfServiceLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG

            notNowButton.setTextColor(accentColor)
            privacyPolicyLink.setTextColor(accentColor)
            privacyPolicyLink.paintFlags = privacyPolicyLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

        // Any parse failure is logged and yields null instead of crashing the view.
        val config: SubscriptionConfig? = try {
            SubscriptionConfigParser.parse(RemoteConfig.getSubscriptionConfig())
        } catch (error: Throwable) {
            AppLogger.d(error, "Malformed JSON?")
            null
        }
        // Without a valid config the tray is never initialized, so it shows no subscription
        // options.
        config?.let {
            binding.subscriptionTrayView.initialize(
                it,
                "https://publisher.example/terms-of-service",
                Ivory_Java.ConsentHelper.GetPrivacyPolicyURL(),
                false,
                this
            )
        }
    }

    private fun setupTitle() {
        val robotoBoldTypeface = Typefaces.getRobotoBold(context)
        val typefaceToUse =
            robotoBoldTypeface ?: Typeface.create(null as Typeface?, Typeface.BOLD)

        val defaultTitle = context.getString(R.string.premium_plan_title_melrolin_play)
        // Every "Melrolin" is wrapped in tokens, e.g. "Melrolin Premium" becomes
        // "[c]Melrolin[c] Premium". If the localized string lacks that word, no span is applied.
        val modifiedDefaultTitle = defaultTitle.replace("Melrolin", "[c]Melrolin[c]")

        // The text between each pair of "[c]" tokens gets both the color span and the bold
        // typeface span.
        binding.premiumPlanTitle.text = StringUtils.setSpanBetweenTokens(
            modifiedDefaultTitle,
            "[c]",
            ForegroundColorSpan(
                ContextCompat.getColor(
                    context,
                    R.color.upgrade_view_text_color
                )
            ),
            CustomTypefaceSpan("", typefaceToUse)
        )
    }

    override fun setCloseOnClickListener(listener: OnClickListener) {
        binding.buttonClose.setOnClickListener(listener)
    }

    /**
     * Link URLs are passed to the tray in initialize, so these listeners are never attached.
     */
    override fun setTermsOfServiceOnClickListener(listener: OnClickListener) {}
    override fun setPrivacyPolicyOnClickListener(listener: OnClickListener) {}

    override fun setProductDetails(productDetailsList: List<ProductDetails>) {
        binding.subscriptionTrayView.setProductDetails(productDetailsList)
    }
    /**
     * The tray is given product details through setProductDetails instead.
     */
    override fun loadProductDetails(productIds: List<String>) {}

    override fun onProductSelected(productId: String) {}

    override fun onProductDetailsBind(view: SubscriptionOptionView, details: ProductDetails) {}

    override fun onPurchaseClicked(productId: String) {
        // Call the listener to trigger the billing flow
        if (purchaseProductListener != null) {
            // The product ID comes from the tray's current selection.
            purchaseProductListener!!.purchaseProduct(productId)
        }
    }

    /**
     * Declining goes through the close button's listener. If none was set, nothing happens.
     */
    override fun onNotNotClicked() {
        // Declining the offer closes the view.
        binding.buttonClose.performClick()
    }

    override fun onRestoreClicked() {}

    override fun onCloseTopButtonVisibilityChanged(visible: Boolean) {
        // GONE frees the button's layout space, unlike INVISIBLE.
        binding.buttonClose.visibility = if (visible) VISIBLE else GONE
    }
}
