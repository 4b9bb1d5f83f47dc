/*
 * Turns an image or PDF, from a content URI or a file already on disk, into a PrintItem with a
 * thumbnail, or into a Failure carrying a message for the user. load copies the URI's bytes into a
 * randomly named file under the cache "jobs" directory and passes that copy to loadImage or
 * loadPdf. loadLocal skips the copy. Both run on the IO dispatcher. Decoding failures delete the
 * file they were given, including one passed to loadLocal.
 */
package br.com.dormetor.quioco

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Carrega arquivos (imagens e PDFs) como PrintItem.
 */
object ItemLoader {

    /**
     * mkdirs runs on every call, so callers can use the directory without checking that it exists;
     * its result is ignored.
     */
    fun jobsDir(context: Context): File = File(context.cacheDir, "jobs").apply { mkdirs() }

    sealed interface Result {
        data class Success(val item: PrintItem) : Result
        data class Failure(val message: String) : Result
    }

    /** Copia o conteúdo de uma URI para o diretório do app e carrega como item. */
    suspend fun load(context: Context, uri: Uri, kind: ItemKind, fallbackName: String): Result =
        withContext(Dispatchers.IO) {
            val name = queryName(context, uri)
            val label = name ?: "o arquivo"
            val extension = if (kind == ItemKind.PDF) "pdf" else "img"
            val copy = File(jobsDir(context), UUID.randomUUID().toString() + "." + extension)
            // O fechamento dos streams também fica dentro do try.
            val opened = try {
                // A null stream from openInputStream makes the whole expression null, so opened is
                // false; exceptions while copying or closing also give false.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    copy.outputStream().use { output -> input.copyTo(output) }
                } != null
            } catch (e: Exception) {
                false
            }
            // Deleting here removes an empty or partially written copy.
            if (!opened) {
                copy.delete()
                return@withContext Result.Failure("Não foi possível abrir $label.")
            }
            when (kind) {
                ItemKind.IMAGE -> loadImage(copy, fallbackName)
                // PDFs take the display name minus its last extension, e.g. "report.final.pdf"
                // becomes "report.final"; images always get fallbackName.
                ItemKind.PDF -> loadPdf(copy, name?.substringBeforeLast('.') ?: fallbackName)
            }
        }

    /** Carrega um arquivo já existente no disco como item. */
    suspend fun loadLocal(file: File, kind: ItemKind, name: String): Result =
        withContext(Dispatchers.IO) {
            when (kind) {
                ItemKind.IMAGE -> loadImage(file, name)
                ItemKind.PDF -> loadPdf(file, name)
            }
        }

    private fun loadImage(file: File, name: String): Result {
        val thumb = ImageUtils.decodeSampled(file, 400)
        if (thumb == null) {
            file.delete()
            return Result.Failure("Uma foto não pôde ser carregada. Tente outra foto.")
        }
        return Result.Success(
            PrintItem(
                file = file,
                kind = ItemKind.IMAGE,
                name = name,
                pageCount = 1,
                thumbnail = thumb.asImageBitmap(),
            )
        )
    }

    private fun loadPdf(file: File, name: String): Result {
        return try {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    if (renderer.pageCount == 0) {
                        file.delete()
                        // This return leaves loadPdf from inside both use blocks, which still
                        // close the renderer and the descriptor.
                        return Result.Failure("$name não tem páginas.")
                    }
                    val thumb = renderer.openPage(0).use { page ->
                        val scale = 300f / maxOf(page.width, page.height)
                        ImageUtils.renderPdfPage(page, scale, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                    Result.Success(
                        PrintItem(
                            file = file,
                            kind = ItemKind.PDF,
                            name = name,
                            pageCount = renderer.pageCount,
                            thumbnail = thumb.asImageBitmap(),
                        )
                    )
                }
            }
        } catch (e: SecurityException) {
            file.delete()
            Result.Failure("$name tem senha. Remova a senha e tente de novo.")
        } catch (e: Exception) {
            file.delete()
            Result.Failure("$name não é um PDF válido.")
        }
    }

    private fun queryName(context: Context, uri: Uri): String? {
        return try {
            // A null cursor, an empty cursor or any exception yields null, and load then falls
            // back to its own label and name.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
        } catch (e: Exception) {
            null
        }
    }
}
