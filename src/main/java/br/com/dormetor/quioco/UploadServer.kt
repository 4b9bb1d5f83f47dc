package br.com.dormetor.quioco

import java.io.File

/** Servidor local do envio pelo celular (a completar no issue do envio por Wi-Fi). */
class UploadServer(
    private val token: String,
    private val page: String,
    private val dir: File,
    private val receiver: (File, String, String) -> UploadResult,
) {
    fun start(): Int? = null

    fun stop() {}

    companion object {
        fun localIpAddress(): String? = null
    }
}
