package com.example.commoncodelibrary.model

/** A house banner for a Windows app; its link is chosen by id. */
data class WindowsAds(
    val id: Int,
    val bannerImageId: Int
)
