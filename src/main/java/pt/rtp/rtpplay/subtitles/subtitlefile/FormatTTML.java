package pt.rtp.rtpplay.subtitles.subtitlefile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pt.rtp.rtpplay.utils.D;

/**
 * Reads and writes TTML (Timed Text Markup Language) captions. Each timed <p> becomes a caption;
 * its begin is offset by the begin of the elements around it (body, div). Times may be clock times
 * (hh:mm:ss, hh:mm:ss.fff, hh:mm:ss:frames) or offsets (1.5s, 1500ms, 2m, 1h, 25f). Element and
 * attribute names are matched without their prefix.
 */
public class FormatTTML implements TimedTextFileFormat {

	private static final String TAG = "FormatTTML";

	// TTML's frame rate when the document gives none
	private static final double DEFAULT_FRAME_RATE = 30;

	@Override
	public TimedTextObject parseFile(String fileName, InputStream is) throws IOException, FatalParsingException {
		Document doc;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try {
				// Same guard as the ad parser: no DOCTYPE, so no external entities
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// feature not supported by this parser
			}
			// Entity references stay as nodes. appendContent reads only text, CDATA and elements,
			// so their text never reaches a caption.
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(is);
		} catch (SAXException e) {
			throw new FatalParsingException(fileName + " is not a readable XML document", e);
		} catch (ParserConfigurationException e) {
			throw new FatalParsingException("No XML parser for " + fileName, e);
		}

		Element root = doc.getDocumentElement();
		// Prefix is ignored: <tt:tt> passes as well as <tt>.
		if (root == null || !localName(root).equals("tt")) {
			throw new FatalParsingException(fileName + " is not a TTML document");
		}
		String rate = attribute(root, "frameRate");
		double frameRate = DEFAULT_FRAME_RATE;
		if (rate != null) {
			try {
				// An unreadable frameRate keeps 30, and only frame counts ("25f", "hh:mm:ss:ff")
				// depend on it.
				frameRate = Double.parseDouble(rate.trim());
			} catch (NumberFormatException e) {
				D.log(TAG, "frameRate not read: " + rate);
			}
		}

