/*
 * Each helper reads or writes the value of one Compose state holder, so screen code can pass the
 * holders around and change them without touching them directly. onPasswordEntered launches a
 * coroutine in the caller's scope. That coroutine passes the chosen person, the entered password
 * and the saving, selection and message states to laundryPersonnelPasswordSave.
 */
package ir.evtalia.mobile

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.evtalia.mobile.auth.AuthSessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State read and write helpers for the laundry personnel screen, plus the handler
// that starts the password save coroutine.

private fun selectedPersonValue(selectedPerson: MutableState<LaundryPersonnel?>): LaundryPersonnel? = selectedPerson.value

/**
 * Passing null clears the selection; writing a MutableState makes Compose recompose whatever reads
 * it.
 */
internal fun setSelectedPersonValue(selectedPerson: MutableState<LaundryPersonnel?>, personnel: LaundryPersonnel?) {
    selectedPerson.value = personnel
}

private fun permissionPersonValue(permissionPerson: MutableState<LaundryPersonnel?>): LaundryPersonnel? = permissionPerson.value

internal fun setPermissionPersonValue(permissionPerson: MutableState<LaundryPersonnel?>, personnel: LaundryPersonnel?) {
    permissionPerson.value = personnel
}

private fun passwordSavingValue(passwordSaving: MutableState<Boolean>): Boolean = passwordSaving.value

internal fun setPasswordSavingValue(passwordSaving: MutableState<Boolean>, saving: Boolean) {
    passwordSaving.value = saving
}

private fun actionMessageValue(actionMessage: MutableState<String?>): String? = actionMessage.value

internal fun setActionMessageValue(actionMessage: MutableState<String?>, message: String?) {
    actionMessage.value = message
}

private fun personnelValue(personnel: MutableState<List<LaundryPersonnel>>): List<LaundryPersonnel> = personnel.value

/**
 * The new list replaces the old one whole, so readers only see a changed value when a different
 * list is assigned.
 */
private fun setPersonnelValue(personnel: MutableState<List<LaundryPersonnel>>, list: List<LaundryPersonnel>) {
    personnel.value = list
}

private fun isLoadingValue(isLoading: MutableState<Boolean>): Boolean = isLoading.value

private fun setIsLoadingValue(isLoading: MutableState<Boolean>, loading: Boolean) {
    isLoading.value = loading
}

private fun errorValue(error: MutableState<String?>): String? = error.value

private fun setErrorValue(error: MutableState<String?>, message: String?) {
    error.value = message
}

/**
 * The retry key is a MutableIntState, so it is read and written through intValue, which avoids
 * boxing the Int.
 */
private fun retryKeyValue(retryKey: MutableIntState): Int = retryKey.intValue

private fun setRetryKeyValue(retryKey: MutableIntState, key: Int) {
    retryKey.intValue = key
}

/**
 * Returns as soon as the coroutine is launched, without waiting for the save to finish.
 */
private fun onPasswordEntered(
    scope: CoroutineScope,
    context: Context?,
    customerCode: String,
    person: LaundryPersonnel,
    passwordSaving: MutableState<Boolean>,
    sessionStore: AuthSessionStore,
    selectedPerson: MutableState<LaundryPersonnel?>,
    actionMessage: MutableState<String?>,
    password: String,
) {
    // The save runs inside the caller's scope, so cancelling that scope also cancels the save.
    scope.launch {
        laundryPersonnelPasswordSave(
            context = context,
            customerCode = customerCode,
            person = person,
            password = password,
            passwordSaving = passwordSaving,
            sessionStore = sessionStore,
            selectedPerson = selectedPerson,
            actionMessage = actionMessage,
        )
    }
}
