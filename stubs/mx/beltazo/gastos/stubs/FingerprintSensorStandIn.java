/*
 * Stand-in for the phone's fingerprint sensor: a Robolectric shadow of
 * android.hardware.biometrics.BiometricPrompt that holds the prompt that is showing, with its
 * CryptoObject, until a finger is put down (touch: success with that CryptoObject) or the user
 * cancels it (cancel). Given with @Config(shadows = FingerprintSensorStandIn.class).
 */
package mx.beltazo.gastos.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BiometricPrompt.class)
public class FingerprintSensorStandIn {

  private static BiometricPrompt.CryptoObject crypto;
  private static Executor executor;
  private static BiometricPrompt.AuthenticationCallback callback;

  @Implementation
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal signal,
      Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    FingerprintSensorStandIn.crypto = crypto;
    FingerprintSensorStandIn.executor = executor;
    FingerprintSensorStandIn.callback = callback;
  }

  /** The finger is put down and recognised: the showing prompt succeeds with its CryptoObject. */
  public static void touch() {
    BiometricPrompt.AuthenticationCallback cb = take();
    BiometricPrompt.CryptoObject co = crypto;
    executor.execute(() -> cb.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
        co, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
  }

  /** The user cancels the showing prompt. */
  public static void cancel() {
    BiometricPrompt.AuthenticationCallback cb = take();
    executor.execute(() -> cb.onAuthenticationError(
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado"));
  }

  /** Whether a prompt is waiting for a finger. */
  public static boolean showing() {
    return callback != null;
  }

  private static BiometricPrompt.AuthenticationCallback take() {
    if (callback == null) throw new IllegalStateException("no prompt is showing");
    BiometricPrompt.AuthenticationCallback cb = callback;
    callback = null;
    return cb;
  }
}
