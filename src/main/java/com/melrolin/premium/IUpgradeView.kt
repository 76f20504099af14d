/*
 * Declares callbacks through which a view receives product ids and formatted prices for primary,
 * secondary and discounted offers.
 */
package com.melrolin.premium

interface IUpgradeView {

    fun setPrimaryProductDetails(productId: String, price: String)

    fun setSecondaryProductDetails(productId: String, price: String)

    fun setDiscountProductDetails(productId: String, price: String, priceValue: Long, introductoryPrice: String, introductoryPriceValue: Long, discountPercentage: Int)

}
