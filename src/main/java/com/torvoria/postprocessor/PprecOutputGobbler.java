/*
 * Drains a process output stream line by line on its own thread and keeps what it can parse from
 * it. A line that parses as a JSON object overwrites the written count, type and codec from fields
 * u, t and c, so the last such line wins. Other lines may carry a first-keyframe count or a
 * timestamped audio level. Values are complete only once run() has returned.
 */
package com.torvoria.postprocessor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

public class PprecOutputGobbler implements Runnable {

	private InputStream inputStream;
	private float firstKeyFrame;
	private String type;
	private long written;
	private String codec;
	private TreeMap<Double, Integer> audioLevels;

	public PprecOutputGobbler(InputStream inputStream) {
		this.inputStream = inputStream;

	}

	/**
	 * This method is executed in a different thread by calling new Thread().
	 */
	@Override
	public void run() {
		String line = null;
		// A fresh map replaces any map set through setAudioLevels, and getAudioLevels returns null
		// before run starts.
		audioLevels = new TreeMap<Double, Integer>();
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		try {
			int kts = 0;
			while ((line = br.readLine()) != null) {
				try {
					try {
						JsonObject jsonObject = JsonParser.parseString(line).getAsJsonObject();
						// A missing key makes get return null and the getter throw, which the
						// outer handler swallows; if only c is missing, written and type keep
						// their new values.
						written = jsonObject.get("u").getAsLong();
						type = jsonObject.get("t").getAsString();
						codec = jsonObject.get("c").getAsString();
					
					} catch (JsonParseException | IllegalStateException e) {
						// Text that is not JSON, or JSON that is not an object, is tried against
						// the two plain-text formats.
						if (line.contains("First keyframe:")) {
							kts = Integer.parseInt(line.split(":")[1].trim());
						} else if (line.startsWith("[audiolevel]")) {
							// For "[audiolevel][12.5] level: -30 dB", time is 12.5 and level is
							// -30; a repeated time overwrites its earlier level.
							String time = line.split("\\[audiolevel\\]\\[")[1].split("\\]")[0];
							String level = line.split(":")[1].split("dB")[0].trim();
							audioLevels.put(Double.parseDouble(time), Integer.parseInt(level));
						} 
					}
				} catch (RuntimeException e) {
					// a line that can't be read, such as a header that lacks a key or a line cut into by stderr: skip it
				}

			}
			// Divides by 90000, so 180000 gives 2.0; the value stays 0 if no keyframe line
			// appeared.
			firstKeyFrame = kts / 90000f;
			br.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public float getFirstKeyFrame() {
		return firstKeyFrame;
	}

	public long getWritten() {
		return written;
	}

	public String getType() {
		return type;
	}

	public String getCodec() {
		return codec;
	}

	/**
	 * Returns the live TreeMap itself, ordered by ascending time.
	 */
	public Map<Double, Integer> getAudioLevels() {
		return audioLevels;
	}
	
	public void setAudioLevels(TreeMap<Double, Integer> audioLevels) {
		this.audioLevels = audioLevels;
	}

}
