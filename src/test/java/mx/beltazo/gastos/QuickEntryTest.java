package mx.beltazo.gastos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.LocalDate;

import mx.beltazo.gastos.stubs.ServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickEntryTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private ServerStandIn server;

  @Before
  public void setUp() throws Exception {
    server = TestPhone.signIn();
  }

  @After
  public void tearDown() {
    server.close();
  }

  /** Places the quick-entry widget as the home screen does, taps a button, and returns the intent. */
  private Intent tapOnWidget(int button) {
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    ComponentName provider = new ComponentName(app, GastosWidget.class);
    // Id 1 is bound on each call; the update broadcast paints the buttons whose pending intents
    // the click then fires.
    shadowOf(manager).bindAppWidgetId(1, provider);
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    shadowOf(manager).getViewFor(1).findViewById(button).performClick();
    return shadowOf(app).getNextStartedActivity();
  }

  private QuickEntryActivity open(Intent intent) throws InterruptedException {
    QuickEntryActivity activity =
        Robolectric.buildActivity(QuickEntryActivity.class, intent).setup().get();
    Spinner accounts = activity.findViewById(R.id.sp_account);
    // Either outcome ends the wait: a screen that closes on its own, as without a session, or one
    // whose accounts are loaded and whose save button is enabled.
    TestPhone.idleUntil(() -> activity.isFinishing()
        || accounts.getAdapter() != null && activity.findViewById(R.id.btn_save).isEnabled());
    return activity;
  }

  private void save(QuickEntryActivity activity, String amount, String description)
      throws InterruptedException {
    ((EditText) activity.findViewById(R.id.et_amount)).setText(amount);
    ((EditText) activity.findViewById(R.id.et_description)).setText(description);
    activity.findViewById(R.id.btn_save).performClick();
    // Waits until the screen closes after the save or the save button is enabled again, which
    // marks an attempt that did not close it.
    TestPhone.idleUntil(() -> activity.isFinishing()
        || activity.findViewById(R.id.btn_save).isEnabled());
  }

  @Test
  public void widgetButtonsOpenTheEntryScreenForEachType() {
    Intent gasto = tapOnWidget(R.id.btn_gasto);
    assertEquals(QuickEntryActivity.class.getName(), gasto.getComponent().getClassName());
    assertEquals("GASTO", gasto.getStringExtra("type"));
    assertEquals("INGRESO", tapOnWidget(R.id.btn_ingreso).getStringExtra("type"));
  }

  @Test
  public void recordsAnExpenseAndRemembersTheAccount() throws Exception {
    // A budget widget for the category, to see it repaint after the save.
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    shadowOf(manager).bindAppWidgetId(5, new ComponentName(app, BudgetWidget.class));
    BudgetWidget.saveConfig(app, 5, "3", "Personales");

    QuickEntryActivity activity = open(tapOnWidget(R.id.btn_gasto));
    Spinner categories = activity.findViewById(R.id.sp_category);
    Spinner accounts = activity.findViewById(R.id.sp_account);
    assertEquals("🍔 Comida", categories.getItemAtPosition(0));
    assertEquals(3, accounts.getCount());
    // The expense list includes credit cards, giving three accounts, with cash first and the
    // credit card second.
    assertEquals("💵 Efectivo", accounts.getItemAtPosition(0));
    assertEquals("💳 Oro · Banco Azul (crédito)", accounts.getItemAtPosition(1));
    // Position 2 of the categories is Personales, id 3, and position 2 of the accounts is the
    // debit card with id 9, as the posted expense shows.
    categories.setSelection(2);
    accounts.setSelection(2);
    // The description is left empty, and the expense is posted with the category name, Personales,
    // in its place.
    save(activity, "150.5", "");

    assertTrue(activity.isFinishing());
    assertEquals("¡Guardado!", ShadowToast.getTextOfLatestToast());
    JSONObject posted = server.expenses().getJSONObject(0);
    assertEquals("Personales", posted.getString("description"));
    assertEquals(150.5, posted.getDouble("amount"), 0);
    assertEquals(LocalDate.now().toString(), posted.getString("date"));
    assertEquals(3, posted.getInt("categoryId"));
    assertEquals("CARD", posted.getString("paymentMethod"));
    assertEquals(9, posted.getInt("cardId"));
    // 150.50 spent in Personales, which has no budget, shows in the widget as the month's
    // spending, proving that the save repainted it.
    TestPhone.idleUntil(() -> "$150.50".equals(TestPhone.widgetText(5, R.id.tv_bw_remaining)));

    Spinner again = open(new Intent(app, QuickEntryActivity.class).putExtra("type", "GASTO"))
        .findViewById(R.id.sp_account);
    // The screen is reopened from a plain intent and selects position 2 again, so the account last
    // used is remembered.
    assertEquals(2, again.getSelectedItemPosition());
  }

  @Test
  public void recordsAnIncomeWithoutCategoryOrCreditCards() throws Exception {
    QuickEntryActivity activity = open(tapOnWidget(R.id.btn_ingreso));
    // An income takes no category, so its spinner is hidden.
    assertEquals(View.GONE, activity.findViewById(R.id.sp_category).getVisibility());
    Spinner accounts = activity.findViewById(R.id.sp_account);
    // Income lists leave out credit cards, so the same debit card with id 9 sits at position 1
    // here.
    assertEquals(2, accounts.getCount());
    assertEquals("💳 Nómina · Banco Verde (débito)", accounts.getItemAtPosition(1));
    accounts.setSelection(1);
    save(activity, "1000", "Sueldo");

    assertTrue(activity.isFinishing());
    JSONObject posted = server.incomes().getJSONObject(0);
    assertEquals("Sueldo", posted.getString("description"));
    assertEquals("CARD", posted.getString("source"));
    assertEquals(9, posted.getInt("cardId"));
    // The income goes to the incomes list only, with source in the place where an expense has
    // paymentMethod.
    assertEquals(0, server.expenses().length());
  }

  @Test
  public void anEmptyAmountPostsNothing() throws Exception {
    QuickEntryActivity activity = open(new Intent(app, QuickEntryActivity.class));
    save(activity, "", "Tacos");
    // An empty amount stops the save with a toast, and nothing is posted.
    assertEquals("Escribe el monto", ShadowToast.getTextOfLatestToast());
    assertEquals(0, server.expenses().length());
  }

  @Test
  public void withoutSessionItClosesBeforeAnyRequest() throws Exception {
    // Clearing the saved preferences removes the token, so the screen closes before loading its
    // lists and its account spinner keeps no adapter.
    app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().clear().commit();
    QuickEntryActivity activity = open(new Intent(app, QuickEntryActivity.class));
    assertTrue(activity.isFinishing());
    assertEquals("Inicia sesión en la app primero", ShadowToast.getTextOfLatestToast());
    assertEquals(null, ((Spinner) activity.findViewById(R.id.sp_account)).getAdapter());
  }

  @Test
  public void anExpiredSessionIsNamed() throws Exception {
    app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
        .putString("token", "vencido").commit();
    open(new Intent(app, QuickEntryActivity.class));
    assertEquals("Tu sesión venció: abre la app", ShadowToast.getTextOfLatestToast());
  }
}
