/*
 * A single-line amount field that keeps digits (in any script, as ASCII) and one decimal point.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/**
 * Passes each edit through clDigits and keeps only digits and '.'. If the result has more than one
 * point, the edit is dropped and the field keeps its old value. For example, typing into "12a5"
 * reports "125", while an edit giving "1.2.3" is ignored.
 */
@Composable
fun EvtaliaMoneyTextField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier, enabled: Boolean = true) =
    OutlinedTextField(
        value = value,
        onValueChange = { text -> clDigits(text).filter { it.isDigit() || it == '.' }.let { if (it.count { c -> c == '.' } <= 1) onValueChange(it) } },
        modifier = modifier,
        enabled = enabled,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
