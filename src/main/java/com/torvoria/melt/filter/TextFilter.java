/*
 * Renders one melt dynamictext filter argument. The text and geometry come from the constructor,
 * and every style option starts from a default that a setter can change. A time window is added to
 * the argument only when a length was given.
 */
package com.torvoria.melt.filter;

/*
 * melt's dynamictext filter, attached to the track written just before it
 */
public class TextFilter {
  private String text;
  private String geometry;
  // first frame and length in frames, -1 for the whole track
  private int in = -1;
  private int len = -1;
  private String fgcolour = "white";
  private String bgcolour = "0x00000000";
  private String style = "normal";
  private int size = 48;
  private int weight = 400;
  private int pad = 0;
  private String halign = "centre";
  private String valign = "middle";

  public TextFilter(String text, String geometry) {
    this.text = text;
    this.geometry = geometry;
  }

  /**
   * Limits the filter to len frames, starting at frame in.
   */
  public TextFilter(String text, int in, int len, String geometry) {
    this(text, geometry);
    this.in = in;
    this.len = len;
  }

  public String getMeltLine() {
    // out is in plus len, so in=25 and len=50 give in=25 out=75. With the two-argument
    // constructor, len stays -1, so both are left out and the filter covers the whole track.
    return "-attach-track dynamictext:\"" + text + "\" geometry=" + geometry + " fgcolour=" + fgcolour
        + " bgcolour=" + bgcolour + " style=" + style + " size=" + size + " weight=" + weight
        + " pad=" + pad + " halign=" + halign + " valign=" + valign
        + (len >= 0 ? " in=" + in + " out=" + (in + len) : "");
  }

  public void setFgcolour(String fgcolour) {
    this.fgcolour = fgcolour;
  }

  public void setBgcolour(String bgcolour) {
    this.bgcolour = bgcolour;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public void setWeight(int weight) {
    this.weight = weight;
  }

  public void setPad(int pad) {
    this.pad = pad;
  }

  public void setHalign(String halign) {
    this.halign = halign;
  }

  public void setValign(String valign) {
    this.valign = valign;
  }
}
