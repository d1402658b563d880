/*
 * Runs the whole service end to end. startService launches a Python files server and
 * PostProcessor.main on a daemon thread, with settings pointed at a temporary root, and then waits
 * until HTTP answers. Each test copies recordings into recordings/<session>/<sub> and POSTs to
 * /PostProcessor/<session>. It then polls until the sub-folder appears under done and checks the
 * output, the files store or the kept melt_pipe.sh. One service serves all tests, so each test
 * uses its own session and meeting id.
 */
package com.torvoria.postprocessor;

import static com.torvoria.Media.assertMedia;
import static com.torvoria.Media.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * The service as PostProcessor.main starts it, with the recordings in src/test/resources/recordings:
 * u1 speaks from 0.5 s to 2.5 s, u2 from 2.5 s on; u2 shares a screen from 1 s to 4 s;
 * u3 is a G.711 recording, which the service leaves out
 */
class PostProcessorTest {
	/**
	 * The ids match u1 and u2 in the recording file names, and the names are what the script is
	 * expected to show.
	 */
	private static final String PARTICIPANTS = "\"participants\":[{\"id\":\"u1\",\"name\":\"Alice\"},{\"id\":\"u2\",\"name\":\"Bob\"}]";
	private static Path root;
	private static Path store;
	private static Process files;
	private static int port;

