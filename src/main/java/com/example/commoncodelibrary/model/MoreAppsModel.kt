package com.example.commoncodelibrary.model

/**
 * One promoted app. label "null" shows no badge. type 1: packageOrLink is a package on the Play
 * Store; type 3: it is a link. An empty videoUrl shows no video button.
 */
data class MoreAppsModel(
    val label: String,
    val title: String,
    val iconRes: Int,
    val description: String,
    val packageOrLink: String,
    val type: Int,
    val videoUrl: String
)
