/*
 * Configuration screen shown when the budget widget is placed. It loads /categories on a
 * background executor and lists a total option followed by each category. A tap saves that choice
 * for the widget id, queues its first paint and returns RESULT_OK with the id. ids and names are
 * parallel lists filled together on the main thread, so one list position indexes both. Every
 * early exit leaves the RESULT_CANCELED that onCreate sets first.
 */
package mx.beltazo.gastos;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuración del widget de Presupuesto: al colocarlo aparece esta lista
 * — "Total del mes" arriba, luego las categorías del usuario. Elegir una escribe la
 * selección en SharedPreferences, fuerza la primera pintura del widget y cierra con
 * RESULT_OK (sin elegir nada, RESULT_CANCELED y Android descarta el widget).
 */
public class BudgetWidgetConfigActivity extends Activity {

  /**
   * Stays invalid when the launching intent carries no id, and the screen then closes at once.
   */
  private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
  private final List<String> ids = new ArrayList<>();
  private final List<String> names = new ArrayList<>();
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Set before anything else, so finishing from any path, including the cancel button, discards
    // the widget.
    setResult(RESULT_CANCELED); // si algo falla, no se crea el widget
    setContentView(R.layout.activity_budget_widget_config);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }

    ListView lista = findViewById(R.id.lv_bw_categories);
    TextView estado = findViewById(R.id.tv_bw_config_status);
    ProgressBar pb = findViewById(R.id.pb_bw_config);
    findViewById(R.id.btn_bw_config_cancel).setOnClickListener(v -> finish());

    // Without a token no request is made and the list stays empty.
    if (Api.token(this) == null) {
      pb.setVisibility(View.GONE);
      estado.setText("Inicia sesión en la app de Gastos Hormiga y vuelve a colocar el widget.");
      return;
    }

    executor.execute(() -> {
      try {
        JSONArray arr = new JSONArray(Api.get(this, "/categories"));
        // The lists are built locally on the worker thread and copied on the main thread, so ids,
        // names and the adapter are only touched there.
        List<String> sIds = new ArrayList<>();
        List<String> sNames = new ArrayList<>();
        // "total" goes at position 0 and matches the string BudgetWidget checks for the
        // whole-month budget.
        sIds.add("total");
        sNames.add("💰 Total del mes");
        for (int i = 0; i < arr.length(); i++) {
          JSONObject c = arr.getJSONObject(i);
          String icono = c.optString("icon", "");
          // getInt and getString throw when id or name is missing, which turns the whole load into
          // the error message.
          sIds.add(String.valueOf(c.getInt("id")));
          sNames.add((icono.isEmpty() || "null".equals(icono) ? "📦 " : icono + " ")
            + c.getString("name"));
        }
        main.post(() -> {
          ids.addAll(sIds);
          names.addAll(sNames);
          pb.setVisibility(View.GONE);
          estado.setText("¿Qué presupuesto quieres ver?");
          // The adapter is backed by the names list, so positions in the list view map straight to
          // ids and names.
          lista.setAdapter(new ArrayAdapter<>(this, R.layout.item_bw_category,
            R.id.tv_bw_item, names));
          lista.setOnItemClickListener((parent, view, pos, id) -> choose(pos));
        });
      } catch (Exception e) {
        main.post(() -> {
          pb.setVisibility(View.GONE);
          // Only an HTTP 401 gets the session message; every other failure shows the offline text.
          estado.setText(e instanceof Api.HttpError && ((Api.HttpError) e).code == 401
            ? "Tu sesión venció: abre la app e inicia sesión."
            : "Sin conexión. Inténtalo de nuevo.");
        });
      }
    });
  }

  private void choose(int pos) {
    String name = names.get(pos);
    // Saving has to come first, because the refresh it queues reads this config and does nothing
    // without it.
    BudgetWidget.saveConfig(this, widgetId, ids.get(pos), name);
    BudgetWidget.refreshOne(this, widgetId); // primera pintura del widget recién configurado
    setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // shutdown lets a running load finish but accepts no new tasks.
    executor.shutdown();
  }
}
