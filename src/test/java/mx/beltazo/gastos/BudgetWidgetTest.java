package mx.beltazo.gastos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.List;

import mx.beltazo.gastos.stubs.ServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BudgetWidgetTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
  private final ComponentName provider = new ComponentName(app, BudgetWidget.class);
  private ServerStandIn server;

  @Before
  public void setUp() throws Exception {
    server = TestPhone.signIn();
  }

  @After
  public void tearDown() {
    server.close();
  }

  /**
   * Posts through the same Api client the widget uses, dated today, so the expense falls in the
   * month that the widget reads.
   */
  private void spend(double amount, int categoryId, String description) throws Exception {
    Api.post(app, "/expenses", new JSONObject().put("description", description).put("amount", amount)
        .put("date", LocalDate.now().toString()).put("categoryId", categoryId)
        .put("paymentMethod", "CASH"));
  }

  /** The system's update broadcast for a placed widget; waits until it shows that detail. */
  private void update(int widgetId, String detail) throws Exception {
    // The broadcast carries only this widget id, as the system sends it for one placed widget.
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    // The repaint depends on a round trip to the server, so the test polls for the detail line
    // instead of idling once.
    TestPhone.idleUntil(() -> detail.equals(TestPhone.widgetText(widgetId, R.id.tv_bw_detail)));
  }

  private void place(int widgetId, String category, String name) {
    // Binding makes the shadow manager keep a view for the id; saveConfig stores the category id,
    // or "total", with its name, as the configuration screen would.
    shadowOf(manager).bindAppWidgetId(widgetId, provider);
    BudgetWidget.saveConfig(app, widgetId, category, name);
  }

  private View widget(int widgetId, int viewId) {
    return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
  }

  private String text(int widgetId, int viewId) {
    return TestPhone.widgetText(widgetId, viewId);
  }

  /** The bar that shows, with its progress; the other two are gone. */
  private String bar(int widgetId) {
    // Joins the entry name and progress of each visible bar: one visible bar gives a string such
    // as "pb_bw_amber 80", none gives "", and two visible bars give a longer string that no
    // assertion matches.
    String shown = "";
    for (int id : new int[] {R.id.pb_bw_green, R.id.pb_bw_amber, R.id.pb_bw_red}) {
      ProgressBar bar = (ProgressBar) widget(widgetId, id);
      if (bar.getVisibility() == View.VISIBLE) {
        shown += app.getResources().getResourceEntryName(id) + " " + bar.getProgress();
      }
    }
    return shown;
  }

  private static String days() {
    LocalDate today = LocalDate.now();
    // Days left after today: on the 30th of a 31-day month left is 1, giving the singular "falta 1
    // día"; on the last day it is 0, giving "faltan 0 días".
    int left = today.lengthOfMonth() - today.getDayOfMonth();
    return left == 1 ? "falta 1 día" : "faltan " + left + " días";
  }

  private Intent tap(int widgetId, int viewId) {
    widget(widgetId, viewId).performClick();
    // The click fires the view's pending intent, and the activity it started is read back from the
    // application shadow.
    return shadowOf(app).getNextStartedActivity();
  }

  private BudgetWidgetConfigActivity configure(Intent intent) throws Exception {
    BudgetWidgetConfigActivity activity =
        Robolectric.buildActivity(BudgetWidgetConfigActivity.class, intent).setup().get();
    ListView list = activity.findViewById(R.id.lv_bw_categories);
    // Returns once the screen has finished, listed the categories or hidden its spinner, so each
    // test below can check its own outcome: a list, a cancel or a message.
    TestPhone.idleUntil(() -> activity.isFinishing() || list.getAdapter() != null
        || activity.findViewById(R.id.pb_bw_config).getVisibility() == View.GONE);
    return activity;
  }

  private static Intent configIntent(int widgetId) {
    return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
  }

  @Test
  public void configScreenListsTheBudgetsAndPaintsTheChoice() throws Exception {
    // Binding first gives the screen a placed widget to configure and later a view to paint.
    shadowOf(manager).bindAppWidgetId(7, provider);
    BudgetWidgetConfigActivity activity = configure(configIntent(7));
    ListView list = activity.findViewById(R.id.lv_bw_categories);
    // Position 0 is the month total; the server's budgets follow with an emoji in front, and the
    // fifth is Varios.
    assertEquals("💰 Total del mes", list.getItemAtPosition(0));
    assertEquals("🍔 Comida", list.getItemAtPosition(1));
    assertEquals("📦 Varios", list.getItemAtPosition(4));

    // Choosing Comida returns RESULT_OK with the widget id, which the system needs before it keeps
    // a configured widget, and paints that category.
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(7, shadowOf(activity).getResultIntent()
        .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    TestPhone.idleUntil(() -> "🍔 Comida".equals(text(7, R.id.tv_bw_title)));
    // Comida's 4,000 budget minus the 300 still to come leaves 3,700, since this test spends
    // nothing.
    assertEquals("$3,700", text(7, R.id.tv_bw_remaining));
  }

  @Test
  public void configScreenLeavesTheWidgetCanceled() throws Exception {
    BudgetWidgetConfigActivity canceled = configure(configIntent(7));
    canceled.findViewById(R.id.btn_bw_config_cancel).performClick();
    assertTrue(canceled.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(canceled).getResultCode());

    // An intent with no widget id gives the screen nothing to configure, so it finishes canceled
    // at once.
    BudgetWidgetConfigActivity noId = configure(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE));
    assertTrue(noId.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());

    // Clearing the saved preferences drops the token, so the screen can only ask the user to sign
    // in.
    app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().clear().commit();
    BudgetWidgetConfigActivity noSession = configure(configIntent(8));
    assertEquals("Inicia sesión en la app de Gastos Hormiga y vuelve a colocar el widget.",
        ((TextView) noSession.findViewById(R.id.tv_bw_config_status)).getText().toString());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(noSession).getResultCode());
  }

  @Test
  public void showsWhatIsLeftWithTheBarOfItsState() throws Exception {
    place(11, "1", "Comida");
    spend(1000, 1, "Tacos");
    update(11, "25% gastado · $300 por venir · " + days());
    assertEquals("🍔 Comida", text(11, R.id.tv_bw_title));
    // Remaining is budget minus spent minus what is still to come: 4,000 − 1,000 − 300 = 2,700,
    // while the percentage counts only the spent part, 1,000 / 4,000 = 25%.
    assertEquals("$2,700", text(11, R.id.tv_bw_remaining));
    assertEquals("restante de $4,000", text(11, R.id.tv_bw_remaining_label));
    assertEquals("pb_bw_green 25", bar(11));
    assertEquals("Último: $1,000 · Tacos · " + BudgetWidget.shortDate(LocalDate.now().toString()),
        text(11, R.id.tv_bw_last));

    spend(2200, 1, "Súper");
    // 3,200 spent of 4,000 is 80%, where the amber bar replaces the green one.
    update(11, "80% gastado · $300 por venir · " + days());
    assertEquals("pb_bw_amber 80", bar(11));

    spend(1300.5, 1, "Cena");
    // 4,500.50 spent is 112.5%, shown as 113%; remaining is 4,000 − 4,500.50 − 300 = −800.50,
    // shown with a minus sign and cents, and the red bar stops at 100.
    update(11, "113% gastado · $300 por venir · " + days());
    assertEquals("−$800.50", text(11, R.id.tv_bw_remaining));
    assertEquals("te pasaste de $4,000", text(11, R.id.tv_bw_remaining_label));
    assertEquals("pb_bw_red 100", bar(11));

    Intent open = tap(11, R.id.bw_root);
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    // The root opens the app on the category's budget page, while the add button opens quick entry
    // already set to that category.
    assertEquals("/presupuesto?categoria=1", open.getStringExtra("route"));
    Intent add = tap(11, R.id.btn_bw_add);
    assertEquals(QuickEntryActivity.class.getName(), add.getComponent().getClassName());
    assertEquals(1, add.getIntExtra("categoryId", -1));
    assertEquals("Comida", add.getStringExtra("categoryName"));
  }

  @Test
  public void withoutBudgetShowsTheMonthsSpending() throws Exception {
    place(12, "3", "Personales");
    spend(250.75, 3, "Cine");
    // A category without a budget has no percentage, so the detail line shows only the days left,
    // the value shows the month's spending, and no bar shows.
    update(12, days() + " del mes");
    assertEquals("$250.75", text(12, R.id.tv_bw_remaining));
    assertEquals("gastado · sin presupuesto", text(12, R.id.tv_bw_remaining_label));
    assertEquals("", bar(12));
  }

  @Test
  public void namesWhatStopsTheRepaint() throws Exception {
    // Category 99 does not exist on the server, so the widget keeps the saved name, shows a dash
    // and asks to be placed again.
    place(21, "99", "Borrada");
    update(21, "La categoría ya no existe; vuelve a colocar el widget");
    assertEquals("Borrada", text(21, R.id.tv_bw_title));
    assertEquals("—", text(21, R.id.tv_bw_remaining));

    app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
        .putString("token", "vencido").commit();
    update(21, "Inicia sesión en la app");

    // With the server closed the request fails, and the widget says it will update later instead
    // of clearing what it showed.
    server.close();
    update(21, "Sin conexión · se actualizará después");
  }

  @Test
  public void theWebAppRefreshesEveryPlacedWidget() throws Exception {
    // The refresh call reaches the plugin through MainActivity's bridge, which needs the WebView
    // package.
    MainActivityTest.installWebView();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    place(31, "total", "Total del mes");
    update(31, "0% gastado · $500 por venir · " + days());
    assertEquals("💰 Total del mes", text(31, R.id.tv_bw_title));
    assertEquals("$9,500", text(31, R.id.tv_bw_remaining));

    spend(2000, 2, "Gasolina");
    String call = TestPhone.callPlugin(activity, "BudgetWidget", "refresh", new JSONObject());
    assertTrue(TestPhone.answer(activity, call).getBoolean("success"));
    // 2,000 more spent on category 2 lowers the month total from 9,500 to 7,500, shown once the
    // plugin's refresh has repainted the placed widgets.
    TestPhone.idleUntil(() -> "$7,500".equals(text(31, R.id.tv_bw_remaining)));

    assertEquals("/presupuesto", tap(31, R.id.bw_root).getStringExtra("route"));
    // The total widget has no category, so its route carries none and quick entry gets no
    // categoryId.
    assertEquals(-1, tap(31, R.id.btn_bw_add).getIntExtra("categoryId", -1));
  }

  @Test
  public void alertsEachLevelOnceAMonth() throws Exception {
    // The permission is granted first so that the app is allowed to post its notifications.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    place(41, "1", "Comida");
    spend(3400, 1, "Súper");
    update(41, "85% gastado · $300 por venir · " + days());
    // 3,400 of 4,000 is 85%, past 80%, so one alert is posted; its text leaves 4,000 − 3,400 =
    // 600, without taking off the 300 that the widget subtracts.
    TestPhone.idleUntil(() -> shadowOf(nm).size() == 1);
    Notification alert = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("Llevas 85% del presupuesto de 🍔 Comida",
        alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Te quedan $600 este mes.",
        alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Intent tapped = shadowOf(alert.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
    assertEquals("/presupuesto?categoria=1", tapped.getStringExtra("route"));

    // Repaints at the same level announce nothing; another budget crossing 80% still does.
    nm.cancelAll();
    update(41, "85% gastado · $300 por venir · " + days());
    spend(1300, 2, "Taxi");
    BudgetWidget.refreshAll(app);
    TestPhone.idleUntil(() -> shadowOf(nm).size() == 1);
    List<Notification> shown = shadowOf(nm).getAllNotifications();
    assertEquals("Llevas 87% del presupuesto de 🚌 Transporte",
        shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

    spend(700, 1, "Cena");
    BudgetWidget.refreshAll(app);
    TestPhone.idleUntil(() -> shadowOf(nm).size() == 2);
    // The over-budget alert is found by its id: the hash of the year and month, as the first seven
    // characters of the ISO date, followed by "_c1" for category 1.
    Notification over = shadowOf(nm).getNotification(null, ("" + LocalDate.now()).substring(0, 7)
        .concat("_c1").hashCode());
    assertEquals("Rebasaste el presupuesto de 🍔 Comida",
        over.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // 3,400 + 700 = 4,100 spent against the 4,000 budget.
    assertEquals("Gastado $4,100 de $4,000.", over.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }
}
