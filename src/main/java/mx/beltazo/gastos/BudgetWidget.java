/*
 * Home-screen widget that shows what is left of the month's budget, either for the total or for
 * one category. Each instance's choice is kept in preferences under cat_ and name_ keys followed
 * by its widget id. onUpdate, refreshAll and refreshOne all queue work on one shared single-thread
 * executor, so network refreshes run one at a time and off the main thread. Each refresh runs
 * updateNow, which sets click targets in baseViews, fills in numbers with render or a fallback
 * text with showMessage, then pushes the RemoteViews. onUpdate and refreshAll also run
 * BudgetAlerts.check after repainting.
 */
package mx.beltazo.gastos;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Widget de Presupuesto: una tarjeta configurable que muestra el monto
 * restante del mes del presupuesto total o de UNA categoría, con un acceso
 * directo para registrar un gasto sin abrir la app.
 *
 * Los datos salen de GET /budget/widget; se refresca con el tick del AppWidget
 * y desde la app vía BudgetWidgetPlugin.refresh().
 */
public class BudgetWidget extends AppWidgetProvider {

  static final String PREFS = "BudgetWidgetPrefs";
  /**
   * A single thread means refreshes from ticks, the app and the config screen never overlap.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
  private static final String[] MESES = { "ene", "feb", "mar", "abr", "may", "jun",
    "jul", "ago", "sep", "oct", "nov", "dic" };

  /** "total" para el presupuesto global, o el id (string) de la categoría. */
  static String categoryOf(Context ctx, int widgetId) {
    // A null result means the instance is not configured yet, and updateNow skips it.
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cat_" + widgetId, null);
  }

