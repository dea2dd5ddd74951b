// Stand-in for Capacitor's JSObject (stubs/capacitor): a JSONObject whose put throws no checked
// exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject() {}

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, long value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, double value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      // This stub turns a value that JSONObject rejects into an IllegalArgumentException.
      // Capacitor's JSObject ignores the error and returns itself.
      throw new IllegalArgumentException(e);
    }
    return this;
  }
}
