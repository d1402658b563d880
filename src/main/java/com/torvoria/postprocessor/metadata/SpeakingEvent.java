/*
 * Holds one speaking event: its time, display name, user id and type, each read and set through
 * accessors. TIME_ORDER sorts these events by time.
 */
package com.torvoria.postprocessor.metadata;

import java.util.Comparator;

/*
 * A participant starts (STARTSPEAKING) or stops (STOPSPEAKING) speaking at a time, in seconds
 */
public class SpeakingEvent {
    private int time;
    private String display;
    private String user_id;
    private String type;

    /**
     * Compares by time alone, ascending, so two events in the same second compare as equal.
     */
    public static final Comparator<SpeakingEvent> TIME_ORDER = Comparator.comparingInt(SpeakingEvent::getTime);

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