  static String nameOf(Context ctx, int widgetId) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString("name_" + widgetId, "Presupuesto");
  }

  /**
   * Must run before the first refresh, because updateNow reads these keys and does nothing without
   * cat_.
   */
  static void saveConfig(Context ctx, int widgetId, String category, String name) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString("cat_" + widgetId, category)
      .putString("name_" + widgetId, name)
      .apply();
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    // goAsync keeps the broadcast alive until finish in the finally block, which also runs if an
    // update throws.
    final PendingResult pending = goAsync(); // el refresco pega a la red: fuera del receptor
    final Context app = context.getApplicationContext();
    EXECUTOR.execute(() -> {
      try {
        for (int id : ids) updateNow(app, manager, id);
        BudgetAlerts.check(app); // alertas al 80/100% del presupuesto
      } finally {
        pending.finish();
      }
    });
  }

  @Override
  public void onDeleted(Context context, int[] ids) {
    SharedPreferences.Editor ed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    // Both keys are removed so a deleted widget id leaves no config behind.
    for (int id : ids) ed.remove("cat_" + id).remove("name_" + id);
    ed.apply();
  }

  /** Refresca TODAS las instancias del widget. Llamado por BudgetWidgetPlugin.refresh(). */
  static void refreshAll(Context ctx) {
    Context app = ctx.getApplicationContext();
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    // ids is read on the caller's thread; when no widget is placed it is empty, and only the alert
    // check runs.
    int[] ids = manager.getAppWidgetIds(new ComponentName(app, BudgetWidget.class));
    EXECUTOR.execute(() -> {
      for (int id : ids) updateNow(app, manager, id);
      BudgetAlerts.check(app);
    });
  }

  /** Refresca UNA instancia (p. ej. recién configurada). */
  static void refreshOne(Context ctx, int widgetId) {
    Context app = ctx.getApplicationContext();
    // Unlike refreshAll, this skips the alert check.
    EXECUTOR.execute(() -> updateNow(app, AppWidgetManager.getInstance(app), widgetId));
  }

  /** Pide datos frescos y actualiza el widget; ante fallo muestra un estado claro. */
  static void updateNow(Context ctx, AppWidgetManager manager, int widgetId) {
    String categoria = categoryOf(ctx, widgetId);
    if (categoria == null) return; // aún sin configurar (el sistema pinta su placeholder)
    RemoteViews v = baseViews(ctx, widgetId, categoria, nameOf(ctx, widgetId));
    try {
      // The category is URL-encoded; "total" is sent the same way as a numeric id.
      render(v, new JSONObject(Api.get(ctx, "/budget/widget?categoryId=" + Uri.encode(categoria))));
    } catch (Api.HttpError e) {
      // HTTP 401 asks the user to log in, 404 says the category is gone, and any other status
      // gives a generic failure text.
      showMessage(v,
        e.code == 401 ? "Inicia sesión en la app"
          : e.code == 404 ? "La categoría ya no existe; vuelve a colocar el widget"
          : "No se pudo actualizar");
    } catch (Exception e) {
      // Non-HTTP failures, including a network error or a response that is not valid JSON, show
      // the offline text.
      showMessage(v, "Sin conexión · se actualizará después");
    }
    // The views are always pushed, so the click targets from baseViews work even in the error
    // states.
    manager.updateAppWidget(widgetId, v);
  }

  /**
   * The title starts as the saved name; render later replaces it with the icon and name from the
   * server.
   */
  private static RemoteViews baseViews(Context ctx, int widgetId, String categoria, String nombre) {
    RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_budget);
    v.setTextViewText(R.id.tv_bw_title, nombre);
    // Toda la tarjeta abre el presupuesto; el + registra un gasto.
    Intent open = new Intent(ctx, MainActivity.class);
    open.putExtra("route", "total".equals(categoria) ? "/presupuesto"
      : "/presupuesto?categoria=" + categoria);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Offsets of 10000 and 20000 give a widget's two PendingIntents distinct request codes, so
    // FLAG_UPDATE_CURRENT does not overwrite one's extras with the other's.
    v.setOnClickPendingIntent(R.id.bw_root,
      PendingIntent.getActivity(ctx, widgetId + 10000, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    Intent add = new Intent(ctx, QuickEntryActivity.class);
    add.putExtra("type", "GASTO");
    if (!"total".equals(categoria)) {
      // categoria must be "total" or an integer string, because parseInt throws on anything else.
      add.putExtra("categoryId", Integer.parseInt(categoria));
      add.putExtra("categoryName", nombre);
    }
    add.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    v.setOnClickPendingIntent(R.id.btn_bw_add,
      PendingIntent.getActivity(ctx, widgetId + 20000, add,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    return v;
  }

  /** Llena la tarjeta con los datos ya resueltos del backend. */
  private static void render(RemoteViews v, JSONObject d) {
    String icono = d.optString("icono", "");
    String nombre = d.optString("categoria", "Presupuesto");
    v.setTextViewText(R.id.tv_bw_title,
      (icono.isEmpty() || "null".equals(icono) ? "" : icono + " ") + nombre);
    int diasRestantes = d.optInt("dias_restantes", 0);
    // Example: 1 gives "falta 1 día"; 0 or a missing field gives "faltan 0 días".
    String dias = diasRestantes == 1 ? "falta 1 día" : "faltan " + diasRestantes + " días";
    double gastado = d.optDouble("gastado", 0);
    // All three bars are hidden first so exactly one can be shown below.
    v.setViewVisibility(R.id.pb_bw_green, View.GONE);
    v.setViewVisibility(R.id.pb_bw_amber, View.GONE);
    v.setViewVisibility(R.id.pb_bw_red, View.GONE);
    if (d.isNull("asignado")) {
      // Sin presupuesto asignado: se muestra el gasto del mes, sin barra.
      v.setTextViewText(R.id.tv_bw_remaining, money(gastado));
      v.setTextViewText(R.id.tv_bw_remaining_label, "gastado · sin presupuesto");
      v.setTextViewText(R.id.tv_bw_detail, dias + " del mes");
    } else {
      double asignado = d.optDouble("asignado", 0);
      double disponible = d.optDouble("disponible", 0);
      double comprometido = d.optDouble("comprometido", 0);
      double pct = d.optDouble("pct", 0);
      if (disponible >= 0) {
        v.setTextViewText(R.id.tv_bw_remaining, money(disponible));
        v.setTextViewText(R.id.tv_bw_remaining_label, "restante de " + money(asignado));
      } else {
        // Se pasó del monto: el monto pasa de "restante" a "rebasado".
        v.setTextViewText(R.id.tv_bw_remaining, "−" + money(-disponible));
        v.setTextViewText(R.id.tv_bw_remaining_label, "te pasaste de " + money(asignado));
      }
      // Estado de presupuesto = color: verde, ámbar ≥80%, rojo >100%.
      int barra = pct > 100 ? R.id.pb_bw_red
        : pct >= 80 ? R.id.pb_bw_amber
        : R.id.pb_bw_green;
      v.setViewVisibility(barra, View.VISIBLE);
      // The progress value is capped at 100, so pct 130 shows a full bar.
      v.setProgressBar(barra, 100, (int) Math.min(100L, Math.round(pct)), false);
      // Example: pct 85, comprometido 300 and 10 days left give "85% gastado · $300 por venir ·
      // faltan 10 días".
      v.setTextViewText(R.id.tv_bw_detail, Math.round(pct) + "% gastado"
        + (comprometido > 0 ? " · " + money(comprometido) + " por venir" : "")
        + " · " + dias);
    }
    JSONObject u = d.optJSONObject("ultimo_gasto");
    if (u != null) {
      String f = u.optString("fecha", "");
      v.setTextViewText(R.id.tv_bw_last,
        "Último: " + money(u.optDouble("monto", 0)) + " · " + u.optString("descripcion", "")
          + (f.length() >= 10 ? " · " + shortDate(f) : ""));
      // Returns early so the fallback text below does not overwrite the last expense.
      return;
    }
    v.setTextViewText(R.id.tv_bw_last, "Sin gastos registrados");
  }

  /** Estado sin datos que dar (sin red / 401 / 404): mensaje y sin barra. */
  private static void showMessage(RemoteViews v, String mensaje) {
    // The title set by baseViews is left as it is; only the figures, the last line and the bars
    // are cleared.
    v.setTextViewText(R.id.tv_bw_remaining, "—");
    v.setTextViewText(R.id.tv_bw_remaining_label, "");
    v.setTextViewText(R.id.tv_bw_detail, mensaje);
    v.setTextViewText(R.id.tv_bw_last, "");
    v.setViewVisibility(R.id.pb_bw_green, View.GONE);
    v.setViewVisibility(R.id.pb_bw_amber, View.GONE);
    v.setViewVisibility(R.id.pb_bw_red, View.GONE);
  }

  static String money(double n) {
    // US symbols fix the comma as the grouping separator and the period as the decimal point,
    // whatever the device locale.
    java.text.DecimalFormatSymbols sym = java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US);
    return new java.text.DecimalFormat(n % 1 == 0 ? "$#,##0" : "$#,##0.00", sym).format(n);
  }

  static String shortDate(String iso) {
    try {
      // Reads the month from characters 5–7 and the day from 8–10 of a yyyy-MM-dd text; month 03
      // and day 15 give "15 mar".
      int m = Integer.parseInt(iso.substring(5, 7));
      int d = Integer.parseInt(iso.substring(8, 10));
      return d + " " + MESES[m - 1];
    } catch (Exception e) {
      // A non-digit field or a month outside 1–12 lands here and returns the input unchanged.
      return iso;
    }
  }
}
