/*
 * Connects RevenueCat in-app purchases to a JavaScript page running in a WebView. Each public
 * method takes a messageId from the page and starts an asynchronous RevenueCat call. In that
 * call's callback it builds a JSON object holding the same messageId and a payload, then posts a
 * call to window.seaDrive.nativeResponse so the page can match the reply to its request.
 * Entitlement results come from the entitlement keyed "pro".
 */
package com.jallatec.seadrive

import android.content.Context
import android.webkit.WebView
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.interfaces.Callback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.logInWith
import com.revenuecat.purchases.logOutWith
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.restorePurchasesWith
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

class PurchaseManager(private val context: Context, internal val webView: WebView) {

    /**
     * Creating an instance configures the process-wide Purchases singleton, which every method
     * below reaches through Purchases.sharedInstance, so construction must come before any bridge
     * call.
     */
    init {
        // The Google API key comes from a string resource, not from code.
        val apiKey = context.getString(R.string.revenue_cat_google_api_key)
        // This turns on SDK debug logging for the whole process, not only for this instance.
        Purchases.debugLogsEnabled = true
        Purchases.configure(PurchasesConfiguration.Builder(context, apiKey).build())
    }

    /**
     * Replies with the active state of the "pro" entitlement for the current RevenueCat user.
     */
    fun purchasesIsProEntitled(messageId: Int) {
        val callback = object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                // pro is a nullable Boolean: with no "pro" entitlement it stays null, so the
                // payload is written as JSON null, for example {"messageId": 5, "payload": null},
                // rather than false.
                var pro = customerInfo.entitlements["pro"]?.isActive

                println("purchasesIsProEntitled call, pro status: ${pro}")

                // JSONObject parses the text template, so each interpolated value must be a valid
                // JSON literal; its toString later gives compact JSON text.
                val jsonObject = JSONObject(
                    """
                {
                    "messageId": $messageId,
                    "payload": ${pro}
                }
            """.trimIndent()
                )

                // post queues the script onto the WebView's UI thread, where WebView methods must
                // run.
                webView.post {
                    // The JSON is wrapped in a single-quoted JavaScript string literal, so the
                    // page handler receives text, not an object.
                    webView.evaluateJavascript(
                        "window.seaDrive.nativeResponse('${jsonObject}')", null
                    )
                }
            }