	@BeforeAll
	static void startService() throws Exception {
		root = Files.createTempDirectory("postprocessor");
		store = root.resolve("store");
		int filesPort = freePort();
		// The files server gets its port and the store folder, where the upload test later finds
		// the file; inheritIO puts its output in the test log.
		files = new ProcessBuilder("python3", "stubs/files_server.py", "" + filesPort, store.toString()).inheritIO().start();
		port = freePort();
		Properties settings = new Properties();
		settings.load(PostProcessor.class.getResourceAsStream("/postprocessor.properties"));
		settings.setProperty("http.port", "" + port);
		settings.setProperty("recordings.path", root.resolve("recordings").toString());
		settings.setProperty("output.path", root.resolve("output").toString());
		settings.setProperty("layouts.path", Paths.get("layouts").toAbsolutePath().toString());
		settings.setProperty("screen.duration.threshold", "2");
		settings.setProperty("files.url", "http://127.0.0.1:" + filesPort);
		Path file = root.resolve("test.properties");
		try (Writer writer = Files.newBufferedWriter(file)) {
			settings.store(writer, null);
		}
		// PropertiesManager.init reads this system property and loads the written file instead of
		// the bundled resource.
		System.setProperty("postprocessor.properties", file.toString());
		Thread service = new Thread(() -> {
			try {
				PostProcessor.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// It is a daemon thread, so a service that is still running does not stop the JVM from
		// exiting after the tests.
		service.setDaemon(true);
		service.start();
		// Once the server listens, a GET is answered with 405; before that, request returns -1, so
		// waitFor keeps polling.
		waitFor(() -> request("GET", "/PostProcessor/none", null, null) == 405);
	}

	@AfterAll
	static void stopFiles() {
		files.destroy();
	}

	@Test
	void postRendersTheMeetingAndMovesItToDone() throws Exception {
		recordings("s1", "r", "audio_u1_a.mjr", "webcam_u1_v.mjr", "audio_u2_a.mjr", "webcam_u2_v.mjr", "screen_u2_s.mjr", "audio_u3_g.mjr");
		assertEquals(200, post("s1", "", "{\"meeting_id\":\"m1\",\"meeting_name\":\"Weekly\"," + PARTICIPANTS + "}"));

		Path done = root.resolve("recordings/s1/done/r");
		waitFor(() -> Files.exists(done));
		// The output goes to output/<meeting_id>/<sub-folder>.webm and must last 4.5 s, within the
		// 1.1 s tolerance.
		assertMedia(root.resolve("output/m1/r.webm"), "video,1280,720\naudio\n", 4.5);
		// the converted files are deleted
		assertEquals(Set.of("audio_u1_a.mjr", "webcam_u1_v.mjr", "audio_u2_a.mjr", "webcam_u2_v.mjr", "screen_u2_s.mjr", "audio_u3_g.mjr", "melt_pipe.sh"), list(done));
		String pipe = Files.readString(done.resolve("melt_pipe.sh"));
		// the screen share takes the main place of its layout
		assertTrue(pipe.contains("fill=1 geometry=\"0=0%/0%:80%x75%\""), pipe);
		// Both participants appear twice, once as a speaking label and once as a name, taken from
		// the participants list.
		assertTrue(pipe.contains("dynamictext:\"Speaking: [Alice]\"") && pipe.contains("dynamictext:\"Speaking: [Bob]\""), pipe);
		assertTrue(pipe.contains("dynamictext:\"Alice\"") && pipe.contains("dynamictext:\"Bob\""), pipe);

		// a later POST without a body reuses the saved request
		recordings("s1", "r2", "audio_u1_a.mjr");
		assertEquals(200, post("s1", "", null));
		waitFor(() -> Files.exists(root.resolve("recordings/s1/done/r2")));
		// This sub-folder holds only audio, so the result is an .ogg with one audio stream, still
		// under m1 from the saved request.
		assertMedia(root.resolve("output/m1/r2.ogg"), "audio\n", 4.5);
	}

	@Test
	void gridRecordingIsUploadedToFiles() throws Exception {
		recordings("s2", "r", "audio_u1_a.mjr", "webcam_u1_v.mjr", "audio_u2_a.mjr", "webcam_u2_v.mjr");
		// a content type with its charset
		assertEquals(200, request("POST", "/PostProcessor/s2", "application/json; charset=UTF-8", "{\"meeting_id\":\"m2\",\"meeting_name\":\"Weekly\"," + PARTICIPANTS
				+ ",\"auth_token\":\"ZM_AUTH_TOKEN=t\",\"folder_id\":\"f1\",\"recording_name\":\"Weekly sync\"}"));

		Path done = root.resolve("recordings/s2/done/r");
		Path output = root.resolve("output/m2/r.webm");
		// the output is deleted once uploaded
		waitFor(() -> Files.exists(done) && !Files.exists(output));
		// The stored file sits under the folder id and takes the recording name plus the
		// extension.
		assertMedia(store.resolve("f1/Weekly sync.webm"), "video,1280,720\naudio\n", 4.5);
		// two webcams at once: the smallest grid that holds them, of 1, 2, 4 and 9
		assertTrue(Files.readString(done.resolve("melt_pipe.sh")).contains("50%/0%:50%x90%"));
	}

	@Test
	void skipPprecRendersTheConvertedFiles() throws Exception {
		Path dir = recordings("s3", "r", "audio_u1_a.mjr", "webcam_u1_v.mjr");
		// Converted files sit next to each recording, named after it with the extension added; the
		// skip_pprec=true request renders these without converting.
		run(dir, "janus-pp-rec", "audio_u1_a.mjr", "audio_u1_a.mjr.opus");
		run(dir, "janus-pp-rec", "webcam_u1_v.mjr", "webcam_u1_v.mjr.webm");
		assertEquals(200, post("s3", "?skip_pprec=true", "{\"meeting_id\":\"m3\"," + PARTICIPANTS + "}"));

		waitFor(() -> Files.exists(root.resolve("recordings/s3/done/r")));
		assertMedia(root.resolve("output/m3/r.webm"), "video,1280,720\naudio\n", 4.5);
	}

	@Test
	void answersErrors() throws Exception {
		assertEquals(405, request("GET", "/PostProcessor/s1", null, null));
		assertEquals(404, post("unknown", "", null));
		assertFalse(Files.exists(root.resolve("recordings/unknown")));
		recordings("empty", "r");
		// This first POST has no body and no saved request to reuse, so it gets 400.
		assertEquals(400, post("empty", "", null));
		// with nothing to render yet, the sub-folder is left for a later POST
		assertEquals(200, post("empty", "", "{\"meeting_id\":\"m4\"," + PARTICIPANTS + "}"));
		recordings("empty", "r", "audio_u1_a.mjr");
		// It POSTs again without a body until the saved request renders the new audio and the
		// folder reaches done.
		waitFor(() -> post("empty", "", null) == 200 && Files.exists(root.resolve("recordings/empty/done/r")));
		assertMedia(root.resolve("output/m4/r.ogg"), "audio\n", 4.5);
	}

	/**
	 * Files.copy throws if a name already exists, so a session's sub-folder takes each file once;
	 * the folder itself may already exist, as empty/r does.
	 */
	private static Path recordings(String session, String sub, String... names) throws IOException {
		Path dir = Files.createDirectories(root.resolve("recordings").resolve(session).resolve(sub));
		for (String name : names) {
			Files.copy(Paths.get("src/test/resources/recordings", name), dir.resolve(name));
		}
		return dir;
	}

	private static int post(String session, String query, String json) {
		return request("POST", "/PostProcessor/" + session + query, "application/json", json);
	}

	/**
	 * getResponseCode returns error statuses such as 404 without throwing, and only a connection
	 * failure gives -1. The Content-Type is set only when there is a body.
	 */
	private static int request(String method, String path, String contentType, String json) {
		try {
			HttpURLConnection connection = (HttpURLConnection) URI.create("http://127.0.0.1:" + port + path).toURL().openConnection();
			connection.setRequestMethod(method);
			if (json != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(json.getBytes());
				}
			}
			return connection.getResponseCode();
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Polls at most 1200 times at 100 ms, 120 s in all, then asserts once more, so a timeout fails
	 * the test.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static Set<String> list(Path dir) throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			return files.map(file -> file.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	/**
	 * Binding port 0 makes the system pick a free port, and closing the socket lets the service or
	 * the files server bind that port.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
