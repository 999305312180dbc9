package ir.evtalia.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.evtalia.mobile.auth.AuthSessionStore
import java.util.concurrent.CancellationException

// Colour constants and the personnel screen, which loads the personnel list of a customer
// and lays out its loading, error, empty and list states together with the dialogs.
private val PersonnelNavy = Color(0xFF123F6C)
private val PersonnelOrange = Color(0xFFFF8C00)
private val PersonnelBackground = Color(0xFFF5F7FA)

@Composable
fun LaundryPersonnelScreen(
    customerCode: String,
    onBack: () -> Unit
) {
    // The application context is used for both the fetch and the session store, so the remembered
    // store does not hold onto the activity, which can be recreated.
    val appContext = LocalContext.current.applicationContext
    // Keyed on the application context, so the same store instance is reused across recompositions
    // and is passed to both dialogs and to savePassword.
    val sessionStore = remember(appContext) { AuthSessionStore(appContext) }
    // The scope belongs to this composition and is handed to savePassword when the password dialog
    // confirms.
    val scope = rememberCoroutineScope()
    // The state holders keyed on customerCode are rebuilt when the customer changes, which resets
    // the selection, list, loading flag, error and retry counter for the new customer.
    var selectedPerson = remember(customerCode) { mutableStateOf<LaundryPersonnel?>(null) }
    var permissionPerson = remember(customerCode) { mutableStateOf<LaundryPersonnel?>(null) }
    // passwordSaving and actionMessage have no key, so they survive a change of customerCode.
    var passwordSaving = remember { mutableStateOf(false) }
    var actionMessage = remember { mutableStateOf<String?>(null) }
    var personnel = remember(customerCode) { mutableStateOf<List<LaundryPersonnel>>(emptyList()) }
    var isLoading = remember(customerCode) { mutableStateOf(true) }
    var error = remember(customerCode) { mutableStateOf<String?>(null) }
    // The counter has no meaning of its own; bumping it changes the effect key below, which forces
    // a reload.
    var retryKey = remember(customerCode) { mutableIntStateOf(0) }
    // The effect restarts whenever customerCode or retryKey changes, and the running fetch is
    // cancelled first; for example, a retry moves the key from 0 to 1 and starts a fresh load.
    LaunchedEffect(customerCode, retryKey.intValue) {
        isLoading.value = true
        error.value = null
        // The old list is cleared before fetching so that a reload never shows the previous
        // customer's rows behind the spinner.
        personnel.value = emptyList()
        try {
            personnel.value = fetchLaundryPersonnel(appContext, customerCode)
        } catch (error: CancellationException) {
            throw error
        } catch (exception: Exception) {
            // This assigns the outer error state, not the caught exception; a null exception
            // message falls back to the fixed text.
            error.value = exception.message
                ?: "خطا در دریافت اطلاعات پیک‌ها"
        } finally {
            // The flag is cleared in every outcome, including cancellation, and the next effect
            // run sets it back to true.
            isLoading.value = false
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                shape = RoundedCornerShape(16.dp),
                color = PersonnelNavy,
                border = BorderStroke(1.5.dp, PersonnelOrange),
                shadowElevation = 3.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "لیست پرسنل مجموعه",
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "کد مجموعه: $customerCode",
                        color = Color(0xFFFFD5A0),
                        fontSize = 11.sp
                    )
                }
            }
            EvtaliaBackButton(onBack)
        }
        Spacer(Modifier.height(16.dp))
        // The branches are checked in order: the spinner wins while loading, then the error, then
        // the empty notice, and only a successful non-empty load reaches the list.
        when {
            isLoading.value -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = PersonnelOrange)
            }

            error.value != null -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // orEmpty only satisfies the nullable type, because this branch runs only when
                // error is non-null.
                Text(error.value.orEmpty(), color = Color.Red, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                // Retrying just increments the key; the effect then clears the error and shows the
                // spinner again.
                Button(onClick = {
                    retryKey.intValue++
                }, colors = ButtonDefaults.buttonColors(containerColor = PersonnelNavy)) {
                    Text("تلاش دوباره")
                }
            }

            // This branch is reached only after a load that finished without an error and returned
            // no rows.
            personnel.value.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text("پیکی برای این مجموعه ثبت نشده است.", color = PersonnelNavy)
            }

            else -> {
                // For example, 5 people of whom 3 have isActive set produce the header counts 5
                // and 3.
                val activePersonnel = personnel.value.count { it.isActive }
                Text(
                    text = "تعداد پرسنل: ${personnel.value.size} | فعال: $activePersonnel",
                    color = PersonnelNavy,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(12.dp))
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                    contentPadding = PaddingValues(bottom = 20.dp)
                ) {
                    // localDriverId serves as the lazy list key, so it must be unique across the
                    // list, and each row keeps its item state when rows reorder after a reload.
                    items(personnel.value, key = { it.localDriverId }) { person ->
                        LaundryPersonnelItem(
                            person = person,
                            selectedPerson = selectedPerson,
                            permissionPerson = permissionPerson,
                            actionMessage = actionMessage
                        )
                    }
                }
            }
        }
    }
    // The dialogs are drawn after the Column so they appear above the list, and each one is driven
    // only by whether its state holder is non-null.
    permissionPerson.value?.let { person ->
        CourierPermissionsDialog(
            person = person,
            customerCode = customerCode,
            sessionStore = sessionStore,
            onDismiss = { permissionPerson.value = null },
            onSaved = {
                permissionPerson.value = null
                retryKey.intValue += 1
                actionMessage.value = "دسترسی‌های ${person.fullName} با موفقیت ذخیره شد."
            }
        )
    }
    // savePassword receives the state holders themselves, so it can update the saving flag, the
    // selection and the message from its coroutine.
    selectedPerson.value?.let { person ->
        InitialPasswordDialog(
            person = person,
            saving = passwordSaving.value,
            onDismiss = { if (!passwordSaving.value) selectedPerson.value = null },
            onConfirm = { password ->
                savePassword(
                    scope = scope,
                    context = appContext,
                    customerCode = customerCode,
                    person = person,
                    passwordSaving = passwordSaving,
                    sessionStore = sessionStore,
                    selectedPerson = selectedPerson,
                    actionMessage = actionMessage,
                    password = password
                )
            }
        )
    }
    // A single message dialog serves both the permission and password flows; any non-null
    // actionMessage shows it.
    if (actionMessage.value != null) {
        AlertDialog(
            onDismissRequest = { if (!passwordSaving.value) actionMessage.value = null },
            confirmButton = {
                TextButton(onClick = { actionMessage.value = null }) { Text("باشه") }
            },
            title = { Text("پیام مجموعه") },
            text = { Text(actionMessage.value.orEmpty()) }
        )
    }
}
