package pt.rtp.rtpplay.subtitles.subtitlefile;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Interface TimedTextFileFormat.
 */
public interface TimedTextFileFormat {

/**
 * Parses the file.
 *
 * @param fileNamePath the filename
 * @param is the input stream
 * @return the timed text object
 * @throws java.io.IOException Signals that an I/O exception has occurred.
 * @throws FatalParsingException the fatal parsing exception
 */
    TimedTextObject parseFile(String fileNamePath, InputStream is) throws IOException,
            FatalParsingException;

/**
 * Convert captions to the current file format
 *
 * @param captions the captions
 * @return Captions in Object
 */
    Object toFile(TimedTextObject captions);

}
