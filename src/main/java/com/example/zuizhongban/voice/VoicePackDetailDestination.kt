/*
 * Shows the detail screen for one voice pack, reading the pack name from the back stack entry and
 * choosing between two screen versions by the overlay's useV2 flag. Both versions receive a
 * VoiceDetailViewModel built from a remembered repository and the shared favorite manager.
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

class VoicePackDetailDestination(
    private val overlay: VoicePackOverlay,
    private val navController: NavHostController,
    private val onBackClick: () -> Unit
) {
    @Composable
    @OptIn(ExperimentalAnimationApi::class)
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing arguments bundle or packName key yields an empty name instead of null, so the
        // screens always get a non-null String.
        val packName = backStackEntry.arguments?.getString("packName") ?: ""
        val context = LocalContext.current
        // Unlike the favorite manager, the repository is constructed here and kept only for as
        // long as this composition remembers it.
        val repository = remember { VoicePackRepository(context) }
        val viewModelFactory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                VoicePackViewModel(repository) as T
        }
        val voiceViewModel: VoicePackViewModel = viewModel(factory = viewModelFactory)

        // The branches differ only in which screen is shown; the view model type and its
        // dependencies are the same.
        if (overlay.useV2) {
            val favoriteManager = remember { FavoriteManager.getInstance(context) }
            val detailFactoryV2 = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    VoiceDetailViewModel(repository, favoriteManager) as T
            }
            // viewModel() keys by class in the current store owner, so the factory runs once and
            // later calls return the existing instance, even if useV2 changes.
            val detailViewModelV2: VoiceDetailViewModel = viewModel(factory = detailFactoryV2)
            VoiceDetailScreenV2(
                packName = packName,
                // Go back within the overlay's navigation, or close the overlay when nothing is left
                onBackClick = { if (!navController.popBackStack()) onBackClick() },
                viewModel = detailViewModelV2
            )
        } else {
            val favoriteManager = remember { FavoriteManager.getInstance(context) }
            val detailFactory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    VoiceDetailViewModel(repository, favoriteManager) as T
            }
            val detailViewModel: VoiceDetailViewModel = viewModel(factory = detailFactory)
            // Back here follows the same pop-then-close fallback as the V2 branch.
            VoiceDetailScreen(
                packName = packName,
                onBackClick = { if (!navController.popBackStack()) onBackClick() },
                viewModel = detailViewModel
            )
        }
    }
}
