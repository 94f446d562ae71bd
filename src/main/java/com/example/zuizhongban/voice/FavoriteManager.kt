/*
 * Persists favourite clips as a JSON array under one preferences key. A favourite is identified by
 * its pack name plus clip name. Every method reads the whole list with getAll and writes a full
 * new list with save, and add skips a pair that is already present. getInstance builds one shared
 * manager using double-checked locking.
 */
package com.example.zuizhongban.voice

import android.content.Context
import com.google.gson.Gson

/** A favourite clip. */
data class FavoriteItem(val packName: String, val clipName: String, val addedTime: Long)

/** Favourite clips, kept as JSON in SharedPreferences. */
class FavoriteManager private constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getAll(): List<FavoriteItem> {
        // No stored key means no favourites.
        val json = prefs.getString(KEY_FAVORITES, null) ?: return emptyList()
        // Decoding to an array class avoids needing a TypeToken; a JSON null gives an empty list.
        return gson.fromJson(json, Array<FavoriteItem>::class.java)?.toList() ?: emptyList()
    }

    fun isFavorite(packName: String, clipName: String): Boolean =
        getAll().any { it.packName == packName && it.clipName == clipName }

    fun add(packName: String, clipName: String) {
        if (isFavorite(packName, clipName)) return
        // addedTime is the time of this call in milliseconds, which the time sort uses.
        save(getAll() + FavoriteItem(packName, clipName, System.currentTimeMillis()))
    }

    fun remove(packName: String, clipName: String) {
        save(getAll().filterNot { it.packName == packName && it.clipName == clipName })
    }

    fun removeAll(items: Collection<FavoriteItem>) {
        // Matching ignores addedTime, so items from an older copy of the list still remove the
        // current entries with the same names.
        val keys = items.map { it.packName to it.clipName }.toSet()
        save(getAll().filterNot { (it.packName to it.clipName) in keys })
    }

    fun clear() {
        prefs.edit().remove(KEY_FAVORITES).apply()
    }

    private fun save(items: List<FavoriteItem>) {
        prefs.edit().putString(KEY_FAVORITES, gson.toJson(items)).apply()
    }

    companion object {
        private const val PREFS_NAME = "voice_pack_favorites"
        private const val KEY_FAVORITES = "favorites"

        @Volatile
        private var instance: FavoriteManager? = null

        fun getInstance(context: Context): FavoriteManager =
            instance ?: synchronized(this) { instance ?: FavoriteManager(context).also { instance = it } }
    }
}
