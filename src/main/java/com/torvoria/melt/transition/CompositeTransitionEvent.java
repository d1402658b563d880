/*
 * Records the time at which a track enters (IN) or leaves (OUT) a composite.
 */
package com.torvoria.melt.transition;

import com.torvoria.melt.producer.Track;

import java.util.Comparator;

public class CompositeTransitionEvent {
  public static final int IN = 1;
  public static final int OUT = 2;
  
  int time;
  Track track;
  int type;
  
  
  public CompositeTransitionEvent(int time, Track track, int type) {
    this.time = time;
    this.track = track;
    this.type = type;
  }
  
  /**
   * Compares by time only. Events at equal times compare as 0, so their relative order is kept
   * only by a stable sort.
   */
  public static final Comparator<CompositeTransitionEvent> TIME_ORDER = new Comparator<CompositeTransitionEvent>() {
    @Override
    public int compare(CompositeTransitionEvent e1, CompositeTransitionEvent e2) {
      return Integer.compare(e1.time, e2.time);
    }
  };

}
