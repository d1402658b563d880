/*
 * Text track that passes the fixed value 72 to TextTrack, along with id, name, blank and len.
 */
package com.torvoria.melt.producer;

public class TitleTrack extends TextTrack {

  public TitleTrack(int id, String name, int blank, int len) {
    super(id, name, 72, blank, len);
  }
}
