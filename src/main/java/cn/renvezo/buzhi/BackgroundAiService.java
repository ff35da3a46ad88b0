/*
 * Runs one AI generation request as a foreground service and streams the answer into a JSON task
 * record kept in SharedPreferences. The service only proceeds when the stored record already has
 * the started task id and status "running". It then takes a wake lock, arms a ten-minute deadline
 * and reads the response on a worker thread, saving partial text as it arrives. Every status
 * change goes through change, which only touches a record that is still running with the same id,
 * so cancel, deadline, system timeout and destroy can race with the worker without overwriting a
 * final status.
 */
package cn.renvezo.buzhi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class BackgroundAiService extends Service {
  static final String PREFS = "background_ai_v1";
  /**
   * Guards every read-modify-write of the task record and of activeId, so the static helpers and
   * the service serialize on one monitor.
   */
  static final Object LOCK = new Object();
  private static final String CHANNEL = "ai_generation";
  private static final int NOTIFICATION = 7301;
  private static final String BASE = "https://service.example/api";
  private static final long DEADLINE = 10 * 60 * 1000L;
  private static volatile BackgroundAiService instance;
  /**
   * Id of the task a live service is working on, or empty when none. read uses it to tell an
   * orphaned "running" record from one still being processed.
   */
  static volatile String activeId = "";
  /**
   * Package-visible and non-final, so how post opens connections can be supplied from elsewhere in
   * the package.
   */
  static volatile ConnectionFactory connectionFactory = url -> (HttpURLConnection) url.openConnection();
  /**
   * Ensures stopService is posted at most once. onDestroy sets it so no later post can happen.
   */
  private final AtomicBoolean stopScheduled = new AtomicBoolean();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable stopService = () -> { stopForeground(true); stopSelf(); };
  /**
   * Fires DEADLINE after the worker starts, marks the task failed and closes the network; it never
   * starts a new request.
   */
  private final Runnable deadline = () -> terminate("failed", "AI 等待超过 10 分钟，已保留接收内容；没有重复发起生成");
  /**
   * Latest opened connection; volatile so closeNetwork on another thread can disconnect it while
   * the worker is blocked reading.
   */
  private volatile HttpURLConnection connection;
  /**
   * Set by closeNetwork; post then refuses to connect and runReading skips writing a failure,
   * because whoever stopped it already recorded a status.
   */
  private volatile boolean stopped;
  private Thread worker;
  private PowerManager.WakeLock wakeLock;
  private String taskId = "";

  interface ConnectionFactory { HttpURLConnection open(URL url) throws IOException; }

  /**
   * Missing data defaults to an idle record; any parse or save error yields an empty object.
   */
  static JSONObject read(Context context) {
    synchronized (LOCK) {
      try {
        JSONObject task = new JSONObject(context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("task", "{\"status\":\"idle\"}"));
        // A record still marked running for an id other than activeId is orphaned, e.g. the
        // process died mid-task and activeId is empty again, so it is rewritten as failed and
        // saved.
        if ("running".equals(task.optString("status")) && !task.optString("id").equals(activeId)) {
          task.put("status", "failed").put("error", "系统已中断上次任务，已保留接收内容；请确认后重新发送").put("updatedAt", System.currentTimeMillis());
          save(context, task);
        }
        return task;
      } catch (Exception error) { return new JSONObject(); }
    }
  }

  /**
   * commit writes synchronously; on failure the IllegalStateException is caught by the catch
   * blocks of read and change when called from them.
   */
  static void save(Context context, JSONObject task) {
    if (!context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("task", task.toString()).commit()) {
      throw new IllegalStateException("无法保存 AI 任务状态，请检查设备存储空间");
    }
  }

  static void fail(Context context, String id, String message) { change(context, id, "failed", null, message, null, null); }

  /**
   * The id and running check means only the first transition away from running takes effect; later
   * calls do nothing. Null arguments leave fields untouched, and status "running" with an answer
   * serves as a progress save. Errors are swallowed.
   */
  private static void change(Context context, String id, String status, String answer, String error, String provider, String conversationId) {
    synchronized (LOCK) {
      try {
        JSONObject task = read(context);
        if (!id.equals(task.optString("id")) || !"running".equals(task.optString("status"))) return;
        task.put("status", status).put("updatedAt", System.currentTimeMillis());
        if (answer != null) task.put("answer", answer);
        if (error != null) task.put("error", error);
        if (provider != null) task.put("provider", provider);
        if (conversationId != null) task.put("conversationId", conversationId);
        save(context, task);
      } catch (Exception ignored) {}
    }
  }

  /**
   * Records the cancellation first, then interrupts the live service only if it handles this id;
   * the worker sees stopped and writes nothing further.
   */
  static void cancel(Context context, String id) {
    change(context, id, "cancelled", null, "已停止接收，已保留内容；服务器可能仍在生成，不会自动重复请求", null, null);
    BackgroundAiService service = instance;
    if (service != null && id.equals(service.taskId)) service.stopNetwork();
  }

  /**
   * Enters the foreground immediately, with a low-importance channel on O and later and the data
   * sync type on Q and later; tapping the notification reopens MainActivity with the openAiChat
   * extra.
   */
  @Override public void onCreate() {
    super.onCreate(); instance = this;
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(CHANNEL, "AI 后台生成", NotificationManager.IMPORTANCE_LOW));
    Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("openAiChat", true);
    PendingIntent pending = PendingIntent.getActivity(this, NOTIFICATION, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
      .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle("卜知 AI 正在生成").setContentText("可切到后台等待，返回 APP 查看回答")
      .setContentIntent(pending).setOngoing(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    else startForeground(NOTIFICATION, notification);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no task, so the service just stops.
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    // One task per service instance: a start while a worker exists is ignored.
    if (worker != null) return START_NOT_STICKY;
    taskId = intent.getStringExtra("taskId"); String token = intent.getStringExtra("authToken"); String payload = intent.getStringExtra("payload");
    if (taskId == null || token == null || payload == null) { stopSelf(); return START_NOT_STICKY; }
    JSONObject task = read(this);
    // Runs only if the record is still running under this id; otherwise it was already cancelled
    // or finished.
    if (!taskId.equals(task.optString("id")) || !"running".equals(task.optString("status"))) { stopSelf(); return START_NOT_STICKY; }
    // activeId is set before work starts so read does not treat this record as orphaned. The wake
    // lock lasts 610,000 ms, ten seconds past the deadline.
    activeId = taskId; wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "buzhi:ai-reading");
    wakeLock.acquire(DEADLINE + 10_000L); handler.postDelayed(deadline, DEADLINE);
    worker = new Thread(() -> runReading(token, payload), "buzhi-ai-reading"); worker.start();
    return START_NOT_STICKY;
  }

  /**
   * Sends the payload as a fixed-length UTF-8 body with taskId as X-Request-Id. Redirects are not
   * followed, so a 3xx counts as failure; a non-2xx status throws the error body's "error" field,
   * else "AI 请求失败 <status>", cut to 600 characters.
   */
  private HttpURLConnection post(String path, String token, String requestToken, String payload) throws Exception {
    if (stopped) throw new IOException("stopped");
    HttpURLConnection request = connectionFactory.open(new URL(BASE + path)); connection = request;
    request.setRequestMethod("POST"); request.setConnectTimeout(20_000); request.setReadTimeout(180_000); request.setInstanceFollowRedirects(false);
    request.setRequestProperty("Content-Type", "application/json"); request.setRequestProperty("Accept", "application/x-ndjson, text/plain, application/json");
    if (token != null) request.setRequestProperty("Authorization", "Bearer " + token);
    request.setRequestProperty("X-Request-Id", taskId);
    if (requestToken != null) request.setRequestProperty("X-Request-Token", requestToken);
    byte[] body = payload.getBytes(StandardCharsets.UTF_8); request.setDoOutput(true); request.setFixedLengthStreamingMode(body.length);
    try (OutputStream output = request.getOutputStream()) { output.write(body); }
    int status = request.getResponseCode();
    if (status < 200 || status >= 300) {
      String detail = "AI 请求失败 " + status;
      try (InputStream stream = request.getErrorStream()) { if (stream != null) detail = new JSONObject(readSmall(stream)).optString("error", detail); } catch (Exception ignored) {}
      throw new IOException(detail.length() > 600 ? detail.substring(0, 600) : detail);
    }
    return request;
  }

  /**
   * Reads the whole stream as UTF-8, throwing once more than 2,000,000 bytes are buffered.
   */
  private static String readSmall(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[2048];
    while (true) { int count = input.read(buffer); if (count == -1) return output.toString("UTF-8"); output.write(buffer, 0, count); if (output.size() > 2_000_000) throw new IOException("响应内容过大"); }
  }

  private void runReading(String token, String payload) {
    StringBuilder answer = new StringBuilder();
    try {
      HttpURLConnection request = post("/member/ai-reading", token, null, payload);
      try (InputStream stream = request.getInputStream()) {
        String type = String.valueOf(request.getContentType());
        long lastSave = 0;
        // A null content type becomes the string "null", which selects the plain text branch.
        if (type.contains("application/x-ndjson")) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
          // The stream must end with a "done" event; reaching end of input before it is an error.
          while (true) {
            String line = reader.readLine();
            if (line == null) throw new IOException("AI 连接提前中断，已保留收到的内容；没有重复发起生成");
            if (line.length() > 2_000_000) throw new IOException("AI 响应过长");
            if (line.trim().isEmpty()) continue;
            // Each non-blank line is one JSON event: "error" throws, "delta" appends its text,
            // "done" ends the loop. A malformed line throws and fails the task.
            JSONObject event = new JSONObject(line); String eventType = event.optString("type");
            if ("error".equals(eventType)) throw new IOException(event.optString("error", "AI 生成失败"));
            if ("delta".equals(eventType)) answer.append(event.optString("text"));
            if (answer.length() > 2_000_000) throw new IOException("AI 回答过长");
            // lastSave starts at 0, so the first event saves at once; after that at most one save
            // per 500 ms, each rewriting the whole answer.
            if (System.currentTimeMillis() - lastSave >= 500) { change(this, taskId, "running", answer.toString(), null, null, null); lastSave = System.currentTimeMillis(); }
            if ("done".equals(eventType)) break;
          }
        } else {
          // Plain text is appended until end of stream; unlike NDJSON, no end marker is required.
          InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8); char[] buffer = new char[2048]; int count;
          while ((count = reader.read(buffer)) != -1) {
            answer.append(buffer, 0, count);
            if (answer.length() > 2_000_000) throw new IOException("AI 回答过长");
            if (System.currentTimeMillis() - lastSave >= 500) { change(this, taskId, "running", answer.toString(), null, null, null); lastSave = System.currentTimeMillis(); }
          }
        }
      } finally { request.disconnect(); }
      // A whitespace-only answer counts as failure rather than completion.
      if (answer.toString().trim().isEmpty()) throw new IOException("AI 未返回正文");
      change(this, taskId, "completed", answer.toString(), null, "buzhi-mingli-agent", "");
    } catch (Exception error) {
      // When stopped, the exception came from the deliberate disconnect and the status is already
      // recorded. Otherwise the partial answer is kept with a message cut to 600 characters.
      if (!stopped) {
        String message = error instanceof SocketTimeoutException ? "网络等待超时，已保留内容；没有重复发起生成" : error.getMessage();
        if (message == null) message = "AI 连接失败，已保留内容";
        if (message.contains("Software caused connection abort")) message = "网络连接已中断，已保留收到的内容；请检查网络后重试，没有自动重复生成";
        change(this, taskId, "failed", answer.toString(), message.length() > 600 ? message.substring(0, 600) : message, null, null);
      }
    } finally { stopNetwork(); }
  }

  private void terminate(String status, String message) { change(this, taskId, status, null, message, null, null); stopNetwork(); }

  /**
   * Synchronized and repeatable, since the worker, main thread and onDestroy may all call it.
   */
  private synchronized void closeNetwork() {
    stopped = true; handler.removeCallbacks(deadline);
    HttpURLConnection request = connection; if (request != null) request.disconnect();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
  }

  private void stopNetwork() {
    closeNetwork();
    // The actual stop runs on the main thread through the handler.
    if (stopScheduled.compareAndSet(false, true)) handler.post(stopService);
  }
  /**
   * Called when the system ends the foreground service's allowed run time.
   */
  @Override public void onTimeout(int id, int type) { terminate("failed", "系统结束了后台任务，已保留接收内容"); }
  /**
   * fail has no effect if the task already left running. activeId is cleared only if it still
   * names this task.
   */
  @Override public void onDestroy() {
    fail(this, taskId, "系统已中断后台任务，已保留接收内容");
    stopScheduled.set(true);
    handler.removeCallbacks(stopService);
    closeNetwork();
    synchronized (LOCK) { if (taskId != null && taskId.equals(activeId)) activeId = ""; }
    if (instance == this) instance = null;
    super.onDestroy();
  }
  @Override public IBinder onBind(Intent intent) { return null; }
}
