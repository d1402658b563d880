/*
 * Mixes the audio of two tracks by emitting a melt mix transition with combine=1 between their
 * ids.
 */
package com.torvoria.melt.transition;

import com.torvoria.melt.producer.Track;

public class MixTransition extends Transition {

  public MixTransition(Track a, Track b) {
    super(MIX);
    this.a_track = a.getId();
    this.b_track = b.getId();
  }

  @Override
  public String getMeltLine() {
    return "-transition mix combine=1 a_track=" + this.a_track + " b_track=" + this.b_track;
  }
  
  
}
