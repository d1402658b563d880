/*
 * Builds a melt composite transition that lays track b over background track a, taking geometry
 * and alignment from the layout returned by Melter.readLayout. For speaker and slide tracks it
 * finds the slot the track starts in. It then walks IN and OUT events of overlapping speaker and
 * slide tracks and adds a keyframe wherever that slot changes. The lists in, geometries, valigns
 * and haligns grow in step, and geometries starts with one entry before any event. getMeltLine
 * turns them into a geometry keyframe string.
 */
package com.torvoria.melt.transition;

import com.torvoria.melt.Melter;
import com.torvoria.melt.layout.Layout;
import com.torvoria.melt.producer.AudioVideoTrack;
import com.torvoria.melt.producer.SubsTrack;
import com.torvoria.melt.producer.TextTrack;
import com.torvoria.melt.producer.TitleTrack;
import com.torvoria.melt.producer.Track;
import com.torvoria.melt.producer.Track.TypeClass;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

public class CompositeTransition extends Transition {
  /**
   * Entry 0 is the geometry from frame 0; entry k+1 is the one reached at keyframe in[k].
   */
  private Vector<String> geometries;
  /**
   * These defaults are written verbatim into the melt line.
   */
  private int force_track = 1;
  private int deinterlace = 0;
  private int distort = 0;
  private int fill = 1;
  private int luma_invert = 0;
  private String operator = "over";
  private int softness = 0;
  private Vector<String> haligns;
  private Vector<String> valigns;

  private String luma = "";

  // frames at which the geometry changes
  private Vector<Integer> in;
  // the last frame: melt 7 moves the geometry to its keyframes only within the transition's length
  private int out;
  private Layout selectedLayout = null;

