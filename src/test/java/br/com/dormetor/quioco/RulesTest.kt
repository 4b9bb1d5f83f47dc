/*
 * Plain Robolectric tests on the application context, with no activity running. Where saving is
 * what is checked, settings and the job queue are read back through a new store instance. Remote
 * settings are checked field by field against their bounds, and the licence, activation and PIN
 * checks run on a single instance.
 */
package br.com.dormetor.quioco

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: stored settings, remote bounds, the demo licence, the job queue, PINs. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun everySettingIsSavedAndLoaded() {
        val settings = KioskSettings("Loja", "4321", 30, 3, 4, 150, "a@b.c", 120, "Rede", "senha")
        SettingsStore(context).save(settings)
        assertEquals(settings, SettingsStore(context).load())
    }

    @Test
    fun remoteSettingsKeepTheirBounds() {
        // Trimmed name; 5001 cents, maxCopies 0, a 45 s idle timeout, an email without @ and a
        // non-number maxItems are all ignored; 600 s is kept and the Wi-Fi name is cut from 40 to
        // 32 characters.
        val json = JSONObject().put("kioskName", "  Loja  ").put("pricePerPageCents", 5001).put("maxCopies", 0)
            .put("idleTimeoutSeconds", 45).put("paymentTimeoutSeconds", 600).put("payerEmail", "sem-arroba")
            .put("wifiName", "x".repeat(40)).put("maxItems", "muitos")
        val current = KioskSettings(payerEmail = "a@b.c")
        assertEquals(
            current.copy(kioskName = "Loja", paymentTimeoutSeconds = 600, wifiName = "x".repeat(32)),
            current.applyRemote(json),
        )
        // An empty payerEmail is accepted and clears the field.
        assertEquals("", current.applyRemote(JSONObject().put("payerEmail", "")).payerEmail)
    }

    @Test
    fun demoPrintsRunOutAndAnotherStoresCodeIsRefused() {
        val store = LicenseStore(context)
        // A new store starts with ten demo prints left.
        assertEquals(LicenseState.Demo(10), store.state())
        repeat(10) { store.recordDemoPrint() }
        assertEquals(LicenseState.DemoOver, store.state())
        // A code not made for this store is refused, and the state stays DemoOver.
        assertNull(store.activate("PK1-AQIDBAUGBwgJCgsMDQ4P"))
        assertNull(LicenseCodec.verify("não é base64", store.storeId))
        assertEquals(LicenseState.DemoOver, store.state())
    }

    @Test
    fun queuedJobsKeepEveryField() {
        val job = PrintJobRecord("1", "2026-01-01T00:00:00Z", 2, 3, 2, 6, 600, true, "99", true, false, "pix", "99")
        val cloud = CloudSync(context)
        cloud.record(job)
        // Read from a new CloudSync, so the queued record, all fields included, survives
        // rebuilding the queue.
        assertEquals(listOf(job), CloudSync(context).queue)
    }

    @Test
    fun legacyPinsMigrateUnlessTheyAreTheFactoryOne() {
        val lock = AdminLock(context)
        // 1234 is taken as the factory PIN and leaves no PIN set, while 4321 is kept and then
        // checks as Ok.
        lock.migrate("1234")
        assertFalse(lock.isSet)
        lock.migrate("4321")
        assertEquals(AdminLock.Result.Ok, lock.check("4321"))
    }
}
