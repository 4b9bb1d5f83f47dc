/*
 * Asks the upload server for the local IP address, which may be null.
 */
package br.com.dormetor.quioco

private suspend fun readLocalIpAddress(): String? = UploadServer.localIpAddress()
