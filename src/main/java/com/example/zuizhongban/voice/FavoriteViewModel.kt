/*
 * Holds the favourites screen state in one immutable FavoriteUiState inside a MutableStateFlow.
 * Each action replaces it with a modified copy through update, and the visible list is derived
 * from it on demand. load reads FavoriteManager and is called on creation, by the screen and after
 * every delete.
 */
package com.example.zuizhongban.voice

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

enum class FavoriteSortOrder { TIME, NAME }

data class FavoriteUiState(
    val favorites: List<FavoriteItem> = emptyList(),
    val error: String? = null,
    val isSearchActive: Boolean = false,
    val searchQuery: String = "",
    val sortOrder: FavoriteSortOrder = FavoriteSortOrder.TIME,
    val isBatchMode: Boolean = false,
    val selected: Set<FavoriteItem> = emptySet()
) {
    /** The favourites matching the search, newest first or by clip name. */
    val visibleFavorites: List<FavoriteItem>
        get() {
            // Case-insensitive match on either the clip or the pack name; a blank query keeps
            // everything.
            val matching = favorites.filter {
                searchQuery.isBlank() || it.clipName.contains(searchQuery, true) || it.packName.contains(searchQuery, true)
            }
            return when (sortOrder) {
                FavoriteSortOrder.TIME -> matching.sortedByDescending { it.addedTime }
                // String ordering compares UTF-16 code units, so Chinese names follow code-point
                // order rather than pronunciation.
                FavoriteSortOrder.NAME -> matching.sortedBy { it.clipName }
            }
        }
}

/** The favourites list: search, sort and batch delete. */
class FavoriteViewModel(private val favoriteManager: FavoriteManager) : ViewModel() {
    private val _uiState = MutableStateFlow(FavoriteUiState())
    val uiState: StateFlow<FavoriteUiState> = _uiState

    init {
        load()
    }

    fun load() {
        _uiState.update {
            try {
                val favorites = favoriteManager.getAll()
                // The intersection keeps only selected items that are still favourites, so entries
                // removed elsewhere cannot stay selected.
                it.copy(favorites = favorites, error = null, selected = it.selected.intersect(favorites.toSet()))
            } catch (e: Exception) {
                it.copy(error = "加载收藏失败")
            }
        }
    }

    /** Closing the search also clears its text. */
    fun setSearchActive(active: Boolean) {
        _uiState.update { it.copy(isSearchActive = active, searchQuery = if (active) it.searchQuery else "") }
    }

    fun setSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    fun setSortOrder(order: FavoriteSortOrder) {
        _uiState.update { it.copy(sortOrder = order) }
    }

    /** Leaving batch mode drops the selection. */
    fun setBatchMode(batchMode: Boolean) {
        _uiState.update { it.copy(isBatchMode = batchMode, selected = emptySet()) }
    }

    fun toggleSelected(item: FavoriteItem) {
        // Set minus and plus return new sets, so each state copy gets its own selection set.
        _uiState.update { it.copy(selected = if (item in it.selected) it.selected - item else it.selected + item) }
    }

    fun selectAll() {
        _uiState.update { it.copy(selected = it.visibleFavorites.toSet()) }
    }

    fun deleteSelected() {
        val state = _uiState.value
        // Equal sizes are taken to mean everything is selected, for example 5 of 5, and the whole
        // key is removed. Otherwise only the selected pairs are filtered out.
        if (state.selected.size == state.favorites.size) {
            favoriteManager.clear()
        } else {
            favoriteManager.removeAll(state.selected)
        }
        // Leaving batch mode here resets the bar to normal mode with no selection.
        _uiState.update { it.copy(isBatchMode = false, selected = emptySet()) }
        // Reloading after the write brings the list back in line with storage.
        load()
    }
}
