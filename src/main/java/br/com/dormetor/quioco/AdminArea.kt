/*
 * Builds the technician area: a PIN dialog that guards entry, and a scrolling screen of cards for
 * store settings, the Mercado Pago token, the card terminal, the license, the online dashboard,
 * changing the PIN and a printer test. AdminGate either creates the first PIN through NewPinForm
 * or checks the typed PIN with AdminLock, and calls onOpen when it passes. Each card keeps its
 * form text in remembered state and hands it to KioskViewModel methods. Suspending calls run in
 * the screen's coroutine scope, and the text they return is shown under the buttons. Section,
 * Field, PinField and Choices give every card the same layout and keyboard types.
 */
package br.com.dormetor.quioco

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.json.JSONObject

/** O PIN da área técnica: cria o primeiro PIN ou confere o guardado. */
@Composable
fun AdminGate(viewModel: KioskViewModel, onOpen: () -> Unit, onDismiss: () -> Unit) {
    val lock = viewModel.adminLock
    // Read once at first composition, so the dialog never switches from create mode to check mode
    // while it is open. Instead, NewPinForm calls onOpen right after saving.
    val creating = remember { !lock.isSet }
    // Held only while the dialog is in the composition. It is emptied after every check, right or
    // wrong.
    var pin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // Turning off the platform default width lets the card size itself.
    Dialog(onDismissRequest = onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Card {
            Column(Modifier.padding(kd(24)), verticalArrangement = Arrangement.spacedBy(kd(12))) {
                Text("Área técnica", fontSize = ks(28), fontWeight = FontWeight.Bold)
                if (creating) {
                    Text("Crie o PIN que vai proteger a área técnica.")
                    // Saving the first PIN also opens the area at once, with no second entry.
                    NewPinForm(lock, "Criar PIN", onOpen)
                } else {
                    PinField("PIN", pin) { pin = it }
                    // The check result sets message. Ok clears it and calls onOpen through also.
                    // Wrong shows the tries left. Locked shows the wait formatted by
                    // AdminLock.duration.
                    Button(onClick = {
                        message = when (val r = lock.check(pin)) {
                            AdminLock.Result.Ok -> null.also { onOpen() }
                            is AdminLock.Result.Wrong -> "PIN errado. Restam ${r.triesLeft} tentativa(s)."
                            is AdminLock.Result.Locked ->
                                "Muitas tentativas erradas. Aguarde ${AdminLock.duration(r.seconds)}."
                        }
                        pin = ""
                    }) { Text("Entrar") }
                    // The error stays visible until the next press or until the dialog leaves.
                    message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
                // Both this button and a dismiss request from the dialog go to onDismiss.
                TextButton(onClick = onDismiss) { Text("Cancelar") }
            }
        }
    }
}

/** A área técnica: configurações, Mercado Pago, maquininha, licença, painel, PIN e impressora. */
@Composable
fun AdminScreen(viewModel: KioskViewModel, onClose: () -> Unit) {
    // Tied to this screen's composition, so the coroutines launched below for the connection test,
    // terminal search and terminal choice are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(kd(24)),
        verticalArrangement = Arrangement.spacedBy(kd(16)),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Área técnica", Modifier.weight(1f), fontSize = ks(40), fontWeight = FontWeight.Bold)
            Button(onClick = onClose) { Text("Fechar") }
        }
        // Only in the FREE edition does the upgrade card appear above the settings.
        if (Edition.FREE) UpgradeCard()
        SettingsSection(viewModel)

        Section("Mercado Pago") {
            var token by remember { mutableStateOf("") }
            var answer by remember { mutableStateOf<String?>(null) }
            // Only a suffix of the saved token is ever shown. A null suffix means no token, and it
            // also disables the remove button.
            val suffix = viewModel.tokenSuffix
            Text(if (suffix != null) "Token salvo: …$suffix" else "Nenhum token salvo.")
            Field("Access Token", token) { token = it }
            AdaptiveRow(kd(12)) {
                // The field is emptied right after saveToken, so the typed token does not stay on
                // screen.
                Button(onClick = { viewModel.saveToken(token); token = "" }) { Text("Salvar token") }
                OutlinedButton(onClick = { viewModel.removeToken() }, enabled = suffix != null) { Text("Remover token") }
                // testConnection suspends, and its returned text replaces answer when it finishes.
                OutlinedButton(onClick = { scope.launch { answer = viewModel.testConnection() } }) {
                    Text("Testar conexão")
                }
            }
            answer?.let { Text(it) }
        }

        Section("Maquininha de cartão (Point)") {
            // Keeps the last search result. It drives one button per terminal further down.
            var found by remember { mutableStateOf(emptyList<PointService.Terminal>()) }
            var answer by remember { mutableStateOf<String?>(null) }
            Text("Maquininha associada: ${viewModel.pointTerminal ?: "nenhuma"}")
            AdaptiveRow(kd(12)) {
                Button(onClick = {
                    scope.launch {
                        val (list, error) = viewModel.findTerminals()
                        found = list
                        // An error from findTerminals wins. Otherwise the "none found" text
                        // appears only for an empty list, and a non-empty list gives null, which
                        // hides the message. Example: an empty list with a null error shows
                        // "Nenhuma maquininha encontrada.".
                        answer = error ?: "Nenhuma maquininha encontrada.".takeIf { list.isEmpty() }
                    }
                }) { Text("Buscar maquininhas") }
                // Removal passes null to useTerminal. Unlike choosing a terminal, its result is
                // not shown.
                OutlinedButton(
                    onClick = { scope.launch { viewModel.useTerminal(null) } },
                    enabled = viewModel.pointTerminal != null,
                ) { Text("Remover maquininha") }
            }
            // Each found terminal gets a button that sends its id to useTerminal and shows the
            // returned text in answer.
            found.forEach { t ->
                OutlinedButton(onClick = { scope.launch { answer = viewModel.useTerminal(t.id) } }) {
                    Text("Usar ${t.name} (${t.id})")
                }
            }
            answer?.let { Text(it) }
        }

        Section("Licença") {
            var code by remember { mutableStateOf("") }
            var answer by remember { mutableStateOf<String?>(null) }
            // The when covers each LicenseState: remaining prints for Demo, the watermark for
            // DemoOver, and dates formatted with DAY for Active and Expired.
            Text(
                when (val l = viewModel.license) {
                    is LicenseState.Demo -> "Demonstração: restam ${l.remaining} impressões."
                    LicenseState.DemoOver -> "Demonstração encerrada: as impressões saem com marca d'água."
                    is LicenseState.Active -> "Assinatura ativa até ${l.until.format(DAY)}."
                    is LicenseState.Expired -> "Assinatura vencida em ${l.on.format(DAY)}."
                },
                fontWeight = FontWeight.SemiBold,
            )
            Text("Código da loja: ${viewModel.storeCode}")
            Text("Assinatura ${LicenseCodec.PRICE_LABEL}. Fale com ${LicenseCodec.VENDOR_CONTACT}.")
            Field("Código de ativação", code) { code = it }
            // activateLicense is called directly in the click handler with the code as typed. The
            // field is not cleared.
            Button(onClick = { answer = viewModel.activateLicense(code) }) { Text("Ativar") }
            answer?.let { Text(it) }
        }

        Section("Painel online") {
            Text("Código de pareamento: ${viewModel.cloud.pairingCode}")
            Text("Endereço do painel: ${viewModel.cloud.dashboardUrl}")
            // lastSync is in epoch milliseconds, shown in the device's default time zone as day
            // and time. Null shows "nunca".
            val last = viewModel.lastSync?.let { DAY_TIME.format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())) }
            Text("Última sincronização: ${last ?: "nunca"}")
            viewModel.syncError?.let { Text("Erro: $it", color = MaterialTheme.colorScheme.error) }
            // Nothing is returned here. The outcome shows up through lastSync and syncError when
            // the view model updates them.
            Button(onClick = { viewModel.syncNow() }) { Text("Sincronizar agora") }
        }

        // onSaved does nothing here, so the card stays and shows the saved message.
        Section("Trocar PIN") { NewPinForm(viewModel.adminLock, "Salvar PIN") {} }

        Section("Impressora") {
            Button(onClick = { viewModel.printTestPage() }) { Text("Página de teste") }
        }
    }
}

