package com.vellevia.app;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

/** The alarm screen shows the Einsatz icon that the server names. */
public class IconTest extends AlarmTestBase {
  /** The placeholder is 48 px wide, the server's icon 32 px. */
  static int iconWidth(ImageView icon) {
    return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth();
  }

  /** Opens the alarm screen on an Einsatz from the server and waits for its icon load. */
  private ImageView iconFor(String einsatzFields) throws Exception {
    JSONObject einsatz = startServer(TOKEN).openEinsatz(einsatzFields);
    AlarmActivity screen = openScreen(new JSONObject().put("einsatz", einsatz).toString()).get();
    ImageView icon = screen.findViewById(R.id.alarm_kat_icon);
    waitFor(() -> iconWidth(icon) == 32);
    return icon;
  }

  @Test
  public void iconFromServerEndpointIsShown() throws Exception {
    assertEquals(32, iconWidth(iconFor("{\"einsatzart\":\"F2\",\"source_type\":\"leitstelle\"}")));
  }

  @Test
  public void placeholderStaysWhenIconCannotBeLoaded() throws Exception {
    assertEquals(48, iconWidth(iconFor("{\"einsatzart\":\"F2\",\"iconUrl\":\"/kein/icon.png\"}")));
  }
}
