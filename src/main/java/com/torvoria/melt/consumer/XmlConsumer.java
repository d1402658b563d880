/*
 * Renders a melt xml consumer argument for the destination, with no further options.
 */
package com.torvoria.melt.consumer;

public class XmlConsumer extends Consumer {

  public XmlConsumer(String dest) {
    super(dest);
  }

  @Override
  public String getMeltLine() {
    return "-consumer xml:" + dest;
  }
}
