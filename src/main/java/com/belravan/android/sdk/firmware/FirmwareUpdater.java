/*
 * Drives a pen firmware update over BLE from files bundled in the app's assets. An update.xml in
 * the Firmware asset folder is parsed into a static Document. That document supplies both the
 * bundled version, which checkVersion compares with a given version string, and the list of file
 * names to send. performUpdate unzips the .bnd bundle into the cache, queues the listed files,
 * then chains asynchronous callbacks: raise connection speed, list the pen's files, upload each
 * file (resuming where a CRC match allows), then install. initialize must set the listener before
 * fetchAppFirmwareVersion runs, and the progress counters are static, so every instance shares
 * them.
 */
package com.belravan.android.sdk.firmware;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belravan.android.sdk.bleconnectivity.BleFileService;
import com.belravan.android.sdk.bleconnectivity.BleTransport;
import com.belravan.android.sdk.bleconnectivity.FileInfo;
import com.belravan.android.sdk.bleconnectivity.FileOperationListener;
import com.belravan.android.sdk.bleconnectivity.PenCommands;
import com.belravan.android.sdk.bleconnectivity.StreamCrc;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class FirmwareUpdater {
    private static final String TAG = FirmwareUpdater.class.getSimpleName();
    /**
     * Gates most logging here; some errors are logged or printed regardless.
     */
    private static boolean loggingEnabled = false;
    /**
     * Bundled firmware version packed by packVersion. A value below 1 means not yet read, or
     * unreadable, and fetchAppFirmwareVersion then reads it again.
     */
    private static long appFirmwareVersion = 0;

    /**
     * Parsed update.xml, shared by all instances. Each constructor call clears it, so the next
     * access parses the asset again.
     */
    private static Document updateDocument;
    private final int maxAttempts = 3;
    /**
     * Counts canSendPart calls so that progress is dispatched on every third chunk.
     */
    private int progressCounter = 0;
    private final String firmwareDirName = "Firmware";

    /**
     * Version from the last checkVersion call, packed like appFirmwareVersion.
     */
    private long targetVersion = 0;

    private FirmwareUpdateListener listener;
    private final Object lock = new Object();
    private BleTransport transport;
    /**
     * Once true, canSendPart returns false; initialize clears it.
     */
    public boolean cancelled = false;

    /**
     * Progress state shared by all instances: bytes reported by finished puts, the 1-based number
     * of the file being sent, and the file total. initialize resets all three.
     */
    static int bytesTransferred = 0;
    static int fileIndex = 0;
    static int fileCount = 0;

    public static String toVersionString(long x) {
        // Each 16-bit field becomes one number, so 1125921381679104 prints as 4.5.0(0), and
        // parseVersion turns that string back into the same value.
        return Long.toString( (x >> 48) & 0xFFFF) + "." + Long.toString( (x >> 32) & 0xFFFF) + "."
                + Long.toString( (x >> 16) & 0xFFFF) + "(" + Long.toString(x & 0xFFFF) + ")";
    }

    public enum VersionStatus { pending_checks, none, available, required};

    public FirmwareUpdater(BleTransport transport) {
        this.transport = transport;
        updateDocument = null;
    }

    private void loadDocument() {
        // The outer null check skips locking once loaded; the inner one stops two threads of the
        // same updater from both parsing.
        if (updateDocument == null) {
            synchronized(lock) {
                if (updateDocument == null) {
                    try {
                        AssetManager assets = transport.getContext().getAssets();
                        InputStream is = assets.open(firmwareDirName + "/update.xml");
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        updateDocument = db.parse(is);
                        is.close();
                    }  catch(Exception e) {
                        // A failed parse leaves the document null, so a later caller tries again;
                        // the listener is still notified, with null.
                        updateDocument = null;
                        if(loggingEnabled)
                            Log.e(TAG, "GetAppCacheFirmwareVersionString - ParseConfigurationException");
                        e.printStackTrace();
                    }
                }
            }
            if (listener != null) {
                // The listener runs later on the main thread. The Runnable reads the static field
                // when it runs, not when it is posted.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                listener.onUpdateDocument(updateDocument);
                            }
                        }
                );
            }
        } else if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            listener.onUpdateDocument(updateDocument);
                        }
                    }
            );
        }
    }

    /**
     * Builds a list (as strings) of files to be written to the pen.
     */

    private ArrayList<String> getFileNames() {
        ArrayList<String> fileNames = new ArrayList<>();
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();
        try {
            XPathExpression xPathExpression = xPath.compile( "UpdateInfo/GroupList/UpdateGroup/FileList/UpdateFile/FileName/text()");

            if (updateDocument == null)
                loadDocument();

            // Node order follows the document, and that order fixes the upload order of the files.
            NodeList nodes = (NodeList) xPathExpression.evaluate(updateDocument, XPathConstants.NODESET);
            for (int i=0; i<nodes.getLength(); i++) {
                fileNames.add(nodes.item(i).getNodeValue());
            }
        } catch(XPathExpressionException e) {
            if(loggingEnabled) {
                Log.e(TAG, "BuildUpdateList - XPathExpressionException " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        return fileNames;
    }

    public long packVersion(int major, int minor, int wm, int wmr) {
        long temp = 0;
        temp |= (((long)major) << 48);
        temp |= (((long)minor) << 32);
        temp |= (((long)wm) << 16);
        temp |= ((long)wmr);
        return temp;
    }

    public VersionStatus checkVersion(String toCheck) {

        VersionStatus ret = VersionStatus.none;
        targetVersion = parseVersion(toCheck);
        // This loads the document if needed and reads the bundled version before comparing.
        fetchAppFirmwareVersion();
        // 1125921381679104L is version 4.5.0.0
        assert (appFirmwareVersion >= 1125921381679104L);

        if (targetVersion < 1125921381679104L)
            ret = VersionStatus.required;
        else if (targetVersion < appFirmwareVersion)
            ret = (targetVersion < appFirmwareVersion) ?
                    VersionStatus.available : VersionStatus.none;

        return ret;
    }

    public void fetchAppFirmwareVersion() {

         // The document is loaded first when needed, so even the first check reads the bundled
         // version, and every call reports it.
         if (updateDocument == null) {
             loadDocument();
         }
         if (updateDocument != null) {
                 synchronized(lock) {
                     // The version is read only while unset. A failed read leaves it at or below
                     // 0, so a later call retries it.
                     if (appFirmwareVersion < 1) {
                         XPathFactory xPathFactory = XPathFactory.newInstance();
                         XPath xPath = xPathFactory.newXPath();

                         String result;
                         try {
                             XPathExpression xPathExpression = xPath.compile("UpdateInfo/GroupList/UpdateGroup/Version/text()");
                             result = (String) xPathExpression.evaluate(updateDocument, XPathConstants.STRING);
                         } catch (XPathExpressionException e) {
                             if (loggingEnabled)
                                 Log.e(TAG, "fetchAppFirmwareVersion() - XPathExpressionException");
                             e.printStackTrace();
                             // "<err>" has no digits, so parseVersion finds fewer than four
                             // numbers and stores -1.
                             result = "<err>";
                         }

                         appFirmwareVersion = parseVersion(result);
                     }
                 }
                 // The listener must already be set by initialize, since it is called here without
                 // a null check. It is called at once (callers run on the main thread), so the
                 // version is known before checkVersion's caller reports the update.
                 listener.onAppFirmwareVersion(appFirmwareVersion);
         }
    }

    public void initialize(FirmwareUpdateListener listener) {
        if (loggingEnabled)
            Log.d(TAG, "Initing FW Update.");
        assert (listener != null);
        this.listener = listener;

        // These static counters and the cancel flag start over for each update run.
        bytesTransferred = 0;
        fileIndex = 0;
        fileCount = 0;
        targetVersion = 0;
        cancelled = false;
        
        if (updateDocument == null) {
            loadDocument();
        }
    }

    public boolean performUpdate(final BleTransport transport) {
        // Flash feedback goes to the pen first; finishUpdate sends silent feedback once
        // installation reports back.
        prepareForUpdate(transport);
        try {
            unbundleFirmware();
        } catch (Exception e) {
            Log.e(TAG, "unpackFwUpdateBundle error, ex=" + e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
        // Files are read from cache/Firmware/Files, which exists only if the unzipped bundle held
        // a Files folder. Without it, the queue has no names.
        ArrayList<String> fileNames = getFileNames();
        String sourceDir = transport.getContext().getCacheDir() + File.separator
                                                       + firmwareDirName + File.separator + "Files";
        final UpdateFileQueue queue = new UpdateFileQueue ( sourceDir,
                fileNames.toArray( new String[ fileNames.size() ] ) );
        try {
            // Each step starts from a callback of the one before, all through the single listener
            // below: speed change, listFiles, one putFile per queued file, then installFiles.
            final BleFileService fileService = BleFileService.getInstance();
            //обновляем скорость соединения
            fileService.updateConnection(transport, true, new FileOperationListener() {

                // The pen's file listing, used to find files that are already fully or partly
                // present.
                ArrayList<FileInfo> fileInfos;
                int attempts = 0;

                @Override
                public void onComplete(boolean result, int retCode) {
                    if (!result) {
                        // A failed speed change is retried. attempts++ < 10 allows ten retries
                        // after the first try before giving up with only a log entry.
                        if (attempts++<10)
                            fileService.updateConnection(transport, true, this);
                        else
                            Log.e(TAG, "FILE TX: error changing speed, retCode = " + retCode);
                    } else {
                        fileService.listFiles(transport, true, true, this);
                    }
                }

                void putNextFile() {
                    try {
                        // bytes of this file already on the pen; the upload resumes from there
                        int size = 0;
                        UpdateFile file = queue.next();
                        if (file != null) {
                            // A pen file with the same name is checked by CRC over its reported
                            // size. On a match, the upload resumes at that byte offset, and when
                            // the offset equals file.stream.available() the file counts as already
                            // sent. A name match with a different CRC breaks out with size 0, so
                            // the whole file is sent.
                            for (FileInfo info : fileInfos) {
                                if (file.name.equals(info.getName())) {
                                    int crc =  StreamCrc.computeCrc(file.stream, info.getSize());
                                    if (info.getCrc() == crc) {
                                        size = info.getSize();
                                        if (size == file.stream.available()) {
                                            file.stream.close();
                                            onCompleteWithCount(true, 0, size);
                                            return;
                                        }
                                    }
                                    break;
                                }
                            }
                            // size is the starting offset, 0 for a file not found on the pen.
                            fileService.putFile(transport, file.name, file.stream, size, this);
                        } else {
                            Log.e(TAG, "FILE TX: put next file error, not found file info");
                            transport.reportError("FILE TX: put next file error, not found file info");
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "FILE TX: put next file error, ex=" + e.getLocalizedMessage());
                        e.printStackTrace();
                        transport.reportError(e.getLocalizedMessage());
                    }
                }

                @Override
                public void onCompleteWithCount(boolean result, int retCode, int count) {
                    try {
                        // fileIndex moves on after each finished file, so with three files it runs
                        // 1, 2, 3 and ends at 4.
                        bytesTransferred += count;
                        fileIndex++;
                        if (!result) {
                            String err = "FILE TX: put file error, retCode=" + retCode;
                            Log.e(TAG, err);
                            // After a failed put, the last file's too, every file on the pen is
                            // deleted before the error is reported.
                            fileService.deleteFiles(transport, "*", this);
                            transport.reportError(err);
                        } else if (queue.hasNext()) {
                            putNextFile();
                        } else {
                            // After the last file, the transport goes through stopped and started
                            // before installation begins.
                            transport.notifyStopped();
                            transport.notifyStarted();
                            fileService.installFiles(transport, this);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "FILE TX: put file error, ex=" + e.getLocalizedMessage());
                        e.printStackTrace();
                        transport.reportError(e.getLocalizedMessage());
                    }
                }


                @Override
                public boolean canSendPart(int nBytesTransfered, int total) {
                    // Progress for the current file is nBytesTransfered / total, reported on every
                    // third call.
                    progressCounter++;
                    if (progressCounter % 3 == 0) {
                        transport.dispatchUpdateProgress(fileIndex, fileCount, nBytesTransfered / (float) total);
                        progressCounter = 0;
                    }
                    return cancelled ? false : true;
                }

                @Override
                public void onListResult(boolean result, int retCode, ArrayList<FileInfo> files) {
                    if (!result) {
                        Log.e(TAG, "FILE TX: error getting file list, retCode = " + retCode);
                        transport.reportError("FILE TX: error getting file list, retCode = " + retCode);
                    } else {
                        fileInfos = files;
                        if (queue.fileNames != null) {
                            // Set before the first put, so the first progress report reads file 1
                            // of n.
                            fileCount =  queue.fileNames.length;
                            fileIndex = 1;
                            Handler handler = new Handler(Looper.getMainLooper());
                            // The first put starts on the main thread 500 ms later, after a
                            // zero-progress report.
                            handler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            transport.dispatchUpdateProgress(fileIndex, fileCount, 0);
                                            putNextFile();
                                        }
                                    }, 500
                            );
                            // Feed the files one at a time.
                        } else {
                            Log.e(TAG, "FILE TX: directoryList.files is null!");
                            transport.reportError("FILE TX: directoryList.files is null!");
                        }
                    }
                }


                @Override
                public void onDeleteComplete(boolean result, int retCode, int count) {
                    //do nothing
                }

                @Override
                public void onUpdateComplete(boolean result, int retCode) {
                    // Silent feedback is sent whatever the outcome; success needs both result true
                    // and retCode 0.
                    finishUpdate(transport);
                    if (result && retCode == 0) {
                        transport.notifyPaused();
                        Log.i(TAG, "INSTALL completed: result " + result );
                    } else {
                        transport.reportError(String.format("Failed to install files: %d", retCode));
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "FWUpdater: PerformUpdateFromBundle error, ex=" + e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
        // Every path returns false; the real outcome comes later through the transport's pause or
        // error reports.
        return false;
    }

    public long parseVersion(String toCheck) {
        long ret = -1;

        // Any non-digit separates numbers, so "4.5.0(0)" and "4-5-0-0" both give 4, 5, 0, 0.
        // Tokens after the fourth are ignored, and fewer than four numbers gives -1. Two adjacent
        // separators make an empty token, and Integer.parseInt then throws NumberFormatException.
        String[] tokens = toCheck.split("\\D");

        if (tokens.length < 4) {
            if(loggingEnabled)
                Log.e(TAG, "versionFromString - badly formed version string encountered " + toCheck);
        } else {
            ret = packVersion(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]));
        }
        return ret;
    }

    /**
     * Get firmware update bundle from assets and unzip in cache.
     */
    public void unbundleFirmware() throws IOException {
        AssetManager assets = null;
        if (transport != null && transport.getContext() != null)
            assets = transport.getContext().getAssets();
        if (assets == null)
            throw new IOException("Missing or corrupt directory structure for FWUpdater assets");
        String[] assetNames = assets.list(firmwareDirName);
        InputStream is = null;
        String fwName = "";
        // The first asset whose name ends in .bnd, in any letter case, is used; if there is none,
        // fwName stays empty.
        for (String s : assetNames) {
            if (s.toUpperCase().endsWith(".BND")) {
                fwName = s;
                break;
            }
        }
        try {
            is = transport.getContext().getAssets().open(firmwareDirName + File.separator + fwName);
        } catch (IOException e) {
            Log.e(TAG, "IO error while unbundling FW update: " + e.getLocalizedMessage());
            e.printStackTrace();
            // A failure to open the bundle, or to create the cache folder, returns without an
            // exception, so performUpdate carries on with whatever the cache already holds.
            return;
        }
        File updateDir = new File( transport.getContext().getCacheDir() + File.separator + firmwareDirName );
        updateDir.mkdirs();
        if (!updateDir.exists()||!updateDir.isDirectory())
            return;

        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            // Entries land under cache/Firmware with their paths kept. A bundle entry Files/a.dfu
            // becomes cache/Firmware/Files/a.dfu, the folder performUpdate reads from.
            String filename = ze.getName();

            // Need to create directories if not exists, or
            // it will generate an Exception...
                File entryFile = new File(updateDir.getPath() + File.separator + filename);
                // A directory entry is only created; parent directories are created so that
                // nested entries can be written.
                if (ze.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }
                entryFile.getParentFile().mkdirs();

                if(loggingEnabled)
                    Log.d(TAG, "file unzip : " + entryFile.getAbsoluteFile());

                FileOutputStream fout = new FileOutputStream(entryFile);
                byte[] buffer = new byte[1024];
                int count;

                while ((count = zis.read(buffer)) > 0) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
        }
        zis.close();
    }

    public void prepareForUpdate(BleTransport transport) {
        PenCommands penCommands = new PenCommands();
        penCommands.sendFlashFeedback(transport);
    }

    public void finishUpdate(BleTransport transport) {
        PenCommands penCommands = new PenCommands();
        penCommands.sendSilentFeedback(transport);
    }

    /**
     * Walks fileNames in order. index is the last position handed out, starting at -1, and each
     * next call loads that file fully into memory.
     */
    static class UpdateFileQueue {
        String[] fileNames;
        int index = -1;
        String directory;

        UpdateFileQueue(String directory, String[] fileNames) {
            // If the directory is absent, fileNames stays null, next returns null, and
            // onListResult logs and reports an error.
            if ( new File(directory).isDirectory()) {
                this.fileNames = fileNames;
                this.directory = directory;
            }
        }

        UpdateFile zipFile(String fileName) throws IOException {
            UpdateFile file = new UpdateFile();
            // Every ".dfu" in the name becomes ".fwz", so a.dfu is sent as a.fwz.
            file.name = fileName.replace(".dfu", ".fwz");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(bos);
            FileInputStream fin = new FileInputStream( directory + "/" + fileName );
            ZipEntry entry = new ZipEntry(fileName);
            // Identical input gives identical zip bytes, so putNextFile's CRC check can recognize
            // a copy already on the pen.
            entry.setTime(0); // to get zip equal on same files
            zos.putNextEntry(entry);
            int length;
            byte[] b=new byte[2048];
            while((length = fin.read(b, 0, b.length)) > 0) {
                zos.write(b, 0, length);
            }
            fin.close();
            zos.closeEntry();
            zos.close();
            file.stream = new ByteArrayInputStream(bos.toByteArray());
            return file;
        }

        UpdateFile next() throws IOException {
            // With two names, calls return files 0 and 1, then null.
            if (fileNames==null || fileNames.length == 0 || index >= fileNames.length - 1) {
                return null;
            }

            index++;
            String fileName = fileNames[index];
            UpdateFile file;
            // Names without ".dfu", or starting with it, are sent as read; the rest are zipped
            // first.
            if (fileName.indexOf(".dfu")<=0) {
                file = new UpdateFile();
                file.name = fileNames[index];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                FileInputStream fin = new FileInputStream( directory + "/" + file.name );
                byte[] b = new byte[2048];
                int length;
                while ((length = fin.read(b, 0, b.length)) > 0) {
                    bos.write(b, 0, length);
                }
                file.stream = new ByteArrayInputStream(bos.toByteArray());
                fin.close();
                bos.close();
                // Moves back to the start of the buffer, which is ByteArrayInputStream's default
                // mark.
                file.stream.reset();
            } else {
                file = zipFile(fileName);
            }
            return file;
        }

        boolean hasNext() {
            // True while a later name remains; with two names, it is false once index reaches 1.
            return !( index >= fileNames.length - 1 );
        }
    }

    static class UpdateFile {
        String name;
        InputStream stream;
    }
}
