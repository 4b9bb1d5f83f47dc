/*
 * The start: MainActivity under Robolectric (the stand-in for Android), with the stand-ins of this
 * folder running and the system properties pointing the app at them. It saves a screenshot of the
 * first screen as target/start.png. Run it with: mvn -B test -Dtest=StartKiosk
 */
package br.com.dormetor.quioco

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartKiosk {
    @Test
    fun start() {
        val dashboard = DashboardStub().start()
        val mercadoPago = MercadoPagoStub("APP_USR-quiosque", "Loja", "PAX_A910__QUIOSQUE")
        System.setProperty("quioco.mercadopago.url", mercadoPago.url)
        println("Dashboard stand-in: ${dashboard.url}; Mercado Pago stand-in: ${mercadoPago.url}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        ShadowLooper.idleMainLooper()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
        mercadoPago.close()
        dashboard.stop()
    }
}
