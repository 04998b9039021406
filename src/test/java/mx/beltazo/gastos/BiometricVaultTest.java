package mx.beltazo.gastos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;

import mx.beltazo.gastos.stubs.AndroidKeyStoreStandIn;
import mx.beltazo.gastos.stubs.FingerprintSensorStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FingerprintSensorStandIn.class)
public class BiometricVaultTest {

  private MainActivity activity;

  @Before
  public void setUp() {
    AndroidKeyStoreStandIn.install();
    enrolled(true);
    // Every plugin call here goes through the activity's Capacitor bridge, which will not start
    // without the WebView package that installWebView sets.
    MainActivityTest.installWebView();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static void enrolled(boolean enrolled) {
    BiometricManager manager = RuntimeEnvironment.getApplication()
        .getSystemService(BiometricManager.class);
    ShadowBiometricManager sensor = Shadow.extract(manager);
    sensor.setCanAuthenticate(enrolled);
    // Robolectric's BiometricManager answers a set authenticator type as the status itself.
    sensor.setAuthenticatorType(enrolled ? 0 : BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
  }

  private JSONObject call(String method, JSONObject options) throws Exception {
    // Sends the call, then blocks until the bridge evaluates the reply carrying that callback id,
    // read as a JSON object with success plus data or error.
    return TestPhone.answer(activity, TestPhone.callPlugin(activity, "BiometricVault", method, options));
  }

  /** Calls a method that shows the prompt, and puts a finger down (or cancels) when it shows. */
  private JSONObject withPrompt(String method, JSONObject options, boolean touch) throws Exception {
    String id = TestPhone.callPlugin(activity, "BiometricVault", method, options);
    // The prompt appears only after the call has been handled, so a touch before it shows would
    // have nothing to answer.
    TestPhone.idleUntil(FingerprintSensorStandIn::showing);
    if (touch) FingerprintSensorStandIn.touch(); else FingerprintSensorStandIn.cancel();
    return TestPhone.answer(activity, id);
  }

  private static String rejection(JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    // The plugin's code for the failure, such as NO_DATA, INVALID or CANCELED in the tests below.
    return answer.getJSONObject("error").getString("code");
  }

  @Test
  public void tellsWhetherAStrongBiometricIsEnrolled() throws Exception {
    // With the enrollment from setUp, available and enrolled are true, while hasValue stays false
    // because nothing has been saved in this test.
    JSONObject ready = call("isAvailable", new JSONObject()).getJSONObject("data");
    assertTrue(ready.getBoolean("available"));
    assertTrue(ready.getBoolean("enrolled"));
    assertFalse(ready.getBoolean("hasValue"));

    enrolled(false);
    JSONObject none = call("isAvailable", new JSONObject()).getJSONObject("data");
    assertFalse(none.getBoolean("available"));
    assertFalse(none.getBoolean("enrolled"));
  }

  @Test
  public void savesAndLoadsBehindTheFingerprint() throws Exception {
    // Accented letters and an emoji check that the value survives UTF-8 encoding through
    // encryption and back.
    String secret = "contraseña ñ 🔐";
    assertTrue(withPrompt("save", new JSONObject().put("value", secret), true).getBoolean("success"));
    String stored = activity.getSharedPreferences("dce_biometric_vault", Context.MODE_PRIVATE)
        .getString("data", "");
    // The stored entry must exist and must not hold the plain text, so the value is kept in
    // encrypted form and not as typed.
    assertFalse(stored.isEmpty() || stored.contains("contrase"));
    assertTrue(call("isAvailable", new JSONObject()).getJSONObject("data").getBoolean("hasValue"));

    JSONObject loaded = withPrompt("load", new JSONObject(), true);
    assertEquals(secret, loaded.getJSONObject("data").getString("value"));
  }

  @Test
  public void clearLeavesNothingToLoad() throws Exception {
    withPrompt("save", new JSONObject().put("value", "1234"), true);
    assertTrue(call("clear", new JSONObject()).getBoolean("success"));
    assertEquals("NO_DATA", rejection(call("load", new JSONObject())));
  }

  @Test
  public void rejectsAMissingValueAndACanceledPrompt() throws Exception {
    // This save has no value, and it goes through call, which answers no prompt, so it must be
    // rejected before any prompt shows or the wait would time out.
    assertEquals("INVALID", rejection(call("save", new JSONObject())));
    assertEquals("CANCELED", rejection(withPrompt("save", new JSONObject().put("value", "x"), false)));
  }

  @Test
  public void aCanceledOverwriteKeepsTheStoredValue() throws Exception {
    withPrompt("save", new JSONObject().put("value", "1234"), true);
    // Canceling the second save must leave the first value in place, as the load that follows
    // proves by returning 1234.
    assertEquals("CANCELED", rejection(withPrompt("save", new JSONObject().put("value", "x"), false)));
    JSONObject loaded = withPrompt("load", new JSONObject(), true);
    assertEquals("1234", loaded.getJSONObject("data").getString("value"));
  }
}
