package com.callatix.rpc.example;

/** The remote service of the tests and the example. */
public interface Greeter {
  String greet(String name);

  /**
   * Sleeps on the server for millis and returns it.
   */
  int waitFor(int millis);
}
