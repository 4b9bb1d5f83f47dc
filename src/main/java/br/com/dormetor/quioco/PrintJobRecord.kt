/*
 * Models one print job's record and converts it to and from org.json objects using the same keys
 * in both directions.
 */
package br.com.dormetor.quioco

import org.json.JSONObject

data class PrintJobRecord(
    val id: String, val printedAt: String, val items: Int, val pages: Int,
    val copies: Int, val totalPages: Int, val amountCents: Int,
    val paidWithPix: Boolean, val pixPaymentId: String?, val success: Boolean,
    val demo: Boolean,
    val paymentMethod: String? = null,
    val paymentId: String? = null
) {
    /**
     * Null ids are written as JSONObject.NULL so each key stays present as an explicit JSON null
     * instead of being dropped.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("printedAt", printedAt).put("items", items)
        .put("pages", pages).put("copies", copies).put("totalPages", totalPages)
        .put("amountCents", amountCents).put("paidWithPix", paidWithPix)
        .put("pixPaymentId", pixPaymentId ?: JSONObject.NULL)
        .put("success", success).put("demo", demo)
        .put("paymentMethod", paymentMethod ?: JSONObject.NULL)
        .put("paymentId", paymentId ?: JSONObject.NULL)

    companion object {
        // Only id and printedAt are required, and getString throws JSONException when either is
        // missing. Absent numbers read as 0 and absent flags as false, except success, which
        // defaults to true. isNull is also true for absent keys. An empty pixPaymentId stays "",
        // while an empty paymentMethod or paymentId becomes null.
        fun fromJson(o: JSONObject): PrintJobRecord = PrintJobRecord(
            id = o.getString("id"), printedAt = o.getString("printedAt"),
            items = o.optInt("items"), pages = o.optInt("pages"),
            copies = o.optInt("copies"), totalPages = o.optInt("totalPages"),
            amountCents = o.optInt("amountCents"),
            paidWithPix = o.optBoolean("paidWithPix"),
            pixPaymentId = if (o.isNull("pixPaymentId")) null else o.optString("pixPaymentId"),
            success = o.optBoolean("success", true), demo = o.optBoolean("demo"),
            // Campo ausente, null ou vazio → null.
            paymentMethod = if (o.isNull("paymentMethod")) null else o.optString("paymentMethod").ifEmpty { null },
            paymentId = if (o.isNull("paymentId")) null else o.optString("paymentId").ifEmpty { null }
        )
    }
}
