/*
 * Builds the home-screen widget's two buttons, and each one opens QuickEntryActivity with a "type"
 * extra of "GASTO" or "INGRESO". onUpdate calls updateAppWidget once for each widget id. That
 * method builds a fresh RemoteViews and hands it to AppWidgetManager, so every instance gets the
 * same click targets.
 */
package mx.beltazo.gastos;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class GastosWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Keeps no state: the views depend only on the package and the widget id, so calling it again
     * for the same id just replaces the views with identical ones.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // Botón GASTO → QuickEntryActivity directamente (no pasa por MainActivity)
        Intent gastoIntent = new Intent(context, QuickEntryActivity.class);
        gastoIntent.putExtra("type", "GASTO");
        // NEW_TASK is needed because the widget starts the activity from outside any activity.
        // CLEAR_TOP removes activities sitting above an existing QuickEntryActivity in that task.
        gastoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 must stay different from the ingreso code 2. The two intents differ only
        // in their extras, which PendingIntent matching ignores. With equal codes they would share
        // one PendingIntent, and FLAG_UPDATE_CURRENT would let the second type overwrite the
        // first.
        PendingIntent gastoPending = PendingIntent.getActivity(
                context, 1, gastoIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.btn_gasto, gastoPending);

        // Botón INGRESO → QuickEntryActivity directamente (no pasa por MainActivity)
        Intent ingresoIntent = new Intent(context, QuickEntryActivity.class);
        ingresoIntent.putExtra("type", "INGRESO");
        ingresoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent ingresoPending = PendingIntent.getActivity(
                context, 2, ingresoIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.btn_ingreso, ingresoPending);

        // Replaces the whole view set for this id, not just the click handlers.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
