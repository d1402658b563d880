/*
 * Builds a single melt shell command that places media, text, title and subtitle tracks on a
 * timeline, joins them with transitions and sends the result to consumers. The `main` method
 * parses command-line options and creates a `Melter`, then adds tracks whose start, length and cut
 * are adjusted by the global cut. It then composites or mixes every track onto the background
 * track, adds an avformat consumer, prints the command and can also write it into shell scripts.
 * The static `layout` path and `defaultLayout` key are shared by all instances and read by
 * `readLayout`. The `pipe` is only ever appended to, so `getMeltCommand` belongs after every
 * track, transition and consumer has been added.
 */
package com.torvoria.melt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.torvoria.melt.consumer.AvformatConsumer;
import com.torvoria.melt.consumer.Consumer;
import com.torvoria.melt.consumer.XmlConsumer;
import com.torvoria.melt.filter.TextFilter;
import com.torvoria.melt.layout.Layout;
import com.torvoria.melt.producer.AudioVideoTrack;
import com.torvoria.melt.producer.SubsTrack;
import com.torvoria.melt.producer.TextTrack;
import com.torvoria.melt.producer.TitleTrack;
import com.torvoria.melt.producer.Track;
import com.torvoria.melt.profile.Profile;
import com.torvoria.melt.transition.CompositeTransition;
import com.torvoria.melt.transition.MixTransition;
import com.torvoria.melt.transition.Transition;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

public class Melter {
	/**
	 * Frames per second taken from the profile; every time given in seconds is multiplied by it
	 * and truncated to a whole frame count.
	 */
	private int fps;
	private Profile profile;
	/**
	 * Command fragments in output order, one per melt line; filled by getMeltCommand.
	 */
	private Vector<String> pipe;
	/**
	 * Each new track gets its index here (tracks.size()) as its number, so tracks must be appended
	 * in creation order.
	 */
	private Vector<Track> tracks;
	private Vector<Transition> transitions;
	private Vector<Consumer> consumers;
	/**
	 * Seconds trimmed from the start of the whole timeline; the add methods read it at call time,
	 * so it must be set before tracks are added.
	 */
	private float globalcut = 0;
	/**
	 * Either a JSON layout file path or a resource bundle key, tried in that order by readLayout;
	 * main assigns it before any layout is read.
	 */
	public static String layout;
	private static String defaultLayout = "torvoria";
	
	public Melter() {
		this(1280, 720);
	}
	
	
	public Melter(int width, int height) {
		pipe = new Vector<String>();
		tracks = new Vector<Track>();
		transitions = new Vector<Transition>();
		consumers = new Vector<Consumer>();
		// The profile is chosen from the requested size, and fps comes from that profile rather
		// than from a separate setting.
		profile = Profile.eval(width, height);
		fps = profile.getFps();
	}
	
	/**
	 * Emits the header, then every track, transition and consumer line, and joins them with a
	 * backslash-newline so a shell reads them as one command. For example, the entries "melt
	 * -profile p" and "x" become "melt -profile p \" followed by a new line and "x".
	 */
	public String getMeltCommand(boolean useXvfb) {
		pipe.add((useXvfb ? "xvfb-run -a " : "")+"melt -profile " + profile.getProfile_name());

		for (Track track : tracks) {
			pipe.add(track.getMeltLine());
		}
		for (Transition transition : transitions) {
			pipe.add(transition.getMeltLine());
		}
		for (Consumer consumer : consumers) {
			pipe.add(consumer.getMeltLine());
		}
	
		String s = "";
		for (String str : pipe) {
			s += str+(str != pipe.get(pipe.size()-1) ? " \\\n" : "");
		}
		return s;
	}
	
	public Track addText(String text, float start, float len, float shift) {
		return addText(text, null, start, len, shift);
	}

	public Track addText(String text, String color, float start, float len, float shift) {
		return addText(text, color, false, start, len, shift);
	}

