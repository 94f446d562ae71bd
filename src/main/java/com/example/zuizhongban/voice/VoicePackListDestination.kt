/*
 * Shows the voice pack list, backed by a VoicePackViewModel over a remembered repository. Pack
 * taps push the detail route, and the favorites button pushes one of two favorites routes chosen
 * by the overlay's useV2 flag. The splash and navigation-result flows are handed through from the
 * overlay.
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

/**
 * Constructor order differs from the other destinations: onBackClick comes before navController,
 * so positional callers must match it.
 */
class VoicePackListDestination(
    private val overlay: VoicePackOverlay,
    private val onBackClick: () -> Unit,
    private val navController: NavHostController
) {
    @Composable
    @OptIn(ExperimentalAnimationApi::class)
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val context = LocalContext.current
        val voiceRepository = remember { VoicePackRepository(context) }
        // The factory always returns a VoicePackViewModel regardless of modelClass and is only
        // invoked when the store owner does not hold one yet.
        val voiceViewModelFactory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                VoicePackViewModel(voiceRepository) as T
        }
        val voiceViewModel: VoicePackViewModel = viewModel(factory = voiceViewModelFactory)
        // Both calls are identical apart from the favorites route, FAVORITES_V2 versus FAVORITES.
        if (overlay.useV2) {
            // Back is passed straight through, so leaving the list closes the overlay without
            // popping the nav controller, unlike the other destinations. The flow arguments are
            // lambdas, so the screen reads each overlay property when it calls them rather than at
            // composition time.
            VoicePackListScreen(
                onVoicePackClick = { packName ->
                    navController.navigate("${VoicePackRoutes.VOICE_PACK_DETAIL_PREFIX}/$packName")
                },
                viewModel = voiceViewModel,
                isDemoMode = true,
                onBackClick = onBackClick,
                onFavoritesClick = { navController.navigate(VoicePackRoutes.FAVORITES_V2) },
                navResScreenShowFlow = { overlay.navResScreenShowFlow },
                splashRealDoneFlow = { overlay.splashRealDoneFlow },
                splashVisibleFlow = { overlay.splashVisibleFlow },
                splashUiGoneFlow = { overlay.splashUiGoneFlow }
            )
        } else {
            VoicePackListScreen(
                onVoicePackClick = { packName ->
                    navController.navigate("${VoicePackRoutes.VOICE_PACK_DETAIL_PREFIX}/$packName")
                },
                viewModel = voiceViewModel,
                isDemoMode = true,
                onBackClick = onBackClick,
                onFavoritesClick = { navController.navigate(VoicePackRoutes.FAVORITES) },
                navResScreenShowFlow = { overlay.navResScreenShowFlow },
                splashRealDoneFlow = { overlay.splashRealDoneFlow },
                splashVisibleFlow = { overlay.splashVisibleFlow },
                splashUiGoneFlow = { overlay.splashUiGoneFlow }
            )
        }
    }
}
