/*
 * Turns recorded media into finished recordings. A POST names a session directory and carries
 * recording metadata, either in a JSON body or in a request.json saved earlier. The metadata is
 * saved, and each subdirectory of the session gets its own background thread. That thread converts
 * every .mjr file with the pprec tool, measures it with ffprobe, and builds timed MediaInfo
 * entries. It derives speaking subtitles from audio levels, picks a grid layout and builds a
 * Melter command, which runs on the shared fixed pool. After melt, the thread deletes intermediate
 * files, moves the subdirectory under done and may upload the result with FilesClient.
 * ongoingProcessingFiles is shared by request threads and workers so that a subdirectory already
 * being processed is not started twice. init must run before any request, because every path and
 * pool is set there.
 */
package com.torvoria.postprocessor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.torvoria.melt.Melter;
import com.torvoria.melt.producer.AudioVideoTrack;
import com.torvoria.melt.producer.Track;
import com.torvoria.postprocessor.metadata.MediaInfo;
import com.torvoria.postprocessor.metadata.Metadata;
import com.torvoria.postprocessor.metadata.Participant;
import com.torvoria.postprocessor.metadata.SpeakingEvent;
import com.torvoria.utils.PropertiesManager;
import com.zextras.carbonio.files.FilesClient;
import com.zextras.carbonio.files.entities.NodeId;

import io.vavr.control.Try;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

@WebServlet("/PostProcessor/*")
public class PostProcessor extends HttpServlet {
	private static final long serialVersionUID = 1491228367041293321L;
	/**
	 * Configuration source; nothing is read from it until init runs.
	 */
	private PropertiesManager properties;
	/**
	 * Root folder: each session id in a request path names a directory directly under it.
	 */
	private String recordingsPath;
	/**
	 * Command for the pprec tool, run once with --json to read a file header and once more to
	 * convert the file.
	 */
	private String pprec;
	private String ffprobe;
	/**
	 * When true, the image named by melt.docker.image is passed to MeltThread; otherwise a null
	 * image is passed.
	 */
	boolean useDocker = false;
    /**
     * Absolute paths of subdirectories now being processed. A copy-on-write list lets request
     * threads iterate and check it while worker threads add and remove entries.
     */
    private List<String> ongoingProcessingFiles;
    /**
     * Bounds how many melt jobs run at once; the short-lived executors used for pprec and ffprobe
     * output are separate.
     */
    private ExecutorService executor;

	public PostProcessor(PropertiesManager properties) {
		super();
		this.properties = properties;
	}

	/**
	 * Integer.parseInt throws if melt.simultaneous.jobs is missing or not a number, so that
	 * property is required.
	 */
	@Override
	public void init() {
		recordingsPath = properties.getProperty("recordings.path");
		pprec = properties.getProperty("janus.pprec");
		ffprobe = properties.getProperty("ffmpeg.ffprobe");
		int numThreads = Integer.parseInt(properties.getProperty("melt.simultaneous.jobs"));
		useDocker = Boolean.parseBoolean(properties.getProperty("melt.use.docker"));
		ongoingProcessingFiles = new CopyOnWriteArrayList<>();
		executor = Executors.newFixedThreadPool(numThreads);
	}

	/**
	 * shutdown lets melt jobs already queued finish but refuses new ones.
	 */
	@Override
	public void destroy() {
		executor.shutdown();
	}

