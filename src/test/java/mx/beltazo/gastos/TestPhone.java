package mx.beltazo.gastos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import mx.beltazo.gastos.stubs.ServerStandIn;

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
    return view == null ? null : ((TextView) view.findViewById(viewId)).getText().toString();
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
