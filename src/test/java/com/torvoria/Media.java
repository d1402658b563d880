package com.torvoria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

/*
 * Runs the host programs for the tests and checks what they render with ffprobe
 */
public class Media {

	public static String run(Path dir, String... command) throws Exception {
		// Stderr joins stdout, so a failing command's message shows in the assertion.
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Read to the end before waiting, so a full pipe cannot block the process.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	// streams: ffprobe's csv lines of the streams, such as "video,1280,720\naudio\n"
	public static void assertMedia(Path file, String streams, double seconds) throws Exception {
		String probe = run(file.getParent(), "ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height:format=duration", "-of", "csv=p=0", file.toString());
		assertTrue(probe.startsWith(streams), probe);
		// The duration is the line after the streams, and may differ by up to 1.1 s.
		assertEquals(seconds, Double.parseDouble(probe.substring(streams.length()).trim()), 1.1, probe);
	}
}
