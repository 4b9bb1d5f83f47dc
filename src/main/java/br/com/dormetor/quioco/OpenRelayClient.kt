package br.com.dormetor.quioco

/**
 * The relay client is opened under the model's store code, and is null when the dashboard can't be
 * reached.
 */
private suspend fun openRelayClient(model: KioskViewModel): RelayClient? = RelayClient.create(model.storeCode)
