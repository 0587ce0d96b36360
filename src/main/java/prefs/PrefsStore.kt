package prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings, kept in the SharedPreferences file [name]. Android hands every instance
 * opened with the same name the same preferences, so all instances see the same values.
 */
class PrefsStore(context: Context, name: String, tag: String) {
    private val prefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun getInt(key: String, defValue: Int): Int = prefs.getInt(key, defValue)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
}
