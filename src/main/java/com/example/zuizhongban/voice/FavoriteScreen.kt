/*
 * Shows the favourites list from a FavoriteViewModel's uiState, under a top bar that switches
 * between two modes. In normal mode the bar toggles the search field, opens a sort menu and enters
 * batch mode. In batch mode it shows the selection count, select-all, delete and cancel. Every
 * action calls a view-model method and the screen redraws from the new state, so the only local
 * state is whether the sort menu is open. A row tap opens the pack in normal mode and toggles
 * selection in batch mode.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 我的收藏: search, sort, batch delete; a tap opens the favourite's pack. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoriteScreen(
    onBackClick: () -> Unit,
    viewModel: FavoriteViewModel,
    onVoicePackClick: (String) -> Unit
) {
    // collectAsState recomposes the screen each time the view model emits a new state.
    val uiState by viewModel.uiState.collectAsState()
    // remember keeps the flag across recompositions only; it resets when the screen leaves
    // composition.
    var sortMenuOpen by remember { mutableStateOf(false) }
    // Favourites may have changed in a pack's screen since this one was last shown.
    LaunchedEffect(Unit) { viewModel.load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (uiState.isBatchMode) "已选${uiState.selected.size}项" else "我的收藏") },
                navigationIcon = { IconButton(onClick = onBackClick, content = favoriteBackIcon) },
                actions = {
                    if (uiState.isBatchMode) {
                        // selectAll takes only visibleFavorites, so while a search is active, rows
                        // hidden by it stay unselected.
                        TextButton(onClick = { viewModel.selectAll() }, content = favoriteSelectAllText)
                        // Disabled while nothing is selected, so this button never calls
                        // deleteSelected with an empty selection.
                        IconButton(
                            onClick = { viewModel.deleteSelected() },
                            enabled = uiState.selected.isNotEmpty(),
                            content = favoriteDeleteSelectedIcon
                        )
                        // Cancel leaves batch mode, and setBatchMode drops the selection with it.
                        TextButton(onClick = { viewModel.setBatchMode(false) }, content = favoriteCancelText)
                    } else {
                        // Turning search off also clears the query in setSearchActive, so the full
                        // list comes back.
                        IconButton(onClick = { viewModel.setSearchActive(!uiState.isSearchActive) }, content = favoriteSearchIcon)
                        Box {
                            // The surrounding Box gives the dropdown its anchor at the sort
                            // button.
                            IconButton(onClick = { sortMenuOpen = true }, content = favoriteSortIcon)
                            DropdownMenu(expanded = sortMenuOpen, onDismissRequest = { sortMenuOpen = false }) {
                                DropdownMenuItem(
                                    text = { Text("按添加时间") },
                                    onClick = {
                                        viewModel.setSortOrder(FavoriteSortOrder.TIME)
                                        sortMenuOpen = false
                                    }
                                )
                                DropdownMenuItem(
                                    text = { Text("按名称") },
                                    onClick = {
                                        viewModel.setSortOrder(FavoriteSortOrder.NAME)
                                        sortMenuOpen = false
                                    }
                                )
                            }
                        }
                        // Batch mode always starts with an empty selection.
                        IconButton(onClick = { viewModel.setBatchMode(true) }, content = favoriteBatchIcon)
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The field appears only while search is active. Typing updates searchQuery, which
            // filters visibleFavorites on the next recomposition.
            if (uiState.isSearchActive) {
                OutlinedTextField(
                    value = uiState.searchQuery,
                    onValueChange = { viewModel.setSearchQuery(it) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    placeholder = favoriteSearchPlaceholder,
                    leadingIcon = favoriteSearchLeadingIcon,
                    trailingIcon = if (uiState.searchQuery.isNotEmpty()) {
                        { IconButton(onClick = { viewModel.setSearchQuery("") }, content = favoriteClearIcon) }
                    } else null,
                    singleLine = true
                )
            }
            // The getter filters and sorts the whole list on every read, so it is read once here
            // and reused below.
            val favorites = uiState.visibleFavorites
            // Branches are checked in order: an error hides the list, then an empty result shows a
            // message, and only then come the rows.
            when {
                uiState.error != null -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The fallback only satisfies the type; this branch runs only when error is
                    // non-null.
                    Text(text = uiState.error ?: "", color = Color.Gray)
                    Button(
                        onClick = { viewModel.load() },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00FF88)),
                        content = favoriteRetryText
                    )
                }
                favorites.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Separates having no favourites at all from a search with no hits; a query of
                    // only spaces counts as no search.
                    Text(text = if (uiState.searchQuery.isBlank()) "暂无收藏" else "没有匹配的收藏", color = Color.Gray)
                }
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keys combine the pack and clip names, the pair FavoriteManager treats as
                    // unique, so each row keeps its identity when the list is re-sorted or
                    // filtered.
                    items(favorites, key = { "${it.packName}/${it.clipName}" }) { item ->
                        FavoriteRow(
                            item = item,
                            isBatchMode = uiState.isBatchMode,
                            isSelected = item in uiState.selected,
                            onClick = {
                                if (uiState.isBatchMode) viewModel.toggleSelected(item) else onVoicePackClick(item.packName)
                            }
                        )
                        HorizontalDivider()
                    }
                    // One extra item is added after all the rows.
                    item(content = favoriteListBottomSpacer)
                }
            }
        }
    }
}

@Composable
private fun FavoriteRow(item: FavoriteItem, isBatchMode: Boolean, isSelected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (isBatchMode) {
            // The 24 dp box is kept even when unchecked, so clip names line up between selected
            // and unselected rows.
            Box(modifier = Modifier.size(24.dp)) {
                if (isSelected) favoriteCheckIcon()
            }
        }
        Column {
            Text(text = item.clipName, fontSize = 16.sp)
            // Formats the added time as minutes in the device's locale and time zone.
            Text(
                text = "${item.packName} · " +
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(item.addedTime)),
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
    }
}
