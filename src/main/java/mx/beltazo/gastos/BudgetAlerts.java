/*
 * Sends a local notification the first time spending on the month's total, or on a category,
 * reaches 80% or goes past 100% of its assigned amount. check fetches /budget and passes the total
 * and each category to maybeNotify. maybeNotify works out the level, compares it with the highest
 * level already stored in private preferences for that month and key, records the new level and
 * posts a notification that opens the matching budget route. The stored levels are keyed by the
 * month string from the response, so each new month starts again from zero.
 */
package mx.beltazo.gastos;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alertas de presupuesto: al refrescar el widget se consulta /budget y, si el total o una
 * categoría cruzó el 80% o 100% del monto asignado en el mes en curso, se manda una
 * notificación local — pero cada umbral se avisa UNA SOLA VEZ por categoría y mes.
 */
final class BudgetAlerts {

  private static final String PREFS = "BudgetAlertsPrefs";
  private static final String CHANNEL = "presupuesto";

  private BudgetAlerts() {}

  static void check(Context ctx) {
    // With no token, or on API 33+ without notification permission, it returns before making any
    // network call.
    if (Api.token(ctx) == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ctx.checkSelfPermission(
        android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    try {
      JSONObject budget = new JSONObject(Api.get(ctx, "/budget"));
      String mes = budget.optString("mes");
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

      JSONObject total = budget.optJSONObject("total");
      // The key "total" and the "c"-prefixed category keys keep the total's stored level apart
      // from each category's.
      if (total != null) maybeNotify(ctx, prefs, mes, "total", "el total del mes", total, "/presupuesto");

      JSONArray cats = budget.optJSONArray("categorias");
      if (cats != null) for (int i = 0; i < cats.length(); i++) {
        JSONObject c = cats.getJSONObject(i);
        // optInt gives 0 when categoryId is missing, so all such entries share the key "c0".
        String id = String.valueOf(c.optInt("categoryId"));
        String icono = c.optString("icono", "");
        // optString turns a JSON null into the text "null", so that text is treated like a missing
        // icon.
        String etiqueta = (icono.isEmpty() || "null".equals(icono) ? "" : icono + " ")
          + c.optString("categoria");
        // An exception partway through stops the later categories; alerts already posted for
        // earlier ones stay.
        maybeNotify(ctx, prefs, mes, "c" + id, etiqueta, c, "/presupuesto?categoria=" + id);
      }
    } catch (Exception ignored) {
      // Sin red / sin permisos: la alerta se intentará en el próximo refresco.
    }
  }

  private static void maybeNotify(Context ctx, SharedPreferences prefs, String mes, String key,
      String etiqueta, JSONObject target, String route) {
    // isNull is true for both a missing field and a JSON null.
    if (target.isNull("asignado")) return;          // sin presupuesto asignado no hay alerta
    double asignado = target.optDouble("asignado", 0);
    // A zero or negative amount is skipped, which also avoids dividing by zero.
    if (asignado <= 0) return;
    double gastado = target.optDouble("gastado", 0);
    // Example: gastado 850 and asignado 1000 give pct 85, so the level is 80; exactly 100% still
    // gives 80, because 100 needs pct above 100.
    double pct = gastado / asignado * 100.0;

    // Umbral cruzado según lo gastado: 100 si se rebasó, 80 desde el 80%.
    int nivel = pct > 100 ? 100 : (pct >= 80 ? 80 : 0);
    String clave = mes + "_" + key;
    int ultimo = prefs.getInt(clave, 0);
    // Starting from 0, a jump from 50% to 120% stores 100 and sends only that alert, so 80 is
    // never sent; a later drop back to 90% (level 80) sends nothing.
    if (nivel <= ultimo) return;                     // ya se avisó este evento (incluye niveles saltados)
    // The level is recorded before the notification is built, so a failure to post is not retried
    // that month.
    prefs.edit().putInt(clave, nivel).apply();

    String title = nivel == 100
      ? "Rebasaste el presupuesto de " + etiqueta
      : "Llevas " + Math.round(pct) + "% del presupuesto de " + etiqueta;
    String text = nivel == 100
      ? "Gastado " + BudgetWidget.money(gastado) + " de " + BudgetWidget.money(asignado) + "."
      : "Te quedan " + BudgetWidget.money(Math.max(0, asignado - gastado)) + " este mes.";

    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // On API 26+ the channel is created on first use, and calls after that find it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Presupuesto",
        NotificationManager.IMPORTANCE_DEFAULT));
    }

    Intent intent = new Intent(ctx, MainActivity.class);
    intent.putExtra("route", route);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request codes that differ by key and level keep each alert's PendingIntent and route apart
    // under FLAG_UPDATE_CURRENT.
    PendingIntent pi = PendingIntent.getActivity(ctx, (clave + nivel).hashCode(), intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
      .setSmallIcon(R.drawable.ic_launcher_ant_mono)
      .setContentTitle(title)
      .setContentText(text)
      .setContentIntent(pi)
      .setAutoCancel(true);

    try {
      // The id depends only on month and key, so a 100% alert replaces the earlier 80% one for the
      // same budget.
      NotificationManagerCompat.from(ctx).notify(clave.hashCode(), b.build());
    } catch (SecurityException ignored) {
      // Permiso faltante: sin alerta esta vez.
    }
  }
}
