package com.example.zuizhongban.voice

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * 声音包蒙版: a short splash while the pack list loads, then the NavHost of the list, detail and
 * favorites screens. useV2 picks the detail screen and the favorites route.
 */
class VoicePackOverlay(val useV2: Boolean) {
    /** True while the pack list is the current screen. */
    val navResScreenShowFlow = MutableStateFlow(false)
    /** True while the splash shows. */
    val splashVisibleFlow = MutableStateFlow(true)
    /** Set by the list screen once its data is in. */
    val splashRealDoneFlow = MutableStateFlow(false)
    /** True once the splash has left the screen. */
    val splashUiGoneFlow = MutableStateFlow(false)

    @Composable
    fun Content() {
        val navController = rememberNavController()
        val onBackClick = { VoicePackOverlayHelper.hideVoicePackOverlay() }
        val listDestination = remember { VoicePackListDestination(this, onBackClick, navController) }
        val detailDestination = remember { VoicePackDetailDestination(this, navController, onBackClick) }
        val favoriteDestination = remember { FavoriteDestination(navController, onBackClick) }

        val currentEntry by navController.currentBackStackEntryAsState()
        LaunchedEffect(currentEntry) {
            navResScreenShowFlow.value = currentEntry?.destination?.route == VoicePackRoutes.VOICE_PACK_LIST
        }
        LaunchedEffect(Unit) {
            delay(SPLASH_MIN_MILLIS)
            splashRealDoneFlow.first { it }
            splashVisibleFlow.value = false
        }
        val splashVisible by splashVisibleFlow.collectAsState()

        MaterialTheme(colorScheme = darkColorScheme()) {
            // A Surface keeps touches from reaching the activity below.
            Surface(modifier = Modifier.fillMaxSize()) {
                NavHost(navController = navController, startDestination = VoicePackRoutes.VOICE_PACK_LIST) {
                    composable(VoicePackRoutes.VOICE_PACK_LIST) { listDestination(this, it) }
                    composable("${VoicePackRoutes.VOICE_PACK_DETAIL_PREFIX}/{packName}") { detailDestination(this, it) }
                    composable(VoicePackRoutes.FAVORITES) { favoriteDestination(this, it) }
                    composable(VoicePackRoutes.FAVORITES_V2) { favoriteDestination(this, it) }
                }
                AnimatedVisibility(visible = splashVisible, exit = fadeOut()) {
                    VoicePackSplash()
                    DisposableEffect(Unit) { onDispose { splashUiGoneFlow.value = true } }
                }
            }
        }
    }

    private companion object {
        const val SPLASH_MIN_MILLIS = 600L
    }
}

@Composable
private fun VoicePackSplash() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF121212)),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "声音包", color = Color.White, fontSize = 24.sp)
        CircularProgressIndicator()
        Text(text = "加载中...", color = Color.Gray)
    }
}
