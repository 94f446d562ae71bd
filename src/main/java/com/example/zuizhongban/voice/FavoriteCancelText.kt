package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * 取消按钮文字
 */
internal val favoriteCancelText: @Composable RowScope.() -> Unit = {
    Text(
        text = "取消",
        color = Color.Gray,
        fontSize = 12.sp
    )
}
