package pt.rtp.rtpplay.subtitles.subtitlefile;

/**
 * One caption: shown from start to end, content is HTML (escaped text, line breaks as <br/>).
 */
public class Caption {

	public Time start;
	public Time end;
	/**
	 * Empty rather than null, so toFile writes an empty paragraph for a caption never filled.
	 */
	public String content = "";
}
