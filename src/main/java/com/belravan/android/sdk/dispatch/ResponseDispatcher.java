package com.belravan.android.sdk.dispatch;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belravan.android.sdk.bleconnectivity.BleTransport;
import com.belravan.android.sdk.bleconnectivity.ByteUtils;
import com.belravan.android.sdk.bleconnectivity.PenClockSyncTask;
import com.belravan.android.sdk.bleconnectivity.PenCommands;
import com.belravan.android.sdk.events.AssignEvent;
import com.belravan.android.sdk.events.CommandResponseEvent;
import com.belravan.android.sdk.session.DeviceSession;
import com.belravan.android.sdk.device.DeviceRecord;
import com.belravan.android.sdk.data.raw.events.CommandResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Collects the data of a pen response and dispatches the parsed response
 * depending on its category and action.
 *
 */

public class ResponseDispatcher {

    /**
     * Holds the bytes of one pen response. The first bundle keeps its 3-byte header; later bundles
     * are stored without theirs.
     */
    private static final String logTag = ResponseDispatcher.class.getSimpleName();

    private byte m_commandCode = 0;
    private String m_category = null;
    private String m_action = null;
    private String[] m_inputData = null; // Additional String inputs provided by the app
    private ResponseCallback m_listener = null;
    // Buffer that holds all data for the pen response
    private ByteArrayOutputStream m_responseBuilder = null;
    /**
     * Only the esp/edq branch reads this. When it is set, the query data is not delivered and the
     * listener gets the event as handled.
     */
    private boolean m_skipResponse = false;

    /**
     * Category and action pick the branch in dispatchResponse. Both are compared
     * case-insensitively there.
     */
    public ResponseDispatcher(final String category, final String action){
        m_category = category;
        m_action = action;
    }

