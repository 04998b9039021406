/*
 * Checks that MainActivity loads the web app at the route from an intent's "route" extra, both at
 * launch and when a later intent reaches the running activity, on the default base address.
 * installWebView is shared with the other tests, since every MainActivity they build needs it
 * first.
 */
package mx.beltazo.gastos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Capacitor's Bridge refuses to start without a WebView package of a recent version. */
  static void installWebView() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  @Before
  public void setUp() {
    installWebView();
  }

  @Test
  public void opensTheRouteOfTheLaunchAndOfLaterIntents() {
    Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("route", "/gastos");
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, launch).setup();
    // Idling lets the bridge run the page load that was posted to the main looper before the URL
    // is read.
    shadowOf(Looper.getMainLooper()).idle();
    WebView webView = controller.get().getBridge().getWebView();
    assertEquals("https://app.example/gastos", shadowOf(webView).getLastLoadedUrl());

    controller.newIntent(new Intent().putExtra("route", "/presupuesto"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://app.example/presupuesto", shadowOf(webView).getLastLoadedUrl());

    // A route without a leading slash is not loaded, so the last URL is still the /presupuesto
    // page.
    controller.newIntent(new Intent().putExtra("route", "gastos"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://app.example/presupuesto", shadowOf(webView).getLastLoadedUrl());
  }
}
