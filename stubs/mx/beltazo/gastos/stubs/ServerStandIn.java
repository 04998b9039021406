/*
 * Stand-in for the app's server, which can't be had here. A small HTTP server on 127.0.0.1 that
 * serves only what the Android side calls: /categories, /cards, POST /expenses and /incomes,
 * /budget and /budget/widget. It starts from stubs/server-data.json (categories with their icons
 * and monthly budgets, the month's total budget, cards with their banks, the month's upcoming
 * charges), keeps what is posted in memory and works every answer out from that data.
 * Run it on its own with main (see the README).
 */
package mx.beltazo.gastos.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerStandIn implements AutoCloseable {

  private final HttpServer http;
  private final String token;
  private final JSONObject data;
  private final JSONArray expenses = new JSONArray();
  private final JSONArray incomes = new JSONArray();

  /** Serves on 127.0.0.1 at port (0: a free one), answering only requests with this token. */
  public ServerStandIn(String token, int port) throws IOException, JSONException {
    this.token = token;
    data = new JSONObject(new String(
      Files.readAllBytes(Paths.get("stubs", "server-data.json")), StandardCharsets.UTF_8));
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  /** The base URL for the app's "apiUrl" setting. */
  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  /** The expenses posted so far, as stored. */
  public synchronized JSONArray expenses() {
    return expenses;
  }

  /** The incomes posted so far, as stored. */
  public synchronized JSONArray incomes() {
    return incomes;
  }

  @Override
  public void close() {
    http.stop(0);
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    int status = 200;
    Object answer;
    try {
      String path = ex.getRequestURI().getPath();
      String route = ex.getRequestMethod() + " " + path;
      if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
        answer = error("Sesión no válida");
      } else if (route.equals("GET /categories")) {
        answer = categories();
      } else if (route.equals("GET /cards")) {
        answer = cards();
      } else if (route.equals("POST /expenses") || route.equals("POST /incomes")) {
        JSONArray list = path.equals("/expenses") ? expenses : incomes;
        JSONObject item = new JSONObject(read(ex.getRequestBody())).put("id", list.length() + 1);
        list.put(item);
        status = 201;
        answer = item;
      } else if (route.equals("GET /budget")) {
        answer = budget();
      } else if (route.equals("GET /budget/widget")) {
        String scope = query(ex.getRequestURI().getRawQuery(), "categoryId");
        JSONObject category = "total".equals(scope) ? null : category(scope);
        if (category == null && !"total".equals(scope)) {
          status = 404;
          answer = error("Categoría no encontrada");
        } else {
          answer = widget(category);
        }
      } else {
        status = 404;
        answer = error("No existe " + route);
      }
    } catch (JSONException | NumberFormatException e) {
      status = 400;
      answer = error(e.getMessage());
    }
    byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  private JSONArray categories() throws JSONException {
    JSONArray out = new JSONArray();
    JSONArray cats = data.getJSONArray("categories");
    for (int i = 0; i < cats.length(); i++) {
      JSONObject c = cats.getJSONObject(i);
      out.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
        .put("icon", c.opt("icon")));
    }
    return out;
  }

  private JSONArray cards() throws JSONException {
    JSONArray out = new JSONArray();
    JSONArray cards = data.getJSONArray("cards");
    for (int i = 0; i < cards.length(); i++) {
      JSONObject c = cards.getJSONObject(i);
      out.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
        .put("type", c.getString("type"))
        .put("bank", new JSONObject().put("name", c.getString("bank"))));
    }
    return out;
  }

  private JSONObject category(String id) throws JSONException {
    JSONArray cats = data.getJSONArray("categories");
    for (int i = 0; i < cats.length(); i++) {
      if (String.valueOf(cats.getJSONObject(i).getInt("id")).equals(id)) return cats.getJSONObject(i);
    }
    return null;
  }

  /** The current month's expenses of one category, or of all when category is null. */
  private JSONArray monthExpenses(JSONObject category) throws JSONException {
    String month = LocalDate.now().toString().substring(0, 7);
    JSONArray out = new JSONArray();
    for (int i = 0; i < expenses.length(); i++) {
      JSONObject e = expenses.getJSONObject(i);
      if (e.optString("date").startsWith(month)
          && (category == null || e.optInt("categoryId") == category.getInt("id"))) out.put(e);
    }
    return out;
  }

  private static double sum(JSONArray items) throws JSONException {
    double total = 0;
    for (int i = 0; i < items.length(); i++) total += items.getJSONObject(i).getDouble("amount");
    return total;
  }

  private Object assigned(JSONObject category) {
    return category == null ? data.opt("totalBudget") : category.opt("budget");
  }

  private JSONObject budget() throws JSONException {
    JSONObject out = new JSONObject()
      .put("mes", LocalDate.now().toString().substring(0, 7))
      .put("total", new JSONObject().put("asignado", assigned(null))
        .put("gastado", sum(monthExpenses(null))));
    JSONArray cats = data.getJSONArray("categories");
    JSONArray list = new JSONArray();
    for (int i = 0; i < cats.length(); i++) {
      JSONObject c = cats.getJSONObject(i);
      list.put(new JSONObject().put("categoryId", c.getInt("id")).put("categoria", c.getString("name"))
        .put("icono", c.opt("icon")).put("asignado", assigned(c))
        .put("gastado", sum(monthExpenses(c))));
    }
    return out.put("categorias", list);
  }

  private JSONObject widget(JSONObject category) throws JSONException {
    JSONArray spent = monthExpenses(category);
    double gastado = sum(spent);
    double comprometido = 0;
    JSONArray charges = data.getJSONArray("upcomingCharges");
    for (int i = 0; i < charges.length(); i++) {
      JSONObject c = charges.getJSONObject(i);
      if (category == null || c.getInt("categoryId") == category.getInt("id")) {
        comprometido += c.getDouble("amount");
      }
    }
    LocalDate today = LocalDate.now();
    Object asignado = assigned(category);
    JSONObject out = new JSONObject()
      .put("categoria", category == null ? "Total del mes" : category.getString("name"))
      .put("icono", category == null ? "💰" : category.opt("icon"))
      .put("asignado", asignado)
      .put("gastado", gastado)
      .put("comprometido", comprometido)
      .put("dias_restantes", today.lengthOfMonth() - today.getDayOfMonth());
    if (asignado instanceof Number) {
      double a = ((Number) asignado).doubleValue();
      out.put("disponible", a - gastado - comprometido).put("pct", gastado / a * 100);
    } else {
      out.put("disponible", JSONObject.NULL).put("pct", JSONObject.NULL);
    }
    JSONObject last = null;
    for (int i = 0; i < spent.length(); i++) {
      JSONObject e = spent.getJSONObject(i);
      if (last == null || e.getString("date").compareTo(last.getString("date")) >= 0) last = e;
    }
    if (last != null) {
      out.put("ultimo_gasto", new JSONObject().put("fecha", last.getString("date"))
        .put("monto", last.getDouble("amount")).put("descripcion", last.optString("description")));
    }
    return out;
  }

  private static JSONObject error(String message) {
    try {
      return new JSONObject().put("error", message);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String query(String raw, String name) throws IOException {
    if (raw != null) for (String pair : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv[0].equals(name)) return URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8");
    }
    return null;
  }

  private static String read(InputStream in) throws IOException {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  /** Starts it on its own: arguments token (default "demo-token") and port (default 8080). */
  public static void main(String[] args) throws Exception {
    ServerStandIn server = new ServerStandIn(args.length > 0 ? args[0] : "demo-token",
      args.length > 1 ? Integer.parseInt(args[1]) : 8080);
    System.out.println("Server stand-in at " + server.url() + " (Ctrl+C stops it)");
  }
}
