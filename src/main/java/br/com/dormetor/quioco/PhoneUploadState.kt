package br.com.dormetor.quioco

/** Estado de um canal de recebimento de arquivos do celular. */
sealed interface PhoneUploadState {
    data object Starting : PhoneUploadState
    data class Ready(val url: String) : PhoneUploadState
    data class Unavailable(val message: String) : PhoneUploadState
}
