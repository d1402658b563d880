/*
 * Tests three private rules of PostProcessor by calling them through reflection on one instance
 * built with null. The rules are speaking events from audio levels, which videos overflow the
 * grid, and the most videos that overlap. media builds each MediaInfo with only a type and start
 * and stop seconds.
 */
package com.torvoria.postprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvoria.postprocessor.metadata.MediaInfo;
import com.torvoria.postprocessor.metadata.SpeakingEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PostProcessorRulesTest {
	private final PostProcessor postProcessor = new PostProcessor(null);

	@Test
	void speakingEventsFollowTheAverageLevelOfEachGroupOfPackets() throws Exception {
		HashMap<String, String> names = new HashMap<>();
		names.put("u1", "Alice");
		TreeMap<Double, Integer> levels = new TreeMap<>();
		for (int i = 0; i < 20; i++) {
			levels.put((double) i, i < 10 ? 20 : 127);
		}
		// Levels are 20 for the first ten seconds and 127 for the next ten; the call passes 100 s
		// as the start and 5 and 50 as the last two arguments.
		assertEquals(List.of("STARTSPEAKING@105", "STARTSPEAKING@111", "STOPSPEAKING@117", "STOPSPEAKING@119"), events("u1", levels, names));
		// u2 has no entry in names, and no events come back for it.
		assertEquals(List.of(), events("u2", levels, names));
		// no levels, as with skip_pprec
		assertEquals(List.of(), events("u1", null, names));
	}

	@Test
	void videosBeyondTheGridAreDiscarded() throws Exception {
		List<MediaInfo> infos = new ArrayList<>(List.of(media("video", 0, 10), media("video", 1, 10), media("video", 2, 10), media("video", 11, 12)));
		// Only two fit at once: the third video overlaps the first two, while the one from 11 s
		// starts after all the others stop at 10 s.
		assertEquals(List.of(infos.get(2)), excess(false, 2, infos));

		// with a screen share, 12 places less one for each screen
		infos.clear();
		infos.add(media("screen", 0, 10));
		infos.add(media("screen", 0, 10));
		for (int i = 0; i < 11; i++) {
			infos.add(media("video", i, 10));
		}
		// Two screens leave 12 − 2 = 10 places for 11 webcams, so the one starting last is the
		// excess.
		assertEquals(List.of(infos.get(12)), excess(true, 0, infos));
	}

	@Test
	void aScreenShareTakesAPlaceWhenTheGridIsChosen() throws Exception {
		List<MediaInfo> infos = List.of(media("video", 0, 6), media("video", 0, 6), media("screen", 2, 5), media("audio", 0, 6));
		// The screen overlaps both webcams from 2 s to 5 s, which makes 3; the audio is not
		// counted.
		assertEquals(3, simultaneous(infos));
		assertEquals(2, simultaneous(infos.subList(0, 2)));
	}

	@SuppressWarnings("unchecked")
	private List<String> events(String user, TreeMap<Double, Integer> levels, HashMap<String, String> names) throws Exception {
		// getDeclaredMethod matches the declared parameter types exactly, so HashMap and TreeMap
		// here must match the private signature.
		Method m = PostProcessor.class.getDeclaredMethod("addTalkingEvents", String.class, double.class, HashMap.class, TreeMap.class, int.class, int.class);
		m.setAccessible(true);
		List<SpeakingEvent> events = (List<SpeakingEvent>) m.invoke(postProcessor, user, 100.0, names, levels, 5, 50);
		return events.stream().map(e -> e.getType() + "@" + e.getTime()).collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private List<MediaInfo> excess(boolean screenShare, int gridSize, List<MediaInfo> infos) throws Exception {
		Method m = PostProcessor.class.getDeclaredMethod("getExcessVideosOnGrid", boolean.class, int.class, List.class);
		m.setAccessible(true);
		return (List<MediaInfo>) m.invoke(postProcessor, screenShare, gridSize, infos);
	}

	private int simultaneous(List<MediaInfo> infos) throws Exception {
		Method m = PostProcessor.class.getDeclaredMethod("getSimultaneousVideos", List.class);
		m.setAccessible(true);
		return (int) m.invoke(postProcessor, infos);
	}

	private static MediaInfo media(String type, double start, double stop) {
		MediaInfo info = new MediaInfo();
		info.setMedia(type);
		info.setStartTimeSecs(start);
		info.setStopTimeSecs(stop);
		return info;
	}
}
