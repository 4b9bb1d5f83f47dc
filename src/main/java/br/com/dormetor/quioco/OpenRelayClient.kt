package br.com.dormetor.quioco

/**
 * The relay client is opened under the kiosk name from the model's settings.
 */
private suspend fun openRelayClient(model: KioskViewModel): RelayClient = RelayClient.open(model.settings.kioskName)
