/*
 * Starts the upload server and returns its Int result, or null on IOException.
 */
package br.com.dormetor.quioco

import java.io.IOException

private suspend fun startUploadServer(server: UploadServer): Int? = try {
    server.start()
} catch (e: IOException) {
    null
}
