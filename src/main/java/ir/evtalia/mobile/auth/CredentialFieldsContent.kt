/*
 * Shows the sign-in inputs for subscription code, mobile number and password. Each field reads
 * from and writes to a MutableState that the caller owns. Every field is disabled while busy.value
 * is true, so no edits land while a request is running.
 */
package ir.evtalia.mobile.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun CredentialFieldsContent(
    company: MutableState<String>,
    busy: MutableState<Boolean>,
    mobile: MutableState<String>,
    password: MutableState<String>
) {
    // Each edit goes through digits with a limit of 6 before it is stored. The Number keyboard
    // type is only a hint, and the filter is what actually bounds the value.
    OutlinedTextField(
        company.value,
        { company.value = digits(it, 6) },
        Modifier.fillMaxWidth(),
        !busy.value,
        label = { Text("کد اشتراک") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
    // Same pattern as the code field, but the limit is 11. The Phone keyboard type is again only a
    // hint.
    OutlinedTextField(
        mobile.value,
        { mobile.value = digits(it, 11) },
        Modifier.fillMaxWidth(),
        !busy.value,
        label = { Text("شماره موبایل") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
    )
    // The password is stored as typed and only cut to 128 characters. Unlike the new-password
    // fields, it is not passed through passwordDigits.
    StaffPasswordField(
        password.value,
        { password.value = it.take(128) },
        "رمز اولیه یا شخصی",
        !busy.value
    )
}
