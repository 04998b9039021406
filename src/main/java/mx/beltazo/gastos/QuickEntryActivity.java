/*
 * Collects a single expense or income in a small form and sends it as JSON through Api. Network
 * work runs on a one-thread executor, and results return to the UI thread through mainHandler.
 * onCreate reads the intent extras and stops at once if there is no token. It then adjusts labels
 * for the type, starts the category load (only for a gasto with no preset category) and the
 * account load. pendingLoads keeps the progress bar up until both loads finish. handleSave
 * validates the input, builds the body, saves the chosen account per type in preferences, and
 * posts; success refreshes BudgetWidget and closes the screen.
 */
package mx.beltazo.gastos;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla de 1 solo uso. Aparece al tocar "Gasto" o "Ingreso" en el widget.
 *
 *  - INGRESO  → descripción + monto + cuenta (Efectivo o tarjeta) → POST /incomes
 *  - GASTO    → + elección de categoría → POST /expenses
 *
 * Sin navegación interna: guardar (o cancelar / tocar fuera) cierra la pantalla.
 */
public class QuickEntryActivity extends Activity {

    private EditText etDescription, etAmount;
    private TextView tvTitle, tvCategoryLabel, tvCategoryFixed;
    private Spinner spCategory, spAccount;
    private Button btnSave, btnCancel;
    private ProgressBar progressBar;

    private String type; // "INGRESO" o "GASTO"
    /**
     * -1 means no preset. Any value above 0 fixes the category and hides the spinner. GastosWidget
     * sets only "type", so launches from it always leave this at -1.
     */
    private int presetCategoryId = -1;

    /**
     * Parallel to categoryNames: the same index is the same spinner position. Both lists are
     * filled only on the main thread.
     */
    private final List<Integer> categoryIds = new ArrayList<>();
    private final List<String> categoryNames = new ArrayList<>();
    // Cuentas: la primera es siempre Efectivo (id implícito: cardId = null)
    private final List<Integer> accountIds = new ArrayList<>();
    /**
     * Parallel to accountIds, whose index 0 is null for cash.
     */
    private final List<String> accountNames = new ArrayList<>();

    /**
     * Counts loads still running. Each startLoad is matched by exactly one endLoad, on both the
     * success path and the error path.
     */
    private int pendingLoads = 0;

