package com.example.zuizhongban.voice

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One pack's clips as a list. */
@Composable
fun VoiceDetailScreen(packName: String, onBackClick: () -> Unit, viewModel: VoiceDetailViewModel) {
    VoiceDetailContent(packName, onBackClick, viewModel, asGrid = false)
}

/** One pack's clips as a two-column grid; the overlay opens this one. */
@Composable
fun VoiceDetailScreenV2(packName: String, onBackClick: () -> Unit, viewModel: VoiceDetailViewModel) {
    VoiceDetailContent(packName, onBackClick, viewModel, asGrid = true)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VoiceDetailContent(
    packName: String,
    onBackClick: () -> Unit,
    viewModel: VoiceDetailViewModel,
    asGrid: Boolean
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    LaunchedEffect(packName) { viewModel.loadClips(packName) }
    // Leaving the screen, or closing the overlay, stops the clip that plays.
    DisposableEffect(Unit) { onDispose { viewModel.stopPlaying() } }

    val item: @Composable (VoiceClip) -> Unit = { clip ->
        VoiceClipItem(
            clip = clip,
            isPlaying = uiState.playingClip == clip.name,
            isFavorite = clip.name in uiState.favoriteClips,
            isUsed = uiState.usedClip == clip.name,
            onPlayClick = { viewModel.togglePlay(clip) },
            onFavoriteClick = { viewModel.toggleFavorite(clip) },
            onUseClick = {
                viewModel.useClip(clip)
                Toast.makeText(context, "已选用「${clip.name}」，其他应用开始录音时将播放", Toast.LENGTH_SHORT).show()
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(packName) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
            when {
                uiState.isLoading -> CircularProgressIndicator()
                uiState.error != null -> Text(text = uiState.error ?: "")
                uiState.clips.isEmpty() -> Text("暂无音频")
                asGrid -> LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(uiState.clips, key = { it.name }) { item(it) }
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(uiState.clips, key = { it.name }) { item(it) }
                }
            }
        }
    }
}

@Composable
private fun VoiceClipItem(
    clip: VoiceClip,
    isPlaying: Boolean,
    isFavorite: Boolean,
    isUsed: Boolean,
    onPlayClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onUseClick: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text = clip.name, fontSize = 16.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onPlayClick) {
                    Icon(
                        imageVector = if (isPlaying) Icons.Default.Stop else Icons.Default.PlayArrow,
                        contentDescription = if (isPlaying) "停止" else "播放"
                    )
                }
                IconButton(onClick = onFavoriteClick) {
                    Icon(
                        imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = if (isFavorite) "取消收藏" else "收藏",
                        tint = if (isFavorite) Color(0xFFFF6B6B) else Color.Gray
                    )
                }
            }
            TextButton(onClick = onUseClick) { Text(if (isUsed) "使用中" else "使用") }
        }
    }
}
