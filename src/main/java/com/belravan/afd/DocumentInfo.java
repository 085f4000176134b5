/*
 * Holds the key/value metadata of an AFD document, read from lines of the form "key: value".
 * Getters look up fixed keys and differ in how they treat absence: plain strings return null,
 * title and guid fall back to fixed defaults, page addresses return null, current copy returns 0,
 * and the segment sizes return -1.
 */
package com.belravan.afd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class DocumentInfo {
    /**
     * Keys keep any surrounding spaces while values are trimmed; a later line with the same key
     * replaces an earlier one.
     */
    Map<String, String> properties = new HashMap<String, String>();
    
    /**
     * A null stream leaves the map empty. Lines split at their first colon, so "a: b:c" gives key
     * "a" and value "b:c"; lines with no colon, or with one at position 0, are skipped. The reader
     * uses the platform default charset and is not closed here.
     */
    protected DocumentInfo(InputStream in) throws IOException {
        if(in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while(null != (line = reader.readLine())) {
                int colonPos = line.indexOf(':');
                if(colonPos > 0) {
                    properties.put(line.substring(0, colonPos), line.substring(colonPos+1).trim());
                }
            }
        }
    }
    
    public String getAuthor() {
        return properties.get("author");
    }
    
    public String getTitle() {
        String title = properties.get("title");
        // Empty as well as missing titles give the fixed default.
        return (title == null || title.isEmpty()) ? "Belravan Recordings" : title;
    }
    
    public String getAfdVersion() {
        return properties.get("afdversion");
    }
    
    public String getInfoVersion() {
        return properties.get("infoversion");
    }
    
    public String getGuid() {
        String guid = properties.get("guid");
        return (guid == null || guid.isEmpty()) ? "com.belravan.paperreplay.PaperReplay" : guid;
    }
    
    public PageAddress getPageStart() {
        String pageStart = properties.get("pagestart");
        // Parsed on each call; the PageAddress constructor decides which text it accepts.
        return (pageStart == null || pageStart.isEmpty()) ? null : new PageAddress(pageStart);
    }

    public PageAddress getPageStop() {
        String pageStop = properties.get("pagestop");
        return (pageStop == null || pageStop.isEmpty()) ? null : new PageAddress(pageStop);
    }

    public int getCurrentCopy() {
        String currentCopy = properties.get("currentcopy");
        int n;
        // Integer.parseInt throws NumberFormatException for null too, so a missing key and a
        // malformed value both give 0.
        try {
            n = Integer.parseInt(currentCopy);
        }catch(NumberFormatException e) {
            n = 0;
        }
        return n;
    }

    public String getOptionalFiles() {
        return properties.get("optionalfiles");
    }

    public String getOwner() {
        return properties.get("owner");
    }
    
    /**
     * -1 marks a missing or non-integer value; AfdDocument.applySegmentSize relies on it to skip
     * registration.
     */
    protected int getSegmentPageWidth() {
        try {
            return Integer.parseInt(properties.get("segment-page-width"));
        }catch(NullPointerException | NumberFormatException e) {
            return -1;
        }
    }

    protected int getSegmentPageHeight() {
        try {
            return Integer.parseInt(properties.get("segment-page-height"));
        }catch(NullPointerException | NumberFormatException e) {
            return -1;
        }
    }

    protected int getSegmentPagesPerBook() {
        try {
            return Integer.parseInt(properties.get("segment-pages-per-book"));
        }catch(NullPointerException | NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nDocumentInfo:").append("\n");
        sb.append("Author:\t").append(getAuthor()).append("\n");
        sb.append("Title:\t").append(getTitle()).append("\n");
        sb.append("AFDVersion:\t").append(getAfdVersion()).append("\n");
        sb.append("InfoVersion:\t").append(getInfoVersion()).append("\n");
        sb.append("GUID:\t").append(getGuid()).append("\n");
        sb.append("Page Start:\t").append(getPageStart()).append("\n");
        sb.append("Page Stop:\t").append(getPageStop()).append("\n");
        sb.append("Current Copy:\t").append(getCurrentCopy()).append("\n");
        sb.append("Optional Files:\t").append(getOptionalFiles()).append("\n");
        sb.append("Owner:\t").append(getOwner()).append("\n");
        return sb.toString();
    }
}