	/**
	 * When start lies after the global cut, the track moves left by globalcut and keeps its
	 * length; otherwise it starts at 0 and only the part past the cut remains. With globalcut 10:
	 * start 15 and len 8 give start 5 and length 8; start 4 and len 8 give start 0 and length 2;
	 * start 1 and len 3 clamp to length 0.
	 */
	public Track addText(String text, String color, boolean wrap, float start, float len, float shift) {
		float tolen = (start - globalcut) > 0 ? len : ((start+len)-globalcut);
		if (tolen < 0)
			tolen = 0;
		float tostart = (start - globalcut) > 0 ? (start - globalcut) : 0;
		// Shift is added after clamping, so a clipped text still moves by the full shift.
		tostart += shift;
		// Seconds become frames by truncation; at 25 fps a start of 5.5 s becomes frame 137.
		TextTrack track = new TextTrack(tracks.size(), text, 40,  (int)(tostart*fps),  (int)(tolen*fps));
		if (color != null) {
			track.setFgcolour(color);
		}
		if (wrap) {
			track.setWordWrap(true);
		}
		tracks.add(track);
		return track;
	}
	
	/**
	 * Uses the same global-cut clamping as addText but applies no shift, so titles keep their
	 * position when everything else is shifted.
	 */
	public Track addTitle(String title, float start, float len) {
		float tolen = (start - globalcut) > 0 ? len : ((start+len)-globalcut);
		if (tolen < 0)
			tolen = 0;
		float tostart = (start - globalcut) > 0 ? (start - globalcut) : 0;
		Track track = new TitleTrack(tracks.size(), title, (int)(tostart*fps), (int)(tolen*fps));
		tracks.add(track);
		return track;
	}
	
	/**
	 * Copies every styling argument onto a new filter and returns whatever the track reports from
	 * addFilter.
	 */
	public boolean attachFilter(AudioVideoTrack track, String text, String fgcolour, String bgcolour, String geometry, String style, int size, int weight, int pad, String halign, String valign) {
		TextFilter filter = new TextFilter(text, geometry);
		filter.setBgcolour(bgcolour);
		filter.setFgcolour(fgcolour);
		filter.setStyle(style);
		filter.setSize(size);
		filter.setWeight(weight);
		filter.setPad(pad);
		filter.setValign(valign);
		filter.setHalign(halign);
		return track.addFilter(filter);
	}
	
	/**
	 * Timing matches addText, but the filter length is one frame shorter than the computed length:
	 * 2 s at 25 fps gives 49. The subtitle geometry comes from the current layout, which is read
	 * again on every call.
	 */
	public boolean addSubsFilter(AudioVideoTrack track, String text, String color, float start, float len, float shift) {
		float tolen = (start - globalcut) > 0 ? len : ((start+len)-globalcut);
		if (tolen < 0)
			tolen = 0;
		float tostart = (start - globalcut) > 0 ? (start - globalcut) : 0;
		tostart += shift;
		String geometry = readLayout().getSubs();
		TextFilter filter = new TextFilter(text, (int)(tostart*fps),  (int)((tolen*fps)-1), geometry);
		if (color != null) {
			filter.setFgcolour(color);
		}
		return track.addFilter(filter);
	}
	
	public Track addSubs(String text, String color, float start, float len, float shift) {
		float tolen = (start - globalcut) > 0 ? len : ((start+len)-globalcut);
		if (tolen < 0)
			tolen = 0;
		float tostart = (start - globalcut) > 0 ? (start - globalcut) : 0;
		tostart += shift;
		SubsTrack track = new SubsTrack(tracks.size(), text, 40,  (int)(tostart*fps),  (int)(tolen*fps));
		if (color != null) {
			track.setFgcolour(color);
		}
		tracks.add(track);
		return track;
	}
	
