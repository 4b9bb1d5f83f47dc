/*
 * Downloads a remote relay file into the target file and returns the client's result string.
 */
package br.com.dormetor.quioco

import java.io.File

private suspend fun downloadRelayFile(client: RelayClient, remote: RelayClient.RemoteFile, target: File): String = client.download(remote, target)
