package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 重试按钮文字
 */
internal val favoriteRetryText: @Composable RowScope.() -> Unit = {
    Text(
        text = "重试",
        color = Color.Black
    )
}
