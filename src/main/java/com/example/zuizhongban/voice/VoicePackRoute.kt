/*
 * Shows the voice pack list for a navigation destination, handing the screen a view model built
 * from a context-backed repository and a callback that navigates by route string.
 */
package com.example.zuizhongban.voice

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** 嗓音包列表页面路由。 */
class VoicePackRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val context = LocalContext.current
        // remember keeps this repository across recompositions; the factory below runs only when
        // no stored view model exists yet.
        val repository = remember { VoicePackRepository(context) }
        val viewModel: VoicePackViewModel = viewModel(
            factory = object : ViewModelProvider.Factory {
                // The cast is unchecked because every requested class gets a VoicePackViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    VoicePackViewModel(repository) as T
            }
        )
        VoicePackListScreen(
            navigation = { route: String -> navController.navigate(route) },
            viewModel = viewModel
        )
    }
}
