/*
 * Hosts the Capacitor bridge, registers two plugins, and turns a "route" extra on the launch
 * intent or on any later intent into a page load in the bridge's WebView.
 */
package mx.beltazo.gastos;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because BridgeActivity builds the bridge
        // there from the plugins registered so far.
        registerPlugin(BudgetWidgetPlugin.class);
        registerPlugin(BiometricVaultPlugin.class);
        super.onCreate(savedInstanceState);
        openRoute(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openRoute(intent);
    }

    /**
     * Si el intent trae el extra "route" (una ruta que empieza con "/"),
     * la carga en el WebView y consume el extra.
     */
    private void openRoute(Intent intent) {
        if (intent == null) return;
        String route = intent.getStringExtra("route");
        if (route == null || !route.startsWith("/")) return;
        // Removing the extra means that if the same intent is handed back later, the route is not
        // opened a second time.
        intent.removeExtra("route");
        if (getBridge() == null) return;
        WebView wv = getBridge().getWebView();
        // Posted to the WebView's thread. A route such as "/gastos" is appended directly to the
        // fixed base address.
        wv.post(() -> wv.loadUrl("https://app.example" + route));
    }
}
