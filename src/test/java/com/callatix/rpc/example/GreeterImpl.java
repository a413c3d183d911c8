/*
 * Implements Greeter as the server side and publishes it over HTTP for the tests and the example.
 * publish() builds an XFire service from the Greeter interface, has its invoker use GreeterImpl,
 * registers it and starts the HTTP server on a port the system picks. url() then reads the bound
 * port back to build the address.
 */
package com.callatix.rpc.example;

import org.codehaus.xfire.XFire;
import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.server.http.XFireHttpServer;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.codehaus.xfire.service.invoker.ObjectInvoker;

/** The server side of Greeter, published with XFire's own HTTP server. */
public class GreeterImpl implements Greeter {
  public String greet(String name) {
    // The whole name must be one or more letters, so "Ann" passes while "42" and "" fail.
    if (!name.matches("\\p{Alpha}+")) {
      throw new IllegalArgumentException("Not a name: " + name);
    }
    return "Hello, " + name + "!";
  }

  public int waitFor(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag; millis is still returned even if the sleep was cut short.
      Thread.currentThread().interrupt();
    }
    return millis;
  }

  /** Starts a server on a free port of this machine; url() gives the service's address. */
  public static XFireHttpServer publish() throws Exception {
    XFire xfire = XFireFactory.newInstance().getXFire();
    Service service = new ObjectServiceFactory(xfire.getTransportManager()).create(Greeter.class);
    service.setProperty(ObjectInvoker.SERVICE_IMPL_CLASS, GreeterImpl.class);
    xfire.getServiceRegistry().register(service);
    XFireHttpServer server = new XFireHttpServer(xfire);
    // Port 0 binds a free port, so the real port is only known after start() and is read by url().
    server.setPort(0);
    server.start();
    return server;
  }

  public static String url(XFireHttpServer server) {
    return "http://127.0.0.1:" + server.getServer().getConnectors()[0].getLocalPort() + "/Greeter";
  }
}
