package pt.rtp.rtpplay.subtitles.subtitlefile;

/**
 * A point in a timed text, in milliseconds from its start.
 */
public class Time {

	/**
	 * Set once at construction; a Time never changes.
	 */
	private final int mseconds;

	public Time(int mseconds) {
		this.mseconds = mseconds;
	}

	public int getMilliseconds() {
		return mseconds;
	}
}
