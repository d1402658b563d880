/*
 * Holds the metadata of one media file: identifying strings, ISO 8601 start and stop times,
 * optional second-based times and an audio level map. The seconds getters return the stored
 * seconds when they are positive, and otherwise derive whole seconds by parsing the time strings.
 * Four comparators order instances. The *_SECS pair reads the raw seconds fields, while
 * START_ORDER and STOP_ORDER parse the strings on every comparison. toString goes through the
 * seconds getters, so it shows derived values when none were set.
 */
package com.torvoria.postprocessor.metadata;

import com.torvoria.utils.ISO8601DateParser;

import java.text.ParseException;
import java.util.Comparator;
import java.util.TreeMap;

/*
An MediaInfo object contains the information and metadata of one media file
*/
public class MediaInfo {
    String id;
    String media;
    String startTime;
    String server;
    String filename;
    String stopTime;
    String user;

    /**
     * A value of -1 marks the seconds as not set. The getters treat any value <= 0 as unset and
     * fall back to the ISO 8601 string.
     */
    double startTimeSecs = -1;
    double stopTimeSecs = -1;
	
    TreeMap<Double, Integer> audioLevels;
    
    /**
     * Compares the fields directly, not the getters, so unset entries (-1) sort before every
     * positive time, whatever their startTime strings say.
     */
    public static final Comparator<MediaInfo> START_ORDER_SECS = new Comparator<MediaInfo>() {
		public int compare(MediaInfo media1, MediaInfo media2) {
			return Double.compare(media1.startTimeSecs, media2.startTimeSecs);
		}
    };
    
    public static final Comparator<MediaInfo> STOP_ORDER_SECS = new Comparator<MediaInfo>() {
		public int compare(MediaInfo media1, MediaInfo media2) {
			return Double.compare(media1.stopTimeSecs, media2.stopTimeSecs);
		}
    };
    /**
     * Parses both strings on each comparison. If either fails to parse, the exception is printed
     * and the pair compares as equal (0).
     */
    public static final Comparator<MediaInfo> START_ORDER = new Comparator<MediaInfo>() {
		public int compare(MediaInfo media1, MediaInfo media2) {
			int ret = 0;
			try {
				ret = Long.compare(ISO8601DateParser.parse(media1.getStartTime()).getTime(), ISO8601DateParser.parse(media2.getStartTime()).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return ret;
		}
    };
    
    public static final Comparator<MediaInfo> STOP_ORDER = new Comparator<MediaInfo>() {
		public int compare(MediaInfo media1, MediaInfo media2) {
			int ret = 0;
			try {
				ret = Long.compare(ISO8601DateParser.parse(media1.getStopTime()).getTime(), ISO8601DateParser.parse(media2.getStopTime()).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return ret;
		}
    };

    public MediaInfo() {
        // Empty constructor
    }

    public MediaInfo(String id,  String media, String startTime, String server, String filename, String stopTime, String user) {
        this.id = id;
        this.media = media;
        this.startTime = startTime;
        this.server = server;
        this.filename = filename;
        this.stopTime = stopTime;
        this.user = user;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getMedia() {
        return media;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public void setStopTime(String stopTime) {
        this.stopTime = stopTime;
    }

    public String getStopTime() {
        return stopTime;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id = " + id + "\n");
        sb.append("media = " + media + "\n");
        sb.append("startTime = " + startTime + "\n");
        sb.append("stopTime = " + stopTime + "\n");
        sb.append("startTimeSecs = " + getStartTimeSecs() + "\n");
        sb.append("stopTimeSecs = " + getStopTimeSecs() + "\n");
        sb.append("server = " + server + "\n");
        sb.append("filename = " + filename + "\n");
        sb.append("user = " + user + "\n");
        return sb.toString();
    }
    
    /**
     * Derives a value without storing it, so each call with an unset field parses startTime again.
     */
    public double getStartTimeSecs() {
    	double ret = startTimeSecs;
    	// If startTime is null, the stored field is returned as is, which is -1 by default.
    	if( ret <= 0.0 && startTime != null) {
    		long startmillis = 0;
			try {
				startmillis = ISO8601DateParser.parse(startTime).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
    		 // Integer division happens before widening to double. For example, 1500 ms gives 1.0,
    		 // not 1.5. A failed parse leaves startmillis at 0, so the result is 0.0.
    		 ret = startmillis/1000L;
    	}
    	return ret;
    }

	public void setStartTimeSecs(double startTimeSecs) {
		this.startTimeSecs = startTimeSecs;
	}
    
    public double getStopTimeSecs() {
    	double ret = stopTimeSecs;
    	// Follows the same rules as getStartTimeSecs: non-positive stored seconds fall back to
    	// parsing stopTime, and a null stopTime returns the stored field.
    	if( ret <= 0.0 && stopTime != null) {
    		long stopmillis = 0;
			try {
				stopmillis = ISO8601DateParser.parse(stopTime).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
    		 // Truncates to whole seconds, and a parse failure yields 0.0.
    		 ret = stopmillis/1000L;
    	}
    	return ret;
    }

	public void setStopTimeSecs(double stopTimeSecs) {
		this.stopTimeSecs = stopTimeSecs;
	}

	public TreeMap<Double, Integer> getAudioLevels() {
		return audioLevels;
	}

	public void setAudioLevels(TreeMap<Double, Integer> audioLevels) {
		this.audioLevels = audioLevels;
	}

}
