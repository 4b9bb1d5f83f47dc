package br.com.dormetor.quioco

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64

/**
 * Codec das licenças. Este app só verifica as licenças, usando a chave PÚBLICA abaixo.
 */
object LicenseCodec {

    private const val VERSION: Byte = 1
    private const val PAYLOAD_SIZE = 8          // 1 versão + 5 loja + 2 dias
    private val EPOCH: LocalDate = LocalDate.of(2024, 1, 1)
    const val DEMO_PRINTS = 10

    const val VENDOR_CONTACT = "contato@revenda.example"
    const val PRICE_LABEL = "a partir de R\$ 19,99/mês"

    private const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEvKAdZ2rVE+ExL+GWj0OJcDS05O4NnOBt" +
        "8hAXeUANqC/aX1J2RW9cpXoDr78Xag57U0tm1Vo2oO90bSO95fiYYw=="

    private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    // Código legível da loja: os bits do ID em 8 caracteres base32, no formato XXXX-XXXX.
    fun storeCode(storeId: ByteArray): String {
        var value = 0L
        // Only the low 40 bits reach the output (8 digits × 5 bits), so only a 5-byte ID maps
        // one-to-one.
        for (b in storeId) value = (value shl 8) or (b.toLong() and 0xFF)
        val chars = (7 downTo 0).map { BASE32[((value shr (it * 5)) and 31).toInt()] }
        return chars.joinToString("").let { "${it.substring(0, 4)}-${it.substring(4)}" }
    }

    /**
     * Day 0 is EPOCH, and earlier dates give negative numbers.
     */
    fun dayNumber(date: LocalDate): Int = ChronoUnit.DAYS.between(EPOCH, date).toInt()

    fun date(dayNumber: Int): LocalDate = EPOCH.plusDays(dayNumber.toLong())

    /**
     * Descodifica e valida uma chave; retorna o vencimento como número de dia
     * desde o epoch, ou null se for inválida/adulterada/de outra loja.
     */
    fun verify(code: String, storeId: ByteArray): Int? {
        // Only the exact prefixes PK1- or pk1- are stripped, not mixed case.
        val cleaned = code.filterNot { it.isWhitespace() }
            .removePrefix("PK1-").removePrefix("pk1-")

        val data = try {
            // This is the URL-safe alphabet. A standard + or / makes decode throw, which yields
            // null.
            Base64.getUrlDecoder().decode(cleaned)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // At least one signature byte must follow the 8-byte payload.
        if (data.size <= PAYLOAD_SIZE) return null

        val payload = data.copyOfRange(0, PAYLOAD_SIZE)
        val signature = data.copyOfRange(PAYLOAD_SIZE, data.size)

        if (payload[0] != VERSION) return null
        val payloadStoreId = payload.copyOfRange(1, 1 + 5)
        // The store is checked before the signature, so keys for other stores are rejected without
        // any crypto work.
        if (!payloadStoreId.contentEquals(storeId)) return null

        val sigValid = try {
            val key = KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))
            )
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(key)
            sig.update(payload)
            sig.verify(signature)
        } catch (_: Exception) {
            false
        }
        if (!sigValid) return null

        // payload: [versão][5 loja][2 vencimento]
        return ((payload[6].toInt() and 0xFF) shl 8) or (payload[7].toInt() and 0xFF)
    }
}
