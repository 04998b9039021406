/*
 * Stands in for the phone's launcher, so that the app can be started here, on Robolectric as its
 * phone: starts the server stand-in and saves a session as the web app does after login, launches
 * MainActivity at a route, places the quick-entry widget and the budget widget as the home screen
 * does (the budget widget through its config screen), and prints what they show. Not a test:
 * `mvn test` does not run it; the README gives its command.
 * Arguments: the route (default "/gastos") and the budget entry to pick (default "Total del mes").
 */
package mx.beltazo.gastos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import mx.beltazo.gastos.BudgetWidget;
import mx.beltazo.gastos.BudgetWidgetConfigActivity;
import mx.beltazo.gastos.GastosWidget;
import mx.beltazo.gastos.MainActivity;
import mx.beltazo.gastos.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {

  public static void main(String[] args) {
    System.setProperty("launcher.route", args.length > 0 ? args[0] : "/gastos");
    System.setProperty("launcher.entry", args.length > 1 ? args[1] : "Total del mes");
    Result result = new JUnitCore().run(PhoneLauncher.class);
    result.getFailures().forEach(f -> f.getException().printStackTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    try (ServerStandIn server = new ServerStandIn("demo-token", 0)) {
      app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
          .putString("token", "demo-token").putString("apiUrl", server.url()).commit();
      System.out.println("Server stand-in: " + server.url());

      PackageInfo webView = new PackageInfo();
      webView.packageName = "com.google.android.webview";
      webView.versionName = "120.0.0.0";
      ShadowWebView.setCurrentWebViewPackage(webView);
      MainActivity main = Robolectric.buildActivity(MainActivity.class,
          new Intent(Intent.ACTION_MAIN).putExtra("route", System.getProperty("launcher.route")))
          .setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("MainActivity loaded: "
          + shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());

      AppWidgetManager manager = AppWidgetManager.getInstance(app);
      ComponentName quick = new ComponentName(app, GastosWidget.class);
      // Widget id 1 is picked by hand and bound through the Robolectric shadow, where a phone's
      // home screen gets its ids from AppWidgetHost.allocateAppWidgetId and binds them with
      // AppWidgetManager.bindAppWidgetIdIfAllowed.
      shadowOf(manager).bindAppWidgetId(1, quick);
      // The update broadcast is sent by hand here, while on a phone the system sends
      // ACTION_APPWIDGET_UPDATE to the provider itself once the widget has been added.
      app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(quick)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
      shadowOf(Looper.getMainLooper()).idle();
      View buttons = shadowOf(manager).getViewFor(1);
      System.out.println("Quick-entry widget: ["
          + ((Button) buttons.findViewById(R.id.btn_gasto)).getText() + "] ["
          + ((Button) buttons.findViewById(R.id.btn_ingreso)).getText() + "]");

      shadowOf(manager).bindAppWidgetId(2, new ComponentName(app, BudgetWidget.class));
      BudgetWidgetConfigActivity config = Robolectric.buildActivity(BudgetWidgetConfigActivity.class,
          new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
              .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2)).setup().get();
      ListView list = config.findViewById(R.id.lv_bw_categories);
      waitFor(() -> list.getAdapter() != null);
      String entry = System.getProperty("launcher.entry");
      for (int i = 0; i < list.getCount(); i++) {
        System.out.println("Config screen: " + list.getItemAtPosition(i));
      }
      for (int i = 0; i < list.getCount(); i++) {
        if (String.valueOf(list.getItemAtPosition(i)).contains(entry)) {
          System.out.println("Picked: " + list.getItemAtPosition(i));
          list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
          break;
        }
      }
      waitFor(() -> shadowOf(manager).getViewFor(2) != null);
      View card = shadowOf(manager).getViewFor(2);
      for (int id : new int[] {R.id.tv_bw_title, R.id.tv_bw_remaining, R.id.tv_bw_remaining_label,
          R.id.tv_bw_detail, R.id.tv_bw_last}) {
        System.out.println("Budget widget: " + ((TextView) card.findViewById(id)).getText());
      }
    }
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }
}