	/**
	 * When the global cut falls after the track's start, the skipped part is also cut from the
	 * media: globalcut 10, start 4, len 8 and cut 1 give cut 7, start 0 and length 2.
	 */
	public Track addTrack(String filename, int type, float start, float len, float cut, float shift) {
		float tocut = (globalcut - start) > 0 ? (globalcut-start) : 0;
		tocut += cut;
		float tostart = (start - globalcut) > 0 ? (start - globalcut) : 0;
		float tolen = (start - globalcut) > 0 ? len : ((start+len)-globalcut);
		Track.TypeClass typeClass = Track.getTypeClass(type);
		// Front-class tracks keep their requested start and length and ignore the global cut, but
		// their media cut still includes it.
		if (typeClass == Track.TypeClass.FRONT_CLASS) {
			tostart = start;
			tolen = len;
		}
		// A track that lies wholly inside the cut region is not created, and null is returned.
		if (tolen <= 0)
			return null;
		int adjust = 0;
		// Slide and speaker tracks start one frame later after rounding up. Start 2.01 s at 25 fps
		// gives ceil(50.25) + 1 = 52.
		if (typeClass == Track.TypeClass.SLIDE_CLASS
				|| typeClass == Track.TypeClass.SPEAKER_CLASS)
			adjust = 1;
		Track track = new AudioVideoTrack(tracks.size(), filename, type, (int)Math.ceil(tostart*fps)+adjust,  (int)(tolen*fps),  (int)(tocut*fps), (int)(shift*fps));
		
		// Avoid starting at the same frame as an existing speaker track
		Vector<Track> tracksByStart = new Vector<Track>(tracks);
		// Sorting by start lets one pass walk a chain of clashes. With speakers at 52 and 53, a
		// new track at 52 moves to 53 and then to 54.
		Collections.sort(tracksByStart, Track.START_ORDER);
		for(Track t: tracksByStart) {
			if(Track.getTypeClass(t.getType()) == Track.TypeClass.SPEAKER_CLASS) {
				if(t.getStart() == track.getStart()) {
					// Would start from the same position: move to the right
					track.setStart(track.getStart()+1);
				}
			}
		}
		if (track != null) {
			tracks.add(track);
		}
		return track;
	}
	
	/**
	 * Only "mix" and "composite" create a transition; any other plugin name is ignored without
	 * notice. A composite transition also receives the full track list.
	 */
	public void addTransition(String plugin, Track a_track, Track b_track) {
		Transition transition = null;
		switch (plugin) {
		case "mix":
			transition = new MixTransition(a_track, b_track);
			break;
		case "composite":
			transition = new CompositeTransition(a_track, b_track, tracks);
			break;
		}
		if (transition != null) {
			transitions.add(transition);
		}
	}
	
	public void addConsumer(String type, String dest) {
		Consumer consumer = null;
		switch (type) {
		case "avformat":
			consumer = new AvformatConsumer(dest);
			((AvformatConsumer)consumer).setAspect("@"+profile.getDisplay_aspect_num()+"/"+profile.getDisplay_aspect_den());
			break;
		case "xml":
			consumer = new XmlConsumer(dest);
			break;
		}
		if (consumer != null) {
			consumers.add(consumer);
		}
	}


	/**
	 * Same as the two-argument form, and also passes the novideo flag to the avformat consumer.
	 */
	public void addConsumer(String type, String dest, boolean novideo) {
		Consumer consumer = null;
		switch (type) {
		case "avformat":
			consumer = new AvformatConsumer(dest);
			((AvformatConsumer)consumer).setVn(novideo);
			((AvformatConsumer)consumer).setAspect("@"+profile.getDisplay_aspect_num()+"/"+profile.getDisplay_aspect_den());
			break;
		case "xml":
			consumer = new XmlConsumer(dest);
			break;
		}
		if (consumer != null) {
			consumers.add(consumer);
		}
	}

	/**
	 * Adds the audio rate on top of the novideo flag; the xml branch ignores both values.
	 */
	public void addConsumer(String type, String dest, int audiorate, boolean novideo) {
		Consumer consumer = null;
		switch (type) {
		case "avformat":
			consumer = new AvformatConsumer(dest);
			((AvformatConsumer)consumer).setVn(novideo);
			((AvformatConsumer)consumer).setAr(audiorate);
			((AvformatConsumer)consumer).setAspect("@"+profile.getDisplay_aspect_num()+"/"+profile.getDisplay_aspect_den());
			break;
		case "xml":
			consumer = new XmlConsumer(dest);
			break;
		}
		if (consumer != null) {
			consumers.add(consumer);
		}
	}

