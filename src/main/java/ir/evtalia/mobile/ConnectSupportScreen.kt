/*
 * The support tickets of one business through ConnectApi: the list (TicketListItem rows), a ticket
 * with its messages and a reply box, and a new ticket. The business's tenant is resolved from its
 * customer code first; jwt is the manager's or the person's token.
 */
package ir.evtalia.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.evtalia.mobile.connect.ConnectApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** A ticket card's tap: opens that ticket. */
internal class ConnectTicketOpenAction(private val ticket: ConnectApi.Ticket, private val opened: MutableState<ConnectApi.Ticket?>) : () -> Unit {
    /**
     * Writing the ticket into the shared state switches ConnectSupportScreen to that ticket's view
     * and starts loading its messages.
     */
    override fun invoke() {
        opened.value = ticket
    }
}

/** The body of a ticket card: subject, number and status. */
@Composable
internal fun ConnectTicketCardContent(ticket: ConnectApi.Ticket) {
    // The status is shown as the server sends it, next to the ticket number.
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(ticket.subject, color = BrandNavy, fontWeight = FontWeight.Bold)
        Text("تیکت ${ticket.number} · ${ticket.status}", color = Color.DarkGray, fontSize = 12.sp)
    }
}

/**
 * The view is chosen from state in this order: the new-ticket form while composing, the open
 * ticket's messages, then the ticket list.
 */
@Composable
fun ConnectSupportScreen(customerCode: String, jwt: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // One ConnectApi per context, reused for every call on this screen.
    val api = remember(context) { ConnectApi(context) }
    val scope = rememberCoroutineScope()
    // The resolved tenant is cached per customer code, so reloads and new tickets skip resolving
    // it again, and another business starts from null.
    var tenantId by remember(customerCode) { mutableStateOf<Long?>(null) }
    var tickets by remember(customerCode) { mutableStateOf<List<ConnectApi.Ticket>>(emptyList()) }
    // Keyed on the customer code, so switching business closes any open ticket.
    val opened = remember(customerCode) { mutableStateOf<ConnectApi.Ticket?>(null) }
    // Not keyed, so it keeps the last ticket's messages until the next load for the open ticket
    // replaces them.
    var messages by remember { mutableStateOf<List<ConnectApi.Message>>(emptyList()) }
    var composing by remember { mutableStateOf(false) }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Both load effects key on it, so one increment refreshes the list and the open ticket's
    // messages.
    var reload by remember { mutableIntStateOf(0) }

    /** Runs one call, showing its failure as the error line. */
    fun run(block: suspend () -> Unit) {
        // The old error is cleared before the call starts, so a retry hides a stale message at
        // once.
        error = null
        // The call runs in the screen's coroutine scope rather than the calling effect's, so a
        // change of effect key does not cancel a call already started.
        scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // Every failure, including a missing tenant from checkNotNull, lands in the one
                // error line above the current view.
                error = failure.message ?: "ارتباط با پشتیبانی برقرار نشد."
            }
        }
    }

    // Reruns for another customer code or after any reload.
    LaunchedEffect(customerCode, reload) {
        run {
            // The tenant is resolved only while none is cached, and it is stored before the ticket
            // list is requested.
            val tenant = tenantId ?: api.resolveTenant(jwt, customerCode).also { tenantId = it }
            tickets = api.tickets(jwt, tenant, null)
        }
    }
    val ticket = opened.value
    // Keyed on the open ticket's id and reload, so a reply's reload refreshes the messages; with
    // no ticket open nothing is fetched.
    LaunchedEffect(ticket?.id, reload) {
        if (ticket != null) run {
            messages = api.messages(jwt, ticket.id)
            // Marks the ticket read up to its newest message; an empty thread makes no markRead
            // call.
            messages.lastOrNull()?.let { api.markRead(jwt, ticket.id, it.id) }
        }
    }

    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row {
            // From a ticket or the form, back returns to the list and clears both; only from the
            // list does it leave the screen.
            EvtaliaBackButton(onBack = { if (ticket != null || composing) { opened.value = null; composing = false } else onBack() })
            Text(ticket?.subject ?: if (composing) "تیکت جدید" else "پشتیبانی", color = BrandNavy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        error?.let { Text(it, color = BrandRed) }
        when {
            composing -> {
                OutlinedTextField(subject, { subject = it }, label = { Text("موضوع") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(body, { body = it }, label = { Text("شرح درخواست") }, modifier = Modifier.fillMaxWidth())
                // Subject is checked before body, so with both blank only the subject error shows
                // and nothing is sent.
                Button(onClick = {
                    when {
                        subject.isBlank() -> error = "موضوع تیکت را وارد کنید."
                        body.isBlank() -> error = "شرح درخواست را وارد کنید."
                        else -> run {
                            // Trimmed texts are sent under the fixed category "Support"; with no
                            // tenant resolved, checkNotNull throws its message, which run shows as
                            // the error.
                            api.create(jwt, checkNotNull(tenantId) { "مجموعه در پشتیبانی یافت نشد." }, "Support", subject.trim(), body.trim())
                            // After the ticket is created, the form is emptied and closed, and
                            // reload refetches the list so the new ticket appears.
                            subject = ""; body = ""; composing = false; reload++
                        }
                    }
                }) { Text("ثبت تیکت") }
            }
            ticket != null -> {
                // The weight lets the messages take the space left above the reply box.
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(messages, key = { it.id }) { message ->
                        Card(colors = CardDefaults.cardColors(if (message.isMine) Color(0xFFE8F0FA) else Color.White)) {
                            Column(Modifier.padding(10.dp)) {
                                // A blank sender name falls back to a label chosen by whether the
                                // message is the user's own.
                                Text(message.senderDisplayName.ifBlank { if (message.isMine) "شما" else "پشتیبانی" }, color = BrandOrange, fontSize = 11.sp)
                                Text(message.body)
                            }
                        }
                    }
                }
                // The reply shares the body state with the new-ticket form.
                OutlinedTextField(body, { body = it }, label = { Text("پاسخ") }, modifier = Modifier.fillMaxWidth())
                Button(onClick = {
                    if (body.isBlank()) error = "متن پاسخ را وارد کنید." else run { api.reply(jwt, ticket.id, body.trim()); body = ""; reload++ }
                }) { Text("ارسال پاسخ") }
            }
            else -> {
                // Opening the form clears body, which the reply box may have filled, but keeps a
                // subject typed earlier.
                OutlinedButton(onClick = { composing = true; body = "" }, modifier = Modifier.fillMaxWidth()) { Text("تیکت جدید") }
                // The empty note shows only without an error, so a failed load shows its error
                // rather than claiming there are no tickets.
                if (tickets.isEmpty() && error == null) Text("تیکتی برای این مجموعه ثبت نشده است.", color = Color.Gray)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by ticket id, so a reload that reorders the list keeps each
                    // row with its ticket.
                    items(tickets.size, key = { tickets[it].id }) { index -> TicketListItem(tickets, index, opened) }
                }
            }
        }
    }
}
