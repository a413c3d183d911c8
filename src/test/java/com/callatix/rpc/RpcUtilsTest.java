/*
 * Tests RpcUtils against a Greeter server that is started once for the class on a free local port
 * and stopped after all tests. Each test gets proxies from RpcUtils by URL, so proxies for the
 * same URL may share a cached client. The tests check that calls reach the server, that a call
 * timeout applies only to the proxy asked for, that remote failures are logged with the URL and
 * pushed context, that the context stack is bounded, and that mock services replace the remote
 * lookup.
 */
package com.callatix.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.callatix.rpc.example.Greeter;
import com.callatix.rpc.example.GreeterImpl;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.codehaus.xfire.server.http.XFireHttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RpcUtilsTest {
  private static XFireHttpServer server;
  private static String url;

  @BeforeClass
  public static void publish() throws Exception {
    server = GreeterImpl.publish();
    url = GreeterImpl.url(server);
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void findServiceCallsTheRemoteService() {
    assertEquals("Hello, Ann!", RpcUtils.findService(url, Greeter.class).greet("Ann"));
  }

  @Test
  public void callTimeoutFailsASlowCallOnNewAndCachedClientsAndNoOther() {
    Greeter patient = RpcUtils.findService(url, Greeter.class);
    // On the first pass the 100 ms client is new; on the second RpcUtils is expected to return it
    // from its cache.
    for (int i = 0; i < 2; i++) { // a new client, then the cached one
      Greeter impatient = RpcUtils.findService(url, 100, Greeter.class);
      // A 300 ms call on the proxy without a timeout must succeed, so the 100 ms timeout has not
      // spread to it.
      assertEquals(300, patient.waitFor(300));
      // A later lookup of the same URL without a timeout must not clear the impatient proxy's
      // timeout, which is checked next.
      RpcUtils.findService(url, Greeter.class);
      Throwable e = assertThrows(RuntimeException.class, () -> impatient.waitFor(2000));
      // If no cause is a SocketTimeoutException, e becomes null and getCause() throws
      // NullPointerException, failing the test.
      while (!(e instanceof SocketTimeoutException)) { // no timeout in the causes: e runs out to null
        e = e.getCause();
      }
    }
  }

  @Test
  public void remoteFailureIsLoggedWithUrlAndContextAndRethrown() {
    List<LogRecord> records = new ArrayList<LogRecord>();
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        records.add(record);
      }
      public void flush() {}
      public void close() {}
    };
    // The test expects RpcUtils to log failures to the logger named after the service interface.
    Logger logger = Logger.getLogger(Greeter.class.getName());
    logger.addHandler(handler);
    try {
      Greeter greeter = RpcUtils.findService(url, Greeter.class);
      RpcUtils.pushContextInfo(greeter, "user", "ann");
      RpcUtils.pushContextInfo(greeter, "order", null);
      Exception e = assertThrows(RuntimeException.class, () -> greeter.greet("42"));
      assertTrue(e.getMessage().contains("Not a name: 42"));
    } finally {
      // The handler is removed even when an assertion fails, so that other tests' records are not
      // collected here.
      logger.removeHandler(handler);
    }
    assertEquals(Level.SEVERE, records.get(0).getLevel());
    // The context lines follow the URL in push order, and a null value prints as "null".
    assertTrue(records.get(0).getMessage().endsWith("URL = " + url + "\nuser = ann\norder = null\n"));
  }

  @Test
  public void contextInfoIsPushedPoppedPrintedAndCheckedForLeaks() {
    Greeter greeter = RpcUtils.findService(url, Greeter.class);
    assertEquals(url, RpcUtils.getUrlForService(greeter));
    RpcUtils.pushContextInfo(greeter, "a", 1);
    RpcUtils.pushContextInfo(greeter, "b", "two");
    assertEquals("URL = " + url + "\na = 1\nb = two\n", RpcUtils.getContextInfoAndUrlAsString(greeter));
    RpcUtils.popContextInfo(greeter);
    assertEquals("URL = " + url + "\na = 1\n", RpcUtils.getContextInfoAndUrlAsString(greeter));
    // After the pop only "a" remains, so 99 more pushes make 100 entries, and the next push is
    // expected to throw.
    for (int i = 1; i < 100; i++) {
      RpcUtils.pushContextInfo(greeter, "i", i);
    }
    assertThrows(RuntimeException.class, () -> RpcUtils.pushContextInfo(greeter, "leak", 101));
  }

  @Test
  public void mockServiceIsCalledInsteadOfAServer() throws Exception {
    RpcUtils.mockService(Callable.class, () -> "local");
    // This address is not the published server's, so the result can only come from the mock.
    assertEquals("local", RpcUtils.findService("http://127.0.0.1:1/None", Callable.class).call());
  }
}
