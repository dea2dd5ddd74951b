package notificationcompat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * NotificationCompat.Builder set through fields, as AlarmNotificationHelper does; build() hands
 * the fields on to androidx.core's builder. {@link #notification} carries icon, flags, vibration
 * and sound settings.
 */
public final class NotificationCompatBuilder extends NotificationCompat.Builder {
  public final Notification notification = new Notification();
  public CharSequence contentTitle;
  public CharSequence contentText;
  public PendingIntent contentIntent;
  public PendingIntent fullScreenIntent;
  public int priority;
  public String category;
  public int visibility;
  public int color;
  public boolean showWhen = true;
  public int foregroundServiceBehavior;
  private BigTextStyleCompat style;

  public NotificationCompatBuilder(Context context, String channelId) {
    super(context, channelId);
  }

  public static CharSequence limitLength(CharSequence text) {
    return limitCharSequenceLength(text);
  }

  public void setFlag(int mask, boolean value) {
    if (value) {
      notification.flags |= mask;
    } else {
      notification.flags &= ~mask;
    }
  }

  public void setStyle(BigTextStyleCompat style) {
    this.style = style;
  }

  private boolean hasFlag(int mask) {
    return (notification.flags & mask) != 0;
  }

  @Override
  public Notification build() {
    setSmallIcon(notification.icon)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setContentIntent(contentIntent)
        .setPriority(priority)
        .setCategory(category)
        .setVisibility(visibility)
        .setColor(color)
        .setShowWhen(showWhen)
        .setForegroundServiceBehavior(foregroundServiceBehavior)
        .setOngoing(hasFlag(Notification.FLAG_ONGOING_EVENT))
        .setOnlyAlertOnce(hasFlag(Notification.FLAG_ONLY_ALERT_ONCE))
        .setAutoCancel(hasFlag(Notification.FLAG_AUTO_CANCEL))
        .setVibrate(notification.vibrate);
    if (fullScreenIntent != null) {
      setFullScreenIntent(fullScreenIntent, hasFlag(Notification.FLAG_HIGH_PRIORITY));
    }
    if (style != null) {
      super.setStyle(new NotificationCompat.BigTextStyle().bigText(style.bigText));
    }
    Notification built = super.build();
    if (notification.audioAttributes != null) {
      built.sound = notification.sound;
      built.audioAttributes = notification.audioAttributes;
    }
    return built;
  }
}
