package com.example.commoncodelibrary.model

/** The storage a folder picker is opened at. */
enum class StorageType {
    SD_CARD
}
