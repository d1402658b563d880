/*
 * Base for every producer track: it holds an id, a start frame (the blank before the track), a
 * length, a cut and a numeric type code, and each subclass renders its own melt line. Type codes
 * are grouped into classes by ranges whose upper bounds are the constants. Two comparators order
 * tracks either by type code or by start frame.
 */
package com.torvoria.melt.producer;

import java.util.Comparator;

public abstract class Track {
  public enum TypeClass {
    AUDIO_CLASS, SPEAKER_CLASS, SLIDE_CLASS, FRONT_CLASS, BG_CLASS, TEXT_CLASS, SUBS_CLASS, UNKNOWN_CLASS
  };

  /**
   * Each constant is the upper bound of its class's range, so a code between two constants, e.g.
   * 450, falls into the class of the next constant up (SPEAKER).
   */
  public static final int AUDIO = 600;
  public static final int SPEAKER = 500;
  public static final int SLIDE = 400;
  public static final int FRONT = 300;
  public static final int BG = 200;
  public static final int TEXT = 100;
  public static final int SUBS = 0;

  /**
   * Tests ranges from the bottom up: 0 gives SUBS_CLASS, 1 to 100 give TEXT_CLASS, 150 gives
   * BG_CLASS, and negative codes or codes above 600 give UNKNOWN_CLASS.
   */
  public static TypeClass getTypeClass(int code) {
    if (code == SUBS)
      return TypeClass.SUBS_CLASS;
    else if (code > SUBS && code <= TEXT)
      return TypeClass.TEXT_CLASS;
    else if (code > TEXT && code <= BG)
      return TypeClass.BG_CLASS;
    else if (code > BG && code <= FRONT)
      return TypeClass.FRONT_CLASS;
    else if (code > FRONT && code <= SLIDE)
      return TypeClass.SLIDE_CLASS;
    else if (code > SLIDE && code <= SPEAKER)
      return TypeClass.SPEAKER_CLASS;
    else if (code > SPEAKER && code <= AUDIO)
      return TypeClass.AUDIO_CLASS;
    return TypeClass.UNKNOWN_CLASS;
  }

  protected int id;
  /**
   * Set from the blank count given to the constructor, i.e. the frame where the track begins.
   */
  protected int start;
  protected int len;
  protected int cut;
  protected int type;

  public Track(int id, int type, int blank, int len, int cut) {
    this.id = id;
    this.start = blank;
    this.len = len;
    this.cut = cut;
    this.type = type;
  }

  public abstract String getMeltLine();

  public int getId() {
    return id;
  }

  public int getStart() {
    return start;
  }

  public int getLen() {
    return len;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setStart(int blank) {
    this.start = blank;
  }

  public void setLen(int len) {
    this.len = len;
  }

  public int getCut() {
    return cut;
  }

  public void setCut(int cut) {
    this.cut = cut;
  }

  public int getType() {
    return type;
  }

  /**
   * Exclusive end frame, e.g. start 50 and len 100 give 150.
   */
  public int getEnd() {
    return start + len;
  }

  /**
   * Compares type codes only, so tracks with equal codes compare as equal whatever their start.
   */
  public static final Comparator<Track> TRACK_ORDER = new Comparator<Track>() {
    @Override
    public int compare(Track t1, Track t2) {
      return Integer.compare(t1.getType(), t2.getType());
    }
  };

  public static final Comparator<Track> START_ORDER = new Comparator<Track>() {
    @Override
    public int compare(Track t1, Track t2) {
      // Reads the start field directly, giving the same value as getStart.
      return Integer.compare(t1.start, t2.start);
    }
  };

}
