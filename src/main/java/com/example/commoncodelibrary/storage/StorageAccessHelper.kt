package com.example.commoncodelibrary.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import com.example.commoncodelibrary.model.StorageType

/** Opens the system folder picker for a fragment. */
class StorageAccessHelper(private val fragment: Fragment) {

    /**
     * Opens the picker at the root of the storage of [type] (the first removable volume for
     * SD_CARD), or at [initialUri] when given. The picked tree comes back to the fragment's
     * onActivityResult under [requestCode].
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun open(requestCode: Int, initialUri: Uri?, type: StorageType) {
        val storageManager = fragment.requireContext().getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val volume = storageManager.storageVolumes.firstOrNull { type == StorageType.SD_CARD && it.isRemovable }
        val intent = volume?.createOpenDocumentTreeIntent() ?: Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        if (initialUri != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri)
        intent.addFlags(
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        )
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(intent, requestCode)
    }
}
