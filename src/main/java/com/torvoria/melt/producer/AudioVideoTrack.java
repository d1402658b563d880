/*
 * Builds the melt command-line clause for one media track, followed by any text filter clauses
 * added through addFilter, emitted in the order they were added.
 */
package com.torvoria.melt.producer;

import com.torvoria.melt.filter.TextFilter;

import java.util.Vector;

public class AudioVideoTrack extends Track {
  private int shift;
  private String name;
  private Vector<TextFilter> filters;

  public AudioVideoTrack(int id, String name, int type, int blank, int len, int cut, int shift) {
    super(id, type, blank, len, cut);
    this.shift = shift;
    this.name = name;
    filters = new Vector<TextFilter>();
  }

  @Override
  public String getMeltLine() {
    // Shift and the inherited start each emit their own -blank when positive. out is len plus cut:
    // for a.opus with cut 10 and len 50 this gives "-track a.opus acodec=libopus in=10 out=60
    // length=50". A negative len drops both out and length.
    String track =
        "-track" + (this.shift > 0 ? " -blank " + this.shift : "")
            + (this.start > 0 ? " -blank " + this.start : "") + " " + this.name
            + (this.name.endsWith(".opus") ? " acodec=libopus" : "") + ((cut>0) ? " in="+ cut : "")
            + ((len >= 0) ? " out=" + (len + cut) : "") + ((len >= 0) ? " length=" + len : "");
    String tf = "";
    for (TextFilter f : this.filters) {
      // Each filter clause goes on its own continuation line, after a backslash and a newline.
      tf += " \\\n  " + f.getMeltLine();
    }
    return track + tf;
  }

  public boolean addFilter(TextFilter f) {
    return filters.add(f);
  }

  public int getShift() {
    return shift;
  }

  public void setShift(int shift) {
    this.shift = shift;
  }

  public String getName() {
    return name;
  }

}
