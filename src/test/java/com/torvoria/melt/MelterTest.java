/*
 * Checks the melt composer through Melter.main, whose bash script must render 1280x720 video with
 * audio, and through its layout and track methods, which must give the expected keyframes. Missing
 * options show up in what main prints, and melt captures that output. Melter.layout is shared
 * static state, so each test that reads a layout sets it first.
 */
package com.torvoria.melt;

import static com.torvoria.Media.assertMedia;
import static com.torvoria.Media.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvoria.melt.layout.Layout;
import com.torvoria.melt.producer.Track;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MelterTest {
  @TempDir
  Path dir;

  @Test
  void cliWritesAMeltScriptThatRendersTheComposition() throws Exception {
    run(dir, "ffmpeg", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=4", "-c:v", "libvpx", "cam.webm");
    run(dir, "ffmpeg", "-f", "lavfi", "-i", "smptebars=size=320x240:rate=15:duration=3", "-c:v", "libvpx", "screen.webm");
    run(dir, "ffmpeg", "-f", "lavfi", "-i", "sine=duration=4", "-c:a", "libopus", "voice.opus");
    Path out = dir.resolve("out.webm");

    Melter.main(new String[] {"-duration", "4", "-background", "colour:blue", "-title", "Weekly sync:0:3",
        "-presenter", "Alice", "-speakers", dir + "/cam.webm:0:4", "-slides", dir + "/screen.webm:1:3",
        "-audio", dir + "/voice.opus:0:4", "-text", "Hello world:0:3:#ff0000", "-subs", "Hi there:1:2",
        "-out", out.toString(), "-sh", dir + "/out", "-fleet", "x"});

    // The -sh value is a prefix: the script lands in out.sh and quotes the subtitle text, and a
    // second script is named after the output file.
    assertTrue(Files.readString(dir.resolve("out.sh")).contains("text=\"Hi there\""));
    assertTrue(Files.exists(dir.resolve("out.webm_melt.sh")));
    // The script must exit with 0, and its result must hold video and audio lasting 4 s, within
    // the 1.1 s tolerance of assertMedia.
    run(dir, "bash", "out.sh");
    assertMedia(out, "video,1280,720\naudio\n", 4);
  }

  @Test
  void cliTellsWhatIsMissing() {
    // Without -out and -shift the usage text comes first; once -shift is given, leaving out the
    // duration, the background or the output each prints its own line.
    assertTrue(melt("-duration", "4", "-background", "colour:blue").startsWith("Usage:"));
    assertEquals("Duration must be > 0!", melt("-background", "colour:blue", "-out", "o.webm", "-shift", "0"));
    assertEquals("Background cannot be null!", melt("-duration", "4", "-out", "o.webm", "-shift", "0"));
    assertEquals("You must specify an output file!", melt("-duration", "4", "-background", "colour:blue", "-shift", "0"));
  }

  @Test
  void layoutComesFromItsFileElseFromTheBundle() throws Exception {
    Melter.layout = layout("{\"speakers\":[\"1%/2%:30%x40%\"],\"valign\":{\"400\":[\"top\"]}}");
    Layout l = Melter.readLayout();
    assertEquals("1%/2%:30%x40%", l.getSpeakers()[0]);
    // 399 is looked up under (399 + 99) / 100 * 100 = 400, so it gets the value set for 400; the
    // file has no halign, so the neutral centre comes back.
    assertEquals("top", l.getValign(399, 0));
    assertEquals("centre", l.getHalign(Track.SLIDE, 0));

    Melter.layout = dir.resolve("missing").toString();
    // A path that does not exist falls back to the bundled layout, and its first speaker position
    // is checked.
    assertEquals("0%/15%:75%x70%", Melter.readLayout().getSpeakers()[0]);
  }

  @Test
  void speakerMovesAsSlidesComeAndGo() throws Exception {
    Melter.layout = layout("{\"speakers\":[\"0%/0%:50%x50%\",\"50%/0%:50%x50%\"]}");
    Melter m = new Melter();
    Track bg = m.addTrack("colour:black", Track.BG, 0, 10, 0, 0);
    Track cam = m.addTrack("cam.webm", Track.SPEAKER, 0, 10, 0, 0);
    Track slides = m.addTrack("screen.webm", Track.SLIDE, 2, 4, 0, 0);
    m.addTransition("composite", bg, slides);
    m.addTransition("composite", bg, cam);

    // At 250 frames for the 10 s tracks, 25 a second, slides that appear at 2 s and last 4 s land
    // on frames 51 and 151, and each move takes 10 frames.
    String command = m.getMeltCommand(false);
    assertTrue(command.contains("b_track=2 out=250 force_track=1 deinterlace=0 distort=0 fill=1 geometry=\"0=0%/0%:50%x50%\""), command);
    // in the main position, a thumbnail while the slides show (frames 51 to 151), then back
    assertTrue(command.contains("geometry=\"0=0%/0%:50%x50%; 51=0%/0%:50%x50%; 61=50%/0%:50%x50%; "
        + "151=50%/0%:50%x50%; 161=0%/0%:50%x50%\""), command);
  }

  private String layout(String json) throws Exception {
    return Files.writeString(dir.resolve("layout.json"), json).toString();
  }

  private static String melt(String... args) {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out));
    try {
      Melter.main(args);
    } finally {
      // Restored in finally, so an exception from main does not leave System.out pointing at the
      // buffer for later tests.
      System.setOut(stdout);
    }
    return out.toString().trim();
  }
}
