package br.com.dormetor.quioco

/** Resposta ao celular para um arquivo enviado. */
data class UploadResult(val ok: Boolean, val message: String)