	/**
	 * Only POST starts processing; GET is answered with 405.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * Accepts a session id in the path and starts processing for every subdirectory not yet done
	 * and not already in progress. The work runs in background threads, so the response does not
	 * wait for it.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.println("-PostProcessor.doPost()");

		// Requires a segment after the servlet path; for /PostProcessor/abc the path info is /abc
		// and the session id is abc.
		String sessionId = request.getPathInfo().substring(1);
		File directory = new File(recordingsPath + "/" + sessionId).getAbsoluteFile();

		// listFiles returns null when the session directory is missing or is not a directory.
		File[] fList = directory.listFiles();
		if(fList == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found.");
			return;
		}

		// Finished subdirectories are moved under done. The loop below skips it by name, and fList
		// was taken before it could be created.
		File done = new File(recordingsPath + "/" + sessionId + "/done");
		if(!done.exists()) {
			if(done.mkdirs()) System.out.println(done.getAbsolutePath() + " successfully created");
		}

		if (!ongoingProcessingFiles.isEmpty()) {
			System.out.println("Processing on these files is ongoing: ");
			for (String file : ongoingProcessingFiles) {
				System.out.println("* " + file);
			}
		}

		Gson gson = new GsonBuilder().create();
		Reader reader = null;
		// Only the media type before any ';' is compared, so "application/json; charset=utf-8"
		// matches. String.valueOf turns a missing content type into "null", which fails the check
		// instead of throwing.
		if(request.getContentLength() > 0 && "application/json".equalsIgnoreCase(String.valueOf(request.getContentType()).split(";")[0].trim())) {

			System.out.println("Got json payload!");
			reader = request.getReader();
		}else {
			// With no JSON body, the request.json written by an earlier POST supplies the
			// metadata.
			for (File file : fList) {
				if(file.isFile() && file.getName().equals("request.json"))
					reader = new FileReader(file);
			}
		}
		if(reader != null) {

			JsonReader jsonReader = new JsonReader(reader);
			Metadata metadata = gson.fromJson(jsonReader, Metadata.class);

			// Re-serializing the parsed metadata into request.json lets a later POST without a
			// body reprocess the session.
			File reqFile = new File(directory + "/request.json");
			FileWriter fout = new FileWriter(reqFile);
			fout.write(gson.toJson(metadata));
			fout.close();

			jsonReader.close();
			reader.close();

			// directory is absolute, so this path equals the one process adds to
			// ongoingProcessingFiles. That lets subdirectories already being processed be skipped.
			for (File file : fList) {
				if (file.isDirectory() && !ongoingProcessingFiles.contains(file.getAbsolutePath()) && !file.getName().equals("done")) {
					try {
						process(request, response, directory + "/" + file.getName(), metadata, done.getAbsolutePath() + "/" + file.getName());
					} catch (Exception e) {
						// If setup of one subdirectory fails, its entry is removed so a later POST
						// can retry it; the other subdirectories still run.
						ongoingProcessingFiles.remove(file.getAbsolutePath());
						System.out.println("An exception occurs processing file " + file.getAbsolutePath());
						e.printStackTrace();
					}
				}
			}

		} else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing payload.");
		}
	}

	/**
	 * Marks subdir as ongoing, sets the response status and reads the query flags. It then starts
	 * one thread for the heavy work and returns at once, and that thread clears the ongoing entry.
	 */
	private void process(HttpServletRequest request, HttpServletResponse response, String subdir, Metadata metadata, String donedir) throws ServletException, IOException {
		System.out.println("Starting " + subdir + " processing...");
		ongoingProcessingFiles.add(subdir);

		Instant instantNow = Instant.now();

		File directory = new File(subdir);
		File[] fList = directory.listFiles();
		if (fList == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found.");
		} else {
			response.setStatus(HttpServletResponse.SC_OK);
		}

		// Read optional booleans
		Map<String, String> filteredBooleanParams = request.getParameterMap().entrySet().stream()
				.filter(paramEntry -> paramEntry.getValue()[0].equalsIgnoreCase("true"))
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue()[0]));

		boolean skipAudio = Boolean.parseBoolean(filteredBooleanParams.getOrDefault("skip_audio", "false"));
		boolean skipVideo = Boolean.parseBoolean(filteredBooleanParams.getOrDefault("skip_video", "false"));
		// With skip_pprec, conversion is skipped and ffprobe expects file plus suffix to exist
		// already. No audio levels are collected, so no subtitle events come from those files.
		boolean skipPprec = Boolean.parseBoolean(filteredBooleanParams.getOrDefault("skip_pprec", "false"));
		boolean skipSubs = Boolean.parseBoolean(filteredBooleanParams.getOrDefault("skip_subs", "false"));
		boolean skipNames = Boolean.parseBoolean(filteredBooleanParams.getOrDefault("skip_names", "false"));

		// Unless keep_processed is true, the converted intermediate files are deleted after melt.
		// The video_format line below accepts only mp4, in any case; every other value gives webm.
		boolean keepProcessedFiles = Boolean.parseBoolean(filteredBooleanParams.getOrDefault("keep_processed", "false"));

		// Read optional parameters
		String outVideoFormat = Optional.ofNullable(request.getParameter("video_format"))
				.filter(format -> format.equalsIgnoreCase("mp4"))
				.orElse("webm");

		// The thread captures fList, metadata, the flags and instantNow; instantNow later dates
		// the default upload file name.
		Thread thread = new Thread() {
			public void run() {
				List<MediaInfo> mediaInfos = new ArrayList<>();
				Vector<String> pprecSucceeded = new Vector<>();
				// Converted output paths, deleted after melt unless keep_processed is set.
				Vector<String> pprecSucceededResults = new Vector<>();
				Vector<String> pprecFailed = new Vector<>();

				// Maps participant id to display name. A file is linked to a user only when its id
				// is a key here, and subtitles are built only when this map is not empty.
				HashMap<String, String> displayNames = new HashMap<>();
				int audioActivePackets = Integer.parseInt(properties.getProperty("default.audio.active.packets"));
				int audioLevelAverage = Integer.parseInt(properties.getProperty("default.audio.level.average"));

				ArrayList<Participant> participants = metadata.getParticipants();

				for (Participant participant : participants) {
					displayNames.put(participant.getId(), participant.getName());
				}

				// Values in the metadata replace the configured defaults only when positive; zero
				// or negative keeps the property value.
				if (metadata.getAudio_active_packets() > 0) {
					audioActivePackets = metadata.getAudio_active_packets();
				}

				if (metadata.getAudio_level_average() > 0) {
					audioLevelAverage = metadata.getAudio_level_average();
				}

				// Stays true unless some screen stream lasts at least screen.duration.threshold
				// seconds.
				boolean gridLayout = true;
				for (File file : fList) {
					// Only regular .mjr files larger than 100 bytes are processed.
					if(!file.isFile() || !file.getName().endsWith("mjr") || file.length() <= 100) {
						System.out.println("Skipping " + file.getAbsolutePath());
						continue;
					}

					try {

						String[] headerCommand = {pprec, "--json", file.getAbsolutePath()};
						ProcessBuilder pb = new ProcessBuilder(headerCommand);
						pb.redirectErrorStream(true);
						Process p = pb.start();
						PprecOutputGobbler headerGobbler = new PprecOutputGobbler(p.getInputStream());
						ExecutorService executor = Executors.newSingleThreadExecutor();
						Future<?> future = executor.submit(headerGobbler);
						// get returns once the gobbler has finished reading pprec's merged output,
						// so the header values below are complete.
						future.get(); //Wait until pprec returns

						executor.shutdown();
						if (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
							System.out.println("Error processing " + file.getAbsolutePath());
							pprecFailed.add(file.getAbsolutePath());
						} else {
							// The written value is divided by one million and used as the start
							// time; for example 12500000 becomes 12.5.
							BigDecimal bigwritten = new BigDecimal(headerGobbler.getWritten()).divide(new BigDecimal(1000000));
							double written = bigwritten.doubleValue();

							String codec = headerGobbler.getCodec();

							MediaInfo info = new MediaInfo();
							info.setId(UUID.randomUUID().toString());

							info.setStartTimeSecs(written);

							String suffix = null;
							// String.valueOf turns a null codec into "null", which reaches the
							// default branch. The continue there moves on to the next file, not
							// just out of the switch.
							switch(String.valueOf(codec)) {

								case "opus":
									suffix = ".opus";
									info.setMedia("audio");
									break;
								case "vp8":
								case "vp9":
									suffix = ".webm";
									// For video codecs, a name starting with webcam_ marks a
									// camera stream; any other name is a screen share.
									if(file.getName().startsWith("webcam_")) {

										info.setMedia("video");
									}else {
										info.setMedia("screen");
									}

									break;
								case "h264":
									suffix = ".mp4";
									if(file.getName().startsWith("webcam_")){

										info.setMedia("video");
									}else {
										info.setMedia("screen");
									}
									break;
								default:
									System.out.println("Unsupported codec " + codec + ", skipping " + file.getAbsolutePath());
									pprecFailed.add(file.getAbsolutePath());
									continue;
							}

							// The user id is the second underscore-separated field of the file
							// name; for example webcam_u42_1.mjr gives u42.
							String userid = file.getName().split("_")[1];
							if(displayNames.containsKey(userid)){
								System.out.println("File " + file.getName() + " belongs to " + displayNames.get(userid));
								info.setUser(userid);
							}

							// Skipped files have only had their header read; they are not
							// converted and not added to any list.
							if((skipAudio && info.getMedia().equals("audio")) ||
									(skipVideo && (info.getMedia().equals("video") || info.getMedia().equals("screen")))){
								System.out.println("Skipping file: " + file.getAbsolutePath() + suffix);
								continue;
							}

							System.out.println("file: " + file.getAbsolutePath() + suffix);

							if (!skipPprec) {
								String[] convertCommand = {pprec, "--debug-level", "5", "--audioskew", "100", "--restamp", "100", file.getAbsolutePath(), file.getAbsolutePath() + suffix};

								pb = new ProcessBuilder(convertCommand);
								pb.redirectErrorStream(true);
								p = pb.start();
								PprecOutputGobbler convertGobbler = new PprecOutputGobbler(p.getInputStream());
								executor = Executors.newSingleThreadExecutor();
								future = executor.submit(convertGobbler);
								future.get();

								executor.shutdown();
								if (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
									System.out.println("Error processing " + file.getAbsolutePath());
									pprecFailed.add(file.getAbsolutePath());
									continue;
								} else {
									// The audio levels collected during conversion later feed
									// addTalkingEvents for audio streams.
									TreeMap<Double, Integer> audioLevels = (TreeMap<Double, Integer>) convertGobbler.getAudioLevels();
									info.setAudioLevels(audioLevels);
								}
							}

							info.setFilename(file.getAbsolutePath() + suffix);
							// ffprobe prints the container duration in flat format, and the stop
							// time becomes start plus that duration.
							String[] ffprobeCommand = {ffprobe, "-print_format", "flat", "-show_entries", "format=duration", "-v", "0", info.getFilename()};
							pb = new ProcessBuilder(ffprobeCommand);
							pb.redirectErrorStream(true);
							p = pb.start();
							FfprobeOutputGobbler ffprobeGobbler = new FfprobeOutputGobbler(p.getInputStream());
							executor = Executors.newSingleThreadExecutor();
							future = executor.submit(ffprobeGobbler);
							future.get();

							executor.shutdown();
							if (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
								System.out.println("Error processing " + file.getAbsolutePath());
								pprecFailed.add(file.getAbsolutePath());
								continue;
							} else {
								info.setStopTimeSecs(info.getStartTimeSecs() + (ffprobeGobbler.getDuration()));

								if (info.getMedia().equals("screen") && ffprobeGobbler.getDuration() >= Float.parseFloat(properties.getProperty("screen.duration.threshold"))) {
									gridLayout = false;
								}

								// A file counts as succeeded only after its header, conversion and
								// duration steps all complete.
								mediaInfos.add(info);
								pprecSucceeded.add(file.getAbsolutePath());
								pprecSucceededResults.add(file.getAbsolutePath() + suffix);
							}
						}
					} catch (InterruptedException | IOException | ExecutionException e) {
						e.printStackTrace();
					}
				}

				// With nothing usable, the ongoing entry is cleared here, because the melt chain
				// that would clear it is never reached.
				if (mediaInfos.isEmpty()) {
					System.out.println("No media to process in " + subdir);
					ongoingProcessingFiles.remove(subdir);
					return;
				}

				// The first sort finds the latest stop. The second leaves the list in start order,
				// which later steps rely on.
				Collections.sort(mediaInfos, MediaInfo.STOP_ORDER_SECS);

				double globalStop = mediaInfos.get(mediaInfos.size()-1).getStopTimeSecs();

				Collections.sort(mediaInfos, MediaInfo.START_ORDER_SECS);
				double globalStart = mediaInfos.get(0).getStartTimeSecs();

				System.out.println("globalStart: " + globalStart + ", globalStop: " + globalStop);
				BigDecimal bigStop = new BigDecimal(globalStop);
				BigDecimal bigStart = new BigDecimal(globalStart);
				// For example, globalStart 10.0 and globalStop 70.5 give a 60.5 second recording.
				float duration = bigStop.subtract(bigStart).floatValue();

				System.out.println("duration: " + duration + "s");

				if(duration < 0) {

					System.out.println("Duration must be > 0!");
					return;
				}

				if (!skipSubs && !displayNames.isEmpty()) {

					ArrayList<SpeakingEvent> speakingEvents = new ArrayList<>();
					for (MediaInfo info : mediaInfos) {

						if (info.getMedia().equals("audio")) {
							// addTalkingEvents returns nothing for streams with no levels or with
							// a user not in displayNames.
							speakingEvents.addAll(addTalkingEvents(info.getUser(), info.getStartTimeSecs(), displayNames, info.getAudioLevels(), audioActivePackets,audioLevelAverage));
						}
						//If info audiolevels is empty or participant is not in the participant list, nothing happens
					}

					ArrayList<MediaInfo> subsMediaInfos = new ArrayList<>();
					Map<String, String> subs = new HashMap<>();
					Collections.sort(speakingEvents, SpeakingEvent.TIME_ORDER);

					// Each event closes the most recent subtitle at its own time, even when the
					// event itself adds no new subtitle. subs holds the users currently speaking.
					SpeakingEvent previousEvent = null;
					for (SpeakingEvent ev : speakingEvents) {

						MediaInfo info = new MediaInfo();
						info.setUser(ev.getDisplay());
						info.setStartTimeSecs(ev.getTime());

						if (!subsMediaInfos.isEmpty()) {
							MediaInfo prev = subsMediaInfos.get(subsMediaInfos.size() - 1);
							prev.setStopTimeSecs(info.getStartTimeSecs());
							subsMediaInfos.set(subsMediaInfos.size() - 1, prev);
						}
						info.setMedia("subs");
						//If current event and previous event are the same, avoid looping in map and go to next event
						if (previousEvent != null && previousEvent.getUser_id().equals(ev.getUser_id()) && previousEvent.getType().equals(ev.getType())) {
							previousEvent = ev;
							continue;
						}
						if (ev.getType().equalsIgnoreCase("STARTSPEAKING")) {
							// put returning a previous value means the user was already speaking;
							// remove returning null means they were not. In both cases no subtitle
							// is added.
							if (subs.put(ev.getUser_id(), ev.getDisplay()) != null) {
								continue;
							}
						} else if (ev.getType().equalsIgnoreCase("STOPSPEAKING")) {
							if (subs.remove(ev.getUser_id()) == null) {
								continue;
							}
						}
						// The text lists everyone still speaking, for example "Speaking: [Ann,
						// Bob]", and shows an empty list after the last speaker stops.
						info.setFilename("Speaking: " + subs.values().toString());
						subsMediaInfos.add(info);

						previousEvent = ev;
					}

					for (MediaInfo mediaInfo : subsMediaInfos) {
						mediaInfos.add(mediaInfo);
					}
				}

				String background = properties.getProperty("default.background");
				File bgfile = null;

				if(background == null) {

					background = "colour:black";
				}
				// A value not starting with colour is taken as a file path and checked for
				// existence, with a message when the file is missing.
				if(!background.startsWith("colour")){

					bgfile = new File(background);

					if(!bgfile.exists()){

						System.out.println(bgfile.getAbsolutePath() + " does not exist, assuming default background.");
						bgfile = null;
					}
				}

				System.out.println("Selected background: " + background);

				int width = 0;
				int height = 0;

				String[] resolution = null;
				// The resolution is expected as WIDTHxHEIGHT, for example 1920x1080; any other
				// form falls back to 1280x720.
				String videores = properties.getProperty("default.video.res");
				if(videores != null){

					resolution = videores.split("x");
				}

				if(resolution != null && resolution.length == 2) {
					width = Integer.parseInt(resolution[0]);
					height = Integer.parseInt(resolution[1]);

				}else{
					width = 1280;
					height = 720;
				}

				String prefix = properties.getProperty("prefix");
				String layoutDirectory = properties.getProperty("layouts.path");

				int gridSize = 0;

				int max = getSimultaneousVideos(mediaInfos);
				System.out.println("Max simultaneous videos: " + max);
				// Layout files are named prefix.videores.gridN. The smallest N that fits max is
				// chosen, and the largest N when none fits. With grid4, grid9 and grid16, max 6
				// picks 9 and max 20 picks 16.
				if(gridLayout) {
					File[] layoutFiles = new File(layoutDirectory).listFiles();

					int maxGridSize = Arrays.stream(layoutFiles).filter(file -> file.getName().startsWith(prefix + "." + videores) && file.getName().contains(".grid")).mapToInt(file -> Integer.parseInt(file.getName().split(".grid")[1])).max().orElse(0);
					System.out.println("Max grid layout size: " + maxGridSize);
					for(File file : layoutFiles) {
						if(file.getName().startsWith(prefix + "." + videores) && file.getName().contains(".grid")) {
							int num = Integer.parseInt(file.getName().split(".grid")[1]);
							if(num >= max) {
								if(num < gridSize || gridSize == 0) {
									gridSize = num;
								}
							}
						}
					}
					if(gridSize == 0) {
						gridSize = maxGridSize;
					}
				}

				Melter m = new Melter(width, height);

				m.setDefaultLayout(prefix + "." + videores);

				// Built from the profile size, for example layouts/p.1280x720.grid9; without a
				// grid layout no .grid suffix is added.
				Melter.layout = (layoutDirectory != null ? layoutDirectory + "/" : "") + prefix + "." + m.getProfile().getWidth() + "x" + m.getProfile().getHeight() + (gridLayout ? ".grid"+ gridSize : "");

				System.out.println("Layout: " + Melter.layout);

				m.setDefaultLayout("default");

				System.out.println("Number of video streams: " + mediaInfos.stream().filter(mediaInfo -> mediaInfo.getMedia().equalsIgnoreCase("video")).count());

				// The flag is inverted because screen-share layouts use a different capacity,
				// computed in getExcessVideosOnGrid.
				mediaInfos.removeAll(getExcessVideosOnGrid(!gridLayout, gridSize, mediaInfos));

				// The background spans the whole recording plus one second, and subtitle filters
				// are attached to it.
				Track backgroundTrack = m.addTrack(background, Track.BG, 0, duration + 1, 0, 0);

				Vector<Track> videoTracks = new Vector<Track>();
				Vector<Track> audioTracks = new Vector<Track>();
				Vector<Track> subsTracks = new Vector<Track>();

				int countScreen = 0;
				for (MediaInfo mediaInfo : mediaInfos) {

					String filename = mediaInfo.getFilename();
					// Start times are made relative to the earliest stream; for example 12.5 minus
					// 10.0 places a track at 2.5 seconds.
					float start = new BigDecimal(mediaInfo.getStartTimeSecs()).subtract(new BigDecimal(globalStart)).floatValue();
					float len = new BigDecimal(mediaInfo.getStopTimeSecs()).subtract(new BigDecimal(mediaInfo.getStartTimeSecs())).floatValue();

					String mediaType = mediaInfo.getMedia();

					if (mediaType.equalsIgnoreCase("video")) {
						Track t = m.addTrack(filename, Track.SPEAKER, start, len, 0, 0);
						if (t != null) {
							// The name overlay is added only when names are not skipped and the
							// file was linked to a known participant.
							if (!skipNames && mediaInfo.getUser() != null)
								m.attachFilter((AudioVideoTrack) t, displayNames.get(mediaInfo.getUser()), "white", "0x33333399", "0%/0%:100%x100%", "normal", 48, 1000, 5, "left", "bottom");
							videoTracks.add(t);
						}
					} else if (mediaType.equalsIgnoreCase("screen")) {
						// Each screen share gets its own type, SLIDE minus its index, so
						// successive screens get distinct types.
						Track t = m.addTrack(filename, Track.SLIDE - countScreen, start, len, 0, 0);
						if (t != null) {
							videoTracks.add(t);
						}
						countScreen++;
					} else if (mediaType.equalsIgnoreCase("audio")) {
						Track t = m.addTrack(filename, Track.AUDIO, start, len, 0, 0);
						if (t != null) {
							audioTracks.add(t);
						}
					} else if (mediaType.equalsIgnoreCase("subs")) {
						// A negative length lets the subtitle run to the end of the recording,
						// from its start.
						float subsLen = (len >= 0 ) ? len : duration - start;
						if (subsLen > 0)
							m.addSubsFilter((AudioVideoTrack) backgroundTrack, mediaInfo.getFilename(), "white", start, subsLen, 0);
					}
				}

				// Video transitions are added in type order, then by start time; audio tracks are
				// mixed into the background track.
				Comparator<Track> comparator = Comparator.comparingInt(Track::getType).thenComparingInt(Track::getStart);
				List<Track> sortedList = videoTracks.stream().sorted(comparator).collect(Collectors.toList());
				for(Track track : sortedList) {
					m.addTransition("composite", backgroundTrack, track);
				}
				for(Track track : audioTracks) {
					m.addTransition("mix", backgroundTrack, track);
				}
				for(Track track : subsTracks) {
					m.addTransition("composite", backgroundTrack, track);
				}

				boolean novideo = false;

				String[] pathParts = subdir.split("/");
				String subrecId = pathParts[pathParts.length -1];
				String outputDir = properties.getProperty("output.path");
				String out = null;
				if(outputDir != null){
					File meetingDir = new File(outputDir + "/" + metadata.getMeeting_id());
					// The meeting id becomes a path segment, so the normalized path must stay
					// under output.path; for example "../x" is refused. Otherwise the output is
					// written beside subdir.
					if(meetingDir.toPath().toAbsolutePath().normalize().startsWith(Paths.get(outputDir).toAbsolutePath().normalize()) && (meetingDir.isDirectory() || meetingDir.mkdirs()))
						out = outputDir + "/" + metadata.getMeeting_id() + "/" + subrecId;
				}
				if(out == null){
					System.out.println("Couldn't create output directory, falling back to " + subdir);
					out = subdir;
				}

				// Any video or screen track gives the requested video format; otherwise the output
				// is audio-only .ogg.
				if(videoTracks != null && videoTracks.size() > 0){

					out += "." + outVideoFormat;
					novideo=false;
				}else {

					out += ".ogg";
					novideo=true;
				}


				m.addConsumer("avformat", out, 48000, novideo);

				String meltPipe = m.getMeltCommand(true);
				System.out.println("MJR files converted: " + pprecSucceeded +"; MJR files failed: " + pprecFailed);

				String dockerImage = null;
				if(useDocker) {
					dockerImage = properties.getProperty("melt.docker.image");
				}
				File rec = new File(out);
				// handle runs whether melt succeeds or throws, so intermediates are always deleted
				// unless kept. join blocks this thread until the move and upload stages have
				// finished.
				CompletableFuture.runAsync(new MeltThread(meltPipe, subdir, dockerImage, properties.getProperty("curl.command")), executor)
						.handle((aVoid, throwable) -> {
							pprecSucceededResults.forEach(path -> {
								if (!keepProcessedFiles) {
									try {
										Files.delete(Paths.get(path));
									} catch (IOException e) {
										System.out.println("Could not delete " + path + ": " + e.getMessage());
									}
								}
							});
							return null;
						}).thenAccept(o -> {

					try {
						ongoingProcessingFiles.remove(subdir);
						// Files.move without REPLACE_EXISTING fails when donedir already exists;
						// the error is only logged.
						Files.move(Paths.get(subdir), Paths.get(donedir));
						System.out.println("Files located in " + subdir + " moved to " + donedir);
					} catch (IOException e) {
						System.out.println("Something went wrong moving files from " + subdir + " to " + donedir + ": " + e.toString());
					}

					AtomicBoolean uploadedOnFiles = new AtomicBoolean(false);

					// A recording token, prefixed with ZX_AUTH_JWT=, takes precedence over the
					// auth token.
					Optional<String> token = metadata.getRecording_token().map(recordingToken -> "ZX_AUTH_JWT=" + recordingToken);
					token = token.isPresent() ? token : metadata.getAuth_token();

					if (token.isPresent()) {
						System.out.println("Sending request for uploading the recording on files...");
						try {
							DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
							ZonedDateTime zonedDateTime = instantNow.atZone(ZoneId.systemDefault());

							// The default name is Rec_, the request time in the system zone, and
							// the meeting name; for example Rec_2024-01-02T10:00:00_Team.
							String fileName = metadata.getRecording_name()
									.orElse("Rec_" + dateTimeFormatter.format(zonedDateTime) + "_" + metadata.getMeeting_name());

							// Without a folder id, the upload goes to LOCAL_ROOT, with the
							// extension and MIME type taken from the chosen video format.
							Try<NodeId> uploadedFile =
									FilesClient.atURL(properties.getProperty("files.url"))
											.uploadFile(token.get(),
													metadata.getFolder_id().orElse("LOCAL_ROOT"),
													fileName + "." + outVideoFormat,
													"video/" + outVideoFormat,
													new FileInputStream(rec),
													rec.length());

							uploadedFile
									.onSuccess(nodeId -> {
										System.out.println("Recording has been uploaded on files successfully");
										uploadedOnFiles.set(true);
									})
									.onFailure(throwable -> {
										System.out.println("Could not upload on files:\n");
										throwable.printStackTrace();
									});
						} catch (Exception e) {
							System.out.println("Something went wrong uploading the recording on files: " + e.toString());
						}
					} else {
						System.out.println("Auth token not found, the recording is not uploaded on files");
					}

					// The local output is deleted only after a confirmed upload; it stays on disk
					// after a failure.
					if (uploadedOnFiles.get()) {
						Path recordingOutputPath = Paths.get(rec.getAbsolutePath());
						try {
							Files.delete(recordingOutputPath);
						} catch (IOException e) {
							System.out.println("Could not delete " + recordingOutputPath + ": " + e.toString());
						}
					}
				}).join();
				ongoingProcessingFiles.remove(subdir);

			}

		};

		thread.start();
		System.out.println("... " + subdir + " processing started.");
	}

	/**
	 * Echoes the requested CORS method and headers back to the client and writes a small JSON
	 * body.
	 */
	private void sendResponse(HttpServletRequest request, HttpServletResponse response, String info) throws IOException{
		// Response for CORS support
		response.setHeader("Access-Control-Allow-Origin", "*");
		if(request.getHeader("Access-Control-Request-Method") != null)
			response.setHeader("Access-Control-Allow-Methods", request.getHeader("Access-Control-Request-Method"));
		if(request.getHeader("Access-Control-Request-Headers") != null)
			response.setHeader("Access-Control-Allow-Headers", request.getHeader("Access-Control-Request-Headers"));
		// Reply to the client with a JSON object
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write("{" + (info != null ? ",\"info\":\"" + info + "\"" : "") + "}");
	}

	/**
	 * Return a list of SpeakingEvent with STARTSPEAKING and STOPSPEAKING type
	 */
	private ArrayList<SpeakingEvent> addTalkingEvents(String user, double startTime, HashMap<String, String> displayNames, TreeMap<Double, Integer> audioLevels, int packets, int threshold) {

		// Splits audio levels into blocks of packets entries and turns each block's average into a
		// start or stop event. A stream with no levels, or a user missing from displayNames, gives
		// an empty list.
		ArrayList<SpeakingEvent> speakingEvents = new ArrayList<>();

		if(audioLevels == null || audioLevels.isEmpty() || displayNames.get(user) == null) {

			return speakingEvents;
		}
		int sum = 0;
		int i = 0;
		double start = audioLevels.firstKey();
		for (Map.Entry<Double, Integer> level : audioLevels.entrySet()) {

			// The entry that closes a block, and the last entry, are not added to the sum; they
			// only emit the event.
			if (i >= packets || level.equals(audioLevels.lastEntry())) { //For every group of audio packets or at the end of map
				if(i > 0) { //If there is a level
					start = level.getKey(); //Get the starting time
					SpeakingEvent speakingEvent = new SpeakingEvent();
					// The event time is the stream start plus the level's key, truncated to whole
					// seconds.
					speakingEvent.setTime((int) (startTime + start));
					speakingEvent.setDisplay(displayNames.get(user));
					speakingEvent.setUser_id(user);
					// sum / i is integer division, for example 100 / 3 gives 33. An average at or
					// below the threshold counts as speaking.
					double avg = sum / i;
					if (avg <= threshold)
						speakingEvent.setType("STARTSPEAKING");
					else
						speakingEvent.setType("STOPSPEAKING");
					speakingEvents.add(speakingEvent);

					sum = 0; //If i >= amount of audio packets, then intialize sum and i counter
					i = 0;
				}
			} else {
				sum = sum + level.getValue(); //If i < amount of audio packets
				i++;
			}
		}

		return speakingEvents;
	}

	/**
	 * Counts the most video and screen streams that overlap at any moment. It sweeps sorted start
	 * and stop times, and a start equal to a stop counts as overlapping. For example, [0,10],
	 * [5,15] and [20,30] give 2; an empty list gives 0.
	 */
	private int getSimultaneousVideos(List<MediaInfo> mediaInfos) {
		int max = 0;

		ArrayList<Double> startArray = new ArrayList<>();
		ArrayList<Double> stopArray = new ArrayList<>();

		for (MediaInfo info : mediaInfos) {
			if (info.getMedia().equals("video") || info.getMedia().equals("screen")) {
				double startTimeSecs = info.getStartTimeSecs();
				double stopTimeSecs = info.getStopTimeSecs();
				startArray.add(startTimeSecs);
				stopArray.add(stopTimeSecs);
			}
		}

		Collections.sort(startArray);
		Collections.sort(stopArray);

		for(int i = 0, j = 0, current = 0; i < startArray.size();) {
			if(startArray.get(i) <= stopArray.get(j)) {
				i++;
				current++;
				if(current > max) {
					max = current;
				}
			} else {
				j++;
				current--;
			}
		}

		return max;
	}

	/**
	 * Check if the number of videos in the session exceeds grid layout size
	 */
	private List<MediaInfo> getExcessVideosOnGrid(boolean screenShareGridLayout, int gridSize, List<MediaInfo> mediaInfos) {
		int maxSimultaneousVideoStreams = 0;
		// In screen-share layouts, capacity is 12 minus the number of screen entries; otherwise it
		// is gridSize.
		int screenShareGridSize = 12; // the grid size for screen share is 12
		long maxVideosWithScreenShare = screenShareGridSize - mediaInfos.stream().filter(mediaInfo -> mediaInfo.getMedia().equalsIgnoreCase("screen")).count();
		int maxVideoStreamsOnGrid = screenShareGridLayout ? (int) maxVideosWithScreenShare : gridSize;
		Set<MediaInfo> excessVideosOnGrid = new HashSet<>();

		// Only webcam streams can be discarded; the caller's list is not changed by this
		// reassignment.
		mediaInfos = mediaInfos.stream().filter(mediaInfo -> mediaInfo.getMedia().equalsIgnoreCase("video")).collect(Collectors.toList());

		ArrayList<MediaInfo> mediaInfoOrderedByStartTime = new ArrayList<>(mediaInfos);
		ArrayList<MediaInfo> mediaInfoOrderedByStopTime = new ArrayList<>(mediaInfos);

		Collections.sort(mediaInfoOrderedByStartTime, Comparator.comparing(MediaInfo::getStartTimeSecs));
		Collections.sort(mediaInfoOrderedByStopTime, Comparator.comparing(MediaInfo::getStopTimeSecs));

		for(int indexVideoStartTime = 0, indexVideoStopTime = 0, simultaneousVideoStreams = 0; indexVideoStartTime < mediaInfoOrderedByStartTime.size();) {

			MediaInfo mediaInfo = mediaInfoOrderedByStartTime.get(indexVideoStartTime);
			double startTimeSecs = mediaInfo.getStartTimeSecs();
			double stopTimeSecs = mediaInfoOrderedByStopTime.get(indexVideoStopTime).getStopTimeSecs();

			if(startTimeSecs <= stopTimeSecs) {

				indexVideoStartTime++;
				simultaneousVideoStreams++;

				if (simultaneousVideoStreams > maxSimultaneousVideoStreams) {

					maxSimultaneousVideoStreams = simultaneousVideoStreams;
				}

				// Any webcam that starts while the count is above capacity is discarded. For
				// example, with capacity 2 and three webcams starting at 0, 1 and 2 and all
				// stopping at 10, the third is discarded.
				if(simultaneousVideoStreams > maxVideoStreamsOnGrid) {

					// this video does not fit on the grid
					excessVideosOnGrid.add(mediaInfo);
				}
			} else {

				indexVideoStopTime++;
				simultaneousVideoStreams--;
			}
		}

		System.out.println("Number of video to discard: " + excessVideosOnGrid.size());

		return new ArrayList<>(excessVideosOnGrid);
	}

	/**
	 * Runs an embedded Tomcat on http.port with /tmp as its base directory. The servlet instance
	 * is registered explicitly, so it gets the loaded properties through its constructor.
	 */
	public static void main(String[] args) throws LifecycleException, IOException {

		PropertiesManager propMan = new PropertiesManager();
		propMan.init();

		Tomcat tomcat = new Tomcat();
		tomcat.setPort(Integer.parseInt(propMan.getProperty("http.port")));
		tomcat.setBaseDir("/tmp");

		// getConnector creates the default connector so the server listens on the configured port.
		tomcat.getConnector();

		Context ctx = tomcat.addContext("/", new File(".").getAbsolutePath());
		Tomcat.addServlet(ctx, "PostProcessor", new PostProcessor(propMan));
		ctx.addServletMappingDecoded("/PostProcessor/*", "PostProcessor");

		tomcat.start();
		System.out.println("Tomcat started");
		// await blocks until the server shuts down.
		tomcat.getServer().await();
		System.out.println("Tomcat awaited");
	}
}
