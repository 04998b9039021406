/*
 * Talks to the app's server for the widgets, the quick-entry screen and the alerts. The session
 * token is the one the web app saves after login through Capacitor Preferences, and the base URL
 * is the "apiUrl" setting in those same preferences. Calls block, so callers run them off the main
 * thread.
 */
package mx.beltazo.gastos;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Cliente HTTP mínimo del backend: GET/POST con el token de la sesión de la app.
 */
final class Api {

  private static final String STORAGE = "CapacitorStorage";
  static final String DEFAULT_URL = "https://app.example/api";

  private Api() {}

  /** Respuesta fuera de 2xx; code es el estado HTTP. */
  static final class HttpError extends Exception {
    final int code;

    HttpError(int code, String body) {
      super("HTTP " + code + ": " + body);
      this.code = code;
    }
  }

  private static SharedPreferences storage(Context ctx) {
    return ctx.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
  }

  /** Token de la sesión guardado por la app web, o null si no hay sesión. */
  static String token(Context ctx) {
    return storage(ctx).getString("token", null);
  }

  static String get(Context ctx, String path) throws IOException, HttpError {
    return request(ctx, "GET", path, null);
  }

  static String post(Context ctx, String path, JSONObject body) throws IOException, HttpError {
    return request(ctx, "POST", path, body.toString());
  }

  private static String request(Context ctx, String method, String path, String body)
      throws IOException, HttpError {
    String base = storage(ctx).getString("apiUrl", DEFAULT_URL);
    HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
    try {
      conn.setRequestMethod(method);
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(15000);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Authorization", "Bearer " + token(ctx));
      if (body != null) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = conn.getResponseCode();
      boolean ok = code >= 200 && code < 300;
      String text = read(ok ? conn.getInputStream() : conn.getErrorStream());
      if (!ok) throw new HttpError(code, text);
      return text;
    } finally {
      conn.disconnect();
    }
  }

  private static String read(InputStream in) throws IOException {
    if (in == null) return "";
    try (InputStream is = in) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      for (int n; (n = is.read(chunk)) != -1; ) buf.write(chunk, 0, n);
      return buf.toString(StandardCharsets.UTF_8.name());
    }
  }
}
