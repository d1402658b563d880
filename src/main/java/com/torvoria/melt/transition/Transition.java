/*
 * Base for melt transitions, identified by a plugin name such as composite or mix, which
 * subclasses render through getMeltLine.
 */
package com.torvoria.melt.transition;

public abstract class Transition {
  public static final String COMPOSITE = "composite";
  public static final String MIX = "mix";

  protected String plugin;
  protected int a_track;
  protected int b_track;

  public Transition(String plugin) {
    this.plugin = plugin;
  }

  public abstract String getMeltLine();
}
