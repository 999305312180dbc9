/*
 * Shows the inputs for setting a new personal password: a verification code and two password
 * fields. All of them write to state the caller owns and are disabled while busy.value is true.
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
internal fun NewPasswordFieldsContent(
    otp: MutableState<String>,
    busy: MutableState<Boolean>,
    newPassword: MutableState<String>,
    confirm: MutableState<String>
) {
    // The code is passed through digits with a limit of 6, the same as the subscription code
    // field.
    OutlinedTextField(
        otp.value,
        { otp.value = digits(it, 6) },
        Modifier.fillMaxWidth(),
        !busy.value,
        label = { Text("کد تأیید") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
    // Both password fields filter input through passwordDigits and then cut it to 128 characters,
    // so new and confirm values are shaped the same way.
    StaffPasswordField(
        newPassword.value,
        { newPassword.value = passwordDigits(it).take(128) },
        "رمز شخصی جدید",
        !busy.value
    )
    StaffPasswordField(
        confirm.value,
        { confirm.value = passwordDigits(it).take(128) },
        "تکرار رمز شخصی",
        !busy.value
    )
}
