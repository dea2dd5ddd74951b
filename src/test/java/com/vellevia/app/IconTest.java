package com.vellevia.app;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

/** J9: the alarm screen shows the Einsatz icon that the server names. */
public class IconTest extends AlarmTestBase {
  /** The placeholder is 48 px wide, the server's icon 32 px. */
  static int iconWidth(ImageView icon) {
    return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth();
  }

  @Test
  public void iconFromServerEndpointIsShown() throws Exception {
    JSONObject einsatz = startServer(TOKEN).openEinsatz("{\"einsatzart\":\"F2\",\"source_type\":\"leitstelle\"}");
    String json = new JSONObject().put("einsatz", einsatz).toString();
    AlarmActivity screen = openScreen(json).get();
    ImageView icon = screen.findViewById(R.id.alarm_kat_icon);
    waitFor(() -> iconWidth(icon) == 32);
    assertEquals(32, iconWidth(icon));
  }

  @Test
  public void placeholderStaysWhenIconCannotBeLoaded() throws Exception {
    JSONObject einsatz = startServer(TOKEN).openEinsatz("{\"einsatzart\":\"F2\",\"iconUrl\":\"/kein/icon.png\"}");
    String json = new JSONObject().put("einsatz", einsatz).toString();
    AlarmActivity screen = openScreen(json).get();
    ImageView icon = screen.findViewById(R.id.alarm_kat_icon);
    waitFor(() -> iconWidth(icon) == 32);
    assertEquals(48, iconWidth(icon));
  }
}
