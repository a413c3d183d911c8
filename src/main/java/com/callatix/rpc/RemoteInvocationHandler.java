/*
 * Forwards every call on a proxied interface to a service object by reflection. When the service
 * throws, it logs the URL and the current context entries, then rethrows the service's own
 * exception. Callers push and pop key/value context entries in stack order around their calls so
 * that the log shows what was in progress.
 */
package com.callatix.rpc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.logging.Logger;

public class RemoteInvocationHandler<T> implements InvocationHandler {
  private T service;
  private String url;
  private Stack<ContextInfo> contextInfo = new Stack<ContextInfo>();
  private Logger log;
  
  public RemoteInvocationHandler(T service, String url, Class<T> clazz) {
    this.service = service;
    this.url = url;
    
    this.log = Logger.getLogger(clazz.getName());
  }
  
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(service, args);
    } catch (InvocationTargetException e) {
      log.severe("Remote exception encountered: " +  getContextInfoAndUrlAsString());
      // Unwrapping gives the proxy's caller the service's own exception rather than the reflection
      // wrapper.
      throw e.getTargetException();
    }
  }
  
  public String getUrl() {
    return url;
  }
  
  public void pushContextInfo(String key, Object value) {
    contextInfo.push(new ContextInfo(key, value));
    
    // The check runs after the push, so the new entry is already on the stack when the exception
    // is thrown. Each push should be paired with a pop, and a depth over 100 is treated as a leak.
    if (contextInfo.size() > 100) {
      throw new RuntimeException("Detected context info leak in RpcUtils!");
    }
  }
  
  public void popContextInfo() {
    contextInfo.pop();
  }
  
  public String getContextInfoAndUrlAsString() {
    StringBuilder sb = new StringBuilder();
    sb.append("URL = ").append(url).append("\n");
    // Entries are listed oldest first, in the stack's insertion order.
    for (ContextInfo ci : contextInfo) {
      sb.append(ci.toString()).append("\n");
    }
    return sb.toString();
  }
  
  class ContextInfo {
    String key;
    Object value;
    
    ContextInfo(String key, Object value) {
      this.key = key;
      this.value = value;
    }
    
    public String toString() {
      return key + " = " + value;
    }
  }
}
