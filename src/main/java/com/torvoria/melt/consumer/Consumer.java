/*
 * Base for melt consumers: each keeps a destination and renders its own -consumer argument.
 */
package com.torvoria.melt.consumer;

public abstract class Consumer {
  protected String dest;

  public Consumer(String dest) {
    this.dest = dest;
  }

  public abstract String getMeltLine();
}
