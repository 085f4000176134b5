package com.belravan.android.sdk.bleconnectivity;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;

import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackBoolean;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackByte;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackInteger;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackLong;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackMap;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackRaw;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackString;
import com.belravan.android.sdk.content.SdkBootstrap;
import com.belravan.android.sdk.content.afd.AfdPage;
import com.belravan.android.sdk.content.afd.AfdProperties;
import com.belravan.android.sdk.e.afd.AfdRec;
import com.belravan.android.sdk.e.afd.CopyRec;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Builds MessagePack command maps. Each starts with a "pcl" channel and a "cmd" name, is packed,
 * registered with the transport to get a token, then sent. Most methods return that token. It
 * stays 0 when packing or registration throws, because every exception is caught and swallowed.
 * Registration always comes after packing, so a failed pack leaves no pending request. The page
 * lookups delegate to SdkBootstrap.
 */
public class PenCommands {
    private static final String TAG = PenCommands.class.getSimpleName();

    /**
     * Only values that differ from the defaults go on the wire: color RED, type BOTH, duration 5
     * and volume 3. Leaving a key out makes the pen use its own default. The token is 0 if packing
     * or registration throws. If only sending throws, the registered token is still returned.
     */
    private byte sendColorFeedback(BleTransport bleTransport, final byte duration, final FeedbackType
            type, 
                             final LedColor color, final byte volume) {
        byte token = 0;
        try {
            int requestSize = 2; // pcl and cmd entries
            if (color != LedColor.RED) {
                // add the color entry
                ++requestSize;
            }
            if (type != FeedbackType.BOTH) {
                // add the feedback type entry
                ++requestSize;
                if (type == FeedbackType.NONE) {
                    // add the die entry
                    ++requestSize;
                }
            }
            if (duration != 5) {
                // add duration
                ++requestSize;
            }
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pcp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("fmp"));
            // color control key, only sent for a non-red color
            if (color != LedColor.RED) {
                // GREEN selects "g" and every other non-red color selects "b". The level is always
                // 5.
                commandsMP.addToMap(new MsgPackString(color == LedColor.GREEN ? "g" : "b"), new MsgPackByte((byte) 5));
            }
            if (type != FeedbackType.BOTH) {
                // not sending default, so include the feedback type and disable-volume (die) keys
                commandsMP.addToMap(new MsgPackString("typ"), new MsgPackByte(FeedbackType.getTypeCode(type)));
                if (type == FeedbackType.NONE) {
                    commandsMP.addToMap(new MsgPackString("die"), new MsgPackByte((byte) 1));
                }
            }
            if (duration != 5) {
                commandsMP.addToMap(new MsgPackString("dur"), new MsgPackByte(duration));
            }
            if (volume != 3) {
                commandsMP.addToMap(new MsgPackString("pls"), new MsgPackByte(volume));
            }
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("cmd", "fmp");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Sends a feedback command with the default color and sound level.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @param duration     the feedback duration, 5 is the default and is not sent
     * @param type         the kind of feedback
     * @return a byte representation of the remote token
     */
    public byte sendFeedback(BleTransport bleTransport, final byte duration, final FeedbackType type) {
        return sendColorFeedback(bleTransport, duration, type, LedColor.RED, (byte) 3);
    }

    public byte setTimeStamp(BleTransport bleTransport, final long timeStamp) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pcp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("gat"));
            commandsMP.addToMap(new MsgPackString("tim"), new MsgPackLong(timeStamp));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("cmd", "gat");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Unlike the other requests, this returns a success flag and discards the token. True only
     * means nothing threw while packing, registering or sending.
     */
    public boolean requestBatteryInfo(BleTransport bleTransport) {
        boolean retVal = true;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pip"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("gpi"));
            commandsMP.addToMap(new MsgPackString("bat"), new MsgPackBoolean(true));
            byte[] packedOut = commandsMP.pack();
            byte token = bleTransport.registerRequest("gpi", "bat");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
            retVal = false;
        }
        return retVal;
    }

    /**
     * Sends a feedback command without buzz or flash.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @return a byte representation of the remote token
     */
    public byte sendNoFeedback(BleTransport bleTransport) {
        // Duration 5 is the default, so no "dur" key. NONE adds typ 4 and die 1.
        return sendFeedback(bleTransport, (byte) 5, FeedbackType.NONE);
    }

    /**
     * Sends a feedback command with both buzz and flash.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @return a byte representation of the remote token
     */
    public byte sendBothFeedback(BleTransport bleTransport) {
        // BOTH and duration 5 are defaults and are omitted. Sound 7 differs from 3, so "pls" is
        // sent.
        return sendRgbFeedback(bleTransport, (byte) 5, FeedbackType.BOTH, (byte) 0, (byte) 21,
                               (byte) 21, (byte) 7);
    }

    /**
     * Sends a flash feedback command.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @return a byte representation of the remote token
     */
    public byte sendFlashFeedback(BleTransport bleTransport) {
        // Duration 0 differs from the default 5, so "dur" 0 is sent.
        return sendRgbFeedback(bleTransport, (byte) 0, FeedbackType.FLASH,
                               (byte) 4, (byte) 2,
                               (byte) 0, (byte) 6);
    }

    /**
     * Sends a feedback command without buzz or flash and without sound.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @return a byte representation of the remote token
     */
    public byte sendSilentFeedback(BleTransport bleTransport) {
        // Every optional key is sent: dur 0, typ 4 with die 1, and pls 0.
        return sendRgbFeedback(bleTransport, (byte) 0, FeedbackType.NONE, (byte) 0, (byte) 2,
                               (byte) 0, (byte) 0);
    }

    /**
     * Sends a red flash feedback command.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @return a byte representation of the remote token
     */
    public byte sendRedFlash(BleTransport bleTransport) {
        // RED adds no color key. It sends dur 0, typ 2 and pls 0.
        return sendColorFeedback(bleTransport, (byte) 0, FeedbackType.FLASH, LedColor.RED, (byte) 0);
    }

    /**
     * Sends a red flash feedback command with sound level 5.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @return a byte representation of the remote token
     */
    public byte sendRedFlashLong(BleTransport bleTransport) {
        // Same as sendRedFlash except pls is 5.
        return sendColorFeedback(bleTransport, (byte) 0, FeedbackType.FLASH, LedColor.RED, (byte) 5);
    }

    /**
     * Sends a red feedback command without buzz or flash.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @return a byte representation of the remote token
     */
    public byte sendRedOnly(BleTransport bleTransport) {
        // Sends dur 0, typ 4 and die 1. Volume 3 is the default, so no "pls".
        return sendColorFeedback(bleTransport, (byte) 0, FeedbackType.NONE, LedColor.RED, (byte) 3);
    }

    /**
     * Sends command to request page (paper) information.
     *
     * @param currentPageAddr address of the page
     * @param bleTransport A valid and active transport used for sending messages
     * @return The ID of the command
     */
    public byte requestPageInfo(long currentPageAddr, BleTransport bleTransport) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pip"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("gdi"));
            commandsMP.addToMap(new MsgPackString("doc"), new MsgPackInteger(1));
            commandsMP.addToMap(new MsgPackString("page"), new MsgPackInteger(1));
            commandsMP.addToMap(new MsgPackString("copy"), new MsgPackInteger(1));
            commandsMP.addToMap(new MsgPackString("pad"), new MsgPackLong(currentPageAddr));
            byte[] packedOut = commandsMP.pack();
            // The address is registered as a decimal string argument, for example 1234 becomes
            // "1234". doc, page and copy are fixed at 1.
            token = bleTransport.registerRequestWithArgs("gdi", "pad", new String[]{new Long(currentPageAddr).toString()});
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Requests document information for a GUID.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @return a byte representation of the remote token
     */
    public byte requestDocInfoByGui(final String currentPageGui, BleTransport bleTransport) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pip"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("gdi"));
            commandsMP.addToMap(new MsgPackString("gui"), new MsgPackString(currentPageGui));
            commandsMP.addToMap(new MsgPackString("doc"), new MsgPackBoolean(true));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("gdi", "gui");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Requests all pen information.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @return a byte representation of the remote token
     */
    public byte getAllPenInfo(BleTransport bleTransport) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pip"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("gpi"));
            commandsMP.addToMap(new MsgPackString("all"), new MsgPackBoolean(true));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("gpi", "all");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Requests the complete device list.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @return a byte representation of the remote token
     */
    public byte getAllDeviceList(BleTransport bleTransport) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pip"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("gdl"));
            commandsMP.addToMap(new MsgPackString("all"), new MsgPackBoolean(true));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("gdl", "all");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Decodes the background image of the page at the given address.
     *
     * @param startAddr address of the page
     * @param finalRect if not null, receives the rectangle of the returned image
     * @return the background bitmap, or null if it could not be created
     */
    public Bitmap getPageBackgroundImage(BleTransport bleTransport, final long startAddr,
                                         Rect finalRect) {
        // Returns null if the page lookup throws or yields no page, if the image data is null or
        // empty, or if creating the decoder throws. Lookup and decoder failures are logged, not
        // rethrown.
        AfdPage page = null;
        try {
            page = SdkBootstrap.getInstance(null).getPageBackground(startAddr);
        } catch (Exception e) {
            Log.e(TAG,
                  "getPageBackgroundImage:  AfdHandler.getPageBackground() caused an exception " +
                  "with the following message: " +
                  e.getMessage());
        }
        if (page == null) {
            return null;
        }
        byte[] imageData = page.getImageData();

        if ((imageData != null) && (imageData.length > 0)) {
            BitmapRegionDecoder decoder = null;
            try {
                // With isShareable true the decoder may keep a reference to imageData instead of
                // copying it. The array must not be changed while the decoder is in use.
                decoder = BitmapRegionDecoder.newInstance(imageData, 0,
                                                          imageData.length,
                                                          true);
                float decoderAspect = (float) decoder.getWidth() / (float) decoder.getHeight();
                float pageAspect = (float) page.getWidth() / (float) page.getHeight();
                float scaleFactor = 0;
                // get a bitmap of the page, for exceptions we will return the image of the entire
                // sheet of paper
                Bitmap bitmap = null;
                try {
                    if (page.getCropRect() != null) {
                        float cropRectAspect = (float) (page.getCropRect().right - page.getCropRect().left) /
                                               (float) (page.getCropRect().bottom - page.getCropRect().top);
                        // Crop coordinates are in page units and are scaled to decoder pixels by
                        // the width ratio alone, so height is assumed to scale the same. Example:
                        // page width 850 and image width 1700 give a factor of 2, and crop left
                        // 100 becomes pixel 200.
                        scaleFactor = (float) decoder.getWidth() / (float) page.getWidth();
                        float left = (float) page.getCropRect().left * scaleFactor;
                        float right = (float) page.getCropRect().right * scaleFactor;
                        float top = (float) page.getCropRect().top * scaleFactor;
                        float bottom = (float) page.getCropRect().bottom * scaleFactor;
                        Rect decoderRect = new Rect(Math.round(left), Math.round(top),
                                                    Math.round(right), Math.round(bottom));
                        float decoderRectAspect =
                            (float) (decoderRect.right - decoderRect.left) /
                            (float) (decoderRect.bottom - decoderRect.top);

                        // decodeRegion throws when the rounded rectangle is empty or falls outside
                        // the image. The catch below then leaves bitmap null, so the whole sheet
                        // is decoded instead.
                        bitmap = decoder.decodeRegion(decoderRect, null);
                        // finalRect receives the crop rectangle in page units, as on the fallback
                        // path below.
                        if (finalRect != null) {
                            finalRect.left = page.getCropRect().left;
                            finalRect.top = page.getCropRect().top;
                            finalRect.right = page.getCropRect().right;
                            finalRect.bottom = page.getCropRect().bottom;
                        } else {
                            finalRect = new Rect(page.getCropRect());
                        }

                    }
                } catch (Exception e) {
                    // if the page image comes back with, for example, a zero height rectangle, this
                    // exception will be thrown
                }
                // if there was a problem generating the bitmap of the page (or the page has no
                // crop rectangle), then return the entire piece of paper
                if (bitmap == null) {
                    // The fallback region covers the whole decoded image, from (0, 0) to its full
                    // width and height in pixels.
                    Rect region = new Rect(0, 0, decoder.getWidth(), decoder.getHeight());
                    bitmap = decoder.decodeRegion(region, null);
                    if (finalRect != null) {
                        finalRect.left = 0;
                        finalRect.top = 0;
                        finalRect.right = (int) page.getWidth();
                        finalRect.bottom = (int) page.getHeight();
                    }
                }

                // This can still be null if decodeRegion returns null for the whole-image region.
                return bitmap;
            } catch (Exception e) {
                Log.e(TAG, "getPageBackgroundImage: BitmapRegionDecoder caused an exception with " +
                           "the following message: " +
                           e.getMessage());
            } finally {
                // The decoded bitmap does not need the decoder, whose native memory is freed here.
                if (decoder != null) decoder.recycle();
            }
        }
        return null;
    }

    /**
     * Returns a thumbnail of a document.
     *
     * @param docID ID of the document, GUID string
     * @return the thumbnail bitmap
     */
    public Bitmap getThumbnail(BleTransport bleTransport, final String docID, final int width,
                               final int height) {
        return SdkBootstrap.getInstance(null).getThumbnail(docID, width, height);
    }

    public Bitmap getCover(BleTransport bleTransport, final String docID, final int density) {
        return SdkBootstrap.getInstance(null).getCover(docID, density);
    }

    public byte clearPageDataCache(BleTransport bleTransport)     {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("dpp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("pdc"));
            byte[] packedOut = commandsMP.pack();
            // Sent through sendPacket and registered under "pda", not under the "dpp" channel
            // name.
            token = bleTransport.registerRequest("pda", "pdc");
            bleTransport.sendPacket(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    public Hashtable getPageAttributes(long docId) {
        return SdkBootstrap.getInstance(null).getPageAttributes(docId);
    }

    /**
     * Returns the index of the first copy whose inclusive range low..high contains docId. If no
     * copy matches, it returns copyList.size(), not 0. It returns 0 when there is no record or the
     * copy count is 1 or less. Example: copies 100..199 and 200..299 give 1 for docId 250 and 2
     * for docId 50.
     */
    public int findPageIndex(long docId) {
        AfdRec afdRec = SdkBootstrap.getInstance(null).getDocumentRecord(docId);
        if ((afdRec != null) && (afdRec.getCopies() > 1)) {
            List<CopyRec> copyList = afdRec.getRanges();
            int i = 0;
            for (; i < copyList.size(); i++) {
                CopyRec cur = copyList.get(i);
                if ((cur.getStart() <= docId) && (docId <= cur.getEnd())) {
                    break;
                }
            }
            return i;
        } else {
            return 0;// page not found in the page map
        }
    }

    /**
     * Returns null when no properties exist for docId.
     */
    public HashMap<String, Object> getPageProperties(BleTransport bleTransport, long docId)     {
        AfdProperties props = SdkBootstrap.getInstance(null).getPageProperties(docId);
        if (props != null) {
            return props.toMap();
        } else {
            return null;
        }
    }

    public String getPageName(long docId) {
        AfdRec afdRec = SdkBootstrap.getInstance(null).getDocumentRecord(docId);
        if (afdRec != null) {
            return afdRec.getGuid();
        } else {
            return null;
        }
    }

    /**
     * The id is written big-endian into 8 bytes, then the first four bytes are swapped with the
     * last four in mirror order, giving little-endian. For example, 0x0102030405060708 goes out as
     * 08 07 06 05 04 03 02 01. Key, payload and registration match setPenParamRaw("pp8008",
     * thoseBytes).
     */
    public byte setPenValue(BleTransport bleTransport, final long networkId)   {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pip"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("spp"));
            commandsMP.addToMap(new MsgPackString("key"), new MsgPackString("pp8008"));
            byte[] bytes = ByteBuffer.allocate(8).putLong(networkId).array();
            // reverse to little-endian order
            for (int i = 0; i < 4; i++) {
                byte b = bytes[i];
                bytes[i] = bytes[bytes.length - i - 1];
                bytes[bytes.length - i - 1] = b;
            }
            commandsMP.addToMap(new MsgPackString("val"), new MsgPackRaw(bytes));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("spp", "pp8008");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    /**
     * The three "esp"/"edq" senders share em 29 and differ only in which of lpa, hpa and tlb they
     * include. All register under ("esp", "edq").
     */
    public byte setAddressRangeAndTable(BleTransport bleTransport, final long lowAddr,
                                        final long highAddr, final long tabLimit) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("esp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("edq"));
            commandsMP.addToMap(new MsgPackString("em"), new MsgPackByte((byte) 29));
            commandsMP.addToMap(new MsgPackString("lpa"), new MsgPackLong(lowAddr));
            commandsMP.addToMap(new MsgPackString("hpa"), new MsgPackLong(highAddr));
            commandsMP.addToMap(new MsgPackString("tlb"), new MsgPackLong(tabLimit));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("esp", "edq");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    public byte setTableLimit(BleTransport bleTransport, final long tabLimit)  {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("esp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("edq"));
            commandsMP.addToMap(new MsgPackString("em"), new MsgPackByte((byte) 29));
            commandsMP.addToMap(new MsgPackString("tlb"), new MsgPackLong(tabLimit));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("esp", "edq");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    public byte setAddressRange(BleTransport bleTransport, final long lowAddr,
                                final long highAddr) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("esp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("edq"));
            commandsMP.addToMap(new MsgPackString("em"), new MsgPackByte((byte) 29));
            commandsMP.addToMap(new MsgPackString("lpa"), new MsgPackLong(lowAddr));
            commandsMP.addToMap(new MsgPackString("hpa"), new MsgPackLong(highAddr));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("esp", "edq");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }

        return token;
    }

    /**
     * Sets whether or not pen is using its audio circuitry.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @param enable If true, enables usage, if false, disables
     * @return A byte representation of the remote token
     */
    public byte setAudioEnabled(BleTransport bleTransport, final boolean enable) {
        byte token = 0;
        try {
            int val = 0;
            // The flag goes out as integer 1 or 0 under "aen", not as a MessagePack boolean.
            if (enable == true) {
                val = 1;
            }
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pcp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("avs"));
            commandsMP.addToMap(new MsgPackString("aen"), new MsgPackInteger(val));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("cmd", "avs");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    /**
     * This command sets the handedness of the user.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @param isLeftHanded whether the user is left-handed
     * @return A byte representation of the remote token
     */
    public byte setHandedness(BleTransport bleTransport, final boolean isLeftHanded) {
        byte token = 0;
        try {
            int val = 0;
            // The flag goes out as integer 1 or 0 under "han".
            if (isLeftHanded == true) {
                val = 1;
            }
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pcp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("shs"));
            commandsMP.addToMap(new MsgPackString("han"), new MsgPackInteger(val));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("cmd", "shs");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    public byte requestPageArchive(BleTransport bleTransport, final String guid, final int
            copyNum) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pcp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("arc"));
            commandsMP.addToMap(new MsgPackString("gui"), new MsgPackString(guid));
            commandsMP.addToMap(new MsgPackString("cop"), new MsgPackInteger(copyNum));
            byte[] packedOut = commandsMP.pack();
            // The guid and the copy number as a decimal string are registered as arguments.
            // requestGuiArchive registers without arguments.
            token = bleTransport.registerRequestWithArgs("cmd", "arc", new String[]{new String(guid), new Integer(copyNum).toString()});
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    public byte requestGuiArchive(BleTransport bleTransport, final String guid, final int copyNum) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pcp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("gac"));
            commandsMP.addToMap(new MsgPackString("gui"), new MsgPackString(guid));
            commandsMP.addToMap(new MsgPackString("cop"), new MsgPackInteger(copyNum));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("cmd", "gac");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    public String getPageTitle(BleTransport bleTransport, long docId) {
        return SdkBootstrap.getInstance(null).getPageTitle(docId);
    }

    public String getPageAfdLocation(BleTransport bleTransport, long docId) {
        return SdkBootstrap.getInstance(null).getPageAfdLocation(docId);
    }

    public String getPageLabel(BleTransport bleTransport, long docId) {
        return SdkBootstrap.getInstance(null).getPageLabel(docId);
    }

    /**
     * This goes over the DPP channel, and the app id itself is the second registration key.
     */
    public byte sendAppId(final String guid, BleTransport bleTransport) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("dpp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("dcn"));
            commandsMP.addToMap(new MsgPackString("aid"), new MsgPackString(guid));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("dcn", guid);
            bleTransport.sendPacket(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Sets the name of the pen.
     *
     * @param bleTransport A valid and active transport used for sending messages
     * @return a byte representation of the remote token
     */
    public byte setPenName(BleTransport bleTransport, final String name) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("dpp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("pda"));
            commandsMP.addToMap(new MsgPackString("fp"), new MsgPackRaw(bleTransport.getFingerprint()));
            commandsMP.addToMap(new MsgPackString("typ"), new MsgPackInteger(1));
            commandsMP.addToMap(new MsgPackString("nm"), new MsgPackString(name));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("pda", "pda");
            bleTransport.sendPacket(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    /**
     * The key is used both in the payload and as the registration key. The value is sent as raw
     * bytes exactly as given.
     */
    public byte setPenParamRaw(String key, byte[] value, BleTransport bleTransport) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pip"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("spp"));
            commandsMP.addToMap(new MsgPackString("key"), new MsgPackString(key));
            commandsMP.addToMap(new MsgPackString("val"), new MsgPackRaw(value));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("spp", key);
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    public byte getPenParam(String key, BleTransport bleTransport) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            // pcl key
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pip"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("gpp"));
            commandsMP.addToMap(new MsgPackString("key"), new MsgPackString(key));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("gpp", key);
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    public byte getPenTime(BleTransport bleTransport) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pip"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("gpt"));
            byte[] packedOut = commandsMP.pack();
            // Both registration keys are "gpt".
            token = bleTransport.registerRequest("gpt", "gpt");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    // shared helper for the RGB feedback commands
    private byte sendRgbFeedback(BleTransport bleTransport, final byte blinkDuration, final FeedbackType
                                 type, final byte redLevel,
                                 final byte greenLevel, final byte blueLevel, final byte
                                     soundLevel) {
        byte token = 0;
        try {
            int requestSize = 5; // pcl, cmd, r, g and b entries

            if (type != FeedbackType.BOTH) {
                // add the feedback type entry
                ++requestSize;
                if (type == FeedbackType.NONE) {
                    // add the die entry
                    ++requestSize;
                }

            }
            if (blinkDuration != 5) {
                // add duration entry
                ++requestSize;
            }
            if (soundLevel != 3) {
                // Sound level is explicitly specified, so add the pls (sound level) entry
                ++requestSize;
            }
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pcp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("fmp"));
            commandsMP.addToMap(new MsgPackString("r"), new MsgPackByte(redLevel));
            commandsMP.addToMap(new MsgPackString("g"), new MsgPackByte(greenLevel));
            commandsMP.addToMap(new MsgPackString("b"), new MsgPackByte(blueLevel));
            if (type != FeedbackType.BOTH) {
                // not sending default, so include the feedback type and disable-volume (die) keys
                commandsMP.addToMap(new MsgPackString("typ"), new MsgPackByte(FeedbackType.getTypeCode(type)));
                if (type == FeedbackType.NONE) {
                    commandsMP.addToMap(new MsgPackString("die"), new MsgPackByte((byte) 1));
                }
            }
            if (blinkDuration != 5) {
                commandsMP.addToMap(new MsgPackString("dur"), new MsgPackByte(blinkDuration));
            }
            if (soundLevel != 3) {
                commandsMP.addToMap(new MsgPackString("pls"), new MsgPackByte(soundLevel));
            }
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("cmd", "fmp");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Exceptions here are swallowed without even a stack trace.
     */
    public byte resetPen(BleTransport bleTransport) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pcp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("lss"));
            commandsMP.addToMap(new MsgPackString("lsc"), new MsgPackString("ResetPen"));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("lss", "ResetPen");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
        }
        return token;
    }

    public byte getHandshakeStatus(BleTransport bleTransport) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pcp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("ghs"));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("cmd", "ghs");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    public byte getVolume(BleTransport bleTransport) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("pcp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("avg"));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("cmd", "avg");
            bleTransport.sendCommand(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    public byte sendFingerprint(BleTransport bleTransport) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("dpp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("drm"));
            commandsMP.addToMap(new MsgPackString("fp"), new MsgPackRaw(bleTransport.getFingerprint()));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequest("pda", "drm");
            bleTransport.sendPacket(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Exactly 6 bytes are required. For null or any other length it returns 0 without registering
     * or sending anything.
     */
    public byte sendFingerprintBytes(BleTransport bleTransport, final byte[] fingerprint) {
        byte token = 0;
        if (fingerprint == null || 6 != fingerprint.length) {
            return token;
        }
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("dpp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("drm"));
            commandsMP.addToMap(new MsgPackString("fp"), new MsgPackRaw(fingerprint));
            byte[] packedOut = commandsMP.pack();
            // The fingerprint is also registered as a hex string argument alongside the request.
            token = bleTransport.registerRequestWithArgs("pda", "drm", new String[]{ByteUtils.toHexString(fingerprint, false)});
            bleTransport.sendPacket(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    /**
     * The index is registered as a decimal string argument.
     */
    public byte requestDrawingByIndex(BleTransport bleTransport, final int index) {
        byte token = 0;
        try {
            MsgPackMap commandsMP = new MsgPackMap(true);
            commandsMP.addToMap(new MsgPackString("pcl"), new MsgPackString("dpp"));
            commandsMP.addToMap(new MsgPackString("cmd"), new MsgPackString("drd"));
            commandsMP.addToMap(new MsgPackString("idx"), new MsgPackInteger(index));
            byte[] packedOut = commandsMP.pack();
            token = bleTransport.registerRequestWithArgs("pda", "drd", new String[]{new Integer(index).toString()});
            bleTransport.sendPacket(token, packedOut);
        } catch (Exception e) {
            // What on Earth can we do here?
            e.printStackTrace();
        }
        return token;
    }

    // enums
    public enum FeedbackType {
        BUZZ, FLASH, BOTH, NONE;

        /**
         * NONE, and any constant not listed, falls to the default of 4. The outer class may call
         * this private method because Java lets an enclosing class reach private members of its
         * nested types.
         */
        private static byte getTypeCode(FeedbackType type) {
            byte val = 0;
            switch (type) {
                case BUZZ: {
                    val = 1;
                    break;
                }
                case FLASH: {
                    val = 2;
                    break;
                }
                case BOTH: {
                    val = 3;
                    break;
                }
                default: {
                    val = 4;
                    break;
                }
            }
            return val;
        }
    }

    /**
     * RED is the default and adds no color key. GREEN is sent as "g" and BLUE as "b".
     */
    public enum LedColor {
        RED, GREEN, BLUE;
    }
}