    /**
     * A single thread runs requests one after another in the order they were submitted, so
     * categories are fetched before cards.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_entry);

        type = getIntent().getStringExtra("type");
        if (type == null) type = "GASTO";
        presetCategoryId = getIntent().getIntExtra("categoryId", -1);
        String presetCategoryName = getIntent().getStringExtra("categoryName");

        tvTitle = findViewById(R.id.tv_title);
        etDescription = findViewById(R.id.et_description);
        etAmount = findViewById(R.id.et_amount);
        spCategory = findViewById(R.id.sp_category);
        spAccount = findViewById(R.id.sp_account);
        btnSave = findViewById(R.id.btn_save);
        btnCancel = findViewById(R.id.btn_cancel);
        progressBar = findViewById(R.id.progress_bar);
        tvCategoryLabel = findViewById(R.id.tv_category_label);
        tvCategoryFixed = findViewById(R.id.tv_category_fixed);

        // El selector de destino no se usa en esta pantalla.
        findViewById(R.id.rg_destination).setVisibility(View.GONE);

        // Checked before any load starts, so no request goes out without a session. showNoSession
        // has already called finish, so returning also skips attaching the listeners.
        if (Api.token(this) == null) {
            showNoSession();
            return;
        }

        if ("INGRESO".equals(type)) {
            tvTitle.setText("Nuevo ingreso");
            ((TextView) findViewById(R.id.tv_account_label)).setText("Llega a");
            tvCategoryLabel.setVisibility(View.GONE);
            spCategory.setVisibility(View.GONE);
        } else {
            // A preset of 0 is treated the same as no preset and falls through to loading
            // categories.
            if (presetCategoryId > 0) {
                tvTitle.setText("Nuevo gasto");
                spCategory.setVisibility(View.GONE);
                tvCategoryFixed.setVisibility(View.VISIBLE);
                tvCategoryFixed.setText(presetCategoryName != null ? presetCategoryName : "Categoría");
                ((TextView) findViewById(R.id.tv_account_label)).setText("Se paga con");
            } else {
                tvTitle.setText("Nuevo gasto");
                ((TextView) findViewById(R.id.tv_account_label)).setText("Se paga con");
                loadCategories();
            }
        }

        // Runs for both types. For an income, credit cards are filtered out.
        loadAccounts();

        btnCancel.setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> handleSave());

        // Foco inicial en el monto
        etAmount.requestFocus();

        // Tocar fuera de la tarjeta cierra la pantalla
        findViewById(android.R.id.content).setOnClickListener(v -> finish());
    }

    private void startLoad() {
        pendingLoads++;
        setLoading(true);
    }

    private void endLoad() {
        pendingLoads--;
        // setLoading(false) also re-enables Save. That keeps Save disabled until the last pending
        // list arrives.
        if (pendingLoads <= 0) setLoading(false);
    }

    private void loadCategories() {
        startLoad();
        executor.execute(() -> {
            try {
                JSONArray arr = new JSONArray(Api.get(this, "/categories"));
                final List<Integer> ids = new ArrayList<>();
                final List<String> names = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    ids.add(obj.getInt("id"));
                    String icon = obj.optString("icon", "");
                    // For example, icon "🍔" with name "Comida" gives "🍔 Comida". An empty icon, or
                    // the text "null", gives just "Comida".
                    names.add((icon.isEmpty() || "null".equals(icon) ? "" : icon + " ")
                            + obj.getString("name"));
                }
                // The lists are built on the worker thread and applied here, because the spinner
                // and the member lists are only touched on the main thread.
                mainHandler.post(() -> {
                    categoryIds.addAll(ids);
                    categoryNames.addAll(names);
                    spCategory.setAdapter(adapter(names));
                    endLoad();
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    toast(errorText(e, "Error al cargar categorías"));
                    endLoad();
                });
            }
        });
    }

    /** Carga las cuentas (Efectivo primero, luego tarjetas) y preselecciona la
     *  última usada del mismo tipo de movimiento. Si falla, queda al menos
     *  Efectivo y avisamos con un toast.
     */
    private void loadAccounts() {
        startLoad();
        boolean forIncome = "INGRESO".equals(type);
        executor.execute(() -> {
            final List<Integer> ids = new ArrayList<>();
            final List<String> names = new ArrayList<>();
            // The null id at index 0 stands for cash. handleSave turns a null cardId into "CASH".
            ids.add(null); // Efectivo
            names.add("💵 Efectivo");
            try {
                JSONArray arr = new JSONArray(Api.get(this, "/cards"));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject c = arr.getJSONObject(i);
                    // Any type other than "CREDIT" gets the "(débito)" label.
                    boolean isCredit = "CREDIT".equals(c.optString("type"));
                    // Los ingresos nunca van a una tarjeta de crédito
                    if (forIncome && isCredit) continue;
                    JSONObject bank = c.optJSONObject("bank");
                    String bankName = bank != null ? bank.optString("name", "") : "";
                    // For example, name "Nómina " with bank "Banco X" and a non-credit type gives
                    // "💳 Nómina · Banco X (débito)". The bank part is dropped when there is no
                    // bank name.
                    names.add("💳 " + c.optString("name").trim()
                            + (bankName.isEmpty() ? "" : " · " + bankName.trim())
                            + (isCredit ? " (crédito)" : " (débito)"));
                    ids.add(c.getInt("id"));
                }
            } catch (Exception e) {
                // The error does not stop the method. Whatever lists were built, always at least
                // cash, are still posted below.
                mainHandler.post(() -> toast(errorText(e, "No se pudieron cargar las tarjetas")));
            }
            mainHandler.post(() -> {
                accountIds.addAll(ids);
                accountNames.addAll(names);
                spAccount.setAdapter(adapter(names));
                // Preseleccionar la última cuenta usada (por tipo de movimiento).
                // -1 = Efectivo o sin historial.
                int last = prefs().getInt("last_account_" + type, -1);
                // For example, last=42 with ids [null, 7, 42] gives idx 2. A card that is no
                // longer returned gives -1, which the idx > 0 check turns into the default index
                // 0, cash.
                int idx = last == -1 ? 0 : accountIds.indexOf(last);
                if (idx > 0) spAccount.setSelection(idx);
                endLoad();
            });
        });
    }

    private ArrayAdapter<String> adapter(List<String> items) {
        ArrayAdapter<String> a = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return a;
    }

    private void handleSave() {
        String desc = etDescription.getText().toString().trim();
        String amountStr = etAmount.getText().toString().trim();

        double amount = 0;
        // Empty or unparseable text leaves amount at 0. That value, like any negative amount, is
        // stopped by the check below.
        try { amount = Double.parseDouble(amountStr); } catch (NumberFormatException ignored) {}
        if (amount <= 0) {
            toast("Escribe el monto");
            return;
        }

        // accountIds is empty only before the account list is posted. In that case the entry falls
        // back to cash.
        Integer cardId = accountIds.isEmpty() ? null
                : accountIds.get(spAccount.getSelectedItemPosition());

        boolean isIncome = "INGRESO".equals(type);
        Integer categoryId = null;

        if (isIncome) {
            if (desc.isEmpty()) desc = "Ingreso";
        } else {
            if (presetCategoryId > 0) {
                categoryId = presetCategoryId;
                if (desc.isEmpty()) {
                    // When no description is given, the fixed category label is used with its icon
                    // prefix removed.
                    desc = cleanName(tvCategoryFixed.getText().toString());
                }
            } else {
                if (categoryIds.isEmpty()) { toast("Sin categorías disponibles"); return; }
                int catIdx = spCategory.getSelectedItemPosition();
                categoryId = categoryIds.get(catIdx);
                // catIdx indexes both parallel lists, so the id and the name always belong to the
                // same category.
                if (desc.isEmpty()) desc = cleanName(categoryNames.get(catIdx));
            }
        }

        try {
            JSONObject body = new JSONObject();
            body.put("description", desc);
            body.put("amount", amount);
            // Today's date, formatted in the device's default time zone.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            body.put("date", today);

            if (isIncome) {
                body.put("source", cardId != null ? "CARD" : "CASH");
                if (cardId != null) body.put("cardId", cardId);
            } else {
                // This is always non-null here: either the preset or the id picked in the spinner.
                body.put("categoryId", categoryId);
                body.put("paymentMethod", cardId != null ? "CARD" : "CASH");
                if (cardId != null) body.put("cardId", cardId);
            }

            // Recordar la cuenta elegida para la próxima vez (-1 = Efectivo)
            prefs().edit().putInt("last_account_" + type, cardId == null ? -1 : cardId).apply();

            // The account preference was already written above, so it is remembered even if this
            // post fails.
            setLoading(true);
            btnSave.setEnabled(false);

            final String endpoint = isIncome ? "/incomes" : "/expenses";
            executor.execute(() -> {
                try {
                    // Any exception thrown here or by refreshAll goes to the catch block, which
                    // re-enables Save so the user can try again.
                    Api.post(this, endpoint, body);
                    // Refresh widgets
                    BudgetWidget.refreshAll(this);
                    mainHandler.post(() -> {
                        setLoading(false);
                        toast("¡Guardado!");
                        finish();
                    });
                } catch (Exception e) {
                    mainHandler.post(() -> {
                        setLoading(false);
                        btnSave.setEnabled(true);
                        toast(errorText(e, "Error al guardar"));
                    });
                }
            });
        } catch (JSONException e) {
            toast("Error al preparar el registro");
        }
    }

    /** Quita el emoji del nombre de categoría ("💸 Personales" → "Personales"). */
    private static String cleanName(String name) {
        // An emoji takes two UTF-16 chars, so in "💸 Personales" the space is at index 2 and
        // "Personales" is returned. A prefix of up to three chars that does not start with a letter
        // or digit is stripped. A name starting with a space, or with a word, or whose first space
        // is after index 3, is only trimmed.
        int space = name.indexOf(' ');
        if (space > 0 && space <= 3 && !Character.isLetterOrDigit(name.codePointAt(0)))
            return name.substring(space + 1).trim();
        return name.trim();
    }

    /** Convierte el error de Api a un mensaje de UI, identificando sesión vencida. */
    private String errorText(Exception e, String fallback) {
        // A 401 gives the expired-session message, and any other HTTP code gives the fallback.
        // Every non-HttpError exception, including JSON parse errors, is reported as "Sin
        // conexión".
        if (e instanceof Api.HttpError) {
            return ((Api.HttpError) e).code == 401
                    ? "Tu sesión venció: abre la app" : fallback;
        }
        return "Sin conexión";
    }

    private SharedPreferences prefs() {
        // Holds the keys last_account_GASTO and last_account_INGRESO, so each type remembers its
        // own account.
        return getSharedPreferences("QuickEntryPrefs", MODE_PRIVATE);
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Save is enabled exactly when no load or post is shown as in progress.
        btnSave.setEnabled(!loading);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void showNoSession() {
        // The toast is shown before finish, so the message stays visible after the screen closes.
        toast("Inicia sesión en la app primero");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets a request that is already running finish.
        executor.shutdown();
    }
}
