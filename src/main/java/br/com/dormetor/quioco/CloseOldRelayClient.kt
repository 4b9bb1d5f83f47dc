/*
 * Closes a previous relay client by delegating to its suspending close.
 */
package br.com.dormetor.quioco

private suspend fun closeOldRelayClient(old: RelayClient) = old.close()
