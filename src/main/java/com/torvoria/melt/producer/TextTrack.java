/*
 * Describes a text overlay track and renders it as one melt command fragment for the qtext
 * producer, with colour, font size and family, after a blank of start frames.
 */
package com.torvoria.melt.producer;

public class TextTrack extends Track {
  private String name;
  private String fgcolour = "white";
  private int size;
  private String family = "Ubuntu";
  private boolean wordWrap = false;
  /**
   * Read by CompositeTransition, which appends "!" to this track's layout geometry when it is set.
   */
  private boolean stretch = false;

  /**
   * Uses the TEXT type code, so the track falls in TEXT_CLASS.
   */
  public TextTrack(int id, String name, int size, int blank, int len) {
    this(id, name, TEXT, size, blank, len);
  }

  public TextTrack(int id, String name, int type, int size, int blank, int len) {
    super(id, type, blank, len, 0);
    this.name = name;
    this.size = size;
  }

  /**
   * When len is positive, out and length both get len - 1, e.g. len 100 gives out=99 length=99;
   * with len 0 or below, both are left out.
   */
  public String getMeltLine() {
    return "-track -blank " + this.start + " qtext" + " fgcolour=" + fgcolour + " text=\""
        + this.name + "\"" + " size=" + size + " family=" + family
        + (len > 0 ? " out=" + (len - 1) : "") + (len > 0 ? " length=" + (len - 1) : "");
  }

  public String getFgcolour() {
    return fgcolour;
  }

  public void setFgcolour(String fgcolour) {
    this.fgcolour = fgcolour;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public String getFamily() {
    return family;
  }

  public void setFamily(String family) {
    this.family = family;
  }

  public boolean isWordWrap() {
    return wordWrap;
  }

  public void setWordWrap(boolean wordWrap) {
    this.wordWrap = wordWrap;
  }

  public boolean isStretch() {
    return stretch;
  }

  public void setStretch(boolean stretch) {
    this.stretch = stretch;
  }


}
