// The start (stubs/host): runs the app under Robolectric as Android would, with the alarm server
// stand-in on 127.0.0.1, and plays the web side and the phone's screen from lines typed on standard
// input.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import com.vellevia.app.AlarmActivity;
import com.vellevia.app.AlarmPollService;
import com.vellevia.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
  static final String TOKEN = "crew-token";

  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> main;
  private ActivityController<AlarmActivity> alarm;
  private ServiceController<AlarmPollService> poll;

  /** The argument is the alarm server's port (0 takes a free one). */
  public static void main(String[] args) {
    System.setProperty("alarm.port", args.length > 0 ? args[0] : "0");
    System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    AlarmServer server = new AlarmServer(Integer.getInteger("alarm.port", 0), TOKEN);
    System.out.println("alarm server " + server.url() + " token " + TOKEN);
    main = Robolectric.buildActivity(MainActivity.class).setup();
    callPlugin("addListener", "{\"eventName\":\"alarmTriggered\"}", "event alarmTriggered ");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      String[] cmd = line.trim().split("\\s+", 2);
      String arg = cmd.length > 1 ? cmd[1] : "";
      try {
        switch (cmd[0]) {
          case "": break;
          case "einsatz": System.out.println("opened " + server.openEinsatz(arg)); break;
          case "end": System.out.println("ended " + server.endEinsatz(Long.parseLong(arg))); break;
          case "duty": server.setOnDuty("on".equals(arg)); break;
          case "answers": System.out.println(server.answers()); break;
          case "wait": runFor(Double.parseDouble(arg)); break;
          case "screen": printScreen(); break;
          case "tap": tap(arg); break;
          default: callPlugin(cmd[0], arg.isEmpty() ? "{}" : arg, cmd[0] + " ");
        }
      } catch (Exception e) {
        System.out.println("error: " + e);
      }
      runFor(0.2);
    }
    server.stop();
  }

  private void callPlugin(String method, String options, String label) throws Exception {
    main.get().getBridge().callPluginMethod("AlarmBridge", method, new PluginCall(new JSObject(options),
        (result, error) -> System.out.println(label + (error != null ? "rejected: " + error : result))));
  }

  /** Lets the app run: the main thread, the poll service's thread, and Android's part. */
  private void runFor(double seconds) throws InterruptedException {
    for (long ms = 0; ms < seconds * 1000; ms += 100) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
      }
      Thread.sleep(100);
      startWhatAndroidStarts();
    }
  }

  /** Android's part: services and activities that the app started or stopped. */
  private void startWhatAndroidStarts() {
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      if (poll == null) poll = Robolectric.buildService(AlarmPollService.class, i).create();
      // Every start is delivered with flags 0 and start id 1, whereas Android gives each start
      // request a new, increasing start id.
      poll.withIntent(i).startCommand(0, 1);
    }
    for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
      if (poll != null) poll.destroy();
      poll = null;
    }
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      String target = i.getComponent() != null ? i.getComponent().getClassName() : "";
      if (target.equals(AlarmActivity.class.getName())) {
        if (alarm != null && !alarm.get().isFinishing()) {
          alarm.newIntent(i);
        } else {
          alarm = Robolectric.buildActivity(AlarmActivity.class, i).setup();
        }
      } else if (target.equals(MainActivity.class.getName())) {
        main.newIntent(i);
      } else {
        System.out.println("started " + i.getAction() + " " + i.getDataString());
      }
    }
    if (alarm != null && alarm.get().isFinishing()) {
      alarm.pause().stop().destroy();
      alarm = null;
      System.out.println("alarm screen closed");
    }
  }

  private Activity front() {
    return alarm != null ? alarm.get() : null;
  }

  private void printScreen() {
    if (front() == null) {
      System.out.println("no alarm screen in front");
      return;
    }
    printViews(front().getWindow().getDecorView());
  }

  private void printViews(View v) {
    if (v instanceof TextView && v.getId() != View.NO_ID && v.getVisibility() == View.VISIBLE) {
      String name = v.getResources().getResourceEntryName(v.getId());
      System.out.println(name + (v.isEnabled() ? "" : " (disabled)") + ": " + ((TextView) v).getText());
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printViews(((ViewGroup) v).getChildAt(i));
    }
  }

  private void tap(String idName) {
    View v = front() != null ? front().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName())) : null;
    if (v == null) {
      System.out.println("no view " + idName + " in front");
      return;
    }
    v.performClick();
  }
}
