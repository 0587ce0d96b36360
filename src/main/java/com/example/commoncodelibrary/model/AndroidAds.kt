package com.example.commoncodelibrary.model

/** A house banner for an Android app: marketUri opens the Play Store app, playStoreUri the web. */
data class AndroidAds(
    val id: Int,
    val bannerImageId: Int,
    val marketUri: String,
    val playStoreUri: String
)
