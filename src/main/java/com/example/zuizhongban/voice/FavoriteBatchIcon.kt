package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 批量操作图标
 */
internal val favoriteBatchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Checklist,
        contentDescription = "批量操作",
        tint = Color.White
    )
}
