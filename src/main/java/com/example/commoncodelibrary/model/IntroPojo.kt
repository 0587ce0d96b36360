/*
 * Holds an intro item's title and its free and premium flags as strings, serializable.
 */
package com.example.commoncodelibrary.model

import java.io.Serializable

data class IntroPojo(
    var title: String,
    var isFree: String,
    var isPremium: String
) : Serializable
