package pt.rtp.rtpplay.subtitles.subtitlefile;

import java.util.TreeMap;

/**
 * The captions of a timed text file, ordered by start time.
 */
public class TimedTextObject {

	/** Keyed by start time in milliseconds; a caption starting at a taken time gets the next free one. */
	public TreeMap<Integer, Caption> captions = new TreeMap<Integer, Caption>();
}
