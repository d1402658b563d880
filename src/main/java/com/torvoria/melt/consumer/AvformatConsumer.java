/*
 * Builds the melt argument for an avformat consumer writing to dest; the vn, ar and aspect options
 * appear only when set.
 */
package com.torvoria.melt.consumer;

public class AvformatConsumer extends Consumer {
  private boolean vn = false;
  private int ar = 0;
  private String aspect;

  public AvformatConsumer(String dest) {
    super(dest);
  }

  @Override
  public String getMeltLine() {
    // With the defaults (vn false, ar 0, aspect null), only "-consumer avformat:" and dest are
    // produced.
    return "-consumer avformat:" + dest + (vn ? " vn=1" : "") + (ar > 0 ? " ar=" + ar : "")
        + (aspect != null ? " aspect=" + aspect : "");
  }

  public void setVn(boolean vn) {
    this.vn = vn;
  }

  public void setAr(int ar) {
    this.ar = ar;
  }

  public void setAspect(String aspect) {
    this.aspect = aspect;
  }
}
