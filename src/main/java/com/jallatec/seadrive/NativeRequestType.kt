/*
 * Enumerates named request kinds, grouped by comments into location, storage, sign-in, purchase,
 * feedback, track, chart and event kinds. Each constant's name string and its position in the list
 * identify it, so renaming or reordering constants changes what name or ordinal lookups return.
 */
package com.jallatec.seadrive

enum class NativeRequestType {
    getSafeAreaOffsets,
    getLocations,
    stopLocations,
    getHeadings,
    stopHeadings,
    setBackgroundLocation,

    persistGetItem,
    persistSetItem,
    persistRemoveItem,

    // Google Signin
    authGoogle,

    shareContent,

    openSettings, // Opens settings app

    // In-app purchases
    purchasesGetPackages,
    purchasesCanMakePayment,
    purchasesRestore,
    purchasesIsProEntitled,
    purchasesPurchasePackage,
    purchasesSetUser,
    purchasesLogoutUser,

    // User feedback
    sendFeedbackEmail,
    requestReview,

    // GPX recording
    createTrack,
    updateTrack,
    deleteTrack,
    getTrack,
    pauseTrack,
    updateAndroidNotification,

    // Offline map management (mbtiles functionality)
    chartDownload,
    setTileSource,
    chartDelete,

    requestStatePersistence,

    firebaseEvent,
}
