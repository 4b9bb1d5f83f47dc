/*
 * Runs one customer session of a self-service print kiosk and exposes its state to a Compose UI.
 * The screen moves through `KioskStep` values: `start` opens item selection and `checkout` either
 * prints directly or opens payment, which can be Pix, a card terminal order or a voucher. Every
 * payment route ends in `sendToPrinter`, and `reset` returns the kiosk to Welcome. The pending
 * charge, order and `paid` record are held so that `reset` and `cancelPayment` can undo them
 * remotely. Files arrive from a file picker, a local upload server or a remote relay; both phone
 * channels feed `receiveUpload`. Two coroutines started in `init` run an inactivity check and a
 * periodic dashboard sync.
 */
package br.com.dormetor.quioco

import android.app.Application
import android.content.Context
import android.net.Uri
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.security.SecureRandom
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Settings, license and Free-quota values are read from their stores while the fields below are
 * initialized, so the first screen already has them.
 */
class KioskViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Resolved through `getApplication()` on every access instead of keeping the constructor
     * parameter in a field.
     */
    private val app: Application
        get() = getApplication()

    private val settingsStore = SettingsStore(application)
    internal val licenseStore = LicenseStore(application)

    /**
     * Loaded once at construction; any later change goes through `updateSettings`, which also
     * saves it.
     */
    var settings by mutableStateOf(settingsStore.load())
        private set

    /**
     * The setter is internal, so other code in this module can also move the screen along.
     */
    var step by mutableStateOf<KioskStep>(KioskStep.Welcome)
        internal set

    /**
     * Each entry contributes its `pageCount`, and that total is then multiplied by `copies`.
     */
    val items = mutableStateListOf<PrintItem>()
    /**
     * Kept between 1 and `settings.maxCopies` by `addCopy`, `removeCopy` and `updateSettings`.
     */
    var copies by mutableIntStateOf(1)
        private set

    var isLoading by mutableStateOf(false)
        private set
    /**
     * Message shown to the customer; each new problem replaces the previous one, and `reset`
     * clears it.
     */
    var notice by mutableStateOf<String?>(null)
    var showAdmin by mutableStateOf(false)

    // --- Estado do pagamento ---
    var paymentState by mutableStateOf<PaymentState>(PaymentState.Preparing)
        private set
    /**
     * Epoch milliseconds when the pending charge or order times out, or null when nothing is
     * pending.
     */
    var paymentDeadline by mutableStateOf<Long?>(null)
        private set
    /**
     * Set only after a payment succeeds. While it is non-null, `checkout` prints without charging
     * again, and `reset` uses it to decide whether a voucher must be refunded.
     */
    var paid by mutableStateOf<Paid?>(null)
        private set
    val paidPaymentId: String?
        get() = paid?.id
    /** Saldo do voucher após o último resgate. */
    var voucherBalance by mutableStateOf<Int?>(null)
        private set
    var voucherError by mutableStateOf<String?>(null)
        private set
    var voucherBusy by mutableStateOf(false)
        private set
    /**
     * Holds the linked terminal id under the key "terminal"; written by `useTerminal`.
     */
    private val pointPrefs = application.getSharedPreferences("kiosk_point", Context.MODE_PRIVATE)
    /** Maquininha de PDV associada a este quiosque (id do terminal). */
    var pointTerminal by mutableStateOf<String?>(pointPrefs.getString("terminal", null))
        private set
    /**
     * Pending Pix charge; kept so that `reset` and `cancelPayment` can cancel it on the server,
     * and cleared when it is paid, fails or expires.
     */
    private var activeCharge: PixCharge? = null
    /**
     * Pending card-terminal order id, handled the same way as `activeCharge`.
     */
    private var activeOrder: String? = null
    /** O pagamento atual já virou impressão; um voucher ainda não impresso é estornado no reset. */
    internal var paidPrinted = false
    /** Última forma escolhida — base para "tentar novamente". */
    private var lastMethod: String = "pix"

    // --- Cota diária da Free ---
    internal val freeQuota = FreeQuota(application)
    /** Quantas páginas ainda cabem hoje na cota da Free. */
    var freeLeft by mutableIntStateOf(freeQuota.left())
        internal set

    // --- Pix ---
    var tokenSuffix by mutableStateOf(SecureStore.getToken(application)?.takeLast(4))
        private set

    // --- Recebimento do celular (upload por QR Code / link) ---
    var phoneUpload by mutableStateOf<PhoneUploadState?>(null)
        private set
    var phoneReceivedCount by mutableIntStateOf(0)
        private set
    /**
     * Assigned only after the server is Ready; `receiveUpload` treats null here, with no relay
     * either, as the box being closed.
     */
    private var uploadServer: UploadServer? = null

    // --- Recebimento remoto: funciona via 4G/5G, sem estar no mesmo Wi-Fi ---
    var relayUpload by mutableStateOf<PhoneUploadState?>(null)
        private set
    /**
     * Polling in `openRelay` continues only while this field still holds the client that loop
     * created.
     */
    private var relay: RelayClient? = null
    private var relayJob: Job? = null

    // --- Licença ---
    var license by mutableStateOf(licenseStore.state())
        private set

    /** Código da loja, derivado do id guardado na licença e enviado ao painel. */
    val storeCode: String = LicenseCodec.storeCode(licenseStore.storeId)

    val canPrint: Boolean
        get() = true

    /** Licença vencida ou demonstração encerrada: a impressão sai com marca d'água. */
    val watermarked: Boolean
        get() = !Edition.FREE && (license is LicenseState.Expired || license is LicenseState.DemoOver)

    // --- Trava da área técnica + painel na nuvem ---
    val adminLock = AdminLock(application)
    val cloud = CloudSync(application)
    var lastSync by mutableStateOf(cloud.lastSync)
        private set
    var syncError by mutableStateOf<String?>(null)
        private set

    /**
     * Epoch milliseconds of the last touch recorded by `registerInteraction`; `checkIdle` compares
     * against it.
     */
    private var lastInteraction = System.currentTimeMillis()

    /** Limpa arquivos deixados por jobs anteriores e inicia o vigia de inatividade. */
    init {
        // Clears the working folder before any item is loaded, so leftover files from earlier
        // sessions never reach a new customer.
        ItemLoader.jobsDir(application).deleteRecursively()
        // Runs every 5 seconds, so an idle session is reset up to about 5 seconds after its
        // timeout passes.
        viewModelScope.launch {
            while (isActive) {
                delay(5_000)
                checkIdle()
            }
        }
        // Sincroniza com o painel ao abrir e a cada 30 min
        viewModelScope.launch {
            while (isActive) {
                syncWithDashboard()
                delay(1_800_000L)
            }
        }
    }

    /**
     * Example: items of 3 and 2 pages with copies = 2 give (3 + 2) × 2 = 10.
     */
    val totalPages: Int
        get() = items.sumOf { it.pageCount } * copies

    /**
     * Example: 10 pages at 50 cents per page give 500 cents; the Free edition always charges 0.
     */
    val amountCents: Int
        get() = if (Edition.FREE) 0 else totalPages * settings.pricePerPageCents

    /**
     * A price of zero turns off charging even in paid editions, so `checkout` goes straight to
     * printing.
     */
    val requiresPayment: Boolean
        get() = !Edition.FREE && settings.pricePerPageCents > 0

    /**
     * Clamped at 0 because `maxItems` can be lowered to below the number of items already loaded.
     */
    val remainingSlots: Int
        get() = (settings.maxItems - items.size).coerceAtLeast(0)

    /**
     * The payer email only needs to contain "@"; its full format is not checked here.
     */
    val isPixConfigured: Boolean
        get() = "@" in settings.payerEmail && tokenSuffix != null

    val isCardConfigured: Boolean
        get() = tokenSuffix != null && pointTerminal != null

    private fun getToken(): String? = SecureStore.getToken(app)

    fun registerInteraction() {
        lastInteraction = System.currentTimeMillis()
    }

    /**
     * Skips the reset on Welcome, while printing, while a charge or card order is being created or
     * awaited, and while the admin area is open.
     */
    private fun checkIdle() {
        if (step == KioskStep.Welcome) return
        if (step == KioskStep.Printing) return
        if (step == KioskStep.Payment && (paymentState is PaymentState.Preparing
                || paymentState is PaymentState.Waiting
                || paymentState is PaymentState.CardWaiting)) return
        if (showAdmin) return
        // While the phone-upload box is open, a customer gets at least 300 s. Example: a 90 s
        // setting becomes 300, while a 600 s setting stays 600.
        val timeout = if (phoneUpload != null) {
            maxOf(settings.idleTimeoutSeconds, 300)
        } else {
            settings.idleTimeoutSeconds
        }
        // Multiplying by `1000L` does the seconds-to-milliseconds conversion in Long arithmetic.
        if (System.currentTimeMillis() - lastInteraction > timeout * 1000L) reset()
    }

    // --- Etapas ---

    private var paymentJob: Job? = null

    /**
     * Reloads the license before each session. In the Free edition it also refreshes the daily
     * quota and stays on Welcome when no pages are left.
     */
    fun start() {
        registerInteraction()
        refreshLicense()
        if (!canPrint) {
            notice = blockedMessage()
            return
        }
        if (Edition.FREE) {
            freeLeft = freeQuota.left()
            if (freeLeft == 0) {
                notice = FreeQuota.LIMIT_MESSAGE
                return
            }
        }
        step = KioskStep.Select
    }

    fun goToSelect() { step = KioskStep.Select }
    fun goToReview() { step = KioskStep.Review }
    /**
     * In Free, the extra copy is refused if it would exceed today's quota. Example: 4 pages,
     * copies = 2, `freeLeft` = 10 gives 4 × 3 = 12 > 10, so the count stays at 2.
     */
    fun addCopy() {
        if (copies >= settings.maxCopies) return
        // Na Free a mensagem do bloqueio aparece ao tentar imprimir.
        if (Edition.FREE) {
            val pages = items.sumOf { it.pageCount }
            if (pages * (copies + 1) > freeLeft) return
        }
        copies += 1
    }
    fun removeCopy() { if (copies > 1) copies -= 1 }

    /** Cancela pagamentos pendentes, estorna voucher não impresso e descarta os arquivos enviados. */
    fun reset() {
        closePhoneUpload()
        paymentJob?.cancel()
        paymentJob = null
        // Cobrança/pedido pendente: cancela antes de limpar.
        val charge = activeCharge
        val pToken = getToken()
        if (charge != null && pToken != null) viewModelScope.launch {
            try { PixService(pToken).cancel(charge.id) } catch (_: PixException) {}
        }
        activeCharge = null
        val order = activeOrder
        if (order != null && pToken != null) viewModelScope.launch {
            try { PointService(pToken).cancel(order) } catch (_: PixException) {}
        }
        activeOrder = null
        // A voucher counts as unused only while `paidPrinted` is false. The refund sends the
        // redemption reference stored as the `Paid` id.
        val paidVoucher = paid?.takeIf { it.method == "voucher" && !paidPrinted }
        if (paidVoucher != null) viewModelScope.launch {
            cloud.voucher(storeCode, "refund", null, 0, paidVoucher.id)
        }
        paymentDeadline = null
        paid = null
        paidPrinted = false
        voucherBalance = null
        voucherError = null
        paymentState = PaymentState.Preparing
        items.clear()
        copies = 1
        if (Edition.FREE) freeLeft = freeQuota.left()
        notice = null
        step = KioskStep.Welcome
        // Runs after `items.clear()`, so no remaining item still points into the deleted folder.
        ItemLoader.jobsDir(app).deleteRecursively()
    }

    // --- Itens ---

    fun remove(item: PrintItem) {
        // Deletes the item's local copy as well, so it does not linger until the next reset.
        items.remove(item)
        item.file.delete()
    }

    /**
     * The list is cut to the free slots before loading. Example: 5 photos with 3 slots load 3 and
     * report 2 left out. A load failure message takes priority over the limit message.
     */
    fun addImages(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            isLoading = true
            val remaining = remainingSlots
            val accepted = uris.take(remaining)
            val skipped = uris.size - accepted.size
            var failures = 0
            for (uri in accepted) {
                // The label uses the list size at the moment of each load, so photo numbers follow
                // their positions in the list.
                when (val result = ItemLoader.load(app, uri, ItemKind.IMAGE, "Foto ${items.size + 1}")) {
                    is ItemLoader.Result.Success -> items.add(result.item)
                    is ItemLoader.Result.Failure -> failures++
                }
            }
            isLoading = false
            when {
                failures == 1 -> notice = "1 foto não pôde ser carregada."
                failures > 1 -> notice = "$failures fotos não puderam ser carregadas."
                skipped > 0 -> notice = "Você atingiu o limite de ${settings.maxItems} itens por impressão. " +
                    "$skipped foto(s) ficaram de fora."
            }
        }
    }

    /**
     * Unlike `addImages`, the slot check runs before each file and stops at the first full slot.
     * Each failure message is collected, and all of them are shown on separate lines.
     */
    fun addPdfs(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            isLoading = true
            val problems = mutableListOf<String>()
            for (uri in uris) {
                if (remainingSlots == 0) {
                    problems += "Você atingiu o limite de ${settings.maxItems} itens por impressão."
                    break
                }
                when (val result = ItemLoader.load(app, uri, ItemKind.PDF, "Documento ${items.size + 1}")) {
                    is ItemLoader.Result.Success -> items.add(result.item)
                    is ItemLoader.Result.Failure -> problems += result.message
                }
            }
            isLoading = false
            if (problems.isNotEmpty()) notice = problems.joinToString("\n")
        }
    }

    // --- Recebimento do celular ---

    /** Sobe o servidor local e entrega a URL (que vira QR Code na tela). */
    fun openPhoneUpload() {
        registerInteraction()
        closePhoneUpload()
        phoneReceivedCount = 0
        phoneUpload = PhoneUploadState.Starting
        // Em paralelo, abre o canal remoto (só se houver internet). Se falhar,
        // a QR da rede local continua funcionando sozinha.
        if (!Edition.FREE) openRelay()
        // The IP lookup and the server start run on the IO dispatcher; the state updates happen
        // back on the launching context.
        viewModelScope.launch {
            val ip = withContext(Dispatchers.IO) { UploadServer.localIpAddress() }
            if (ip == null) {
                phoneUpload = PhoneUploadState.Unavailable(
                    "Este tablet não está conectado a uma rede Wi-Fi. " +
                        "Conecte o tablet ao Wi-Fi da loja e tente de novo."
                )
                return@launch
            }
            // The random token becomes part of the URL path, so only someone with the QR code or
            // link has the address.
            val token = randomToken()
            val server = UploadServer(
                token,
                uploadPage(),
                ItemLoader.jobsDir(app),
                ::receiveUpload,
            )
            // `start()` gives back the bound port, or null when the server could not open one.
            val port = withContext(Dispatchers.IO) { server.start() }
            if (port == null) {
                phoneUpload = PhoneUploadState.Unavailable(
                    "Não foi possível abrir o recebimento de arquivos. Tente de novo."
                )
                return@launch
            }
            // Se a caixa foi fechada enquanto a porta subia, não reativa.
            if (phoneUpload != PhoneUploadState.Starting) {
                server.stop()
                return@launch
            }
            uploadServer = server
            phoneUpload = PhoneUploadState.Ready("http://$ip:$port/u/$token")
        }
    }

    /**
     * Also called by `reset`, `openPhoneUpload` and `onCleared`. Setting `relay` to null ends the
     * relay polling loop through its identity check, besides cancelling `relayJob`.
     */
    fun closePhoneUpload() {
        uploadServer?.stop()
        uploadServer = null
        phoneUpload = null

        relayJob?.cancel()
        relayJob = null
        relayUpload = null
        // The client is closed in a separate coroutine on the IO dispatcher, so the caller does
        // not wait for it.
        relay?.let { client -> viewModelScope.launch(Dispatchers.IO) { client.close() } }
        relay = null
    }

    /** Cria o canal na rede e pesquisa a pasta, baixando o que chegar. */
    private fun openRelay() {
        relayUpload = PhoneUploadState.Starting
        relayJob = viewModelScope.launch {
            val client = withContext(Dispatchers.IO) { RelayClient.create(storeCode) }
            if (client == null) {
                relayUpload = PhoneUploadState.Unavailable(
                    "Sem internet neste aparelho: o envio pelo 4G/5G não está " +
                        "disponível agora."
                )
                return@launch
            }
            relay = client
            relayUpload = PhoneUploadState.Ready(client.url)

            val seen = mutableSetOf<String>()
            // Stops when the channel is closed or replaced, since either leaves `relay` pointing
            // elsewhere.
            while (isActive && relay === client) {
                delay(2_000)
                val files = try {
                    withContext(Dispatchers.IO) { client.list() }
                } catch (gone: RelayClient.SessionGone) {
                    // O servidor esqueceu o canal.
                    relayUpload = PhoneUploadState.Unavailable(
                        "O link do 4G/5G expirou. Feche e toque em Do celular de novo."
                    )
                    return@launch
                } catch (_: Exception) {
                    continue // rede instável: tenta de novo no próximo ciclo
                }
                for (file in files) {
                    // After closing, the remaining files in this batch are skipped instead of
                    // downloaded.
                    if (!isActive || relay !== client) continue
                    if (file.pathname in seen) continue
                    seen += file.pathname
                    val target = File(ItemLoader.jobsDir(app), randomToken())
                    val mime = try {
                        withContext(Dispatchers.IO) { client.download(file, target) }
                    } catch (_: Exception) {
                        // Removing the pathname makes the next 2-second cycle download that file
                        // again.
                        seen -= file.pathname // o próximo ciclo tenta de novo
                        continue
                    }
                    // `receiveUpload` blocks its caller until the main thread finishes, so it is
                    // called from the IO dispatcher. `client.delete` runs whatever result
                    // `receiveUpload` returns.
                    withContext(Dispatchers.IO) {
                        // Only the part after the last '/' is passed on; `receiveUpload` takes the
                        // extension from it.
                        receiveUpload(target, file.pathname.substringAfterLast('/'), mime)
                        client.delete(file)
                    }
                }
            }
        }
    }

    /** Recebe um arquivo do celular; bloqueia a thread chamadora enquanto a thread principal o processa. */
    internal fun receiveUpload(tempFile: File, declaredName: String, declaredType: String): UploadResult {
        return runBlocking(Dispatchers.Main) {
            registerInteraction()
            // A caixa de recebimento pode ter fechado enquanto o arquivo chegava.
            if (uploadServer == null && relay == null) {
                tempFile.delete()
                return@runBlocking UploadResult(false, "O recebimento foi encerrado no quiosque.")
            }
            if (remainingSlots == 0) {
                tempFile.delete()
                return@runBlocking UploadResult(
                    false, "Limite de ${settings.maxItems} itens atingido no quiosque."
                )
            }
            // Lowercased, so "SCAN.PDF" declared as a generic binary still counts as a PDF. A name
            // with no dot gives an empty extension.
            val extension = declaredName.substringAfterLast('.', "").lowercase()
            // The declared MIME type or the extension is enough; PDF is checked before images.
            val kind = when {
                declaredType == "application/pdf" || extension == "pdf" -> ItemKind.PDF
                declaredType.startsWith("image/") || extension in IMAGE_EXTENSIONS -> ItemKind.IMAGE
                else -> null
            }
            if (kind == null) {
                tempFile.delete()
                return@runBlocking UploadResult(false, "Envie apenas fotos ou arquivos PDF.")
            }
            // Photos get sequential labels, while a PDF keeps its file name minus the last
            // extension. Example: "report.final.pdf" becomes "report.final".
            val label = if (kind == ItemKind.IMAGE) {
                "Foto ${items.size + 1}"
            } else {
                declaredName.substringBeforeLast('.')
            }
            when (val result = ItemLoader.loadLocal(tempFile, kind, label)) {
                is ItemLoader.Result.Success -> {
                    items.add(result.item)
                    // Counts files from both the local server and the relay, since both come
                    // through here.
                    phoneReceivedCount += 1
                    UploadResult(true, "Enviado")
                }
                is ItemLoader.Result.Failure -> UploadResult(false, result.message)
            }
        }
    }

    /**
     * Reads the page template from a raw resource and inserts the kiosk name at each {{KIOSK}}
     * marker.
     */
    private fun uploadPage(): String {
        val html = app.resources
            .openRawResource(R.raw.upload)
            .bufferedReader()
            .use { it.readText() }
        // Nome livre da loja: escapa HTML para entrar em texto da página.
        val safeName = settings.kioskName
            .replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;")
        return html.replace("{{KIOSK}}", safeName)
    }

    /**
     * Draws 10 characters from a 32-symbol alphabet, giving 32^10 = 2^50 combinations. It names
     * both upload URLs and downloaded files.
     */
    private fun randomToken(): String {
        val alphabet = "abcdefghijkmnpqrstuvwxyz23456789" // sem caracteres ambíguos
        val rng = SecureRandom()
        return (1..10).map { alphabet[rng.nextInt(alphabet.length)] }.joinToString("")
    }

    /**
     * Closes the local server and the relay when the view model is discarded.
     */
    override fun onCleared() {
        closePhoneUpload()
        super.onCleared()
    }

    /** "Pagar e imprimir": cobra se necessário e depois envia ao spooler. */
    fun checkout() {
        refreshLicense()
        if (!canPrint && paid == null) {
            step = KioskStep.Finished(false, blockedMessage())
            return
        }
        if (Edition.FREE) {
            freeLeft = freeQuota.left()
            if (overFreeLimit) {
                notice = if (freeLeft == 0) FreeQuota.LIMIT_MESSAGE
                    else "Hoje restam $freeLeft cópias de 20 permitidas: " +
                        "diminua as páginas ou as cópias."
                return
            }
        }
        if (!requiresPayment || paid != null) {
            sendToPrinter()
        } else {
            registerInteraction()
            voucherError = null
            step = KioskStep.ChooseMethod
        }
    }

    /** Tentar novamente: refaz o pedido com a última forma escolhida. */
    fun retryPayment() {
        if (lastMethod == "card") payWithCard() else payWithPix()
    }

    // --- Pagamento: Pix ---

    /** Cria a cobrança Pix e acompanha o pagamento. */
    fun payWithPix() {
        lastMethod = "pix"
        val pToken = getToken()
        if (!isPixConfigured || pToken == null) {
            step = KioskStep.Finished(
                false, "O pagamento por Pix ainda não foi configurado. Peça ajuda a um atendente."
            )
            return
        }
        registerInteraction()
        step = KioskStep.Payment
        paymentState = PaymentState.Preparing
        paymentJob?.cancel()
        paymentJob = viewModelScope.launch { runPayment(pToken) }
    }

    // --- Pagamento: maquininha ---

    /** Envia o pedido à maquininha e acompanha até a aprovação ou o tempo. */
    fun payWithCard() {
        lastMethod = "card"
        val pToken = getToken()
        val terminal = pointTerminal
        if (pToken == null || terminal == null) {
            step = KioskStep.Finished(
                false, "A maquininha ainda não foi configurada. Peça ajuda a um atendente."
            )
            return
        }
        registerInteraction()
        step = KioskStep.Payment
        paymentState = PaymentState.Preparing
        paymentJob?.cancel()
        paymentJob = viewModelScope.launch { runCardPayment(pToken, terminal) }
    }

    /**
     * The amount is captured once, so the order, the waiting screen and `Paid` all use the same
     * value. The status is polled every 3 seconds until the deadline, and polling errors are
     * ignored.
     */
    private suspend fun runCardPayment(accessToken: String, terminal: String) {
        val point = PointService(accessToken)
        val amount = amountCents
        val orderId = try {
            point.createOrder(
                terminal,
                amount,
                settings.paymentTimeoutSeconds,
                "${settings.kioskName} – $totalPages página(s)",
            )
        } catch (e: PixException) {
            paymentState = PaymentState.Failed(e.message ?: "Não foi possível enviar para a maquininha.")
            return
        }
        // Stored as soon as it exists, so `reset` or `cancelPayment` can cancel it on the
        // terminal.
        activeOrder = orderId
        // Example: a 120 s timeout gives a deadline 120000 ms ahead, which is about 40 polls at 3
        // s each.
        val deadline = System.currentTimeMillis() + settings.paymentTimeoutSeconds * 1000L
        paymentDeadline = deadline
        paymentState = PaymentState.CardWaiting(orderId, amount)

        while (System.currentTimeMillis() < deadline) {
            delay(3_000)
            try {
                when (point.status(orderId)) {
                    PointService.Status.APPROVED -> { cardApproved(orderId, amount); return }
                    PointService.Status.FAILED -> {
                        activeOrder = null
                        paymentDeadline = null
                        paymentState = PaymentState.Failed(
                            "O pagamento foi recusado ou cancelado na maquininha. " +
                                "Nenhum valor foi cobrado."
                        )
                        return
                    }
                    else -> {}
                }
            } catch (_: PixException) {
                // Rede oscilou: continua tentando até o fim do prazo.
            }
        }
        // Tempo esgotado: cancela o pedido, a não ser que a maquininha já o tenha aprovado.
        val cancelled = try { point.cancel(orderId) } catch (_: PixException) { null }
        // A cancel that returns APPROVED means the customer paid at the last moment, so the job
        // prints instead of expiring.
        if (cancelled == PointService.Status.APPROVED) {
            cardApproved(orderId, amount)
            return
        }
        activeOrder = null
        paymentDeadline = null
        paymentState = PaymentState.Expired
    }

    /**
     * Records the order id and amount as the payment, and clears the pending order so `reset` will
     * not try to cancel it before printing starts.
     */
    internal fun cardApproved(orderId: String, amount: Int) {
        paid = Paid("card", orderId, amount)
        activeOrder = null
        paymentDeadline = null
        sendToPrinter()
    }

    // --- Pagamento: voucher ---

    fun openVoucher() {
        registerInteraction()
        voucherError = null
        step = KioskStep.Voucher
    }

    fun backToMethods() {
        voucherError = null
        step = KioskStep.ChooseMethod
    }

    /** Resgata o voucher no painel e imprime imediatamente se der certo. */
    fun redeemVoucher(code: String) {
        if (voucherBusy) return
        registerInteraction()
        voucherBusy = true
        voucherError = null
        val amount = amountCents
        // Referência do resgate; também usada para estornar se a impressão não sair.
        val reference = UUID.randomUUID().toString()
        // Inserts a dash after the fifth character: "ABCDE1234" becomes "ABCDE-1234", and a short
        // code such as "AB" becomes "AB-".
        val formatted = code.take(5) + "-" + code.drop(5)
        viewModelScope.launch {
            val result = cloud.voucher(storeCode, "redeem", formatted, amount, reference)
            voucherBusy = false
            // A null result means the dashboard did not answer; an answer with "ok" false shows
            // its "error" text, or a default message when that text is empty.
            if (result == null) {
                voucherError = "Sem conexão com o painel. Verifique a internet e tente de novo."
                return@launch
            }
            if (!result.optBoolean("ok")) {
                voucherError = result.optString("error").ifEmpty { "Não foi possível usar o voucher." }
                return@launch
            }
            paid = Paid("voucher", reference, amount)
            // A JSON null balance stays null instead of being read as 0.
            voucherBalance = if (result.isNull("balanceCents")) null else result.optInt("balanceCents")
            step = KioskStep.Payment
            paymentState = PaymentState.Preparing
            sendToPrinter()
        }
    }

    /** Cria a cobrança no Mercado Pago, mostra o QR Code e espera a aprovação. */
    private suspend fun runPayment(accessToken: String) {
        val pix = PixService(accessToken)
        val charge = try {
            pix.createCharge(
                amountCents,
                "${settings.kioskName} – $totalPages página(s)",
                settings.payerEmail,
            )
        } catch (e: PixException) {
            paymentState = PaymentState.Failed(e.message ?: "Não foi possível criar a cobrança.")
            return
        }

        activeCharge = charge
        val deadline = System.currentTimeMillis() + settings.paymentTimeoutSeconds * 1000L
        paymentDeadline = deadline
        paymentState = PaymentState.Waiting(charge)

        while (System.currentTimeMillis() < deadline) {
            delay(3_000)
            try {
                val status = pix.status(charge.id)
                when {
                    // Any other non-final status just keeps the loop waiting.
                    status == PixService.Status.APPROVED -> { paymentApproved(charge); return }
                    status.isFinalFailure -> {
                        activeCharge = null
                        paymentDeadline = null
                        paymentState = PaymentState.Failed("O pagamento foi recusado ou cancelado. Nenhum valor foi cobrado.")
                        return
                    }
                    else -> Unit
                }
            } catch (e: PixException) {
                // Falha de rede pontual não derruba o loop: tenta de novo.
            }
        }

        // Tempo esgotado: confere uma última vez antes de cancelar.
        val lastStatus = try { pix.status(charge.id) } catch (e: PixException) { null }
        if (lastStatus == PixService.Status.APPROVED) {
            paymentApproved(charge)
            return
        }
        // Ainda assim, cancela no Mercado Pago para o QR não ser pago depois.
        try { pix.cancel(charge.id) } catch (e: PixException) {}
        activeCharge = null
        paymentDeadline = null
        paymentState = PaymentState.Expired
    }

    /**
     * The polling job is stopped first so it cannot change the state while cancelling. For both
     * card and Pix, an approval found during cancellation still leads to printing; otherwise the
     * screen returns to the payment methods.
     */
    fun cancelPayment() {
        paymentJob?.cancel()
        paymentJob = null
        paymentDeadline = null

        // Maquininha: cancela o pedido no terminal; se ele já tinha sido aprovado,
        // imprime; senão volta às formas de pagamento.
        val order = activeOrder
        if (order != null) {
            val pToken = getToken()
            // Uses the amount shown on the waiting screen, falling back to the current total when
            // that screen is not active.
            val amount = (paymentState as? PaymentState.CardWaiting)?.amountCents ?: amountCents
            activeOrder = null
            paymentState = PaymentState.Preparing
            if (pToken == null) {
                step = KioskStep.ChooseMethod
                return
            }
            viewModelScope.launch {
                val status = try { PointService(pToken).cancel(order) } catch (_: PixException) { null }
                if (status == PointService.Status.APPROVED) {
                    cardApproved(order, amount)
                } else {
                    step = KioskStep.ChooseMethod
                }
            }
            return
        }

        val charge = activeCharge
        val pToken = getToken()
        if (charge == null || pToken == null) {
            step = KioskStep.ChooseMethod
            return
        }
        activeCharge = null
        paymentState = PaymentState.Preparing
        viewModelScope.launch {
            val pix = PixService(pToken)
            val status = try { pix.status(charge.id) } catch (_: PixException) { null }
            if (status == PixService.Status.APPROVED) {
                paymentApproved(charge)
                return@launch
            }
            try { pix.cancel(charge.id) } catch (_: PixException) {}
            step = KioskStep.ChooseMethod
        }
    }

    /**
     * Uses the charge's own amount and stores its id as text, then clears the pending charge so
     * `reset` will not cancel a paid charge.
     */
    internal fun paymentApproved(charge: PixCharge) {
        paid = Paid("pix", charge.id.toString(), charge.amountCents)
        activeCharge = null
        paymentDeadline = null
        sendToPrinter()
    }

    // --- Impressão ---

    /** Abre o trabalho de impressão no sistema; definido pela interface. */
    var printLauncher: ((PrintDocumentAdapter, String) -> PrintJob?)? = null

    /**
     * The adapter gets a copy of the list and the current copy count and watermark flag, so later
     * changes to the session do not alter a job already sent. The returned job is then followed in
     * a coroutine.
     */
    fun sendToPrinter() {
        val launcher = printLauncher ?: run {
            step = KioskStep.Finished(false, "Não foi possível abrir a impressão. Tente de novo.")
            return
        }
        step = KioskStep.Printing
        val job = launcher.invoke(
            KioskPrintAdapter(app, items.toList(), copies, watermarked),
            settings.kioskName
        )
        if (job == null) {
            step = KioskStep.Finished(false, "Não foi possível abrir a impressão. Tente de novo.")
            return
        }
        // Acompanha o trabalho de impressão até o resultado.
        viewModelScope.launch { awaitPrintJob(job, this@KioskViewModel) }
    }

    /** Página de teste: confirma que a impressora está funcionando. */
    fun printTestPage() {
        val launcher = printLauncher ?: return
        launcher.invoke(TestPageAdapter(app, settings.kioskName), "${settings.kioskName} – teste")
    }

    // --- Licença ---

    /** Relê o estado da licença. */
    fun refreshLicense() {
        license = licenseStore.state()
    }

    /**
     * Tenta ativar um código. Devolve a mensagem para a loja: em sucesso,
     * a data de validade; em falha, o motivo em português.
     */
    fun activateLicense(code: String): String {
        val until = licenseStore.activate(code)
        if (until == null) {
            return "Código inválido para esta loja. Confira se copiou o código inteiro, " +
                "começando por PK1-."
        }
        refreshLicense()
        val date = LicenseCodec.date(until).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        val status = if (license is LicenseState.Active) "Assinatura ativa até " else "Este código venceu em "
        return "$status$date."
    }

    /**
     * Any state other than Expired gets the demo-ended message.
     */
    private fun blockedMessage(): String =
        if (license is LicenseState.Expired) {
            "A assinatura deste quiosque venceu. Peça ajuda a um atendente."
        } else {
            "A demonstração terminou (10 impressões). Peça ajuda a um atendente."
        }

    // --- Configurações e token ---

    fun updateSettings(transform: (KioskSettings) -> KioskSettings) {
        settings = transform(settings)
        settingsStore.save(settings)
        if (copies > settings.maxCopies) copies = settings.maxCopies
    }

    /** Move o PIN antigo das configurações para a trava da área técnica. */
    fun migrateLegacyPin() {
        adminLock.migrate(settings.adminPin)
        if (settings.adminPin.isNotEmpty()) {
            updateSettings { it.copy(adminPin = "") }
        }
    }

    /**
     * Surrounding spaces are trimmed and a blank value is ignored. The full token goes to
     * `SecureStore`, while state keeps only its last four characters.
     */
    fun saveToken(value: String) {
        val token = value.trim()
        if (token.isEmpty()) return
        SecureStore.setToken(app, token)
        tokenSuffix = token.takeLast(4)
    }

    fun removeToken() {
        SecureStore.setToken(app, null)
        tokenSuffix = null
    }

    /** Maquininhas no app da conta, para configurar pela tela. */
    suspend fun findTerminals(): Pair<List<PointService.Terminal>, String?> {
        val pToken = getToken() ?: return emptyList<PointService.Terminal>() to
            "Salve o Access Token do Mercado Pago primeiro."
        return try {
            PointService(pToken).terminals() to null
        } catch (e: PixException) {
            emptyList<PointService.Terminal>() to
                (e.message ?: "Não foi possível buscar as maquininhas.")
        }
    }

    /** Coloca o terminal em modo PDV e o associa a este quiosque. */
    suspend fun useTerminal(id: String?): String? {
        if (id != null) {
            val pToken = getToken() ?: return "Salve o Access Token do Mercado Pago primeiro."
            try {
                PointService(pToken).setPdvMode(id)
            } catch (e: PixException) {
                return e.message ?: "Não foi possível configurar a maquininha."
            }
        }
        // The Kotlin `apply` block edits the preferences, and the final `apply()` writes them in
        // the background.
        pointPrefs.edit().apply {
            if (id == null) remove("terminal") else putString("terminal", id)
        }.apply()
        pointTerminal = id
        return null
    }

    /**
     * Returns a status sentence for the admin screen in every case, with the account name when the
     * token works.
     */
    suspend fun testConnection(): String {
        val pToken = getToken() ?: return "Nenhum token salvo."
        return try {
            "Conectado à conta ${PixService(pToken).accountName()}."
        } catch (e: PixException) {
            e.message ?: "Não foi possível conectar."
        }
    }

    // --- Painel na nuvem ---

    /** Na Free, indica que a impressão passa da cota que resta hoje. */
    val overFreeLimit: Boolean
        get() = Edition.FREE && totalPages > freeLeft

    /** Envia o estado ao painel, aplica configurações remotas e ativações novas. */
    suspend fun syncWithDashboard() {
        if (Edition.FREE) return
        refreshLicense()
        // A missing or unreadable app version is sent as an empty string.
        val version = runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName
        }.getOrNull() ?: ""
        val response = cloud.sync(storeCode, license, version, settings.toRemoteJson()) ?: return
        if (!response.ok) {
            syncError = response.error
            return
        }
        syncError = null
        lastSync = cloud.lastSync
        val remote = response.config
        if (remote != null && response.configVersion > cloud.appliedConfigVersion) {
            updateSettings { it.applyRemote(remote) }
            cloud.setAppliedConfigVersion(response.configVersion)
            // Confirma ao painel as configurações aplicadas.
            viewModelScope.launch { syncWithDashboard() }
        }
        val activationCode = response.activationCode ?: return
        val until = LicenseCodec.verify(activationCode, licenseStore.storeId) ?: return
        // Null when the license is not Active, so any valid code is applied in that case.
        val current = (license as? LicenseState.Active)?.let { LicenseCodec.dayNumber(it.until) }
        if (current == null || until > current) {
            licenseStore.activate(activationCode)
            refreshLicense()
        }
    }

    /**
     * Fire-and-forget wrapper for callers that are not coroutines.
     */
    fun syncNow() {
        viewModelScope.launch { syncWithDashboard() }
    }

    /** Registra o resultado da impressão e envia ao painel. */
    internal fun recordPrint(success: Boolean, demo: Boolean) {
        if (Edition.FREE) return
        val pages = items.sumOf { it.pageCount }
        val payment = paid?.takeIf { success }
        cloud.record(
            PrintJobRecord(
                UUID.randomUUID().toString(),
                CloudSync.isoNow(),
                items.size,
                pages,
                copies,
                pages * copies,
                payment?.amountCents ?: 0,
                payment?.method == "pix",
                payment?.takeIf { it.method == "pix" }?.id,
                success,
                demo,
                payment?.method,
                payment?.id,
            )
        )
        syncNow()
    }

    private companion object {
        /**
         * Matched against the lowercased extension in `receiveUpload`.
         */
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "heic", "heif", "webp", "gif", "bmp")
    }
}
