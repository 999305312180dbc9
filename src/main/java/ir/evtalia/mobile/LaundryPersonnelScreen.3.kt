/*
 * Shows a modal dialog for one laundry personnel record that collects an initial password and its
 * confirmation, then passes the password to a save callback from the caller. The caller owns the
 * isSaving flag. While it is true, the text fields, both buttons and outside dismissal are
 * disabled, and the confirm button shows a spinner.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * After saving, the dialog neither closes nor clears itself, so hiding it is left to the caller.
 */
@Composable
private fun InitialPasswordDialog(
    person: LaundryPersonnel, isSaving: Boolean, onDismiss: () -> Unit, onSave: (String) -> Unit
) {
    // Keying remember on localDriverId resets both fields to empty when the dialog is shown for a
    // different person, so input typed for one record never carries over to another.
    var password by remember(person.localDriverId) { mutableStateOf("") }
    var confirmation by remember(person.localDriverId) { mutableStateOf("") }
    // Password must be 5..128 chars, carry no surrounding whitespace and match its confirmation
    val isValid = password.length in 5..128 && password == password.trim() && password == confirmation
    // The isSaving guard is needed here because back presses and outside taps bypass the disabled
    // dismiss button.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        title = { Text("ایجاد رمز اولیه", fontSize = 14.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A blank or whitespace-only name falls back to a numbered label, so id 7 shows
                // the label ending in 7.
                Text(person.fullName.ifBlank { "پرسنل شماره ${person.localDriverId}" })
                Text("رمز باید حداقل 5 کاراکتر باشد. پس از تأیید موبایل، پرسنل باید آن را تغییر دهد.", fontSize = 12.sp)
                OutlinedTextField(
                    value = password, onValueChange = { password = it }, enabled = !isSaving,
                    label = { Text("رمز اولیه") }, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true
                )
                OutlinedTextField(
                    value = confirmation, onValueChange = { confirmation = it }, enabled = !isSaving,
                    label = { Text("تکرار رمز") }, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true
                )
                // The warning waits until the confirmation has input, so an untouched second field
                // shows no error. Save eligibility still comes from isValid.
                if (confirmation.isNotEmpty() && password != confirmation) {
                    Text("رمزها یکسان نیستند.", color = Color.Red, fontSize = 11.sp)
                }
            }
        },
        confirmButton = {
            Button(onClick = { onSave(password) }, enabled = isValid && !isSaving) {
                if (isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                } else Text("ذخیره رمز", fontSize = 12.sp)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSaving) { Text("انصراف", fontSize = 12.sp) } }
    )
}
