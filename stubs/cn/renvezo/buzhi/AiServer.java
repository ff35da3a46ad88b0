// Stand-in for the app's AI server, which can't be had here; it is a server, not a model. It serves
// POST /api/member/ai-reading on loopback and streams, as NDJSON, an answer made from the question.
package cn.renvezo.buzhi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AiServer implements AutoCloseable {
  private final HttpServer server;

  public AiServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/api/member/ai-reading", this::reading);
    server.setExecutor(Executors.newCachedThreadPool()); server.start();
  }

  /** Points the service at this server: the same path, on http://127.0.0.1:port. */
  public void connect() {
    int port = server.getAddress().getPort();
    BackgroundAiService.connectionFactory = url -> (HttpURLConnection) new URL("http", "127.0.0.1", port, url.getPath()).openConnection();
  }

  private void reading(HttpExchange exchange) throws IOException {
    try (OutputStream output = exchange.getResponseBody()) {
      String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
      if (!auth.startsWith("Bearer") || auth.substring(6).trim().isEmpty()) {
        byte[] body = new JSONObject().put("error", "请先登录后再使用 AI").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json"); exchange.sendResponseHeaders(401, body.length); output.write(body); return;
      }
      String question = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("question");
      String answer = "关于「" + question + "」：此问共 " + question.codePointCount(0, question.length()) + " 字，心诚则问，静待其变。";
      exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson"); exchange.sendResponseHeaders(200, 0);
      for (int at = 0; at < answer.length(); at += 4) {
        output.write((new JSONObject().put("type", "delta").put("text", answer.substring(at, Math.min(at + 4, answer.length()))) + "\n").getBytes(StandardCharsets.UTF_8));
        output.flush(); Thread.sleep(40);
      }
      output.write("{\"type\":\"done\"}\n".getBytes(StandardCharsets.UTF_8));
    } catch (Exception error) { exchange.close(); }
  }

  @Override public void close() { server.stop(0); }
}
