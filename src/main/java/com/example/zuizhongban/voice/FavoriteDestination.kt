/*
 * Shows the favorites screen as one destination of the voice pack navigation graph, wiring a
 * FavoriteViewModel built on the shared favorite manager to back and pack-selection callbacks.
 */
package com.example.zuizhongban.voice

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class FavoriteDestination(
    private val navController: NavHostController,
    private val onBackClick: () -> Unit
) {
    @Composable
    @OptIn(ExperimentalAnimationApi::class)
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val context = LocalContext.current
        val favoriteManager = remember { FavoriteManager.getInstance(context) }
        // The factory ignores modelClass and always returns a FavoriteViewModel; viewModel() only
        // calls it when the current store owner has none yet, so a fresh factory object on each
        // recomposition does not create a new view model.
        val favoriteViewModelFactory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                FavoriteViewModel(favoriteManager) as T
        }
        val favoriteViewModel: FavoriteViewModel = viewModel(factory = favoriteViewModelFactory)
        // Selecting a pack pushes the detail route with the pack name as its last segment, so
        // "Rock" becomes "<prefix>/Rock".
        FavoriteScreen(
            // Go back within the overlay's navigation, or close the overlay when nothing is left
            onBackClick = { if (!navController.popBackStack()) onBackClick() },
            viewModel = favoriteViewModel,
            onVoicePackClick = { packName ->
                navController.navigate("${VoicePackRoutes.VOICE_PACK_DETAIL_PREFIX}/$packName")
            }
        )
    }
}
