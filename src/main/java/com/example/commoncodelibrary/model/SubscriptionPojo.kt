package com.example.commoncodelibrary.model

import java.io.Serializable

/** One entry of the premium offer: what it gives, and whether only premium users have it. */
data class SubscriptionPojo(
    var iconRes: Int,
    var title: String,
    var description: String,
    var isPremium: Boolean
) : Serializable
