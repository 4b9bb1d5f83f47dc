package br.com.dormetor.quioco

import android.print.PrintJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Acompanha o PrintJob a cada segundo até confirmar a saída, ser cancelado ou
// falhar; sem confirmação em 15 minutos, encerra com falha.
suspend fun CoroutineScope.awaitPrintJob(job: PrintJob, model: KioskViewModel) {
    val start = System.currentTimeMillis()
    while (isActive) {
        // The job state is read only after each one-second wait, and delay also ends the loop once
        // the coroutine is cancelled.
        delay(1000)
        when {
            // Only a completed job counts as success, so the demo count and free quota are spent
            // on completion; queued, started or blocked keeps waiting.
            job.isCompleted -> {
                model.paidPrinted = true
                // Fora da edição gratuita, sem licença ativa a impressão conta como demonstração.
                val isDemo = !Edition.FREE && model.license !is LicenseState.Active
                if (isDemo) {
                    model.licenseStore.recordDemoPrint()
                    model.refreshLicense()
                }
                model.recordPrint(true, isDemo)
                if (Edition.FREE) {
                    // Só a impressão confirmada gasta a cota gratuita.
                    model.freeQuota.add(model.totalPages)
                    model.freeLeft = model.freeQuota.left()
                }
                model.step = KioskStep.Finished(true, null)
                return
            }
            // A cancelled job records no print and spends no quota.
            job.isCancelled -> {
                model.step = KioskStep.Finished(false, "A impressão foi cancelada.")
                return
            }
            job.isFailed -> {
                model.recordPrint(false, model.license !is LicenseState.Active)
                model.step = KioskStep.Finished(
                    false,
                    "A impressora informou um erro. Verifique se ela está ligada e no " +
                            "mesmo Wi-Fi, e tente de novo.",
                )
                return
            }
        }
        // Checked only when no branch returned. The limit is 15 * 60 * 1000 = 900,000 ms.
        if (System.currentTimeMillis() - start > 15 * 60 * 1000L) {
            model.step = KioskStep.Finished(
                false,
                "A impressão não foi confirmada. Tente de novo.",
            )
            return
        }
    }
}
