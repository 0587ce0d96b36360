package app.main

import prefs.PrefsStore

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

// AppDispatchers object to manage different dispatchers
object AppDispatchers {
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default

    // Keep the storeData as a static property
    lateinit var storeData: PrefsStore
}
