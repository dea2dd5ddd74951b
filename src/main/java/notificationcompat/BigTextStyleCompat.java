package notificationcompat;

/**
 * Big-text style of a NotificationCompatBuilder; the text goes to NotificationCompat.BigTextStyle.
 */
public final class BigTextStyleCompat {
  public CharSequence bigText;

  /** The argument only marks the style kind and is not read. */
  public BigTextStyleCompat(int kind) {}
}
