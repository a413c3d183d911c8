/*
 * Builds client proxies for remote services with XFire and wraps each in a RemoteInvocationHandler
 * proxy, so failures are logged with their URL and context. Lookup first checks mocks registered
 * per interface, then a cache keyed by timeout and URL. On a cache miss it creates and configures
 * an XFire client. The static helpers take a proxy returned by findService and reach its handler
 * to read the URL or manage its context stack.
 */
package com.callatix.rpc;

import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxy;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;

public class RpcUtils {
  private static Logger logger = Logger.getLogger(RpcUtils.class.getName());
  private static final ObjectServiceFactory OBJECT_SERVICE_FACTORY = new ObjectServiceFactory();
  private static final XFireProxyFactory X_FIRE_PROXY_FACTORY = new XFireProxyFactory();
  private static final Map<Class, Object> mockMap = new HashMap<Class, Object>();
  private static final Map<String, Object> serviceCache = new HashMap<String, Object>();
  
  /**
   * A zero timeout means no socket timeout is set when the client is first built.
   */
  public synchronized static <T> T findService(String url, Class<T> clazz) {
    T service = findRealService(url, 0, clazz);
    
    RemoteInvocationHandler<T> handler = new RemoteInvocationHandler<T>(service, url, clazz); 
    // Each call returns a new outer proxy with its own context stack, although the XFire service
    // underneath may come from the cache and be shared.
    return (T) Proxy.newProxyInstance(RpcUtils.class.getClassLoader(),
        new Class[] {clazz}, 
        handler);
  }
  
  public synchronized static <T> T findService(String url, int callTimeout, Class<T> clazz) {
    T service = findRealService(url, callTimeout, clazz);

    RemoteInvocationHandler<T> handler = new RemoteInvocationHandler<T>(service, url, clazz); 
    return (T) Proxy.newProxyInstance(RpcUtils.class.getClassLoader(),
        new Class[] {clazz}, 
        handler);    
  }
  
  public static String getUrlForService(Object serviceProxy) {
    RemoteInvocationHandler handler = getHandler(serviceProxy);
    return handler.getUrl();
  }
  
  public static void pushContextInfo(Object serviceProxy, String key, Object value) {
    RemoteInvocationHandler handler = getHandler(serviceProxy);
    handler.pushContextInfo(key, value);
  }
  
  public static void popContextInfo(Object serviceProxy) {
    RemoteInvocationHandler handler = getHandler(serviceProxy);
    handler.popContextInfo();
  }
  
  public static String getContextInfoAndUrlAsString(Object serviceProxy) {
    RemoteInvocationHandler handler = getHandler(serviceProxy);
    return handler.getContextInfoAndUrlAsString();
  }
  
  /**
   * This works only on proxies made by findService, since the handler of any other proxy fails the
   * cast.
   */
  private static RemoteInvocationHandler getHandler(Object serviceProxy) {
    return (RemoteInvocationHandler)Proxy.getInvocationHandler(serviceProxy);
  }
  
  private static <T> T findRealService(String url, int callTimeout, Class<T> clazz) {
    // If we are in test mode, return the mocked object.
    if (!mockMap.isEmpty()) {
      // Mocks are matched by interface class alone, ignoring URL and timeout. An interface with no
      // mock falls through to a real service.
      T service = (T) mockMap.get(clazz);
      if (service != null) {
        return service;
      }
    }

    // Holding the lock makes the lookup and the later put one atomic step, so two callers cannot
    // both build a client for the same key.
    synchronized (serviceCache) {
      // For example, timeout 5000 and URL U give the key "5000 U", so each URL gets a separate
      // client per distinct timeout.
      String key = callTimeout + " " + url;
      T service = (T) serviceCache.get(key);
      if (service == null) {
        try {
          Service serviceModel = OBJECT_SERVICE_FACTORY.create(clazz);
          service = (T) X_FIRE_PROXY_FACTORY.create(serviceModel, url);
          // XFire's proxy exposes its Client through its invocation handler, where the transport
          // properties are set.
          Client client = ((XFireProxy) Proxy.getInvocationHandler(service)).getClient();
          client.setProperty("mtom-enabled", "true");
          client.setProperty("urn:xfire:transport:http:chunking-enabled", "true");
          HttpClientParams params = new HttpClientParams();
          if (callTimeout != 0) {
            params.setSoTimeout(callTimeout);
          }
          // This turns off the Expect: 100-continue handshake, so request bodies are sent straight
          // away.
          params.setBooleanParameter("http.protocol.expect-continue", false);
          // A retry count of zero with request-sent retries off stops HttpClient from resending a
          // failed request.
          params.setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0, false));
          client.setProperty("httpClient.params", params);
          client.setProperty("disable-keep-alive", "true");
        } catch (MalformedURLException e) {
          String msg = "Could not find service";
          logger.info(msg);
          logger.throwing(RpcUtils.class.getName(), "findService", e);
          // The checked exception is logged and rethrown as unchecked, so callers of findService
          // need not declare it.
          throw new RuntimeException(msg, e);
        }
        // Only a fully configured service reaches the cache, because a malformed URL throws before
        // this put.
        serviceCache.put(key, service);      
      } else {
        Client client = ((XFireProxy) Proxy.getInvocationHandler(service)).getClient();
        HttpClientParams params = (HttpClientParams) client.getProperty("httpClient.params");
        // This reapplies the key's timeout to the params object stored on the cached client.
        params.setSoTimeout(callTimeout);
      }
  
      return service;
    }
  }
  
  public static <O> void mockService(Class<O> clazz, O o) {
    // Once any mock is registered, findRealService checks the mock map before the cache for every
    // lookup.
    mockMap.put(clazz, o);
  }
}
