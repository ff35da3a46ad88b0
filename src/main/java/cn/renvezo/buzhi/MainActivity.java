package cn.renvezo.buzhi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

/** The app's AI chat: sends the member's question to BackgroundAiService and shows the saved task. */
public class MainActivity extends Activity {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable refresh = this::refresh;
  private EditText token, question;
  private TextView task;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state); setContentView(R.layout.activity_main);
    token = findViewById(R.id.token); question = findViewById(R.id.question); task = findViewById(R.id.task);
    findViewById(R.id.send).setOnClickListener(view -> send());
    findViewById(R.id.stop).setOnClickListener(view -> { BackgroundAiService.cancel(this, BackgroundAiService.read(this).optString("id")); refresh(); });
  }

  @Override protected void onResume() { super.onResume(); refresh(); }
  @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent); setIntent(intent);
    if (intent.getBooleanExtra("openAiChat", false)) refresh();
  }

  private void send() {
    String id = UUID.randomUUID().toString();
    try {
      // The service only runs a task that is saved as running and whose id is activeId, and ignores
      // a second start while its worker runs, so a send while a task runs is ignored too.
      synchronized (BackgroundAiService.LOCK) {
        if ("running".equals(BackgroundAiService.read(this).optString("status"))) return;
        BackgroundAiService.activeId = id;
        BackgroundAiService.save(this, new JSONObject().put("id", id).put("status", "running").put("updatedAt", System.currentTimeMillis()));
      }
      String payload = new JSONObject().put("question", question.getText().toString()).toString();
      startForegroundService(new Intent(this, BackgroundAiService.class).putExtra("taskId", id).putExtra("authToken", token.getText().toString()).putExtra("payload", payload));
    } catch (Exception error) { task.setText(error.getMessage()); return; }
    refresh();
  }

  private void refresh() {
    JSONObject saved = BackgroundAiService.read(this); String status = saved.optString("status", "idle");
    task.setText(getString(R.string.task, status, saved.optString("answer"), saved.optString("error")));
    handler.removeCallbacks(refresh);
    if ("running".equals(status)) handler.postDelayed(refresh, 500);
  }
}
