/*
 * Text track created with type SUBS and a size chosen by the caller.
 */
package com.torvoria.melt.producer;

public class SubsTrack extends TextTrack {

  public SubsTrack(int id, String name, int size, int blank, int len) {
    super(id, name, SUBS, size, blank, len);
  }
}
