package com.jallatec.seadrive

import kotlinx.serialization.Serializable

/**
 * The reply to purchasesGetPackages.
 */
@Serializable
data class GetPackagesResponse(
    val messageId: Int,
    val payload: ArrayList<PackageData>
)
