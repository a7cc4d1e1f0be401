package pt.rtp.rtpplay.subtitles.subtitlefile;

/**
 * A timed text file that can't be read at all.
 */
public class FatalParsingException extends Exception {

	/**
	 * Fixed id for the serialized form of this Serializable exception.
	 */
	private static final long serialVersionUID = 1L;

	public FatalParsingException(String message) {
		super(message);
	}

	public FatalParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