/** As configurações da loja; salvar passa pelas mesmas regras das configurações do painel. */
@Composable
private fun SettingsSection(viewModel: KioskViewModel) = Section("Configurações") {
    val s = viewModel.settings
    // Counts presses of the save button. It is part of the key below and also turns on the saved
    // message.
    var saves by remember { mutableIntStateOf(0) }
    // Recomeça dos valores guardados depois de salvar, então um valor recusado volta ao anterior.
    key(s, saves) {
        var name by remember { mutableStateOf(s.kioskName) }
        // The stored cents are shown as reais with a comma and two-digit cents, e.g. 150 becomes
        // "1,50".
        var price by remember { mutableStateOf("%d,%02d".format(s.pricePerPageCents / 100, s.pricePerPageCents % 100)) }
        var copies by remember { mutableStateOf("${s.maxCopies}") }
        var items by remember { mutableStateOf("${s.maxItems}") }
        var idle by remember { mutableIntStateOf(s.idleTimeoutSeconds) }
        var payTimeout by remember { mutableIntStateOf(s.paymentTimeoutSeconds) }
        var email by remember { mutableStateOf(s.payerEmail) }
        var wifi by remember { mutableStateOf(s.wifiName) }
        var password by remember { mutableStateOf(s.wifiPassword) }
        Field("Nome do quiosque", name) { name = it }
        Field("Preço por página (R$)", price, KeyboardType.Decimal) { price = it }
        Field("Máximo de cópias (1 a 50)", copies, KeyboardType.Number) { copies = it }
        Field("Máximo de itens (1 a 50)", items, KeyboardType.Number) { items = it }
        // Idle and payment times come from fixed chips rather than typed text. A stored value that
        // is not in the list leaves no chip selected.
        Choices("Voltar ao início sem uso após", listOf(30, 60, 90, 120, 300), idle) { idle = it }
        Choices("Tempo para pagar", listOf(120, 180, 300, 600), payTimeout) { payTimeout = it }
        Field("E-mail do pagador (Pix)", email, KeyboardType.Email) { email = it }
        Field("Nome do Wi-Fi da loja", wifi) { wifi = it }
        Field("Senha do Wi-Fi", password) { password = it }
        // The form uses the same JSON keys as the dashboard and goes through applyRemote. The
        // price has its comma turned into a dot and is scaled to rounded cents, e.g. "2,5" becomes
        // 250. An unparsable price or count yields null, and org.json's put with a null value
        // leaves that key out of the form.
        Button(onClick = {
            val form = JSONObject()
                .put("kioskName", name)
                .put("pricePerPageCents", price.replace(',', '.').toDoubleOrNull()?.let { (it * 100).roundToInt() })
                .put("maxCopies", copies.toIntOrNull())
                .put("maxItems", items.toIntOrNull())
                .put("idleTimeoutSeconds", idle)
                .put("paymentTimeoutSeconds", payTimeout)
                .put("payerEmail", email)
                .put("wifiName", wifi)
                .put("wifiPassword", password)
            viewModel.updateSettings { it.applyRemote(form) }
            saves++
        }) { Text("Salvar configurações") }
        // Appears after any press of save.
        if (saves > 0) Text("Configurações salvas.")
    }
}