		TimedTextObject tto = new TimedTextObject();
		readTimed(root, 0, frameRate, tto);
		return tto;
	}

	/** The captions as the lines of a TTML document. */
	@Override
	public String[] toFile(TimedTextObject tto) {
		ArrayList<String> lines = new ArrayList<String>();
		lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		lines.add("<tt xmlns=\"http://www.w3.org/ns/ttml\" xml:lang=\"\">");
		lines.add("\t<body>");
		lines.add("\t\t<div>");
		for (Caption caption : tto.captions.values()) {
			// content is already escaped HTML, so it is written as is and its <br/> stays a line
			// break.
			lines.add("\t\t\t<p begin=\"" + clockTime(caption.start) + "\" end=\"" + clockTime(caption.end) + "\">"
					+ caption.content + "</p>");
		}
		lines.add("\t\t</div>");
		lines.add("\t</body>");
		lines.add("</tt>");
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Adds the timed paragraphs under parent. offset is the begin of parent in milliseconds.
	 */
	private void readTimed(Element parent, int offset, double frameRate, TimedTextObject tto) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = (Element) children.item(i);
			String name = localName(e);
			if (name.equals("head")) continue;

			// An element without begin starts where its parent starts.
			int begin = offset;
			String beginAttr = attribute(e, "begin");
			if (beginAttr != null) {
				int t = parseTime(beginAttr, frameRate);
				// An unreadable begin drops the element and everything under it.
				if (t < 0) {
					D.log(TAG, "begin not read, skipped: " + beginAttr);
					continue;
				}
				begin += t;
			}

			// Any other element only shifts the offset for its children; a p never recurses, so a
			// p nested in a p is not read.
			if (!name.equals("p")) {
				readTimed(e, begin, frameRate, tto);
				continue;
			}

			int end = -1;
			String endAttr = attribute(e, "end");
			String durAttr = attribute(e, "dur");
			// end wins over dur when both are given. An unreadable end does not fall back to dur.
			if (endAttr != null) {
				int t = parseTime(endAttr, frameRate);
				// end counts from the parent's begin, like begin, and dur counts from the
				// paragraph's begin. With div begin="10s" and p begin="2s": end="5s" gives
				// 12000-15000, dur="5s" gives 12000-17000.
				if (t >= 0) end = offset + t;
			} else if (durAttr != null) {
				int t = parseTime(durAttr, frameRate);
				if (t >= 0) end = begin + t;
			}
			// Catches no end (-1) and ends before the start; end == begin is kept.
			if (end < begin) {
				D.log(TAG, "paragraph without a readable end, skipped: " + begin);
				continue;
			}

			StringBuilder content = new StringBuilder();
			appendContent(e, content);
			Caption caption = new Caption();
			caption.start = new Time(begin);
			caption.end = new Time(end);
			// Whitespace runs become one space and spaces beside a line break go, so "a \n <br/>
			// b" becomes "a<br/>b".
			caption.content = content.toString().replaceAll("\\s+", " ").replaceAll(" ?<br/> ?", "<br/>").trim();

			// Same-start captions take the next free millisecond: two at 5000 are keyed 5000 and
			// 5001, while both keep start 5000.
			int key = begin;
			while (tto.captions.containsKey(key)) key++;
			tto.captions.put(key, caption);
		}
	}

	/** Text of the node as HTML: escaped text, whitespace as in the source, <br> as <br/>. */
	private static void appendContent(Node node, StringBuilder sb) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			short type = child.getNodeType();
			if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				// & is escaped first, or the & of the &lt; just written would be escaped again.
				sb.append(child.getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			} else if (type == Node.ELEMENT_NODE) {
				if (localName(child).equals("br")) {
					sb.append("<br/>");
				} else {
					appendContent(child, sb);
				}
			}
		}
	}

	/**
	 * Milliseconds of a TTML time expression, or -1 when it can't be read.
	 */
	private static int parseTime(String value, double frameRate) {
		String v = value.trim();
		try {
			if (v.indexOf(':') >= 0) {
				String[] parts = v.split(":");
				// Clock times: "01:02:03.5" is 3723500; "00:00:01:15" at 30 fps is 1000 + 500 =
				// 1500.
				if (parts.length != 3 && parts.length != 4) return -1;
				double ms = Integer.parseInt(parts[0]) * 3600000.0
						+ Integer.parseInt(parts[1]) * 60000.0
						+ Double.parseDouble(parts[2]) * 1000;
				if (parts.length == 4) ms += Double.parseDouble(parts[3]) * 1000 / frameRate;
				return ms < 0 ? -1 : (int) Math.round(ms);
			}
			int i = v.length();
			while (i > 0 && Character.isLetter(v.charAt(i - 1))) i--;
			// An empty or non-numeric count ("ms", "x1s") throws and gives -1.
			double count = Double.parseDouble(v.substring(0, i));
			String metric = v.substring(i);
			double ms;
			if (metric.equals("h")) ms = count * 3600000;
			else if (metric.equals("m")) ms = count * 60000;
			else if (metric.equals("s")) ms = count * 1000;
			else if (metric.equals("ms")) ms = count;
			else if (metric.equals("f")) ms = count * 1000 / frameRate;
			else return -1;
			return ms < 0 ? -1 : (int) Math.round(ms);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String clockTime(Time time) {
		int ms = time.getMilliseconds();
		// Locale.US keeps ASCII digits. Hours do not wrap: 100 hours prints as 100.
		return String.format(Locale.US, "%02d:%02d:%02d.%03d",
				ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	/** Name without its prefix: "tt:p" gives "p". */
	private static String localName(Node node) {
		String name = node.getNodeName();
		// Without a colon indexOf is -1, so the whole name is kept.
		return name.substring(name.indexOf(':') + 1);
	}

	/** Value of the attribute with this name (any prefix), or null. */
	private static String attribute(Element e, String name) {
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attr = attributes.item(i);
			// The first attribute with the local name wins, whatever its prefix: "ttp:frameRate"
			// answers "frameRate".
			if (localName(attr).equals(name)) return attr.getNodeValue();
		}
		return null;
	}
}
