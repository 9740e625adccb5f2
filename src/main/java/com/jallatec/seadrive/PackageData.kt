/*
 * Holds one package's price strings, introductory-offer period and eligibility, and type,
 * serializable with kotlinx.serialization.
 */
package com.jallatec.seadrive

import kotlinx.serialization.Serializable

/**
 * Only the introductory price string is a var, so it alone can change after construction.
 */
@Serializable
data class PackageData(
    val identifier: String,
    val localizedPriceString: String,
    var localizedIntroductoryPriceString: String,
    val introductorySubscriptionPeriodValue: Int,
    val introductorySubscriptionPeriodUnit: Int,
    val introductoryEligible: Boolean,
    val packageType: Int
)
