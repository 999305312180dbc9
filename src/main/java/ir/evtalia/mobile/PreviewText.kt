package ir.evtalia.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// نمایشگر پیش‌نمایش قالب پیام نمونه.
@Composable
fun PreviewText(preview: String) { Text(preview, Modifier.fillMaxWidth().padding(8.dp), color = ClNavy, fontSize = 13.sp) }
