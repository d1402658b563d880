/*
 * Enumerates melt video profiles, each with a name, a frame rate stored as a fraction, a frame
 * size and a display aspect ratio. The eval methods pick the profile that matches a measured size,
 * and optionally a rounded frame rate. Both scan the constants in declaration order, return the
 * first match, and fall back to HDV_720_25P when nothing matches. The setters change the single
 * shared enum constant, so the change is seen by every user of it.
 */
package com.torvoria.melt.profile;

public enum Profile {
  HDV_720_25P("hdv_720_25p", 25, 1, 1280, 720, 16, 9), SQUARE_PAL("square_pal", 25, 1, 768, 576, 4,
      3), SQUARE_NTSC("square_ntsc", 30000, 1001, 640, 480, 4, 3), SQUARE_NTSC_WIDE(
          "square_ntsc_wide", 30000, 1001, 854, 480, 16, 9);
  private String profile_name;
  private int frame_rate_num; // fps numerator
  private int frame_rate_den; // fps denominator
  private int width;
  private int height;
  private int display_aspect_num;
  private int display_aspect_den;

  Profile(String profile_name, int frame_rate_num, int frame_rate_den, int width, int height,
      int display_aspect_num, int display_aspect_den) {
    this.profile_name = profile_name;
    this.frame_rate_num = frame_rate_num;
    this.frame_rate_den = frame_rate_den;
    this.width = width;
    this.height = height;
    this.display_aspect_num = display_aspect_num;
    this.display_aspect_den = display_aspect_den;
  }

  public static Profile eval(int width, int height, int fps) {
    for (Profile p : Profile.values()) {
      // 30000/1001 (29.97) rounds to 30, so 640x480 at fps 30 finds SQUARE_NTSC. 1280x720 at 30
      // matches nothing and falls back to HDV_720_25P.
      int framerate = Math.round((float) p.frame_rate_num / p.frame_rate_den);
      if (framerate == fps && p.width == width && p.height == height) {
        return p;
      }
    }
    return HDV_720_25P;
  }

  /**
   * Ignores frame rate, so the first constant in declaration order with this width and height
   * wins.
   */
  public static Profile eval(int width, int height) {
    for (Profile p : Profile.values()) {
      if (p.width == width && p.height == height) {
        return p;
      }
    }
    return HDV_720_25P;
  }

  public int getFps() {
    // Rounds to whole frames per second: 30000/1001 gives 30, and 25/1 gives 25.
    return Math.round(frame_rate_num / (float) frame_rate_den);
  }

  public int getFrame_rate_num() {
    return frame_rate_num;
  }

  public void setFrame_rate_num(int frame_rate_num) {
    this.frame_rate_num = frame_rate_num;
  }

  public int getFrame_rate_den() {
    return frame_rate_den;
  }

  public void setFrame_rate_den(int frame_rate_den) {
    this.frame_rate_den = frame_rate_den;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getDisplay_aspect_num() {
    return display_aspect_num;
  }

  public void setDisplay_aspect_num(int display_aspect_num) {
    this.display_aspect_num = display_aspect_num;
  }

  public int getDisplay_aspect_den() {
    return display_aspect_den;
  }

  public void setDisplay_aspect_den(int display_aspect_den) {
    this.display_aspect_den = display_aspect_den;
  }

  public String getProfile_name() {
    return profile_name;
  }

  public void setProfile_name(String profile_name) {
    this.profile_name = profile_name;
  }



}
