/*
 * Sends the page's sign-in and purchase requests through the bridge and checks the script each one
 * answers with. Google sign-in is tested by catching the activity the app starts for a result. An
 * OK result is then replayed while GoogleSignIn's static account lookup is mocked to give a chosen
 * task. Purchase tests start the app, then write a Mockito mock of Purchases into its static
 * shared-instance field. The mock answers each callback at once with a customer who does or does
 * not hold an active "pro" entitlement.
 */
package com.jallatec.seadrive

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.interfaces.LogInCallback
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import com.revenuecat.purchases.models.StoreTransaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.RETURNS_DEEP_STUBS
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Mockito's any() for Kotlin parameters that take no null. */
@Suppress("UNCHECKED_CAST")
fun <T> anyArg(): T {
    // any() only registers the matcher and returns null. The unchecked cast hands that null back
    // as T, so the call still compiles where a Kotlin parameter takes no null.
    any<T>()
    return null as T
}

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    private fun signIn(result: Task<GoogleSignInAccount>): List<String> {
        val activity = startApp()
        request(activity, "authGoogle", 6)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.RC_SIGN_IN, started.requestCode)
        // The static mock lasts only inside use, so the result must be delivered within it for the
        // app's handler to get result.
        mockStatic(GoogleSignIn::class.java).use { signIn ->
            signIn.`when`<Task<GoogleSignInAccount>> { GoogleSignIn.getSignedInAccountFromIntent(anyArg()) }.thenReturn(result)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        }
        return sent(activity)
    }

    @Test
    fun googleSignInAnswersWithTheAccount() {
        val account = mock(GoogleSignInAccount::class.java)
        `when`(account.id).thenReturn("g-1"); `when`(account.idToken).thenReturn("tok")
        `when`(account.displayName).thenReturn("Ann Sea"); `when`(account.email).thenReturn("ann@mail.example")
        val answer = signIn(Tasks.forResult(account)).single()
        // Every quote appears escaped because this answer embeds its JSON in a double-quoted
        // script string, unlike the single-quoted reject below.
        assertTrue(answer, answer.contains("{\\\"messageId\\\":6,\\\"payload\\\":{\\\"oAuthId\\\":\\\"g-1\\\",\\\"oAuthToken\\\":\\\"tok\\\",\\\"displayName\\\":\\\"Ann Sea\\\",\\\"email\\\":\\\"ann@mail.example\\\"}}"))
    }

    @Test
    fun failedGoogleSignInRejects() {
        assertEquals(listOf("window.seaDrive.nativeResponse('{\"messageId\":6,\"reject\":true}')"), signIn(Tasks.forException(ApiException(Status.RESULT_CANCELED))))
    }

    private fun customer(pro: Boolean): CustomerInfo {
        val active = mock(EntitlementInfo::class.java)
        `when`(active.isActive).thenReturn(true)
        // Only a pro customer gets an active entitlement, filed under "pro"; otherwise the map is
        // empty.
        val entitlements = EntitlementInfos(if (pro) mapOf("pro" to active) else emptyMap())
        return mock(CustomerInfo::class.java).also { `when`(it.entitlements).thenReturn(entitlements) }
    }

    /** RevenueCat and billing stood in for: the customer has no "pro" entitlement, and a purchase fails, unless pro. */
    private fun purchases(pro: Boolean = false): Purchases {
        val purchases = mock(Purchases::class.java)
        // Each callback is answered inside the mocked call itself, with a freshly built customer.
        doAnswer { (it.arguments[0] as ReceiveCustomerInfoCallback).onReceived(customer(pro)) }.`when`(purchases).getCustomerInfo(anyArg())
        doAnswer { (it.arguments[0] as ReceiveCustomerInfoCallback).onReceived(customer(pro)) }.`when`(purchases).restorePurchases(anyArg())
        doAnswer { (it.arguments[1] as LogInCallback).onReceived(customer(pro), false) }.`when`(purchases).logIn(anyString(), anyArg())
        // Deep stubs return mocks along the chain, so product.price.formatted can be stubbed in
        // one line.
        val monthly = mock(Package::class.java, RETURNS_DEEP_STUBS)
        `when`(monthly.identifier).thenReturn("monthly")
        `when`(monthly.product.price.formatted).thenReturn("$0.99")
        val offerings = mock(Offerings::class.java, RETURNS_DEEP_STUBS)
        `when`(offerings.current!!.availablePackages).thenReturn(listOf(monthly))
        doAnswer { (it.arguments[0] as ReceiveOfferingsCallback).onReceived(offerings) }.`when`(purchases).getOfferings(anyArg())
        // With pro the purchase completes with a pro customer. Otherwise it fails with
        // PurchaseNotAllowedError, and false marks it as not cancelled by the user.
        doAnswer {
            val callback = it.arguments[1] as PurchaseCallback
            if (pro) callback.onCompleted(mock(StoreTransaction::class.java), customer(true))
            else callback.onError(PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError), false)
        }.`when`(purchases).purchase(anyArg(), anyArg())
        // The field is static, hence null as the target; code reading Purchases' shared instance
        // then gets this mock.
        Purchases::class.java.getDeclaredField("backingFieldSharedInstance").apply { isAccessible = true }.set(null, purchases)
        return purchases
    }

    /**
     * Each call starts a fresh app, installs the mock and sends type with message id 8; single()
     * requires exactly one script back.
     */
    private fun answer(type: String, payload: String = "{}", pro: Boolean = false): String {
        val activity = startApp()
        purchases(pro)
        return request(activity, type, 8, payload).single()
    }

    @Test
    fun proEntitlementIsNullUnpaidAndTrueWithPro() {
        // Without pro the payload is null, not false.
        assertEquals("window.seaDrive.nativeResponse('{\"messageId\":8,\"payload\":null}')", answer("purchasesIsProEntitled"))
        assertTrue(answer("purchasesIsProEntitled", pro = true).contains("\"payload\":true"))
    }

    @Test
    fun restoreWithoutProAnswersFalse() {
        assertTrue(answer("purchasesRestore").contains("\"payload\":false"))
    }

    @Test
    fun packagesOfTheCurrentOffering() {
        assertEquals("window.seaDrive.nativeResponse('{\"messageId\":8,\"payload\":[{\"identifier\":\"monthly\",\"localizedPriceString\":\"$0.99\"," +
            "\"localizedIntroductoryPriceString\":\"0.99\",\"introductorySubscriptionPeriodValue\":1,\"introductorySubscriptionPeriodUnit\":1," +
            "\"introductoryEligible\":true,\"packageType\":1}]}')", answer("purchasesGetPackages"))
    }

    @Test
    fun paymentsCannotBeMadeWithoutBilling() {
        val activity = startApp()
        // The answer may not have arrived by the time request returns. When it sent nothing, the
        // test polls the main looper for up to ten seconds for message 8.
        val answer = request(activity, "purchasesCanMakePayment", 8).ifEmpty { awaitSent(activity, "\"messageId\":8") }
        assertEquals(listOf("window.seaDrive.nativeResponse('{\"messageId\":8,\"payload\":false}')"), answer)
    }

    @Test
    fun purchaseAnswersWhetherProIsActiveAfterIt() {
        val payload = """{"packageIdentifier":"monthly"}"""
        // The same purchase request answers false when the mocked purchase fails and true when it
        // completes with pro active.
        assertTrue(answer("purchasesPurchasePackage", payload).contains("\"payload\":false"))
        assertTrue(answer("purchasesPurchasePackage", payload, pro = true).contains("\"payload\":true"))
    }

    @Test
    fun setUserLogsInAndSetsTheAttributes() {
        val activity = startApp()
        val purchases = purchases()
        assertTrue(request(activity, "purchasesSetUser", 8, """{"userGuid":"u-1","userEmail":"ann@mail.example","userDisplayName":"Ann"}""").single().contains("\"payload\":true"))
        verify(purchases).logIn(anyString(), anyArg())
        // The backslash only stops Kotlin templating; the keys are literally $displayName and
        // $email.
        verify(purchases).setAttributes(mapOf("\$displayName" to "Ann", "\$email" to "ann@mail.example"))
    }

    @Test
    fun logoutAnswersTrueOrFalseOnError() {
        val activity = startApp()
        val purchases = purchases()
        // logOut is restubbed between the two requests, success and then error, and message ids 8
        // and 9 keep the two answers apart.
        doAnswer { (it.arguments[0] as ReceiveCustomerInfoCallback).onReceived(customer(false)) }.`when`(purchases).logOut(anyArg())
        assertTrue(request(activity, "purchasesLogoutUser", 8).single().contains("\"payload\":true"))
        doAnswer { (it.arguments[0] as ReceiveCustomerInfoCallback).onError(PurchasesError(PurchasesErrorCode.LogOutWithAnonymousUserError)) }.`when`(purchases).logOut(anyArg())
        assertTrue(request(activity, "purchasesLogoutUser", 9).single().contains("\"payload\":false"))
    }
}
