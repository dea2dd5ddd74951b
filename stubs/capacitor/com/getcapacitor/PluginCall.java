// Stand-in for Capacitor's PluginCall (stubs/capacitor): the options of one call from the web side
// and its answer.
package com.getcapacitor;

public class PluginCall {
  /**
   * Receives what the plugin resolves (error null) or the message it rejects with (result null).
   */
  public interface Callback {
    void done(JSObject result, String error);
  }

  private final JSObject data;
  private final Callback callback;
  private boolean keepAlive;
  private boolean answered;

  public PluginCall(JSObject data, Callback callback) {
    this.data = data != null ? data : new JSObject();
    this.callback = callback;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Double getDouble(String name) {
    Object value = data.opt(name);
    return value instanceof Number ? ((Number) value).doubleValue() : null;
  }

  public Integer getInt(String name, Integer defaultValue) {
    Object value = data.opt(name);
    return value instanceof Number ? ((Number) value).intValue() : defaultValue;
  }

  public Boolean getBoolean(String name) {
    return getBoolean(name, null);
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public void setKeepAlive(Boolean keepAlive) {
    this.keepAlive = Boolean.TRUE.equals(keepAlive);
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    answer(result, null);
  }

  public void reject(String message) {
    answer(null, message);
  }

  /** A call answers once, unless it is kept alive (listeners, deferred requests). */
  private void answer(JSObject result, String error) {
    if (answered && !keepAlive) return;
    answered = true;
    callback.done(result, error);
  }
}