    /**
     * Pause for the given number of milliseconds
     *
     * @param interval The number of milliseconds to pause
     */
    private void pauseMillis(final long interval) {
        // An interrupt ends the pause early. The caller carries on either way.
        try {
            Thread.sleep(interval);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Gathers the page number parameters from the response event
     * and stores them in the DeviceSession
     *
     * @param event The response event to examine
     * @param session The DeviceSession to store the parameters in
     */
    private void storeParsedParams (final CommandResponseEvent event, final DeviceSession session) {
        // Each value must be a numeric String. Any other type throws ClassCastException, and
        // non-numeric text throws NumberFormatException, which leaves the keys before it already
        // stored.
        if (event != null && session != null) {
            Object oValue = null;
            if ((oValue = event.getValue("pQEA")) != null) {
                session.getPageNumbers().put("pQEA",
                        Integer.parseInt((String)oValue));
            }
            if ((oValue = event.getValue("pBkA")) != null) {
                session.getPageNumbers().put("pBkA",
                        Integer.parseInt((String)oValue));
            }
            if ((oValue = event.getValue("pSAA")) != null) {
                session.getPageNumbers().put("pSAA",
                        Integer.parseInt((String)oValue));
            }
            if ((oValue = event.getValue("pPAA")) != null) {
                session.getPageNumbers().put("pPAA",
                        Integer.parseInt((String)oValue));
            }
        }
    }

    /**
     * Sends this phone's name (pda) to the pen.
     * Used during the pairing process.
     *
     * @param session DeviceSession used to communicate to the pen
     * @param targetPen DeviceRecord of the pen (not used)
     */
    private void sendSessionName(final DeviceSession session, final DeviceRecord targetPen) {
        // The device model from the store is what gets sent as the name, with this phone's
        // fingerprint; the pda reply pairs. The targetPen argument is never read.
        final String deviceModel = PairedDeviceStore.getInstance().getDeviceModel();
        PenCommands penCommands = new PenCommands();
        penCommands.setPenName((BleTransport)session.getDevice(), deviceModel);
    }

    /**
     * Informs the callback of a connection event to the given DeviceSession.
     *
     * @param session The DeviceSession to use when handling the connection result.
     */
    private void finishSession(final DeviceSession session) {
        DeviceSession.SessionCallback callback = session.getCallback();
        // With no callback or no device, the connection is left open and nobody is told.
        if (callback != null && session.getDevice() != null) {
            session.getDevice().stopScan();
            // The pen's page changes are subscribed once the connection is finished
            ((BleTransport)session.getDevice()).enableNotifications();
            // The scan is stopped before the callback runs; the pen stays connected for the
            // callback's queries.
            callback.onDeviceAttached(session, null);
        }
    }

    /**
     * Clears the pending list and requests drawing data with the indices 0 to 3
     * from the pen, pausing between the requests.
     *
     * @param session The DeviceSession to use when relaying commands
     */
    private void sendRepeatedCommands(final DeviceSession session) {
        // Clearing first restarts the pending count that the drd branch checks against 4.
        PairedDeviceStore.getInstance().clearPending();

        // Four requests, indices 0 to 3, with a 50 ms gap between each and none after the last, so
        // about 150 ms of pauses in all.
        for (int i = 0; i < 4; i++) {
            PenCommands cmds = new PenCommands();
            cmds.requestDrawingByIndex((BleTransport) session.getDevice(), i);
            if (i < 3) {
                pauseMillis(50);
            }
        }
    }

    /**
     * m_commandCode is the code that identifies the request sent to the pen.
     * @return The command code
     */
    public byte getCommandCode() {
        return m_commandCode;
    }

    /**
     * Sets the command code for the response to the original request
     * @param commandCode The command code
     */
    public void setCommandCode(byte commandCode) {
        m_commandCode = commandCode;
    }

    /**
     * @param listener The listener that is called when a response comes in.
     */
    public void setListener(ResponseCallback listener) {
        m_listener = listener;
    }

    /**
     * Adds data of the response. The first bundle is kept as it is; the following
     * bundles are appended without their 3 byte header. A following bundle that is
     * not longer than the header is ignored.
     * @param responseBundle The data bundle contained in the response
     */
    public void appendResponse(ByteArrayOutputStream responseBundle) {
        // The first stream is kept as it is, not copied. Later bundles are written into the
        // caller's own stream.
        if (m_responseBuilder == null) {
            m_responseBuilder = responseBundle;
        } else {
            byte[] temp = responseBundle.toByteArray();
            // Example: a 10-byte first bundle plus an 8-byte second one gives 10 + 5 = 15 bytes
            // buffered.
            if (temp.length > 3) {
                m_responseBuilder.write(temp, 3, temp.length - 3);
            } else {
                Log.e(logTag, "setResponseBundle() - Invalid response size = " + responseBundle.size() + ", ignoring.");
            }
        }
    }

    /**
     * Survives reset(), as do the listener and the input data.
     */
    public void setSkipResponse(boolean skipResponse) {
        m_skipResponse = skipResponse;
    }

    /**
     * Sets the additional program-specific data that is needed for a response.
     * @param data The string array that holds the data
     */
    public void setInputData(String[] data) {
        // Stored as given. The drm, gdi/pad and cmd/ans branches read it.
        m_inputData = data;
    }

    /**
     * This method simply evaluates the response and delegates what to do.
     * @param session The DeviceSession to use when communicating with the pen
     * @return Whether the command processed is successful
     */
    public boolean dispatchResponse(final DeviceSession session) {
        boolean success = true; // Assume success and act on failure
        // Whether the session listener is told about the response
        boolean notifyListener = false;
        // Receive bundle of data from pen
        boolean decode = true;
        // With no session or nothing buffered, nothing is decoded or dispatched, and the method
        // returns true.
        if ((session == null) || (m_responseBuilder == null)) {
            decode = false;
        }

        CommandResponseEvent sdkEvent = null;

        if (decode) {
            byte[] extraData = m_responseBuilder.toByteArray();

            try {
                // The first bundle's 3-byte header is dropped here, so 15 buffered bytes parse as
                // 12. A buffer under 3 bytes makes copyOfRange throw IllegalArgumentException,
                // which is caught below just like a parse error.
                sdkEvent = new CommandResponseEvent(m_category, m_action,
                        Arrays.copyOfRange(extraData, 3, extraData.length));
            } catch (IllegalArgumentException ie) {
                Log.e(logTag, "informApp: Exception on parsing the current event with the following message: " + ie.getMessage());
                decode = false;
            }
        }

        if (decode) {
            if (m_listener != null) {
                // With a listener set, no category branch runs and the method returns false.
                m_listener.onResponse(this, sdkEvent.getValues());
                // If listener exists assume that it's processed and skip the rest
                success = false;
                decode = false;
            }
        }

        // Each branch either handles the event itself or sets notifyListener so the session
        // listener receives it via onCommandResponse.
        if (decode) {
            // A return code of 0 means success
            if ("dcn".equalsIgnoreCase(m_category)) {
                // === DCN (connect) ===
                // Ensure we have the correct package name
                if (m_action.equalsIgnoreCase(session.getPackageName())) {
                    Integer sessionId = (Integer) sdkEvent.getValue("sid");
                    // Pairing goes ahead only on return code 0 with a positive session id.
                    // Otherwise the listener is notified. If the action does not match the package
                    // name, no one is notified.
                    if (sdkEvent.getReturnCode() == 0 && sessionId != null && sessionId.intValue() > 0) {
                        // Store a few pen page params for ease of use
                        storeParsedParams(sdkEvent, session);
                        if (session.getDevice() != null && session.getDevice().isActive()) {
                            DeviceRecord targetPen = session.getDevice().getPenDevice();
                            if (targetPen != null) {
                                if (!targetPen.isPaired()) {
                                    // Only send the name if we need to pair; its reply pairs
                                    sendSessionName(session, targetPen);
                                } else {
                                    // Finish the connect
                                    finishSession(session);
                                    // Create new device record and add it
                                    Context ctx = session.getDevice().context;
                                    PairedDeviceStore.getInstance().pairDevice(ctx, targetPen, session.getPackageName());
                                }
                            }
                        } else {
                            // Invalid device
                            finishSession(session);
                        }
                    } else {
                        // Need failure to be handled
                        notifyListener = true;
                    }
                }
            } else if ("pda".equalsIgnoreCase(m_category)) {
                // === PDA Category ===
                // First need to check response for failure --------------------
                Integer returnCode = (Integer) sdkEvent.getValue("ret");
                // Every nonzero code is reported to the listener. Only code 3 on a pda action also
                // re-requests drawings 0 to 3, waits 100 ms, clears the page data cache and marks
                // the store active.
                if (returnCode != null && returnCode.intValue() != 0) {
                    if (returnCode == 3 && "pda".equalsIgnoreCase(m_category) && "pda".equalsIgnoreCase(m_action)) {
                        // Request the drawing data again, then mark the store active
                        sendRepeatedCommands(session);
                        pauseMillis(100);
                        PenCommands cmds = new PenCommands();
                        cmds.clearPageDataCache((BleTransport) session.getDevice());
                        PairedDeviceStore.getInstance().setActive(true);
                    }
                } else {
                    DeviceRecord penDevice = null;
                    if (session.getDevice() != null) {
                        penDevice = session.getDevice().getPenDevice();
                    }

                    // == PDA Requests ==
                    if ("pda".equalsIgnoreCase(m_action)) {
                        if (penDevice != null) {
                            penDevice.setPaired(true);
                            Context ctx = session.getDevice().context;
                            // Close the connection
                            finishSession(session);
                            // Create new device record and add it
                            PairedDeviceStore.getInstance().pairDevice(ctx, penDevice, session.getPackageName());
                        }
                    } else if ("drm".equalsIgnoreCase(m_action)) {
                        // An active store means the drawing re-request from a code-3 reply is
                        // under way. The app ID is sent once and the store goes back to inactive.
                        if (PairedDeviceStore.getInstance().isActive()) {
                            sendSessionName(session, penDevice);
                            PairedDeviceStore.getInstance().setActive(false);
                        } else {
                            // Without input data this reply unpairs the pen: it is removed from
                            // the store, the session is reset and onForgottenDevice is called.
                            if (m_inputData != null && m_inputData.length != 0) {
                                sendRepeatedCommands(session);
                            } else {
                                if (penDevice != null && session.getDevice() != null &&
                                        session.getDevice().context != null) {
                                    penDevice.setPaired(false);
                                    Context ctx = session.getDevice().context;
                                    PairedDeviceStore.getInstance().removeDevice(ctx, penDevice,
                                            session.getPackageName());
                                    session.reset();
                                    DeviceSession.SessionCallback callback = session.getCallback();
                                    if (callback != null) {
                                        callback.onForgottenDevice(session, null);
                                    }
                                }
                            }
                        }
                    } else if ("drd".equalsIgnoreCase(m_action)) {
                        String sFingerprint = null;
                        Object oFingerprintPacket = sdkEvent.getValue("fp");
                        // The fingerprint may come as a byte stream or as a String, and both
                        // become lowercase-or-not hex through toHexString(..., false).
                        // String.getBytes() here uses the platform default charset.
                        if (oFingerprintPacket instanceof java.io.ByteArrayInputStream) {
                            byte[] fingerprintBytes = ByteUtils.readAllBytes((java.io.ByteArrayInputStream) oFingerprintPacket);
                            sFingerprint = ByteUtils.toHexString(fingerprintBytes, false);
                        } else if (oFingerprintPacket instanceof String) {
                            String fpString = (String) oFingerprintPacket;
                            sFingerprint = ByteUtils.toHexString(fpString.getBytes(), false);
                        }

                        Integer type = (Integer) sdkEvent.getValue("typ");
                        String name = (String) sdkEvent.getValue("nm");
                        Long lastStrokeDate = (Long) sdkEvent.getValue("ls");
                        PairedDeviceStore.getInstance().addPending(sFingerprint, type, name, lastStrokeDate);

                        if (PairedDeviceStore.getInstance().isActive()) {
                            // The check is for exactly 4, one entry per drawing index 0 to 3. A
                            // fifth entry does not ask again.
                            if (PairedDeviceStore.getInstance().getPending().size() == 4) {
                                DeviceSession.SessionCallback callback = session.getCallback();
                                if (callback != null) {
                                    boolean pairingChoice = callback.onPairingTableFull(session, penDevice,
                                            PairedDeviceStore.getInstance().getPending());
                                    if (pairingChoice) {
                                        // We choose to pair so we need to close the connection
                                        finishSession(session);
                                    }
                                }
                            }
                        }
                    } else if ("pdc".equalsIgnoreCase(m_action)) {
                        Integer pendingStrokes = (Integer) sdkEvent.getValue("cnt");
                        // An active store is reset. Otherwise the four drawing requests are sent
                        // again.
                        if (PairedDeviceStore.getInstance().isActive()) {
                            PairedDeviceStore.getInstance().onReset();
                        } else {
                            sendRepeatedCommands(session);
                        }
                    }
                }

                // Every pda reply reaches the listener, whatever the branch above did.
                notifyListener = true;
            } else if ("esp".equalsIgnoreCase(m_category) &&
                    "edq".equalsIgnoreCase(m_action)) {
                // === Queries ===
                if (!m_skipResponse) {
                    Integer finish = null;
                    try {
                        finish = (Integer) sdkEvent.getValue("fin");
                    } catch (ClassCastException e) {
                        Log.e(logTag, "informApp - unexpected cast exception while " +
                                "trying to get KEY_RES_TPES_FINISH with message:" + e.getMessage());
                        finish = null;
                    }
                    // A missing or zero "fin" marks an intermediate chunk. success becomes false,
                    // which is passed to onDataReceived and keeps onConnected from being called.
                    if (finish == null || finish.intValue() == 0) {
                        // This is an intermediate response
                        if (finish == null) {
                            Log.e(logTag, "informApp - FAILED TO GET FINISH");
                        }
                        success = false;
                    }
                    // Error codes: -1 means nothing was delivered, 0 means data was delivered, -2
                    // means the data had an unexpected type.
                    int errorCode = -1; // -1 means did nothing

                    // Get data, then convert it to a byte array
                    Object oData = sdkEvent.getValue("dat");

                    if (oData != null) {
                        if (oData instanceof java.io.ByteArrayInputStream) {
                            java.io.ByteArrayInputStream bais = (java.io.ByteArrayInputStream) oData;
                            if (bais.available() > 0 && session.getDevice() != null){
                                byte[] rawData = new byte[bais.available()];
                                bais.read(rawData, 0, bais.available());
                                session.getDevice().onDataReceived(rawData, success);

                                // Dropping the buffer here means the next appendResponse starts a
                                // new one, keeping that bundle's header.
                                closeResponseBuffer();
                                errorCode = 0; // Success!
                            } else {
                                errorCode = -1;
                            }
                        } else if (oData instanceof String) {
                            String dataAsString = (String) oData;
                            if (dataAsString.length() > 0 && session.getDevice() != null) {
                                byte[] rawData = dataAsString.getBytes(Charset.forName("UTF-8"));
                                session.getDevice().onDataReceived(rawData, success);

                                closeResponseBuffer();
                                errorCode = 0; // Success!
                            }
                        } else {
                            errorCode = -2; // Data obj was not expected type
                        }

                    }

                    // Only the final chunk reports to onConnected, with a CommandResult holding
                    // the error code.
                    if (success) {
                        DeviceSession.SessionListener listener = session.getListener();
                        if (listener != null){
                            CommandResult result;
                            result = new CommandResult(0L);
                            result.setErrorCode(errorCode);
                            listener.onConnected(session, result);
                        }
                    }
                } else {
                    // Mark it as handled
                    sdkEvent.markHandled();
                    notifyListener = true;
                }
            } else if ("gdi".equalsIgnoreCase(m_category) &&
                    "pad".equalsIgnoreCase(m_action)) {
                // === PAD (archive dump) ===
                if (m_inputData != null && m_inputData.length > 0) {
                    Long payload = null;
                    try {
                        // An unparsable value leaves payload null, and null is then stored under
                        // "pad".
                        payload = Long.parseLong(m_inputData[0]);
                    } catch (NumberFormatException nfe) {
                        Log.e(logTag, "informApp - Archive Command Response: failed parsing a long value from m_inputData[0])");
                    }

                    // The payload is stored only when the pen returned success and sent no "pad"
                    // of its own. It goes into the event's own table, so the listener sees it
                    // below.
                    if (sdkEvent.getReturnCode() == 0
                            && sdkEvent.getValue("pad") == null) {
                        Hashtable<String, Object> hashtable = sdkEvent.getValues();
                        if (hashtable != null){
                            hashtable.put("pad", payload);
                        }
                    }
                    notifyListener = true;
                } else {
                    notifyListener = true;
                }
            } else if ("cmd".equalsIgnoreCase(m_category) &&
                    "arc".equalsIgnoreCase(m_action)) {
                // == ARCHIVE NOTIFICATION ==
                // Nothing to do beyond informing the listener
                notifyListener = true;
            } else if ("cmd".equalsIgnoreCase(m_category) &&
                    "ans".equalsIgnoreCase(m_action)) {
                // == ANS ==
                DeviceSession.SessionListener listener = session.getListener();
                // With a listener, m_inputData must hold at least 6 entries and index 1 must be an
                // int. Otherwise the exception propagates out of this method.
                if (listener != null) {
                    AssignEvent assignEvent = new AssignEvent(
                            m_inputData[0], //Page model
                            Integer.parseInt(m_inputData[1]), //Unique Id (Page addr)
                            m_inputData[2], //BookCode
                            Boolean.parseBoolean(m_inputData[3]), //FullStretchParam
                            Boolean.parseBoolean(m_inputData[4]), //AutoRotateFlag
                            Boolean.parseBoolean(m_inputData[5]), //BubblePatternFlag
                            getCommandCode(),
                            0L);
                    assignEvent.setRc(sdkEvent.getReturnCode());
                    listener.onCommandResponse(session, assignEvent);
                } else {
                    notifyListener = true;
                }
            } else if ("gpt".equalsIgnoreCase(m_category) &&
                       "gpt".equalsIgnoreCase(m_action) &&
                       session.getDevice() != null && session.getDevice().isPaused()) {
                // == RTC SYNC ==
                session.getDevice().resume();
                // Handle the pen real time and pen off time in the background
                PenClockSyncTask syncTask = new PenClockSyncTask();
                syncTask.pen = session;
                Long rtc = (Long)sdkEvent.getValue("rtc");
                Long rof = (Long)sdkEvent.getValue("rof");
                // rtc and rof are read as Long and passed in that order. If the device is not
                // paused, this branch is skipped and the event falls through to the generic
                // notification.
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rtc, rof);
            } else {
                notifyListener = true;
            }
            if (notifyListener) {
                DeviceSession.SessionListener listener = session.getListener();
                if (listener != null) {
                    listener.onCommandResponse(session, sdkEvent);
                }
            }
        }
        // Returns false only when a callback listener took the response or an esp/edq chunk was
        // intermediate.
        return success;
    }

    /**
     * Reset the state of the dispatcher.
     */
    public void reset() {
        // close() on a ByteArrayOutputStream has no effect. Setting the field to null is what
        // discards the data.
        if (m_responseBuilder != null) {
            try {
                m_responseBuilder.close();
                m_responseBuilder = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cancels whatever request is registered under the current code before the code is cleared
        // to 0.
        RequestManager.getInstance().cancel(m_commandCode);
        m_commandCode = 0;
        m_category = null;
        m_action = null;
    }

    /**
     * Called after query data is delivered. Category, action and command code are left as they
     * are.
     */
    public void closeResponseBuffer() {
        if (m_responseBuilder != null) {
            try {
                m_responseBuilder.close();
                m_responseBuilder = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
