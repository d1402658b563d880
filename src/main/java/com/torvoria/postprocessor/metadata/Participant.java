package com.torvoria.postprocessor.metadata;

/*
 * A participant of the meeting, as the request lists it
 */
public class Participant {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
