/*
 * Drives MainActivity end to end under Robolectric against AiServer and holds the helpers the
 * service tests reuse. ask types, taps send, then builds and starts the service from the intent
 * the activity recorded, since Robolectric records started services instead of running them;
 * awaitEnd polls the saved task until it leaves running. The single test checks the answer and
 * saved fields, then that the foreground notification reopens MainActivity with openAiChat so
 * onNewIntent refreshes the text.
 */
package cn.renvezo.buzhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The app's start: MainActivity under Robolectric, asking the stand-in AI server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Types the token and question, taps send, and runs the service that the activity started, as the host would. */
  static ServiceController<BackgroundAiService> ask(MainActivity activity, String token, String question) {
    ((EditText) activity.findViewById(R.id.token)).setText(token);
    ((EditText) activity.findViewById(R.id.question)).setText(question);
    activity.findViewById(R.id.send).performClick();
    // Takes the intent that send passed to startForegroundService and runs create and a start with
    // id 1 on a new service.
    return Robolectric.buildService(BackgroundAiService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
  }

  static JSONObject awaitEnd(MainActivity activity) throws InterruptedException {
    // Up to 400 tries, each a real 25 ms sleep for the worker plus 500 ms of looper time, which
    // lets the activity's half-second refresh and main-thread posts run.
    for (int i = 0; i < 400 && "running".equals(BackgroundAiService.read(activity).optString("status")); i++) {
      Thread.sleep(25); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
    // One more idle so the activity's last refresh shows the final state.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    return BackgroundAiService.read(activity);
  }

  @Test public void asksTheAiAndShowsTheAnswerAndTheNotificationOpensTheChat() throws Exception {
    try (AiServer server = new AiServer()) {
      server.connect();
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity activity = controller.get();
      ServiceController<BackgroundAiService> service = ask(activity, "member-token", "今年事业如何");
      Notification notification = shadowOf(service.get()).getLastForegroundNotification();
      JSONObject task = awaitEnd(activity);
      assertEquals("completed", task.getString("status"));
      assertEquals("buzhi-mingli-agent", task.getString("provider"));
      assertEquals("", task.getString("conversationId"));
      TextView shown = activity.findViewById(R.id.task);
      // "今年事业如何" has 6 code points, and AiServer counts code points, not chars.
      assertTrue(shown.getText().toString(), shown.getText().toString().contains("关于「今年事业如何」：此问共 6 字"));

      // Clearing the view proves that the text seen after newIntent comes from the refresh that
      // openAiChat triggers.
      shown.setText("");
      notification.contentIntent.send();
      Intent open = shadowOf(activity.getApplication()).getNextStartedActivity();
      assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
      assertTrue(open.getBooleanExtra("openAiChat", false));
      controller.newIntent(open);
      assertTrue(shown.getText().toString().contains(task.getString("answer")));
    }
  }
}
