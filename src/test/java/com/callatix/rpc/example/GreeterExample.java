package com.callatix.rpc.example;

import com.callatix.rpc.RpcUtils;
import org.codehaus.xfire.server.http.XFireHttpServer;

/** Greets each argument through a proxy from RpcUtils; a non-name such as 42 is rejected by the server. */
public class GreeterExample {
  public static void main(String[] args) throws Exception {
    XFireHttpServer server = GreeterImpl.publish();
    try {
      Greeter greeter = RpcUtils.findService(GreeterImpl.url(server), Greeter.class);
      for (String arg : args) {
        // Pushing before the call puts the argument in any failure log. Popping in finally keeps
        // one entry per argument, however many there are.
        RpcUtils.pushContextInfo(greeter, "arg", arg);
        try {
          System.out.println(greeter.greet(arg));
        } catch (Exception e) {
          System.out.println("Error: " + e);
        } finally {
          RpcUtils.popContextInfo(greeter);
        }
      }
    } finally {
      server.stop();
    }
  }
}
