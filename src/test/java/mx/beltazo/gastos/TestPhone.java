package mx.beltazo.gastos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import mx.beltazo.gastos.stubs.ServerStandIn;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: a signed-in session against the server stand-in, and waiting. */
final class TestPhone {

  static final String TOKEN = "token-de-prueba";

  private TestPhone() {}

  /** Starts the server stand-in and saves the session as the web app does after login. */
  static ServerStandIn signIn() throws Exception {
    ServerStandIn server = new ServerStandIn(TOKEN, 0);
    RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
        .edit().putString("token", TOKEN).putString("apiUrl", server.url()).commit();
    return server;
  }

  /** The text that a placed widget shows in one of its views, or null before it is painted. */
  static String widgetText(int widgetId, int viewId) {
    View view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        .getViewFor(widgetId);
    // Robolectric hands an update broadcast to every provider, so GastosWidget may paint it first.
    TextView text = view == null ? null : view.findViewById(viewId);
    return text == null ? null : text.getText().toString();
  }

  private static int callbacks;

  /** Calls a plugin as the web app does, through the bridge's "androidBridge"; gives the call's id. */
  static String callPlugin(MainActivity activity, String plugin, String method, JSONObject options)
      throws Exception {
    String id = String.valueOf(++callbacks);
    MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
        .getJavascriptInterface("androidBridge");
    bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
    return id;
  }

  /** Waits for the answer that the bridge sends back to the page for that call. */
  static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    String prefix = "window.Capacitor.fromNative(";
    idleUntil(() -> {
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      return js != null && js.contains("\"callbackId\":\"" + callbackId + "\"");
    });
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    return new JSONObject(js.substring(prefix.length(), js.length() - 1));
  }

  /** Runs the main looper until done holds, while background threads do their part. */
  static void idleUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(10);
    }
    fail("timed out");
  }
}
