package br.com.dormetor.quioco

// Cancela o pedido `order` no PointService com o token atual.
suspend fun cancelPointOrder(currentToken: String, order: String) {
    // A new PointService is built for each call, bound to the given token.
    PointService(currentToken).cancel(order)
}
