/*
 * Keeps one string encrypted with AES/GCM in private SharedPreferences, under a single Android
 * Keystore key that needs strong biometric authentication for every use. save reuses that key
 * (making one when there is none or fingerprints changed), prepares an encrypting cipher and hands
 * it to prompt. load rebuilds a decrypting cipher from the
 * stored IV and does the same. prompt shows a BiometricPrompt bound to that cipher, and only on
 * success does the unlocked cipher run the given CipherAction, which writes or reads the
 * preferences and resolves the call. clearAll always drops the key and every stored entry
 * together.
 */
package mx.beltazo.gastos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// =============================================================================
// Bóveda biométrica: guarda un valor cifrado con AES/GCM en SharedPreferences.
// La llave del Keystore exige autenticación biométrica por operación: cada uso
// pide un BiometricPrompt con CryptoObject, que desbloquea ese cipher concreto.
// =============================================================================
@CapacitorPlugin(name = "BiometricVault")
public class BiometricVaultPlugin extends Plugin {

  /**
   * The preferences file name and the keystore alias share a string but live in separate
   * namespaces, so they never clash.
   */
  private static final String PREFS = "dce_biometric_vault";
  private static final String KEY_ALIAS = "dce_biometric_vault";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  /**
   * The same authenticator set is used by isAvailable, by the key on API 30+ and by the prompt, so
   * the availability check matches what the prompt will accept.
   */
  private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG;

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    // canAuthenticate returns a status code; available is true only for BIOMETRIC_SUCCESS.
    int can = BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS);
    JSObject ret = new JSObject();
    ret.put("available", can == BiometricManager.BIOMETRIC_SUCCESS);
    // enrolled is false only for the NONE_ENROLLED code; any other status, success or failure,
    // leaves it true.
    ret.put("enrolled", can != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
    // Checks only the ciphertext entry, without opening the keystore, so it can be true while the
    // key is gone.
    ret.put("hasValue", prefs().contains("data"));
    call.resolve(ret);
  }

  @PluginMethod
  public void save(PluginCall call) {
    String value = call.getString("value");
    // A null value is rejected as INVALID; an empty string passes and is encrypted as usual.
    if (value == null) { call.reject("Falta el valor", "INVALID"); return; }
    try {
      // Se reutiliza la llave existente, así un prompt cancelado no deja ilegible el valor guardado.
      SecretKey key = getKey();
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      // No IV is given, so the provider picks one at init; it is read back with getIV after
      // doFinal and stored for load.
      try {
        cipher.init(Cipher.ENCRYPT_MODE, key != null ? key : createKey());
      } catch (KeyPermanentlyInvalidatedException e) {
        // Cambiaron las huellas: la llave anterior ya no sirve y se crea una nueva.
        deleteKey();
        cipher.init(Cipher.ENCRYPT_MODE, createKey());
      }
      // doFinal is deferred into the callback because a per-use key refuses to work until the
      // prompt has authenticated this cipher.
      prompt(call, cipher, (Cipher c) -> {
        byte[] enc = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // IV and ciphertext are written in one edit, so load sees both or neither.
        prefs().edit()
          .putString("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
          .putString("data", Base64.encodeToString(enc, Base64.NO_WRAP))
          .apply();
        // The promise stays pending until the user authenticates; errors after this point are
        // rejected by prompt, not by the catch below.
        call.resolve();
      });
    } catch (Exception e) {
      // Reached only for failures before the prompt appears, such as key generation or cipher
      // init.
      call.reject("No se pudo preparar la llave segura: " + e.getMessage(), "KEY_ERROR");
    }
  }

  @PluginMethod
  public void load(PluginCall call) {
    String ivB64 = prefs().getString("iv", null);
    String dataB64 = prefs().getString("data", null);
    // Either entry missing means NO_DATA, decided before the keystore is touched.
    if (ivB64 == null || dataB64 == null) { call.reject("No hay datos guardados", "NO_DATA"); return; }
    try {
      SecretKey key = getKey();
      // Data without its key can never be decrypted, so the leftover entries are wiped before
      // rejecting.
      if (key == null) { clearAll(); call.reject("La llave ya no existe", "INVALIDATED"); return; }
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      // 128 is the GCM tag length in bits; if the IV or data does not match, the tag check fails
      // in doFinal inside the callback and comes back as KEY_ERROR.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(ivB64, Base64.NO_WRAP)));
      prompt(call, cipher, (Cipher c) -> {
        byte[] plain = c.doFinal(Base64.decode(dataB64, Base64.NO_WRAP));
        JSObject ret = new JSObject();
        ret.put("value", new String(plain, StandardCharsets.UTF_8));
        call.resolve(ret);
      });
    } catch (KeyPermanentlyInvalidatedException e) {
      // Se agregó/cambió una huella: la llave ya no sirve. Se limpia todo.
      clearAll();
      // This catch must sit before the generic one; it shares the INVALIDATED code with the
      // missing-key branch, and both leave the vault empty.
      call.reject("Cambiaron las huellas del teléfono", "INVALIDATED");
    } catch (Exception e) {
      call.reject("No se pudo abrir la llave segura: " + e.getMessage(), "KEY_ERROR");
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // Resolves even when nothing was stored.
    clearAll();
    call.resolve();
  }

  /**
   * Lets the success callbacks throw checked crypto exceptions, which prompt turns into a
   * KEY_ERROR rejection.
   */
  private interface CipherAction { void run(Cipher c) throws Exception; }

  private void prompt(PluginCall call, Cipher cipher, CipherAction onSuccess) {
    // The prompt texts come from the same call's options, with these defaults.
    String title = call.getString("title", "Confirma que eres tú");
    String subtitle = call.getString("subtitle", "Usa tu huella");
    String cancel = call.getString("cancel", "Cancelar");

    FragmentActivity activity = getActivity();
    // BiometricPrompt is built and shown on the main thread, and its callbacks use the main
    // executor too.
    activity.runOnUiThread(() -> {
      BiometricPrompt prompt = new BiometricPrompt(activity,
        ContextCompat.getMainExecutor(activity),
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            try {
              // The cipher is taken from the authenticated CryptoObject, the one that is now
              // unlocked for a single operation.
              onSuccess.run(result.getCryptoObject().getCipher());
            } catch (Exception e) {
              call.reject("No se pudo usar la llave segura: " + e.getMessage(), "KEY_ERROR");
            }
          }

          @Override
          public void onAuthenticationError(int code, CharSequence err) {
            // User cancel, system cancel and the negative button map to CANCELED; any other error,
            // such as lockout, maps to AUTH_ERROR. A finger that does not match triggers neither
            // callback, so the prompt stays open.
            boolean canceled = code == BiometricPrompt.ERROR_USER_CANCELED
              || code == BiometricPrompt.ERROR_CANCELED
              || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
            call.reject(err.toString(), canceled ? "CANCELED" : "AUTH_ERROR");
          }
        });

      // With only BIOMETRIC_STRONG allowed, the builder requires negative button text, so cancel
      // must never be null.
      BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)
        .setNegativeButtonText(cancel)
        .setAllowedAuthenticators(AUTHENTICATORS)
        .build();

      // The CryptoObject ties this authentication to exactly this cipher instance.
      prompt.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
    });
  }

  // Keystore

  private SecretKey createKey() throws Exception {
    // Key parameters must match TRANSFORMATION: AES-256, GCM, no padding.
    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setUserAuthenticationRequired(true)
        .setInvalidatedByBiometricEnrollment(true); // un cambio de huellas invalida la llave
    // Below API 30 no validity duration is set, which also means authentication for each use.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // 0 = autenticación por operación, para usarse con CryptoObject.
      builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
    // The key is generated inside the AndroidKeyStore provider, and the returned SecretKey is a
    // handle to it.
    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    kg.init(builder.build());
    return kg.generateKey();
  }

  private SecretKey getKey() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    // The keystore must be loaded before use; getKey returns null when the alias does not exist.
    ks.load(null);
    return (SecretKey) ks.getKey(KEY_ALIAS, null);
  }

  private void deleteKey() {
    // Errors are swallowed so save and clearAll go on even when there is no key to delete.
    try {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      ks.deleteEntry(KEY_ALIAS);
    } catch (Exception ignored) {}
  }

  private void clearAll() {
    deleteKey();
    // Clears every entry in the vault's preferences file, not only iv and data.
    prefs().edit().clear().apply();
  }
}
