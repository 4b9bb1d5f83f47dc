/*
 * Stands in for Android's print spooler (a Robolectric shadow of PrintManager, named in
 * robolectric.properties): print() lays the adapter's document out on A4 and writes it into a new PDF
 * file in the folder of the system property quioco.printed.dir (default target/printed), and returns
 * a PrintJob whose state follows the write: completed when written (the stand-in printer takes it at
 * once), failed when the layout or write fails, cancelled when cancelled.
 */
package br.com.dormetor.quioco

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PrintManager::class)
class ShadowPrintManager {
    @RealObject
    private lateinit var real: PrintManager
    private val jobs = mutableMapOf<PrintJobId, PrintJobInfo>()

    @Implementation
    fun print(jobName: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob {
        val id = PrintJobId()
        val info = PrintJobInfo().apply {
            setId(id)
            label = jobName
            state = PrintJobInfo.STATE_CREATED
        }
        jobs[id] = info
        val dir = File(System.getProperty("quioco.printed.dir", "target/printed")).apply { mkdirs() }
        val file = File(dir, "${id.flattenToString()}.pdf")
        var out: ParcelFileDescriptor? = null
        val end = { state: Int ->
            out?.close()
            info.state = state
            if (state != PrintJobInfo.STATE_COMPLETED) file.delete()
            adapter.onFinish()
        }
        val signal = CancellationSignal()
        val a4 = attributes ?: PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("r300", "300 dpi", 300, 300))
            .setMinMargins(PrintAttributes.Margins(250, 250, 250, 250))
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build()
        adapter.onStart()
        adapter.onLayout(null, a4, signal, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(doc: PrintDocumentInfo, changed: Boolean) {
                val pdf = ParcelFileDescriptor.open(
                    file, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE
                )
                out = pdf
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), pdf, signal, object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) = end(PrintJobInfo.STATE_COMPLETED)
                    override fun onWriteFailed(error: CharSequence?) = end(PrintJobInfo.STATE_FAILED)
                    override fun onWriteCancelled() = end(PrintJobInfo.STATE_CANCELED)
                })
            }

            override fun onLayoutFailed(error: CharSequence?) = end(PrintJobInfo.STATE_FAILED)
            override fun onLayoutCancelled() = end(PrintJobInfo.STATE_CANCELED)
        }, null)
        return ReflectionHelpers.callConstructor(
            PrintJob::class.java,
            ClassParameter.from(PrintJobInfo::class.java, PrintJobInfo(info)),
            ClassParameter.from(PrintManager::class.java, real)
        )
    }

    /** What PrintJob.getInfo() asks for: a copy of the job's current info. */
    @Implementation
    fun getPrintJobInfo(id: PrintJobId): PrintJobInfo? = jobs[id]?.let { PrintJobInfo(it) }
}
