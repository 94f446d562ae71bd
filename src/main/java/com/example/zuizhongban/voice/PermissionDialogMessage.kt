package com.example.zuizhongban.voice

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object PermissionDialogMessage {
    /**
     * A 20sp lineHeight over 14sp text gives this long message roughly 1.43× line spacing.
     */
    val content: @Composable () -> Unit = {
        Text(
            text = "您现在使用语音包，需要申请录音、内部存储等权限，请点击同意授予权限。",
            color = Color(0xFF666666),
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }
}
