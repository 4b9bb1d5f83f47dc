/*
 * Returns the model's receiveUpload as a function value that produces an UploadResult.
 */
package br.com.dormetor.quioco

import java.io.File

private fun receiveUploadReference(model: KioskViewModel): (File, String, String) -> UploadResult = model::receiveUpload