	/**
	 * A non-empty layout value is first tried as a JSON file path. A missing file or invalid JSON
	 * falls through to the resource bundle.
	 */
	public static Layout readLayout() {
		Layout selectedLayout = null;
		Gson gson = new GsonBuilder().create();
		if (layout != null && !"".equalsIgnoreCase(layout)) {
			JsonReader jsonReader;
			try {
				jsonReader = new JsonReader(new FileReader(layout));
				selectedLayout = gson.fromJson(jsonReader, Layout.class);
			} catch (FileNotFoundException e) {
				System.out.println("Layout not found.");
			} catch (JsonSyntaxException jex) {
				System.err.println("Invalid json.");
			}
		}
		if (selectedLayout == null) {
			ResourceBundle properties = ResourceBundle.getBundle("com.torvoria.melt.layout.layout");
			Set<String> keys = properties.keySet();
			// In the bundle the same value is used as a key. If that key is absent, defaultLayout
			// is used, and if that key is also absent, a fixed key is used.
			String layoutKey = layout;
			if (!keys.contains(layoutKey)) {
				//defaults
				if (keys.contains(defaultLayout)) {
					layoutKey = defaultLayout;
				} else {
					layoutKey = "default.mainwiththumbnails.640x480";
				}
				System.err.println("Assuming default layout: " + layoutKey);
			}
			String json = properties.getString(layoutKey);
			selectedLayout = gson.fromJson(json, Layout.class);
		}
		
		return selectedLayout;
	}
	
	
	/**
	 * Prints usage and stops when fewer than six arguments are given, which is the least needed
	 * for the three required options with their values.
	 */
	public static void main(String[] args) {
		if (args.length < 6) {
			System.out.println( "Usage: java -jar melter.jar -duration <duration> -background <background> [options] -out <out_filename>"
								+	"\n\t-duration <float value>\t\t\t\t\t\t\t\t\t\t\t\tduration of the output, in seconds"
								+	"\n\t-background <string value>\t\t\t\t\t\t\t\t\t\t\tpath to the background image"
								+	"\n\t-frontpage <string value>\t\t\t\t\t\t\t\t\t\t\tpath to the front page image"
								+	"\n\t-shift <float value>\t\t\t\t\t\t\t\t\t\t\t\tamount of seconds all tracks (except the title track) will be shifted"
								+	"\n\t-layoutfile <string filename>\t\t\t\t\t\t\t\t\t\t\tthe file containing the layout in json format"
								+	"\n\t-globalcut <float value>\t\t\t\t\t\t\t\t\t\t\tamount of seconds to cut from the beginning of *all* tracks"
								+	"\n\t-presenter <string value>\t\t\t\t\t\t\t\t\t\t\tpresenter's name, i.e., the first line in the resulting title string"
								+	"\n\t-title <string value>:<float begin>:<float length>\t\t\t\t\t\t\t\tadd a title string, with begin time, length and cut (in seconds). If -presenter is specified, this results in line(s) after the first in the final title string"
								+	"\n\t-speakers <string filename>:<float begin>:<float length>[:<float cut>][,..,<string>:<float>:<float>[:<float>]]\tlist of comma-separated speaker video files, with begin time, length and cut (in seconds)"
								+	"\n\t-slides <string filename>:<float begin>:<float length>[:<float cut>][,..,<string>:<float>:<float>[:<float>]]\tlist of comma-separated slides video files, with begin time, length and cut (in seconds)"
								+	"\n\t-audio <string filename>:<float begin>:<float length>[:<float cut>][,..,<string>:<float>:<float>[:<float>]]\tlist of comma-separated audio files, with begin time, length and cut (in seconds)"
								+	"\n\t-text <string text>:<float begin>:<float length>[:<string color>]\t\t\t\t\t\tadd a (possibly word-wrapped) text contributions, with begin time, length and color (e.g., #rrggbb)"
								+	"\n\t-subs <string text>:<float begin>:<float length>[:<string color>]\t\t\t\t\t\tadd a (possibly word-wrapped) subtitle text contributions, with begin time, length and color (e.g., #rrggbb)"
								+	"\n\t-resolution <string value>\t\t\t\t\t\t\t\t\t\t\tset output resolution, e.g., 640x480, 1280x720, etc."
								+	"\n\t-sh <string filename>\t\t\t\t\t\t\t\t\t\t\t\twrite the melt command line to file"
								+	"\n\t-fleet <string filename>\t\t\t\t\t\t\t\t\t\t\twrite the fleetctl command line to file"
								+	"\n\t--no-xvfb\t\t\t\t\t\t\t\t\t\t\t\t\tdisable XVFB"
								+	"\n\t-out <string filename>[:novideo]\t\t\t\t\t\t\t\t\t\tthe output filename.");
			return;
		}
		float duration = -1;
		float shift = 0;
		float gcut = 0;
		String layout = "";
		String presenter = "";
		String title = "";
		String backgroundImage = null;
		String[] frontpageImages = null;
		boolean useXvfb = true;
		String[] speakers = null;
		String[] slides = null;
		String[] audio = null;
		Vector<String> text = null;
		Vector<String> subs = null;
		String out = null;
		boolean novideo = false;
		String fleet = null;
		String sh = null;

		int width=1280;
		int height=720;
		
		// Each option takes the following argument only if one exists. Unknown options are
		// skipped, -text and -subs may repeat, and any other repeated option keeps its last value.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-duration") && args.length > i+1) {
				duration = Float.parseFloat(args[++i]);
			} else if (args[i].equals("-shift") && args.length > i+1) {
				shift = Float.parseFloat(args[++i]);
			} else if (args[i].equals("-layoutfile") && args.length > i+1) {
				layout = args[++i];
			} else if (args[i].equals("-globalcut") && args.length > i+1) {
				gcut = Float.parseFloat(args[++i]);
			} else if (args[i].equals("-presenter") && args.length > i+1) {
				presenter = args[++i];
			} else if (args[i].equals("-title") && args.length > i+1) {
				title = args[++i];
			} else if (args[i].equals("-background") && args.length > i+1) {
				backgroundImage = args[++i];
			} else if (args[i].equals("-frontpage") && args.length > i+1) {
				frontpageImages = args[++i].split(",");
			} else if (args[i].equals("-speakers") && args.length > i+1) {
				speakers = args[++i].split(",");
			} else if (args[i].equals("-slides") && args.length > i+1) {
				slides = args[++i].split(",");
			} else if (args[i].equals("-audio") && args.length > i+1) {
				audio = args[++i].split(",");
			} else if (args[i].equals("-text") && args.length > i+1) {
				if (text == null)
					text = new Vector<String>();
				text.add(args[++i]);
			} else if (args[i].equals("-subs") && args.length > i+1) {
				if (subs == null)
					subs = new Vector<String>();
				subs.add(args[++i]);
			} else if (args[i].equals("-out") && args.length > i+1) {
				// The output may end in ":novideo" (any case) to set the no-video flag; anything
				// after a further colon is dropped.
				String[] outParts = args[++i].split(":");
				out = outParts[0];
				if (outParts.length > 1 && outParts[1].equalsIgnoreCase("novideo")) {
					novideo = true;
				}
			} else if (args[i].equals("-resolution") && args.length > i+1) {
				// A resolution is applied only when it splits into exactly two parts on "x", such
				// as 640x480; otherwise 1280x720 stays.
				String[] resolution = args[++i].split("x");
				if (resolution.length == 2) {
					width = Integer.parseInt(resolution[0]);
					height = Integer.parseInt(resolution[1]);
				}
			} else if (args[i].equals("-sh") && args.length > i+1) {
				sh = args[++i];
			} else if (args[i].equals("-fleet") && args.length > i+1) {
				fleet = args[++i];
			} else if (args[i].equals("--no-xvfb")) {
				useXvfb = false;
			}
		}
		
		// Only a missing or negative duration is rejected; a duration of 0 passes.
		if (duration < 0) {
			System.out.println("Duration must be > 0!");
			return;
		}
		if (backgroundImage == null) {
			System.out.println("Background cannot be null!");
			return;
		}
		if (out == null) {
			System.out.println("You must specify an output file!");
			return;
		}
		
		// The static layout must be set before the first readLayout call, which happens lazily
		// below.
		Melter.layout = layout;
		Melter m = new Melter(width, height);
		m.setGlobalcut(gcut);

		Layout l = null;
		
		Vector<Track> textTracks = new Vector<Track>();
		if (text != null) {
			for(int i=0; i<text.size(); i++) {
				String string = text.elementAt(i);
				// Entries split on ':', so text itself cannot contain a colon. Three to five parts
				// are accepted, but a colour is taken only when there are exactly four.
				String str[] = string.split(":");
				if (str.length < 3 || str.length > 5) {
					System.out.println("Error processing text entry: "+text);
					return;
				}
				float begin = Float.parseFloat(str[1]);
				float len = Float.parseFloat(str[2]);
				String color = (str.length == 4) ? str[3] : null;
				String _text = str[0];
				
				// The layout is read once and reused here and for slides.
				if (l == null) {
					l = readLayout();
				}
				
				int wrap = l.getWrap(Track.TEXT, i);
				boolean wrapped = false;
				
				if (l != null && wrap > 0) {
					// Wrap width w comes from the layout for this text index. With w = 30 and a
					// length of 45, the first space at index 25 or later becomes a newline; with
					// no such space, a newline is put in front of the text.
					if (_text.length() > wrap && _text.length() < 2*wrap) {
						int idx = _text.indexOf(" ", wrap-5);
						if (idx != -1) {
							_text = _text.substring(0, idx)+"\n"+_text.substring(idx).trim();
						} else {
							_text = "\n"+_text;
						}
						wrapped = true;
					} else if (_text.length() >= 2*wrap && _text.length() < 3*wrap) {
						int idx = _text.indexOf(" ", wrap-5);
						if (idx != -1) {
							_text = _text.substring(0, idx)+"\n"+_text.substring(idx).trim();
						}
						idx = _text.indexOf(" ", 2*wrap-5);
						if (idx != -1) {
							_text = _text.substring(0, idx)+"\n"+_text.substring(idx).trim();
						}
						wrapped = true;
					} else if (_text.length() >= 3*wrap) {
						System.err.println("WARN: text too long, couldn't apply word wrapping.");
						wrapped = true;
					}
				}
				// Texts get a shift of 0, so -shift does not move them.
				Track t = m.addText(_text, color, begin, len, 0);
				((TextTrack)t).setWordWrap(wrapped);
				// Stretching turns on when any single line exceeds the layout's stretch limit for
				// this index.
				String[] lines = _text.split("\n");
				for(String line: lines) {
					if (l.getStretch(Track.TEXT, i) > 0 && line.length() > l.getStretch(Track.TEXT, i)) {
						((TextTrack)t).setStretch(true);
						break;
					}
				}
				textTracks.add(t);
			}
		}

		Vector<Track> subsTracks = new Vector<Track>();
		if (subs != null) {
			for (String string : subs) {
				String str[] = string.split(":");
				if (str.length < 3 || str.length > 5) {
					System.out.println("Error processing subs entry: "+subs);
					return;
				}
				float begin = Float.parseFloat(str[1]);
				float len = Float.parseFloat(str[2]);
				String color = (str.length == 4) ? str[3] : null;
				// Subtitle tracks are parsed like text entries but get no wrapping or stretch
				// handling.
				subsTracks.add(m.addSubs(str[0], color, begin, len, 0));
			}
		}

		Track titleTrack = null;
		if (title.length() > 0) {
			String str[] = title.split(":");
			// A title must be exactly text:begin:length.
			if (str.length != 3) {
				System.out.println("Error processing title.");
				return;
			}
			float begin = Float.parseFloat(str[1]);
			float len = Float.parseFloat(str[2]);
			String presTitle = str[0];
			// Titles of 51 to 129 characters break at the first space at index 45 or later. Longer
			// titles break at spaces from index 65 and from index 125. The remainder is not
			// trimmed, so the new line keeps its leading space.
			if (presTitle.length() > 50 && presTitle.length() < 130) {
				int idx = presTitle.indexOf(" ", 45);
				if (idx != -1) {
					presTitle = presTitle.substring(0, idx)+"\n"+presTitle.substring(idx);
				}
			} else if (presTitle.length() >= 130) {
				int idx = presTitle.indexOf(" ", 65);
				if (idx != -1) {
					presTitle = presTitle.substring(0, idx)+"\n"+presTitle.substring(idx);
				}
				idx = presTitle.indexOf(" ", 125);
				if (idx != -1) {
					presTitle = presTitle.substring(0, idx)+"\n"+presTitle.substring(idx);
				}
			}
			if (presTitle.length() > 0) {
				// When a presenter is given, it becomes the first line of the title.
				titleTrack = m.addTitle((presenter.length() > 0 ? presenter+"\n" : "")+presTitle, begin, len);
			}
		}
		
		// The background runs from 0 for the duration plus the shift, so it still covers content
		// that the shift pushes later.
		Track background = m.addTrack(backgroundImage, Track.BG, 0, duration+shift, 0, 0);
		
		Vector<Track> speakerTracks = new Vector<Track>();
		if (speakers != null) {
			for(String string: speakers) {
				String str[] = string.split(":");
				if (str.length < 3 || str.length > 4) {
					System.out.println("Error processing speakers.");
					return;
				}
				float begin = Float.parseFloat(str[1]);
				float len = Float.parseFloat(str[2]);
				float cut = 0;
				if (str.length == 4) {
					cut = Float.parseFloat(str[3]);
				}
				// Speaker, slide and audio entries take filename:begin:length with an optional
				// fourth cut, and all of them receive the global shift.
				Track t = m.addTrack(str[0], Track.SPEAKER, begin, len, cut, shift);
				speakerTracks.add(t);
			}
		}

		Vector<Track> slidesTracks = new Vector<Track>();
		if (slides != null) {
			for(String string: slides) {
				String str[] = string.split(":");
				if (str.length < 3 || str.length > 4) {
					System.out.println("Error processing slides.");
					return;
				}
				float begin = Float.parseFloat(str[1]);
				float len = Float.parseFloat(str[2]);
				float cut = 0;
				if (str.length == 4) {
					cut = Float.parseFloat(str[3]);
				}
				if (l == null) {
					l = readLayout();
				}
				// When the layout defines a fill colour for slides, a colour track with the same
				// timing is added just before each slide.
				if (l != null && l.getFill(Track.SLIDE) != null) {
					Track fillTrack = m.addTrack("colour:"+l.getFill(Track.SLIDE), Track.SLIDE, begin, len, cut, shift);
					slidesTracks.add(fillTrack);
				}
				Track t = m.addTrack(str[0], Track.SLIDE, begin, len, cut, shift);
				slidesTracks.add(t);
			}
		}
		
		Vector<Track> audioTracks = new Vector<Track>();
		if (audio != null) {
			for(String string: audio) {
				String str[] = string.split(":");
				if (str.length < 3 || str.length > 4) {
					System.out.println("Error processing audio files.");
					return;
				}
				float begin = Float.parseFloat(str[1]);
				float len = Float.parseFloat(str[2]);
				float cut = 0;
				if (str.length == 4) {
					cut = Float.parseFloat(str[3]);
				}
				Track t = m.addTrack(str[0], Track.AUDIO, begin, len, cut, shift);
				audioTracks.add(t);
			}
		}

		Vector<Track> frontpages = new Vector<Track>();
		if (frontpageImages != null) {
			for(String frontpage: frontpageImages) {
				String str[] = frontpage.split(":");
				float begin, len;
				// A frontpage given without times lasts from 0 for the shift period. Otherwise it
				// must have exactly three parts, and it never gets a cut or shift.
				if (str.length == 1) {
					begin = 0;
					len = shift;
				} else if (str.length != 3) {
					System.out.println("Error processing frontpages.");
					return;
				} else {
					begin = Float.parseFloat(str[1]);
					len = Float.parseFloat(str[2]);
				}
				Track t = m.addTrack(str[0], Track.BG, begin, len, 0, 0);
				frontpages.add(t);
			}
		}

		// Every visual track is composited onto the background, in the order title, frontpages,
		// text, subtitles, slides and speakers, and audio tracks are mixed. This order sets the
		// order of the transition lines.
		if (titleTrack != null) {
			m.addTransition("composite", background, titleTrack);
		}
		for (Track track : frontpages) {
			m.addTransition("composite", background, track);
		}
		for (Track track : textTracks) {
			m.addTransition("composite", background, track);
		}
		for (Track track : subsTracks) {
			m.addTransition("composite", background, track);
		}
		for (Track track : slidesTracks) {
			m.addTransition("composite", background, track);
		}
		for (Track track : speakerTracks) {
			m.addTransition("composite", background, track);
		}
		for (Track track : audioTracks) {
			m.addTransition("mix", background, track);
		}
		m.addConsumer("avformat", out, novideo);
		String s = m.getMeltCommand(useXvfb);
		System.out.println(s);
		if (sh != null && !"".equals(sh)) {
			try {
				// The melt command is written to the given name with ".sh" added, after a bash
				// shebang line.
				FileWriter fout = new FileWriter(sh+".sh");
				fout.write("#!/bin/bash\n"+s);
				fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (fleet != null && !fleet.equals("")) {
			try {
				// The -fleet value only turns this on; the script is named after the output file.
				// It changes to /data, runs melt and copies the output into webm/.
				String fileout = out+"_melt.sh";
				FileWriter fout = new FileWriter(fileout);
				fout.write("#!/bin/bash\ncd /data\n");
				fout.write(s);
				fout.write("\ncp "+out+" webm/");
				fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Affects only tracks added after this call, because each add method reads the value when it
	 * runs.
	 */
	public void setGlobalcut(float globalcut) {
		this.globalcut = globalcut;
	}

	public Profile getProfile() {
		return profile;
	}


	/**
	 * Although this is an instance method, it changes the static fallback key used by every
	 * instance.
	 */
	public void setDefaultLayout(String defaultLayout) {
		Melter.defaultLayout = defaultLayout;
	}


}
