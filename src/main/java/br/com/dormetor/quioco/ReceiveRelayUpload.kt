/*
 * Passes a downloaded relay file to the model as an upload, and deletes the remote copy only after
 * that call returns.
 */
package br.com.dormetor.quioco

import java.io.File

private suspend fun receiveRelayUpload(
    model: KioskViewModel,
    target: File,
    remote: RelayClient.RemoteFile,
    mimeType: String,
    client: RelayClient
) {
    model.receiveUpload(target, remote.name, mimeType)
    client.delete(remote)
}