  /**
   * Does anything only when a_track is an AudioVideoTrack of the background class; otherwise it
   * prints a message and leaves every list empty.
   */
  public CompositeTransition(Track a_track, Track b_track, Vector<Track> allTracks) {
    super(COMPOSITE);
    selectedLayout = Melter.readLayout();
    this.geometries = new Vector<String>();
    this.valigns = new Vector<String>();
    this.haligns = new Vector<String>();
    this.in = new Vector<Integer>();
    if (a_track instanceof AudioVideoTrack
        && Track.getTypeClass(a_track.getType()) == TypeClass.BG_CLASS) {
      this.a_track = a_track.getId();
      this.b_track = b_track.getId();
      this.out = a_track.getEnd();
      // Both stay -1 for title, front and background tracks and are passed to the layout as -1.
      int b_type = -1;
      int track_order = -1;

      if (b_track instanceof TitleTrack) {
        this.geometries.add(selectedLayout.getTitle());
        this.valigns.add(selectedLayout.getValign(b_type, track_order));
        this.haligns.add(selectedLayout.getHalign(b_type, track_order));
      } else if (b_track instanceof SubsTrack) {
        this.geometries.add(selectedLayout.getSubs());
        this.valigns.add(selectedLayout.getValign(Track.SUBS, track_order));
        this.haligns.add(selectedLayout.getHalign(Track.SUBS, track_order));
      } else if (b_track instanceof TextTrack) {
        // i counts non-title text tracks that come before b_track in allTracks, e.g. text A, title
        // T, text B gives B index 1; if b_track is not found, i is the total count.
        int i = 0;
        for (Track track : allTracks) {
          TypeClass clazz = Track.getTypeClass(track.getType());
          if (clazz != TypeClass.TEXT_CLASS || track instanceof TitleTrack)
            continue;
          if (b_track.getId() == track.getId()) {
            break;
          }
          i++;
        }
        this.geometries
            .add(selectedLayout.getText(i) + (((TextTrack) b_track).isStretch() ? "!" : ""));
        // Text tracks are composited with fill off.
        this.fill = 0;
        this.valigns.add(selectedLayout.getValign(Track.TEXT, i));
        this.haligns.add(selectedLayout.getHalign(Track.TEXT, i));
      } else if (b_track instanceof AudioVideoTrack) {
        b_type = b_track.getType();
        TypeClass clazz = Track.getTypeClass(b_type);

        switch (clazz) {
          case SPEAKER_CLASS:
          case SLIDE_CLASS:
            // Type then start: slide codes (301-400) sort before speaker codes (401-500), and
            // within a code earlier tracks come first.
            Comparator<Track> tc =
                Comparator.comparingInt(Track::getType).thenComparingInt(Track::getStart);
            List<Track> tracks = allTracks.stream().sorted(tc).collect(Collectors.toList());
            Vector<Track> videoTracksInOrder = new Vector<Track>();
            for (Track t : tracks) {
              TypeClass t_clazz = Track.getTypeClass(t.getType());
              if (t_clazz == TypeClass.SPEAKER_CLASS || t_clazz == TypeClass.SLIDE_CLASS) {
                videoTracksInOrder.add(t);
              }
            }
            // previous counts tracks ahead of b in this order that overlap b and started no later
            // than b, giving b's starting slot. Example: a slide from 0 to 500 and b a speaker
            // from 100 to 300 gives previous 1, so b uses getSpeakers()[1].
            int previous = 0;
            for (int j = 0; j < videoTracksInOrder.size(); j++) {
              Track ot = videoTracksInOrder.get(j);
              if (ot.getId() == b_track.getId()) {
                track_order = j;
                break;
              }
              if (ot.getEnd() > b_track.getStart() && ot.getStart() < b_track.getEnd()
                  && ot.getStart() <= b_track.getStart()) {
                previous++;
              }
            }
            this.geometries.add(selectedLayout.getSpeakers()[previous]);
            this.valigns.add(selectedLayout.getValign(b_type, previous));
            this.haligns.add(selectedLayout.getHalign(b_type, previous));
            System.out.println("*** track " + ((AudioVideoTrack) b_track).getName() + " (type="
                + b_track.getType() + ") starts in position " + previous);

            int number_on = previous;
            Vector<CompositeTransitionEvent> events = new Vector<>();
            // Only tracks that overlap b give events: an IN when a lower-coded track starts after
            // b, which pushes b up one slot; an OUT when a track ahead of b in the order ends
            // before b does.
            for (int j = 0; j < videoTracksInOrder.size(); j++) {
              Track ot = videoTracksInOrder.get(j);
              if (ot.getEnd() > b_track.getStart() && ot.getStart() < b_track.getEnd()) {
                if (ot.getStart() > b_track.getStart() && ot.getType() < b_track.getType()) {
                  events.add(new CompositeTransitionEvent(ot.getStart(), ot, CompositeTransitionEvent.IN));
                }
                // The three alternatives match tracks ahead of b in the sorted order: lower code,
                // same code with an earlier start, or same code and start with a smaller index.
                if (ot.getEnd() < b_track.getEnd() && (ot.getType() < b_track.getType()
                    || (ot.getType() == b_track.getType() && ot.getStart() < b_track.getStart())
                    || (ot.getType() == b_track.getType() && ot.getStart() == b_track.getStart()
                        && j < track_order))) {
                  events.add(new CompositeTransitionEvent(ot.getEnd(), ot, CompositeTransitionEvent.OUT));
                }
              }
            }
            // Events are applied in time order so that number_on tracks the slot b holds over
            // time.
            Collections.sort(events, CompositeTransitionEvent.TIME_ORDER);

            Vector<String> logs = new Vector<>();
            CompositeTransitionEvent previousEvent = null;
            for (CompositeTransitionEvent ev : events) {
              if (ev.type == CompositeTransitionEvent.IN)
                number_on++;
              else
                number_on--;

              // events too close to the previous one replace it
              if (previousEvent != null && ev.time <= previousEvent.time + 10) {
                // Dropping the last entry from all four lists and from logs keeps them parallel.
                // number_on already counts both events, so the entry added next shows the net
                // slot. Example: an OUT at 200 and an IN at 205 leave one keyframe, at 205.
                this.in.remove(this.in.size() - 1);
                this.geometries.remove(this.geometries.size() - 1);
                this.valigns.remove(this.valigns.size() - 1);
                this.haligns.remove(this.haligns.size() - 1);
                logs.remove(logs.size() - 1);
                previousEvent = ev;
              }

              // The keyframe frame adds the event track's shift, while the 10-frame check above
              // uses unshifted times.
              this.in.add(ev.time + ((AudioVideoTrack) ev.track).getShift());
              this.geometries.add(selectedLayout.getSpeakers()[number_on]);
              this.valigns.add(selectedLayout.getValign(b_type, number_on));
              this.haligns.add(selectedLayout.getHalign(b_type, number_on));
              previousEvent = ev;

              logs.add("\t[" + ev.time + "] track" + ((AudioVideoTrack) b_track).getName()
                  + " moves in position " + number_on);
            }
            // Printed after the loop so that replaced lines are dropped.
            for (String log : logs) {
              System.out.println(log);
            }
            break;
          // Front and background tracks take the single background geometry.
          case FRONT_CLASS:
          case BG_CLASS:
            this.geometries.add(selectedLayout.getBg());
            this.valigns.add(selectedLayout.getValign(b_type, track_order));
            this.haligns.add(selectedLayout.getHalign(b_type, track_order));
            break;
          case AUDIO_CLASS:
          default:
            break;
        }
      }
    } else {
      System.out.println("This shouldn't happen.");
    }
    // Puts keyframe frames in ascending order, because generateGeometries writes them in list
    // order.
    Collections.sort(this.in);
  }

