package com.torvoria.postprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OutputGobblersTest {

	@Test
	void pprecGobblerReadsTheHeaderAndTheAudioLevels() {
		// lines that can't be read, such as a header that lacks a key or one that stderr cut into, are skipped and the rest is read
		String output = "{\"t\": \"a\"}\n"
				+ "{\"t\": \"a\", \"c\": \"opus\", \"s\": 1700000000000000, \"u\": 1700000001500000}\n"
				+ "[audiolevel][0.00] Audio level: 127 dB\n"
				+ "[audiolevel][0.02] Audio level: 20[AVIOContext @ 0x55] Statistics: 1 seeks\n"
				+ "[audiolevel][0.03] Audio lev\n"
				+ "First keyframe: 27[AVIOContext @ 0x55] Statistics: 1 seeks\n"
				+ "[audiolevel][0.04] Audio level: 20 dB\n";
		PprecOutputGobbler gobbler = new PprecOutputGobbler(new ByteArrayInputStream(output.getBytes()));
		gobbler.run();
		// The written time is the "u" value of the only complete header.
		assertEquals(1700000001500000L, gobbler.getWritten());
		assertEquals("opus", gobbler.getCodec());
		// Times in brackets become keys; the cut 0.02 and 0.03 lines leave no entry.
		assertEquals(Map.of(0.0, 127, 0.04, 20), gobbler.getAudioLevels());
	}

	@Test
	void ffprobeGobblerReadsTheDuration() {
		FfprobeOutputGobbler gobbler = new FfprobeOutputGobbler(new ByteArrayInputStream("format.duration=\"4.020000\"\n".getBytes()));
		gobbler.run();
		// The quoted value is read as a float.
		assertEquals(4.02f, gobbler.getDuration());
	}
}
