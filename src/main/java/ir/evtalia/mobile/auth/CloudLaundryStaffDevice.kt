/*
 * Builds a device fingerprint as a hex HMAC-SHA256. The key is generated once under a fixed alias
 * in the Android keystore and reused on later calls. The same company and mobile give the same
 * string on a device while that key exists.
 */
package ir.evtalia.mobile.auth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

object CloudLaundryStaffDevice {
  private const val alias = "evtalia_cloud_laundry_staff_device_v1"

  /** Hex HMAC of company and mobile, keyed by a per-device key kept in the Android keystore. */
  @Synchronized
  fun proof(company: String, mobile: String): String {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    // The method is synchronized, so two callers cannot both find the alias missing and each
    // generate a key.
    val key =
      if (store.containsAlias(alias)) store.getKey(alias, null) as SecretKey
      else KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
        .apply {
          init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).setDigests(KeyProperties.DIGEST_SHA256).build())
        }.generateKey()
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(key)
    val payload = "evtalia-cloud-laundry-staff-v1:$company:$mobile"
    // Each byte is masked to 0–255, so the 32 MAC bytes give 64 lowercase hex characters, and byte
    // -1 becomes "ff".
    return mac.doFinal(payload.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 255) }
  }
}
