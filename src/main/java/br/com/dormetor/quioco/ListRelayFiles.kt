/*
 * Fetches the relay client's list of remote files in one suspending call.
 */
package br.com.dormetor.quioco

private suspend fun listRelayFiles(client: RelayClient): List<RelayClient.RemoteFile> = client.list()
