// Stand-in for Capacitor's PluginHandle (stubs/capacitor): one loaded plugin and its @PluginMethod
// methods by name.
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PluginHandle {
  private final Plugin instance;
  private final String id;
  private final Map<String, Method> methods = new HashMap<>();

  PluginHandle(Bridge bridge, Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
    id = pluginClass.getAnnotation(CapacitorPlugin.class).name();
    for (Method m : pluginClass.getMethods()) {
      if (m.isAnnotationPresent(PluginMethod.class)) methods.put(m.getName(), m);
    }
    instance = pluginClass.getDeclaredConstructor().newInstance();
    instance.bridge = bridge;
  }

  public String getId() {
    return id;
  }

  public Plugin getInstance() {
    return instance;
  }

  /** Runs the plugin method; a missing method or a throwing one rejects the call. */
  public void invoke(String methodName, PluginCall call) {
    Method m = methods.get(methodName);
    if (m == null) {
      call.reject("Method " + methodName + " not implemented by " + id);
      return;
    }
    try {
      m.invoke(instance, call);
    } catch (InvocationTargetException e) {
      call.reject(String.valueOf(e.getCause()));
    } catch (IllegalAccessException e) {
      call.reject(String.valueOf(e));
    }
  }
}
