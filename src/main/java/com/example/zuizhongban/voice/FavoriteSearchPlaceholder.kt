package com.example.zuizhongban.voice

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 搜索框占位文字
 */
internal val favoriteSearchPlaceholder: @Composable () -> Unit = {
    Text(
        text = "搜索收藏的音频...",
        color = Color.Gray
    )
}