            override fun onError(error: PurchasesError) {}
        }

        Purchases.sharedInstance.getCustomerInfo(callback)
    }

    /**
     * Replies after a restore; unlike purchasesIsProEntitled, a missing "pro" entitlement becomes
     * false because the payload tests hasPro == true.
     */
    fun restorePurchases(messageId: Int) {
        Purchases.sharedInstance.restorePurchasesWith(
            onSuccess = { it ->
                var hasPro = it.entitlements["pro"]?.let {
                    return@let it.isActive
                }

                val jsonObject = JSONObject(
                    """
                {
                    "messageId": $messageId,
                    "payload": ${hasPro == true}
                }
            """.trimIndent()
                )

                webView.post {
                    webView.evaluateJavascript(
                        "window.seaDrive.nativeResponse('${jsonObject}')", null
                    )
                }
            })
    }

    fun logout(messageId: Int) {
        // Replies true once the RevenueCat user is logged out, and false on any error.
        val reply = { loggedOut: Boolean ->
            val jsonObject = JSONObject(
                """
                {
                    "messageId": $messageId,
                    "payload": $loggedOut
                }
            """.trimIndent()
            )

            webView.post {
                webView.evaluateJavascript(
                    "window.seaDrive.nativeResponse('${jsonObject}')", null
                )
            }
        }

        // Both outcomes go through reply, so the page always gets exactly one answer whether
        // logout succeeds or fails.
        Purchases.sharedInstance.logOutWith(
            onError = { error ->
                System.out.println("Failed to log out ${error}")
                reply(false)
            },
            onSuccess = { reply(true) })
    }

    fun setUser(
        messageId: Int,
        userGuid: String?,
        userEmail: String?,
        userDisplayName: String?
    ) {
        // Without a user id there is nothing to log in, so it replies false at once and never
        // contacts RevenueCat.
        if (userGuid == null) {
            val jsonObject = JSONObject(
                """
                {
                    "messageId": $messageId,
                    "payload": false
                }
            """.trimIndent()
            )

            webView.post {
                webView.evaluateJavascript(
                    "window.seaDrive.nativeResponse('${jsonObject}')",
                    null
                )
            }

            return
        }

        System.out.println("Log in RC user: ${userGuid} with attrs ${userEmail} and ${userDisplayName}")


        // Attributes are set only after login succeeds, so they attach to the newly identified
        // user; the reply is true from this callback.
        Purchases.sharedInstance.logInWith(userGuid) { info, created ->
            Purchases.sharedInstance.setAttributes(
                mapOf(
                    "\$displayName" to userDisplayName.toString(),
                    "\$email" to userEmail.toString(),
                )
            )

            val jsonObject = JSONObject(
                """
                {
                    "messageId": $messageId,
                    "payload": true
                }
            """.trimIndent()
            )

            webView.post {
                webView.evaluateJavascript(
                    "window.seaDrive.nativeResponse('${jsonObject}')",
                    null
                )
            }
        }

    }

    /**
     * canMakePayments is a static check that needs only the context, so it works without a
     * logged-in user; the payload is the Boolean it reports.
     */
    fun canMakePayments(messageId: Int) {
        Purchases.canMakePayments(
            context,
            callback = Callback { it ->

                val jsonObject = JSONObject(
                    """
                {
                    "messageId": $messageId,
                    "payload": $it
                }
            """.trimIndent()
                )

                webView.post {
                    webView.evaluateJavascript(
                        "window.seaDrive.nativeResponse('${jsonObject}')",
                        null
                    )
                }

            }
        )
    }

    /**
     * One response object is shared by every per-package callback below, each of which appends to
     * its payload list.
     */
    fun getPackages(messageId: Int) {
        val response = GetPackagesResponse(messageId, ArrayList<PackageData>())

        Purchases.sharedInstance.getOfferingsWith(
            onError = {},
            onSuccess = { it ->
                val current = it.current

                if (current?.availablePackages.isNullOrEmpty()) {
                    // With no current offering, or one with no packages, it returns here and sends
                    // no reply.
                    return@getOfferingsWith
                }

                current?.availablePackages?.forEach({
                    // Each package starts its own customer info request, so the PackageData
                    // entries are appended later, one per callback.
                    Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
                        override fun onReceived(customerInfo: CustomerInfo) {
                            // pro here is true when the customer info has no "pro" entitlement
                            // entry at all, whether or not one would be active.
                            val pro =
                                customerInfo.entitlements["pro"] == null

                            // Only the identifier and formatted price come from the package; the
                            // other arguments are fixed values.
                            response.payload.add(
                                PackageData(
                                    it.identifier,
                                    it.product.price.formatted,
                                    "0.99",
                                    1,
                                    1,
                                    pro,
                                    1
                                )
                            )
                        }


                        // A failed customer info request adds nothing for that package.
                        override fun onError(error: PurchasesError) {
                        }

                    })
                })


                val jsonObject = Json.encodeToString(response)

                webView.post {
                    // The JSON comes from kotlinx serialization of GetPackagesResponse rather than
                    // from a text template.
                    webView.evaluateJavascript(
                        "window.seaDrive.nativeResponse('${jsonObject}')", null
                    )
                }
            }
        )
    }

    /**
     * The activity is passed into PurchaseParams because the store purchase flow is launched from
     * an Activity.
     */
    fun purchasePackage(messageId: Int, packageIdentifier: String, activity: MainActivity) {
        println("!!! ${packageIdentifier}")

        Purchases.sharedInstance.getOfferingsWith(
            onError = {},
            onSuccess = { it ->
                val current = it.current

                if (current?.availablePackages.isNullOrEmpty()) {
                    return@getOfferingsWith
                }

                current?.availablePackages?.forEach({
                    // Only a package whose identifier equals packageIdentifier is bought; if none
                    // matches, nothing is bought and no reply is sent.
                    if (it.identifier == packageIdentifier) {
                        // purchaseWith gives exactly one callback per purchase attempt: failures
                        // reply false, success replies with the new entitlement state.
                        Purchases.sharedInstance.purchaseWith(
                            PurchaseParams.Builder(activity, it).build(),
                            onError = { error, userCancelled ->
                                System.out.println("Failed to make purchase ${error}")

                                val jsonObject = JSONObject(
                                    """
                                    {
                                        "messageId": $messageId,
                                        "payload": false
                                    }
                                """.trimIndent()
                                )

                                webView.post {
                                    // A user cancellation also ends here, so the page cannot tell
                                    // cancelling apart from failing; userCancelled is not read.
                                    webView.evaluateJavascript(
                                        "window.seaDrive.nativeResponse('${jsonObject}')", null
                                    )
                                }
                            },
                            onSuccess = { storeTransaction, customerInfo ->
                                val jsonObject = JSONObject(
                                    """
                                    {
                                        "messageId": $messageId,
                                        "payload": ${customerInfo.entitlements["pro"]?.isActive == true}
                                    }
                                """.trimIndent()
                                )

                                webView.post {
                                    // The payload is true only if the "pro" entitlement is active
                                    // in the customer info returned with the purchase.
                                    webView.evaluateJavascript(
                                        "window.seaDrive.nativeResponse('${jsonObject}')", null
                                    )
                                }
                            }
                        )
                    }
                })
            })
    }
}