/** Novo PIN e confirmação, conferidos por AdminLock.problem antes de gravar. */
@Composable
private fun NewPinForm(lock: AdminLock, action: String, onSaved: () -> Unit) {
    // Both fields and the message live only while this form is composed.
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    PinField("Novo PIN", pin) { pin = it }
    PinField("Confirme o PIN", confirm) { confirm = it }
    // AdminLock.problem returns null when the pair is acceptable, or else the text to show. Only
    // on null is the PIN saved, the fields cleared, the message set and onSaved called, in that
    // order.
    Button(onClick = {
        message = AdminLock.problem(pin, confirm)
        if (message == null) {
            lock.save(pin)
            pin = ""
            confirm = ""
            message = "PIN salvo."
            onSaved()
        }
    }) { Text(action) }
    message?.let { Text(it) }
}

/**
 * A full-width card with a bold title above the content. The content runs in a ColumnScope, so
 * children stack with kd(10) spacing.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(kd(20)), verticalArrangement = Arrangement.spacedBy(kd(10))) {
            Text(title, fontSize = ks(26), fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

/**
 * A single-line, full-width text field. type only picks the keyboard and does not check the text.
 */
@Composable
private fun Field(label: String, value: String, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) =
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )

/**
 * Masks the text and asks for a numeric password keyboard. It does not itself limit the
 * characters, and it does not fill the width.
 */
@Composable
private fun PinField(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(
        value, onChange, label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )

/** Uma escolha entre valores fixos em segundos. */
@Composable
private fun Choices(label: String, options: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    Text(label)
    // Scrolls sideways so every chip stays reachable on narrow screens. A chip is marked when its
    // value equals selected, and its label is the value followed by "s".
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(kd(8))) {
        options.forEach { s -> FilterChip(s == selected, { onSelect(s) }, { Text("$s s") }) }
    }
}

/**
 * DAY formats license dates, and DAY_TIME formats the last sync time.
 */
private val DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val DAY_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
