package com.torvoria.melt.layout;

import java.util.Map;

/*
 * A layout, read with Gson from JSON: melt geometries (x/y:wxh, percentages allowed) of the title,
 * the subtitles, the background, the texts and the speaker positions in order; per track type
 * ("-1" title, "0" subs, "100" text, "200" background, "400" slides, "500" speakers), the alignments
 * of each position, the word wrapping and stretching of each text, and a fill colour.
 */
public class Layout {
  private String title;
  private String subs;
  private String bg;
  private String[] text;
  private String[] speakers;
  private Map<String, String[]> halign;
  private Map<String, String[]> valign;
  private Map<String, int[]> wrap;
  private Map<String, int[]> stretch;
  private Map<String, String> fill;

  public String getTitle() {
    return title;
  }

  public String getSubs() {
    return subs;
  }

  public String getBg() {
    return bg;
  }

  public String getText(int i) {
    return text != null && i < text.length ? text[i] : null;
  }

  public String[] getSpeakers() {
    return speakers;
  }

  public String getValign(int type, int order) {
    return align(valign, type, order, "middle");
  }

  public String getHalign(int type, int order) {
    return align(halign, type, order, "centre");
  }

  public int getWrap(int type, int i) {
    return number(wrap, type, i);
  }

  public int getStretch(int type, int i) {
    return number(stretch, type, i);
  }

  public String getFill(int type) {
    return fill != null ? fill.get(key(type)) : null;
  }

  // a type is looked up under the code of its class: 399, a second screen share, under 400
  private static String key(int type) {
    return String.valueOf(type > 0 ? (type + 99) / 100 * 100 : type);
  }

  private static String align(Map<String, String[]> aligns, int type, int order, String neutral) {
    String[] values = aligns != null ? aligns.get(key(type)) : null;
    int i = Math.max(order, 0);
    return values != null && i < values.length ? values[i] : neutral;
  }

  private static int number(Map<String, int[]> numbers, int type, int i) {
    int[] values = numbers != null ? numbers.get(key(type)) : null;
    return values != null && i < values.length ? values[i] : 0;
  }
}
