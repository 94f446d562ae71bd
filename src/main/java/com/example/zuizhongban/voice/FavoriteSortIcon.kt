package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 排序图标
 */
internal val favoriteSortIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Sort,
        contentDescription = "排序",
        tint = Color.White
    )
}
