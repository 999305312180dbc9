/*
 * Keeps at most one pending delivery-completion draft per customer code and mission, as AES-GCM
 * encrypted JSON in private shared preferences under an AndroidKeyStore key. save serializes the
 * draft, refuses to replace a different stored draft and commits synchronously; load decrypts and
 * rebuilds it; clear removes it. The three public methods are synchronized on the object, so the
 * check and write inside save cannot interleave with another call. Until clear runs for a mission,
 * saving a different draft for it throws.
 */
package ir.evtalia.mobile

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

object CourierDeliveryPendingStore {
    private const val PREF_NAME = "evtalia_delivery_pending"
    private const val KEY_ALIAS = "evtalia_delivery_pending_aes_key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * Format prefix written by encrypt; decrypt rejects any stored value without it.
     */
    private const val VERSION = "v1:"

    /**
     * Example: customer code "123456" and mission 42 give "delivery_123456_42".
     */
    private fun recordKey(customerCode: String, missionId: Long): String =
        "delivery_${customerCode}_$missionId"

    private fun preferences(context: Context) =
        context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Returns the existing key under the alias, or generates a 256-bit AES key limited to GCM
     * without padding, which later calls then reuse.
     */
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        val specification = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        generator.init(specification)
        return generator.generateKey()
    }

    private fun encrypt(plainText: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the provider chooses one; it must be read back and stored because
        // decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val initializationVector = cipher.iv
        val cipherText = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        // Layout: one byte IV length, the IV, then the ciphertext with its GCM tag.
        val payload = byteArrayOf(initializationVector.size.toByte()) +
            initializationVector +
            cipherText

        return VERSION + Base64.encodeToString(payload, Base64.NO_WRAP)
    }

    private fun decrypt(stored: String): String {
        require(stored.startsWith(VERSION)) { "فرمت درخواست ذخیره‌شده معتبر نیست." }
        val payload = Base64.decode(
            stored.removePrefix(VERSION),
            Base64.NO_WRAP
        )
        require(payload.isNotEmpty()) { "داده ذخیره‌شده نامعتبر است." }

        // Masking reads the length byte as unsigned, 0 to 255.
        val ivLength = payload[0].toInt() and 0xFF
        // Requires a 12-byte IV plus at least the 16-byte tag, so the shortest valid payload is 1
        // + 12 + 16 = 29 bytes.
        require(ivLength == 12 && payload.size >= 1 + ivLength + 16) {
            "اطلاعات رمزنگاری‌شده معتبر نیست."
        }
        val initializationVector = payload.copyOfRange(1, 1 + ivLength)
        val cipherText = payload.copyOfRange(1 + ivLength, payload.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The 128-bit tag length matches the 16 tag bytes checked above; doFinal throws if the
        // data or key do not match.
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(),
            GCMParameterSpec(128, initializationVector)
        )

        return String(cipher.doFinal(cipherText), Charsets.UTF_8)
    }

    /**
     * The same code builds both sides of the comparison in save, so drafts with equal fields
     * serialize to equal text.
     */
    private fun toJson(draft: DeliveryCompletionDraft): String {
        val payments = JSONArray()
        draft.payments.forEach { payment ->
            payments.put(
                JSONObject()
                    .put("clientPaymentId", payment.clientPaymentId)
                    .put("paymentMethod", payment.paymentMethod)
                    .put("amount", payment.amount)
                    .put("trackingNumber", payment.trackingNumber)
                    .put("description", payment.description)
            )
        }

        return JSONObject()
            .put("missionId", draft.missionId)
            .put("clientCompletionId", draft.clientCompletionId)
            .put("deliveryNote", draft.deliveryNote)
            .put("payments", payments)
            .toString()
    }

    @Synchronized
    fun save(
        context: Context,
        customerCode: String,
        draft: DeliveryCompletionDraft
    ): Boolean {
        // Exactly six digits: "012345" passes, "12345" throws IllegalArgumentException.
        require(customerCode.matches(Regex("^[0-9]{6}$"))) {
            "کد مجموعه معتبر نیست."
        }
        require(draft.missionId > 0) { "شناسه مأموریت معتبر نیست." }
        val serialized = toJson(draft)
        // If the stored record cannot be read, load throws and the exception leaves save, so an
        // unreadable record is never overwritten.
        val existing = load(context, customerCode, draft.missionId)
        if (existing != null) {
            // An identical draft returns true without rewriting; a different one throws
            // IllegalStateException.
            check(toJson(existing) == serialized) {
                "یک درخواست تحویل قبلی برای این مأموریت ذخیره شده است. ابتدا باید نتیجه همان درخواست مشخص شود."
            }
            return true
        }

        // commit writes synchronously and returns false on failure, which becomes the result of
        // save.
        return preferences(context).edit()
            .putString(recordKey(customerCode, draft.missionId), encrypt(serialized))
            .commit()
    }

    @Synchronized
    fun load(
        context: Context,
        customerCode: String,
        missionId: Long
    ): DeliveryCompletionDraft? {
        val stored = preferences(context).getString(
            recordKey(customerCode, missionId),
            null
        ) ?: return null

        return try {
            val json = JSONObject(decrypt(stored))
            val paymentItems = json.getJSONArray("payments")
            val payments = List(paymentItems.length()) { index ->
                val item = paymentItems.getJSONObject(index)
                // Tracking number and description may be absent and then default to empty strings.
                DeliveryPaymentDraft(
                    clientPaymentId = item.getString("clientPaymentId"),
                    paymentMethod = item.getString("paymentMethod"),
                    amount = item.getString("amount"),
                    trackingNumber = item.optString("trackingNumber", ""),
                    description = item.optString("description", "")
                )
            }

            DeliveryCompletionDraft(
                missionId = json.getLong("missionId"),
                clientCompletionId = json.getString("clientCompletionId"),
                deliveryNote = json.optString("deliveryNote", ""),
                payments = payments
            ).also {
                // Rejects a record whose stored mission id differs from the requested one.
                require(it.missionId == missionId) {
                    "شناسه درخواست ذخیره‌شده مطابقت ندارد."
                }
            }
        } catch (exception: Exception) {
            // Every failure, including a bad prefix or tag, is rethrown as IllegalStateException
            // while the record stays in preferences.
            throw IllegalStateException(
                "بازیابی درخواست تحویل ذخیره‌شده امکان‌پذیر نیست. برای جلوگیری از ثبت تکراری، درخواست حفظ شده است.",
                exception
            )
        }
    }

    /**
     * Returns the commit result; removing a missing key still commits.
     */
    @Synchronized
    fun clear(
        context: Context,
        customerCode: String,
        missionId: Long
    ) =
        preferences(context)
            .edit()
            .remove(recordKey(customerCode, missionId))
            .commit()
}
