package com.example.zuizhongban.voice

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.zuizhongban.activity.MainTabActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Stands in for the overlay's flows when the screen runs without the overlay (VoicePackRoute). */
private val shownFlow: StateFlow<Boolean> = MutableStateFlow(true)
private val hiddenFlow: StateFlow<Boolean> = MutableStateFlow(false)

/**
 * 声音包列表. The overlay passes the click handlers and its splash flows; VoicePackRoute passes only
 * navigation, and a tap on a pack then navigates to the detail route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoicePackListScreen(
    viewModel: VoicePackViewModel,
    navigation: ((String) -> Unit)? = null,
    onVoicePackClick: (String) -> Unit = { packName ->
        navigation?.invoke("${VoicePackRoutes.VOICE_PACK_DETAIL_PREFIX}/$packName")
    },
    isDemoMode: Boolean = true,
    onBackClick: () -> Unit = {},
    onFavoritesClick: () -> Unit = { navigation?.invoke(VoicePackRoutes.FAVORITES) },
    navResScreenShowFlow: () -> StateFlow<Boolean> = { shownFlow },
    splashRealDoneFlow: () -> MutableStateFlow<Boolean> = { MutableStateFlow(true) },
    splashVisibleFlow: () -> StateFlow<Boolean> = { hiddenFlow },
    splashUiGoneFlow: () -> StateFlow<Boolean> = { shownFlow }
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    val splashVisible by splashVisibleFlow().collectAsState()
    val splashUiGone by splashUiGoneFlow().collectAsState()
    val listShowing by navResScreenShowFlow().collectAsState()
    var permissionDialogClosed by remember { mutableStateOf(false) }

    LaunchedEffect(isDemoMode) { viewModel.loadVoicePacks(isDemoMode) }
    LaunchedEffect(uiState.isLoading) {
        if (!uiState.isLoading) splashRealDoneFlow().value = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("声音包") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    IconButton(onClick = onFavoritesClick) {
                        Icon(Icons.Default.Favorite, contentDescription = "我的收藏")
                    }
                    Button(
                        onClick = {
                            VoicePackOverlayHelper.hideVoicePackOverlay()
                            (context as? MainTabActivity)?.setCurrent(0)
                        },
                        modifier = Modifier.padding(end = 8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4A90E2)),
                        content = RecordButtonLabel.content
                    )
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
            when {
                // The splash covers the list while it loads.
                uiState.isLoading -> if (!splashVisible) CircularProgressIndicator()
                uiState.error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = uiState.error ?: "")
                    TextButton(onClick = { viewModel.reload() }) { Text("重试") }
                }
                uiState.packs.isEmpty() -> Text("暂无声音包")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(uiState.packs, key = { it.name }) { pack ->
                        Card(modifier = Modifier.fillMaxWidth().clickable { onVoicePackClick(pack.name) }) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(text = pack.name, fontSize = 18.sp)
                                Text(text = "${pack.clipCount}个音频", color = Color.Gray, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }

    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (splashUiGone && listShowing && !granted && !permissionDialogClosed) {
        AlertDialog(
            onDismissRequest = { permissionDialogClosed = true },
            title = PermissionDialogTitle.content,
            text = PermissionDialogMessage.content,
            confirmButton = {
                TextButton(
                    onClick = {
                        permissionDialogClosed = true
                        // Request code 123 is the one MainTabActivity answers for RECORD_AUDIO.
                        (context as? Activity)?.let {
                            ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.RECORD_AUDIO), 123)
                        }
                    },
                    content = PermissionAgreeLabel.content
                )
            },
            dismissButton = {
                TextButton(onClick = { permissionDialogClosed = true }, content = PermissionCancelLabel.content)
            },
            containerColor = Color.White
        )
    }
}
