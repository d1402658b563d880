/*
 * Holds one meeting's identity, participant list, audio figures and recording fields as a mutable
 * bean. The two audio figures start at -1, which marks them as never set. The five recording
 * fields start null, and their getters wrap them in Optional, so callers test for presence rather
 * than for null.
 */
package com.torvoria.postprocessor.metadata;

import java.util.ArrayList;
import java.util.Optional;

/*
 * A Metadata object contains the information and metadata of the meeting
 */
public class Metadata {
    private String meeting_id;
    private String meeting_name;
    /**
     * Starts as an empty list, so it is null only if setParticipants passes null.
     */
    private ArrayList<Participant> participants;
    /**
     * Both audio fields use -1 for "not set"; a real value of -1 cannot be told apart from it.
     */
    private int audio_active_packets = -1;
    private int audio_level_average = -1;

    private String auth_token;
    private String recording_token;
    /**
     * Boxed so that absence can be null, while the setter takes a primitive long, so once set it
     * cannot be cleared back to empty.
     */
    private Long start_recording_timestamp;
    private String folder_id;
    private String recording_name;

    public Metadata() {
        participants = new ArrayList<>();
    }

    public String getMeeting_id() {
        return meeting_id;
    }

    public void setMeeting_id(String meeting_id) {
        this.meeting_id = meeting_id;
    }

    public String getMeeting_name() {
        return meeting_name;
    }

    public void setMeeting_name(String meeting_name) {
        this.meeting_name = meeting_name;
    }

    /**
     * Returns the list itself, so adding to it changes this Metadata.
     */
    public ArrayList<Participant> getParticipants() {
        return participants;
    }

    /**
     * Stores the given reference without copying, so later changes to that list show up here.
     */
    public void setParticipants(ArrayList<Participant> participants) {
        this.participants = participants;
    }

    public int getAudio_active_packets() {
        return audio_active_packets;
    }

    public void setAudio_active_packets(int audio_active_packets) {
        this.audio_active_packets = audio_active_packets;
    }

    public int getAudio_level_average() {
        return audio_level_average;
    }

    public void setAudio_level_average(int audio_level_average) {
        this.audio_level_average = audio_level_average;
    }

    /**
     * A null token gives an empty Optional, while an empty string still counts as present.
     */
    public Optional<String> getAuth_token() {
        return Optional.ofNullable(auth_token);
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public Optional<String> getRecording_token() {
        return Optional.ofNullable(recording_token);
    }

    public void setRecording_token(String recording_token) {
        this.recording_token = recording_token;
    }

    public Optional<Long> getStart_recording_timestamp() {
        return Optional.ofNullable(start_recording_timestamp);
    }

    /**
     * The long is autoboxed into the Long field, so the getter's Optional is non-empty after any
     * call.
     */
    public void setStart_recording_timestamp(long start_recording_timestamp) {
        this.start_recording_timestamp = start_recording_timestamp;
    }

    public Optional<String> getFolder_id() {
        return Optional.ofNullable(folder_id);
    }

    public void setFolder_id(String folder_id) {
        this.folder_id = folder_id;
    }

    public Optional<String> getRecording_name() {
        return Optional.ofNullable(recording_name);
    }

    public void setRecording_name(String recording_name) {
        this.recording_name = recording_name;
    }
}
