/*
 * Exercises BackgroundAiService through MainActivity under Robolectric: most tests point the
 * service's static connectionFactory at a loopback HTTP server, send a question with ask, then
 * poll the task JSON from BackgroundAiService.read until text or an end state shows. The worker
 * runs on a real thread named buzhi-ai-reading, so the tests sleep-poll and join it rather than
 * only idling the main looper. Cases cover a task left running by an earlier process, stop, server
 * and stream failures, the time limits, and starts that must reach the network at most once.
 */
package cn.renvezo.buzhi;

import static cn.renvezo.buzhi.MainActivityTest.ask;
import static cn.renvezo.buzhi.MainActivityTest.awaitEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAiServiceTest {
  /**
   * Captured once when the class loads, before any test swaps in a loopback factory, so reset can
   * put the original back.
   */
  private static final BackgroundAiService.ConnectionFactory DIRECT = BackgroundAiService.connectionFactory;
  /**
   * A 1000-character question makes AiServer's answer about 1020 characters, sent 4 per chunk
   * every 40 ms, so roughly 255 chunks over about 10 s, which keeps the task running while stop or
   * a timeout is exercised.
   */
  private static final String LONG = "问".repeat(1000);
  private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

  /**
   * activeId and connectionFactory are static on the service, so without this one test's id or
   * server would leak into the next.
   */
  @After public void reset() { BackgroundAiService.activeId = ""; BackgroundAiService.connectionFactory = DIRECT; }

  /** Waits until the request reached the server and the first text is saved. */
  private void awaitText() throws InterruptedException {
    // Up to 500 tries of 10 ms, about 5 s; on timeout it returns quietly and leaves the later
    // assertions to fail.
    for (int i = 0; i < 500 && BackgroundAiService.read(activity).optString("answer").isEmpty(); i++) Thread.sleep(10);
  }

  private static void awaitWorkers() throws InterruptedException {
    // Joins each live worker for up to 3 s and fails if it is still alive, so the saved task is
    // final before anything is asserted.
    for (Thread thread : Thread.getAllStackTraces().keySet()) if ("buzhi-ai-reading".equals(thread.getName())) { thread.join(3000); assertFalse(thread.isAlive()); }
  }

  /** Serves one fixed answer, for the cases that the stand-in doesn't give. */
  private static HttpServer serve(int code, String type, String body) throws Exception {
    // Port 0 lets the system pick a free loopback port; the handler answers every path with the
    // given code, type and body, sent with its exact length.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8); exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(code, bytes.length); exchange.getResponseBody().write(bytes); exchange.close();
    });
    server.start(); int port = server.getAddress().getPort();
    // Keeps only the path of the URL the service builds, so its host and scheme don't matter.
    BackgroundAiService.connectionFactory = url -> (HttpURLConnection) new URL("http", "127.0.0.1", port, url.getPath()).openConnection();
    return server;
  }

  @Test public void aTaskLeftRunningByAKilledProcessReadsAsFailed() throws Exception {
    // The task is saved as running while activeId is still the empty value reset left, so it can't
    // belong to a live worker.
    BackgroundAiService.save(activity, new JSONObject().put("id", "old").put("status", "running").put("answer", "半句"));
    TextView shown = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.task);
    assertEquals("状态：failed\n半句\n系统已中断上次任务，已保留接收内容；请确认后重新发送", shown.getText().toString());
    // Even once the id matches again the status stays failed, so the earlier read did not merely
    // hide the running status.
    BackgroundAiService.activeId = "old";
    assertEquals("failed", BackgroundAiService.read(activity).getString("status"));
  }

  @Test public void stopKeepsTheTextAndClosesTheNetwork() throws Exception {
    try (AiServer server = new AiServer()) {
      server.connect();
      ServiceController<BackgroundAiService> service = ask(activity, "token", LONG);
      awaitText();
      // A second send while the task runs must start no service, because send returns as soon as
      // it reads status running.
      activity.findViewById(R.id.send).performClick();
      assertNull(shadowOf(activity.getApplication()).getNextStartedService());
      activity.findViewById(R.id.stop).performClick();
      awaitWorkers();
      // Lets the activity's pending refresh and the service's main-thread work run after the
      // worker has ended.
      shadowOf(Looper.getMainLooper()).idle();
      JSONObject task = BackgroundAiService.read(activity);
      assertEquals("cancelled", task.getString("status"));
      assertEquals("已停止接收，已保留内容；服务器可能仍在生成，不会自动重复请求", task.getString("error"));
      assertTrue(task.getString("answer").startsWith("关于「问"));
      assertTrue(((TextView) activity.findViewById(R.id.task)).getText().toString().contains("cancelled"));
      assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
  }

  @Test public void failuresSayWhyAndKeepTheText() throws Exception {
    try (AiServer server = new AiServer()) {
      // An empty token makes AiServer answer 401; the expected error names the code, unlike the
      // 500 row below, which expects the server's error field.
      server.connect(); ask(activity, "", "问");
      assertEquals("AI 请求失败 401", awaitEnd(activity).getString("error"));
    }
    // Each row holds code, content type, body, expected status, answer and error: a JSON error, an
    // NDJSON error line after text, a stream that ends with no done line, plain text taken whole,
    // and plain text that is only whitespace.
    String[][] cases = {
      {"500", "application/json", "{\"error\":\"服务维护中\"}", "failed", "", "服务维护中"},
      {"200", "application/x-ndjson", "{\"type\":\"delta\",\"text\":\"甲\"}\n{\"type\":\"error\",\"error\":\"模型繁忙\"}\n", "failed", "甲", "模型繁忙"},
      {"200", "application/x-ndjson", "{\"type\":\"delta\",\"text\":\"乙\"}\n\n", "failed", "乙", "AI 连接提前中断，已保留收到的内容；没有重复发起生成"},
      {"200", "text/plain", "丙丁", "completed", "丙丁", ""},
      {"200", "text/plain", " \n ", "failed", " \n ", "AI 未返回正文"},
    };
    for (String[] expected : cases) {
      HttpServer server = serve(Integer.parseInt(expected[0]), expected[1], expected[2]);
      ask(activity, "token", "问");
      JSONObject task = awaitEnd(activity);
      server.stop(0);
      // The body is the assertion message, so a failing row can be told apart.
      assertEquals(expected[2], expected[3], task.getString("status"));
      assertEquals(expected[4], task.optString("answer"));
      assertEquals(expected[5], task.optString("error"));
    }
  }

  @Test public void timeLimitsFailARunningTaskButNotAFinishedOne() throws Exception {
    try (AiServer server = new AiServer()) {
      server.connect();
      ask(activity, "token", LONG);
      awaitText();
      // Moving the main looper's clock 10 minutes ahead, instead of waiting, is enough to trip the
      // limit while the worker still streams.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
      JSONObject task = BackgroundAiService.read(activity);
      assertEquals("failed", task.getString("status"));
      assertEquals("AI 等待超过 10 分钟，已保留接收内容；没有重复发起生成", task.getString("error"));
      assertTrue(task.getString("answer").startsWith("关于"));

      ServiceController<BackgroundAiService> service = ask(activity, "token", LONG);
      awaitText();
      // The system's foreground-service timeout arriving before destroy gives a different saved
      // message from destroy followed by the timeout below, so the order of these calls decides
      // the text.
      service.get().onTimeout(0, 0);
      service.destroy();
      assertEquals("系统结束了后台任务，已保留接收内容", BackgroundAiService.read(activity).getString("error"));

      service = ask(activity, "token", LONG);
      awaitText();
      service.destroy();
      service.get().onTimeout(0, 0);
      assertEquals("系统已中断后台任务，已保留接收内容", BackgroundAiService.read(activity).getString("error"));
      awaitWorkers();
    }
  }

  @Test public void startsWithoutARunningTaskOrASecondStartMakeNoRequest() throws Exception {
    try (AiServer server = new AiServer()) {
      // The wrapper counts every connection the service opens while still serving from AiServer.
      server.connect(); BackgroundAiService.ConnectionFactory stub = BackgroundAiService.connectionFactory; AtomicInteger opened = new AtomicInteger();
      BackgroundAiService.connectionFactory = url -> { opened.incrementAndGet(); return stub.open(url); };
      // Start id 2 delivers a second start to the same service while its worker runs; it must open
      // no connection.
      ServiceController<BackgroundAiService> service = ask(activity, "token", "问").startCommand(0, 2);
      Intent missing = new Intent(service.getIntent()); missing.removeExtra("payload");
      // An intent without payload must make the service stop itself.
      assertTrue(shadowOf(Robolectric.buildService(BackgroundAiService.class, missing).create().startCommand(0, 1).get()).isStoppedBySelf());
      assertEquals("completed", awaitEnd(activity).getString("status"));
      // Once the task is completed the same intent no longer matches a running task, so this start
      // stops at once and opened stays at 1.
      ServiceController<BackgroundAiService> again = Robolectric.buildService(BackgroundAiService.class, service.getIntent()).create().startCommand(0, 1);
      assertTrue(shadowOf(again.get()).isStoppedBySelf());
      assertEquals(1, opened.get());
    }
  }
}
