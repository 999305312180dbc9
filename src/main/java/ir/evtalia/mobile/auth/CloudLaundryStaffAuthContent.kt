/*
 * Renders the staff sign-in screen as one scrolling column with three exclusive stages, chosen
 * purely from shared state: credential entry while no challenge is held, one-time-code plus
 * new-password entry once a challenge string is set, and a confirmation once verification
 * succeeds. The composable owns no state; it reads the caller's MutableState holders to decide
 * what to draw and hands them to reset, requestChallenge and changePassword, which do the writing.
 * Network work runs through runRequest with the caller's scope, busy flag and error holder, and
 * the busy flag gates every button. The notice, progress spinner, error text and back button
 * appear beneath every stage.
 */
package ir.evtalia.mobile.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.evtalia.mobile.EvtaliaNotification
import ir.evtalia.mobile.EvtaliaNotificationMessage
import ir.evtalia.mobile.network.EvtaliaApiClient

import kotlinx.coroutines.CoroutineScope

/**
 * Each field arrives as its own MutableState, so the caller decides how long it lives, and any
 * other code holding the same holders sees every write made from here.
 */
@Composable
private fun StaffAuthContent(
    navy: Color,
    onBack: () -> Unit,
    noticeState: MutableState<EvtaliaNotificationMessage?>,
    verifiedState: MutableState<Boolean>,
    challengeState: MutableState<String>,
    otpState: MutableState<String>,
    newPasswordState: MutableState<String>,
    confirmState: MutableState<String>,
    deadlineState: MutableState<Long>,
    remainingState: MutableState<Long>,
    errorState: MutableState<String>,
    passwordState: MutableState<String>,
    sessionTokenState: MutableState<String>,
    sessionDeviceState: MutableState<String>,
    companyState: MutableState<String>,
    busyState: MutableState<Boolean>,
    mobileState: MutableState<String>,
    client: EvtaliaApiClient,
    scope: CoroutineScope,
) {
    // safeDrawingPadding and imePadding come before verticalScroll, so the scrollable area shrinks
    // away from system bars and the keyboard and lower fields can still be scrolled into view; the
    // trailing 24.dp padding becomes inner padding of the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("بی‌نظیر", color = navy, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text(
            "ورود پرسنل خشکشویی اندرویدی",
            color = navy,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            "ورود امن پرسنل؛ امکانات مطابق مجوز مدیر در دسترس است.",
            color = Color.DarkGray,
            textAlign = TextAlign.Center
        )
        // The notice shows in every stage, and dismissing it writes null back into the shared
        // holder.
        EvtaliaNotification(
            message = noticeState.value,
            onDismiss = { noticeState.value = null }
        )
        // Verified is tested first, so it wins even if a challenge string is still set; an empty
        // challenge selects credential entry, and anything else selects the code stage.
        if (verifiedState.value) {
            Text("رمز شخصی تأیید شد.", color = navy, fontWeight = FontWeight.Bold)
            Text("ورود عملیاتی پس از تکمیل کنترل دسترسی فعال خواهد شد.", textAlign = TextAlign.Center)
            // The reset call does not receive company or mobile, so those two holders keep their
            // values for the next attempt.
            Button(
                onClick = {
                    reset(
                        challengeState = challengeState,
                        otpState = otpState,
                        newPasswordState = newPasswordState,
                        confirmState = confirmState,
                        deadlineState = deadlineState,
                        remainingState = remainingState,
                        errorState = errorState,
                        passwordState = passwordState,
                        verifiedState = verifiedState,
                        sessionTokenState = sessionTokenState,
                        sessionDeviceState = sessionDeviceState
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                content = resetButtonContent
            )
        } else if (challengeState.value.isEmpty()) {
            // Forces left-to-right layout for the credential inputs whatever the surrounding
            // direction, so the code, number and password fields lay out the same way every time.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                CredentialFields(
                    companyState = companyState,
                    busyState = busyState,
                    mobileState = mobileState,
                    passwordState = passwordState
                )
            }
            // Six-character company code and an 11-digit mobile number starting with 09
            val canRequest =
                !busyState.value && companyState.value.length == 6 &&
                        Regex("09[0-9]{9}").matches(mobileState.value) &&
                        passwordState.value.isNotEmpty()
            // Stays disabled until canRequest holds. An 11-digit value beginning 09 passes; a
            // 10-digit value or one with a leading country code fails, because matches needs the
            // whole string to fit the pattern.
            Button(
                onClick = {
                    runRequest(scope, busyState, errorState) {
                        // The holders for challenge, countdown, notice, session, verification and
                        // error are passed so the request can move the screen forward, and a
                        // non-empty challenge is what switches it to the code stage.
                        requestChallenge(
                            companyState = companyState,
                            mobileState = mobileState,
                            passwordState = passwordState,
                            client = client,
                            challengeState = challengeState,
                            remainingState = remainingState,
                            deadlineState = deadlineState,
                            noticeState = noticeState,
                            sessionDeviceState = sessionDeviceState,
                            sessionTokenState = sessionTokenState,
                            verifiedState = verifiedState,
                            errorState = errorState
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canRequest,
                colors = ButtonDefaults.buttonColors(containerColor = navy),
                content = requestCodeButtonContent
            )
        } else {
            // The value is treated as seconds: 125 gives 125 / 60 = 2 and 125 % 60 = 5, padded to
            // "2:05". Zero or below shows the expired message instead. Nothing here rewrites it,
            // so the display changes only when other code updates remainingState.
            val remaining = remainingState.value
            val status = if (remaining > 0) {
                "اعتبار کد: ${remaining / 60}:${(remaining % 60).toString().padStart(2, '0')}"
            } else {
                "اعتبار کد پایان یافته است."
            }
            Text(status, color = navy)
            // Left-to-right for the code and password inputs, as in the credential stage.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                PasswordChangeFields(
                    otpState = otpState,
                    busyState = busyState,
                    newPasswordState = newPasswordState,
                    confirmState = confirmState
                )
            }
            Text("رمز شخصی حداقل ۸ کاراکتر و متفاوت از رمز اولیه باشد.")
            // Needs an unexpired code, a 6-character code, and a new password of at least 8
            // characters that equals its own trim and matches the confirmation. For example,
            // "secret12 " fails despite its 9 characters because trimming drops the trailing
            // space, and "secret12" with confirmation "secret13" fails the equality check.
            val canVerify =
                !busyState.value && remaining > 0 && otpState.value.length == 6 &&
                        newPasswordState.value.length >= 8 &&
                        newPasswordState.value == newPasswordState.value.trim() &&
                        newPasswordState.value == confirmState.value
            Button(
                onClick = {
                    runRequest(scope, busyState, errorState) {
                        // Receives company and mobile alongside the challenge and code, plus every
                        // holder reset clears and the notice, so a result can both report and
                        // return the screen to a clean stage.
                        changePassword(
                            companyState = companyState,
                            mobileState = mobileState,
                            newPasswordState = newPasswordState,
                            challengeState = challengeState,
                            otpState = otpState,
                            client = client,
                            confirmState = confirmState,
                            deadlineState = deadlineState,
                            remainingState = remainingState,
                            errorState = errorState,
                            passwordState = passwordState,
                            verifiedState = verifiedState,
                            sessionTokenState = sessionTokenState,
                            sessionDeviceState = sessionDeviceState,
                            noticeState = noticeState
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canVerify,
                colors = ButtonDefaults.buttonColors(containerColor = navy),
                content = changePasswordButtonContent
            )
            // Cancelling clears the challenge through reset, which puts the screen back on
            // credential entry; like the back button, it is disabled while a request is busy.
            OutlinedButton(
                onClick = {
                    reset(
                        challengeState = challengeState,
                        otpState = otpState,
                        newPasswordState = newPasswordState,
                        confirmState = confirmState,
                        deadlineState = deadlineState,
                        remainingState = remainingState,
                        errorState = errorState,
                        passwordState = passwordState,
                        verifiedState = verifiedState,
                        sessionTokenState = sessionTokenState,
                        sessionDeviceState = sessionDeviceState
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busyState.value,
                content = cancelButtonContent
            )
        }
        // The spinner is drawn under whichever stage is active for as long as the busy flag is
        // set.
        if (busyState.value) {
            CircularProgressIndicator()
        }
        // isNotBlank means an error holding only whitespace draws nothing.
        if (errorState.value.isNotBlank()) {
            Text(
                text = errorState.value,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center
            )
        }
        // Clears the same holders as the other reset calls before leaving via onBack, so coming
        // back starts at credential entry, with company and mobile left untouched.
        TextButton(
            onClick = {
                reset(
                    challengeState = challengeState,
                    otpState = otpState,
                    newPasswordState = newPasswordState,
                    confirmState = confirmState,
                    deadlineState = deadlineState,
                    remainingState = remainingState,
                    errorState = errorState,
                    passwordState = passwordState,
                    verifiedState = verifiedState,
                    sessionTokenState = sessionTokenState,
                    sessionDeviceState = sessionDeviceState
                )
                onBack()
            },
            enabled = !busyState.value,
            content = backButtonContent
        )
    }
}
