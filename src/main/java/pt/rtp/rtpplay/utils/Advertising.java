/*
 * Builds ad-server request URLs and, for the VAST form, downloads and reads the ad response. The
 * one-argument constructor sets only adUrl. Calling parseXML afterwards opens that URL, parses the
 * XML and fills fileUrl, impressions and clickUrl. The three-argument constructor sets fileUrl and
 * clickUrl directly from its query string and leaves adUrl unset.
 */
package pt.rtp.rtpplay.utils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Advertising {

    public String adUrl, fileUrl, clickUrl, pageName;
    public ArrayList<String> impressions;

    String TAG = "Ads";

    /*
     * CONSTRUCTORS
    */

    public Advertising(String ui){
        pageName = ui;
        D.log(TAG, "init: "+ui);

        //VAST default
        adUrl = "http://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=%2F4203309%2FApp_Play_Preroll_RTP&ciu_szs&impl=s&gdfp_req=1&env=vp&output=xml_vast2&unviewed_position_start=1&correlator=";
        // The correlator is nine digits cut from the random double's text, skipping the leading
        // "0.": "0.123456789012" gives "123456789".
        adUrl = adUrl+Double.toString(Math.random()).substring(2,11);
        adUrl = adUrl+"&cust_params=Sitearea%3D"+pageName;
    }

    public Advertising(String sz, String iu, String ui){
        // Both URLs share this query string, so the file request and the click request carry the
        // same correlator.
        String url = "?sz="+sz+"&iu="+iu+"&correlator="+Double.toString(Math.random()).substring(2, 11)+"&cust_params=Sitearea%3D"+ui;
        fileUrl = "http://pubads.g.doubleclick.net/gampad/ad"+url;
        clickUrl = "http://pubads.g.doubleclick.net/gampad/jump"+url;
    }

    /*
     * PARSE THE VAST RESPONSE FOR MEDIA URL & CLICK THROUGH
    */
    public Advertising parseXML(){
        InputStream inputStream = null;
        try {
            D.log(TAG, "AD URL: "+adUrl);
            URL url = new URL(adUrl);

            inputStream = url.openStream();

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                // Turns off DOCTYPE declarations for parsers that know this feature. Parsers that
                // do not know it throw here, and parsing goes on without it.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputStream);

            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("MediaFile");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);

                Node currentAtr = node.getAttributes().getNamedItem("type");
                // Only MediaFile nodes typed video/mp4 count. If several match, the last one wins.
                // If none match, fileUrl keeps its earlier value.
                if(currentAtr != null && currentAtr.getNodeValue().equals("video/mp4")){
                    fileUrl = node.getTextContent();
                }
            }

            // The list is replaced on every successful parse. If an error happens before this
            // line, impressions stays at its earlier value, which is null on a new object.
            impressions = new ArrayList<String>();
            NodeList impressionsList = doc.getElementsByTagName("Impression");
            for (int i = 0; i < impressionsList.getLength(); i++) {
                Node node = impressionsList.item(i);
                impressions.add(node.getTextContent());
            }

            Node node = doc.getElementsByTagName("ClickThrough").item(0);
            // Only the first ClickThrough element is read. clickUrl becomes null when the response
            // has none.
            clickUrl = (node!=null)? node.getTextContent() : null;

            D.log(TAG, "parseXML FILE: "+toString());


        } catch (Exception e) {
            // Any network or parse failure is only logged. Fields assigned before the failure keep
            // their new values.
            D.log(TAG, e);
        } finally {
            try { if (inputStream != null) inputStream.close(); }
            catch (Exception e) { D.log(TAG, e); }
        }

        // Returns this object, so construction and parsing can be chained.
        return this;
    }
    
	/*
     * GETTERS & SETTERS
    */

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    @Override
    public String toString() {
        return "Advertising [adUrl=" + adUrl + ", fileUrl=" + fileUrl + ", clickUrl=" + clickUrl + ", pageName="
                + pageName + "]";
    }

}