  @Override
  public String getMeltLine() {
    return "-transition composite a_track=" + this.a_track + " b_track=" + this.b_track
        + " out=" + out + " force_track=" + force_track + " deinterlace=" + deinterlace + " distort=" + distort
        + " fill=" + this.fill + " geometry=\"" + generateGeometries() + "\"" + " halign="
        + haligns.firstElement() + " valign=" + valigns.firstElement() + " luma_invert="
        + luma_invert + " operator=" + operator + " softness=" + softness + " luma=" + luma;
  }

  /**
   * Builds a line with one given geometry and alignment, unquoted and without out.
   */
  private String generateTransitionLine(String geom, String halign, String valign) {
    return "-transition composite a_track=" + this.a_track + " b_track=" + this.b_track
        + " force_track=" + force_track + " deinterlace=" + deinterlace + " distort=" + distort
        + " fill=" + this.fill + " geometry=" + geom + " halign=" + halign + " valign=" + valign
        + " luma_invert=" + luma_invert + " operator=" + operator + " softness=" + softness
        + " luma=" + luma;
  }

  /**
   * Each change spans 10 frames from the old geometry to the new one. Example: geometries G0, G1
   * and in 250 give "0=G0; 250=G0; 260=G1".
   */
  private String generateGeometries() {
    String s = "0=" + this.geometries.firstElement() + "; ";
    for (int i = 0; i < in.size(); i++) {
      s += in.get(i) + "=" + this.geometries.get(i) + "; ";
      s += (in.get(i) + 10) + "=" + this.geometries.get(i + 1) + "; ";
    }
    // melt 7 reads a trailing "; " as one more keyframe, which fills the whole frame
    return s.substring(0, s.length() - 2);
  }

  public int getA_track() {
    return a_track;
  }

  public void setA_track(int a_track) {
    this.a_track = a_track;
  }

  public int getB_track() {
    return b_track;
  }

  public void setB_track(int b_track) {
    this.b_track = b_track;
  }

  /**
   * Returns the live vector, so changes made by a caller show up in later melt lines.
   */
  public Vector<String> getGeometry() {
    return geometries;
  }

  public void setGeometry(Vector<String> geometry) {
    this.geometries = geometry;
  }

  public int getForce_track() {
    return force_track;
  }

  public void setForce_track(int force_track) {
    this.force_track = force_track;
  }

  public int getDeinterlace() {
    return deinterlace;
  }

  public void setDeinterlace(int deinterlace) {
    this.deinterlace = deinterlace;
  }

  public int getDistort() {
    return distort;
  }

  public void setDistort(int distort) {
    this.distort = distort;
  }

  public int getFill() {
    return fill;
  }

  public void setFill(int fill) {
    this.fill = fill;
  }

  public int getLuma_invert() {
    return luma_invert;
  }

  public void setLuma_invert(int luma_invert) {
    this.luma_invert = luma_invert;
  }

  public String getOperator() {
    return operator;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  public int getSoftness() {
    return softness;
  }

  public void setSoftness(int softness) {
    this.softness = softness;
  }

  public String getLuma() {
    return luma;
  }

  public void setLuma(String luma) {
    this.luma = luma;
  }


}
