/*
 * Reads the synctimes.info entry of an AFD document as lines of the form key: value and keeps a
 * start time, an end time, sync parameters and a partial flag. All the work happens in the
 * constructor. When the entry is absent, the defaults stay: both times at Long.MIN_VALUE, empty
 * parameters and the flag false. Only the sync parameters have a getter.
 */
package com.belravan.afd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class manages information in the 'synctimes.info' file in AFDs.
 */

public class SyncInfo {

    private AfdDocument source;

    private long startTime;
    private long endTime;
    private String syncParameters;
    private boolean partialAfd;

    public SyncInfo(AfdDocument doc) throws IOException {    
        partialAfd = false;
        // Long.MIN_VALUE marks a time that the file did not supply.
        startTime = java.lang.Long.MIN_VALUE;
        endTime = java.lang.Long.MIN_VALUE;
        syncParameters = "";
        source = doc;
        BufferedReader infoStream = null;
        InputStream anInputStream = null;
        try {
                anInputStream = source.findEntryStream("synctimes.info");
                if (anInputStream != null) {
                    infoStream = new BufferedReader(new InputStreamReader(anInputStream));

                    // Read each line....
                    String line = infoStream.readLine();
                    while (line != null) {
                        // The -1 limit keeps empty trailing fields, so "End-Time:" yields an empty
                        // value. A value holding further colons is cut at the first one, so
                        // "Sync-parameters: a:b" keeps only "a".
                        String[] fields = line.split(":", -1);

                        // Keys are trimmed and compared ignoring case, and unknown keys are
                        // skipped.
                        if (fields[0].trim().equalsIgnoreCase("Start-Time")) {
                            startTime = java.lang.Long.parseLong(fields[1].trim());
                        } else if (fields[0].trim().equalsIgnoreCase("End-Time")) {
                            endTime = java.lang.Long.parseLong(fields[1].trim());
                        } else if (fields[0].trim().equalsIgnoreCase("Sync-parameters")) {
                            // A blank value leaves any parameters read earlier in place.
                            if (fields[1] != null && ! fields[1].trim().isEmpty()) {
                                syncParameters = fields[1].trim();
                            }
                        } else if (fields[0].trim().equalsIgnoreCase("Partial-AFD")) {
                            try {
                                int i = java.lang.Integer.parseInt(fields[1].trim());
                                // Only the value 1 sets the flag; 0 or any other integer leaves it
                                // false.
                                if (i == 1) {
                                    partialAfd = true;
                                }
                            } catch (NumberFormatException n) {
                                // Don't set the flag if the value is not an integer.
                            }
                        }
                        line = infoStream.readLine();
                    }
                }
        } catch (java.lang.NumberFormatException n) {
            // This catch sits outside the loop, so a bad or empty time value stops reading. Later
            // lines are ignored, and values already read are kept.
            System.err.println("NumberFormatException thrown when parsing Start or End Time parameter from 'synctimes.info' file.");
        } finally {
            // Close down the streams
            if (anInputStream != null) {
                // The reader wraps this stream and is not closed on its own. An IOException from
                // reading still reaches the caller after this runs.
                anInputStream.close();
            }
        }
    }

    public String getSyncParameters() {
        return syncParameters;
    }

}
