/*
 * Sends install, list, delete, put and update commands to a device over a BleTransport as
 * MessagePack maps whose pcl and cmd entries name the operation, and hands the replies to a
 * FileOperationListener. Each public method builds a request object, registers a matching callback
 * under the same pcl/cmd pair, stores the id that registerRequest returns, and then sends. The id
 * has to be known before sending because sendPacket takes it. Callbacks read ret from the reply
 * table, treat 0 as success, notify the listener and reset the dispatcher. Uploads go part by
 * part: putFile sends the first part, and PutCallback sends each next one after a matching
 * acknowledgement.
 */
package com.belravan.android.sdk.bleconnectivity;

import android.util.Log;

import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackInteger;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackMap;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackRaw;
import com.belravan.android.sdk.bleconnectivity.messagepack.MsgPackString;
import com.belravan.android.sdk.dispatch.ResponseCallback;
import com.belravan.android.sdk.dispatch.ResponseDispatcher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class BleFileService {
	private final static String TAG = BleFileService.class.getSimpleName();
	/**
	 * Lazily created shared instance; getInstance is synchronized so concurrent first calls still
	 * build just one.
	 */
	private static BleFileService instance = null;
	
	/**
	 * Upper bound in bytes on the file data in one put packet; a 2000-byte stream goes out as
	 * parts of 900, 900 and 200 bytes.
	 */
	final int maxPartSize = 900;
	
	private BleFileService() {
		
	}

	public static synchronized BleFileService getInstance() {
		if (instance == null)
			instance = new BleFileService();
		return instance;
	}
	
	/**
	 * Returns the registered request id, or 0 when building, registering or sending throws; the
	 * outcome arrives later through listener.onUpdateComplete.
	 */
	public byte installFiles(final BleTransport connection, final FileOperationListener listener) {
		byte requestId = 0;
		
		try {
			InstallRequest installRequest = new InstallRequest(connection);
			// The id must be stored before send, since send passes it to sendPacket along with the
			// packet.
			installRequest.requestId = connection.registerRequest("pcp", "ins", new InstallCallback(installRequest, listener));
			installRequest.send();
			requestId = installRequest.requestId;
		} catch (Exception e) {
			Log.e(TAG, "installFiles FAILED, Err=" + e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		return requestId;
	}

	public byte deleteFiles(final BleTransport connection, String fileName, final FileOperationListener listener) {
		byte requestId = 0;
		
		try {
			DeleteRequest deleteRequest = new DeleteRequest(connection, fileName);
			deleteRequest.requestId = connection.registerRequest("fxp", "del", new DeleteCallback(deleteRequest, listener));
			deleteRequest.sendDelete();
			requestId = deleteRequest.requestId;
		} catch (Exception e) {
			Log.e(TAG, "deleteFiles FAILED, Err=" + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return requestId;
	}

	/**
	 * Starts an upload from offset: 0 sends a fresh file, and a nonzero offset resumes by skipping
	 * that many bytes. Returns the request id, or 0 if any step throws.
	 */
	public byte putFile(final BleTransport connection, String fileName, InputStream inputStream, int offset, final FileOperationListener listener) {
		byte requestId = 0;
		
		try {
			PutRequest putRequest = new PutRequest(connection, fileName, offset, inputStream);
			putRequest.requestId = connection.registerRequest("fxp", "put", new PutCallback(putRequest, listener));
			
			// If no data is available to read, no packet is sent and no listener method is called
			// from here.
			if (putRequest.readNextPart()) {
				// send it
				putRequest.sendPart();
			}
			requestId = putRequest.requestId;
		} catch (Exception e) {
			Log.e(TAG, "putFile FAILED, Err=" + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return requestId;
	}
	
	
	/**
	 * The result arrives through listener.onComplete; returns 0 if any step throws.
	 */
	public byte updateConnection(final BleTransport connection, boolean fast, final FileOperationListener listener) {
		byte requestId = 0;
		
		try {
			ConnectionUpdateRequest updateRequest = new ConnectionUpdateRequest(connection);
			updateRequest.requestId = connection.registerRequest("dpp", "puc", new UpdateCallback(updateRequest, listener));
			updateRequest.sendUpdate(fast);
			requestId = updateRequest.requestId;
		} catch (Exception e) {
			Log.e(TAG, "updateConn FAILED, Err=" + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return requestId;
		
	}
	
	/**
	 * fetchCrc and fetchSize ask the device to include each file's crc and csi values; the results
	 * arrive through onListResult.
	 */
	public byte listFiles(final BleTransport connection, boolean fetchCrc, boolean fetchSize, final FileOperationListener listener) {
		byte requestId = 0;
		
		try {
			ListRequest listRequest = new ListRequest(connection, fetchCrc, fetchSize);
			listRequest.requestId = connection.registerRequest("fxp", "lis", new ListCallback(listRequest, listener));
			listRequest.sendList();
			requestId = listRequest.requestId;
		} catch (Exception e) {
			Log.e(TAG, "listFile FAILED, Err=" + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return requestId;
	}
	
	class InstallRequest {
		byte requestId;
		BleTransport connection;
		
		InstallRequest(BleTransport connection)	{
			this.connection = connection;
		}
		
		void send() {
			// Every request map carries pcl and cmd, matching the pair its callback was registered
			// under.
			MsgPackMap map = new MsgPackMap(true);
			map.addToMap(new MsgPackString("pcl"), new MsgPackString("pcp"));
			map.addToMap(new MsgPackString("cmd"), new MsgPackString("ins"));
			byte packet[] = map.pack();
			connection.sendPacket(requestId, packet);
		}

	}
	
	class InstallCallback implements ResponseCallback {
		InstallRequest installRequest;
		FileOperationListener listener;

		InstallCallback(InstallRequest installRequest, FileOperationListener listener) {
			this.installRequest = installRequest;
			this.listener = listener;
		}

		@Override
		public void onResponse(ResponseDispatcher dispatcher, Hashtable<String, Object> table) {
			// get the ret value
			Integer ret = (Integer)table.get("ret");
			
			// A reply without ret counts as a failure with code -1, whereas the other callbacks
			// use 1.
			if (ret == null)
				ret = -1;
			
			boolean status = ret == 0;
			
			// Install results go through onUpdateComplete, not onComplete.
			listener.onUpdateComplete(status, ret);
			dispatcher.reset();
		}
	}
	
	class ConnectionUpdateRequest {
		byte requestId;
		BleTransport connection;
		
		ConnectionUpdateRequest(BleTransport connection)	{
			this.connection = connection;
		}
		
		void sendUpdate(boolean fast) {
			MsgPackMap map = new MsgPackMap(true);
			map.addToMap(new MsgPackString("pcl"), new MsgPackString("dpp"));
			map.addToMap(new MsgPackString("cmd"), new MsgPackString("puc"));
			
			// fast sends cmi 6 and cma 8; otherwise it sends cmi 16 and cma 32.
			if (fast){
			map.addToMap("cmi", new MsgPackInteger(6));
			map.addToMap("cma", new MsgPackInteger(8));
			} else {
			map.addToMap("cmi", new MsgPackInteger(16));
			map.addToMap("cma", new MsgPackInteger(32));
			}
			
			byte packet[] = map.pack();
			connection.sendPacket(requestId, packet);
		}

	}
	
	class UpdateCallback implements ResponseCallback {
		ConnectionUpdateRequest updateRequest;
		FileOperationListener listener;

		UpdateCallback(ConnectionUpdateRequest updateRequest, FileOperationListener listener) {
			this.updateRequest = updateRequest;
			this.listener = listener;
		}

		@Override
		public void onResponse(ResponseDispatcher dispatcher, Hashtable<String, Object> table) {
			// get the ret value
			Integer ret = (Integer)table.get("ret");
			
			if (ret == null)
				ret = 1;
			
			boolean status = ret == 0;
			
			listener.onComplete(status, ret);
			dispatcher.reset();
		}
	}
	
	class ListCallback implements ResponseCallback {
		ListRequest listRequest;
		FileOperationListener listener;

		ListCallback(ListRequest listRequest, FileOperationListener listener) {
			this.listRequest = listRequest;
			this.listener = listener;
		}

		@Override
		public void onResponse(ResponseDispatcher dispatcher, Hashtable<String, Object> table) {
			// get the ret value
			Integer ret = (Integer)table.get("ret");
			
			if (ret == null)
				ret = 1;
			
			boolean status = ret == 0;
			
			ArrayList<FileInfo> files = new ArrayList<FileInfo>();
			ArrayList list = (ArrayList)table.get("lis");
			// Without a lis array (an error reply) the listener gets an empty list.
			if (list != null) {
				for (int i=0; i < list.size(); i++) {
					Hashtable<String, Object> data = (Hashtable<String, Object>)list.get(i);
					if (data != null) {
						String name = (String)data.get("nam");
						int crc = 0;
						int size = 0;
						
						// crc and csi are read only when the request asked for them; otherwise
						// each FileInfo gets 0.
						if (listRequest != null) {
							if (listRequest.includeCrc) {
								crc = (Integer)data.get("crc");
							}
							
							if (listRequest.includeSize) {
								size = (Integer)data.get("csi");
							}
						}
						files.add(new FileInfo(name, crc, size));
					}
				}
			}
			listener.onListResult(status, ret, files);
			dispatcher.reset();
		}
	}
	
	class ListRequest {
		byte requestId;
		BleTransport connection;
		boolean includeCrc;
		boolean includeSize;
		
		ListRequest(BleTransport connection, boolean crc, boolean size)	{
			this.connection = connection;
			includeCrc = crc;
			includeSize = size;
		}

		void sendList() {
			MsgPackMap map = new MsgPackMap(true);
			map.addToMap(new MsgPackString("pcl"), new MsgPackString("fxp"));
			map.addToMap(new MsgPackString("cmd"), new MsgPackString("lis"));
			
			// Both flags are always sent, as the integers 1 or 0.
			map.addToMap("crc", new MsgPackInteger(includeCrc ? 1 : 0));
			
			map.addToMap("csi", new MsgPackInteger(includeSize ? 1 : 0));			

			// pack the data
			byte packet[] = map.pack();
			connection.sendPacket(requestId, packet);
		}
	}
	
	class DeleteRequest {
		byte requestId;
		BleTransport connection;
		String fileName;
		
		DeleteRequest(BleTransport connection, String fileName)	{
			this.fileName = fileName;
			this.connection = connection;
		}
		
		void sendDelete() {
			MsgPackMap map = new MsgPackMap(true);
			map.addToMap(new MsgPackString("pcl"), new MsgPackString("fxp"));
			map.addToMap(new MsgPackString("cmd"), new MsgPackString("del"));
			map.addToMap("nam", new MsgPackString(fileName));
			
			// pack the data
			byte packet[] = map.pack();
			connection.sendPacket(requestId, packet);
		}

	}
	
	class DeleteCallback implements ResponseCallback {
		DeleteRequest deleteRequest;
		FileOperationListener listener;

		DeleteCallback(DeleteRequest deleteRequest, FileOperationListener listener) {
			this.deleteRequest = deleteRequest;
			this.listener = listener;
		}

		@Override
		public void onResponse(ResponseDispatcher dispatcher, Hashtable<String, Object> table) {
			// get the ret value
			Integer ret = (Integer)table.get("ret");
			
			if (ret == null)
				ret = 1;
			
			boolean status = ret == 0;
			
			// num becomes the count passed to onDeleteComplete and defaults to 0 when absent.
			Integer num = (Integer)table.get("num");
			if (num == null)
				num = 0;
			
			listener.onDeleteComplete(status, ret, num);
			dispatcher.reset();
		}
	}
	
	class PutRequest {
		byte requestId;
		BleTransport connection;
		String mode;
		/**
		 * Starts at -1 so the first readNextPart makes it 0; it then counts parts and is sent as
		 * seq so that replies can be matched.
		 */
		int sequence = -1;
		String fileName;
		private InputStream stream;
		byte[] partData;
		int crc;
		int offset;
		int length;
		/**
		 * Bytes counted as delivered, including a skipped resume offset, and reported to the
		 * listener as progress.
		 */
		private int bytesSent;
		
		PutRequest(BleTransport connection, String fileName, int offset, InputStream stream)	{
			this.fileName = fileName;
			this.stream = stream;
			this.connection = connection;
			this.offset = offset;
		}
		
		boolean readNextPart() throws IOException {
			boolean status = false;
			
			sequence++;
			
			// Runs on the first part only. length is the whole stream's available byte count, and
			// the CRC covers all of it even when resuming. computeCrc ends with reset, so the
			// parts start from the stream's mark, which must be at the start of the data.
			if (sequence == 0) {
				length = stream.available();
				crc = StreamCrc.computeCrc(stream, length);
				
				// Resuming from 1800 in a 2000-byte stream sets mode res, skips 1800 bytes, starts
				// bytesSent at 1800 and sends a single 200-byte part.
				if (offset == 0) {
					mode = "cne";
				} else {
					mode = "res";
					stream.skip(offset);
					bytesSent += offset;
				}
			}
			
			// Parts are capped at maxPartSize. When nothing is available the data is exhausted,
			// and false tells the caller there is nothing to send.
			int partSize = stream.available();
			if (partSize > maxPartSize)
				partSize = maxPartSize;
			
			if (partSize == 0) {
				status = false;
			} else {
				// The buffer is reused while parts keep the same size, so usually only the final,
				// shorter part allocates a new one.
				if (partData == null || partData.length != partSize)
					partData = new byte[partSize];
				// A read may return fewer bytes than asked, so the part is read in full.
				new DataInputStream(stream).readFully(partData);
				status = true;
			}
			
			return status;
		}
		
		void sendPart() {
			MsgPackMap map = new MsgPackMap(true);
			map.addToMap(new MsgPackString("pcl"), new MsgPackString("fxp"));
			map.addToMap(new MsgPackString("cmd"), new MsgPackString("put"));
			map.addToMap("seq", new MsgPackInteger(sequence));
			// Only part 0 carries crc, mode, file name and total length; later parts carry just
			// seq and the data.
			if (sequence == 0) {
				map.addToMap("crc", new MsgPackInteger(crc));
				map.addToMap("mod", new MsgPackString(mode));
				map.addToMap("fna", new MsgPackString(fileName));
				map.addToMap("len", new MsgPackInteger(length));
			}
			map.addToMap("fdp", new MsgPackRaw(partData));
			
			// pack the data
			byte packet[] = map.pack();

			connection.sendPacket(requestId, packet);
			// Counted after sending, so the progress figure includes this part.
			bytesSent += partData.length;
		}
		
		void closeStream() {
			try {
				stream.close();
			} catch (Exception e) {
				Log.e(TAG, "putFile: send file part FAILED, Err=" + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
	}
	
	class PutCallback implements ResponseCallback {
		PutRequest putRequest;
		FileOperationListener listener;

		PutCallback(PutRequest putRequest, FileOperationListener listener) {
			this.putRequest = putRequest;
			this.listener = listener;
		}

		@Override
		public void onResponse(ResponseDispatcher dispatcher, Hashtable<String, Object> table) {
			dispatcher.closeResponseBuffer();
			
			// get the ret value
			Integer ret = (Integer)table.get("ret");
			
			if (ret == null)
				ret = 1;
			
			boolean status = ret == 0;
			
			// A missing seq becomes -1, which never equals a sequence that has been read, so the
			// upload ends as failed.
			Integer seq = (Integer)table.get("seq");
			if (seq == null)
				seq = -1;
			
			// check the sequence
			if (seq != putRequest.sequence) {
				Log.e(TAG, "putFile: mismatching sequence: sequence=" + putRequest.sequence + ", res sequence = " + seq);
				finishPut(false, ret);
				dispatcher.reset();
				return;
			}
			
			if (!status) {
				// we failed
				finishPut(status, ret);
				dispatcher.reset();
				return;
			}
			
			// The listener decides through canSendPart whether the upload continues.
			if (hasPendingPart()) {
				// get the next part
				try {
					// Returning without reset keeps this callback for the next part's
					// acknowledgement; when readNextPart finds no more data, the upload finishes
					// with success.
					if (putRequest.readNextPart()) {
						putRequest.sendPart();
						return;
					}
				} catch (Exception e) {
					Log.e(TAG, "putFile: send file part FAILED, Err=" + e.getLocalizedMessage());
					e.printStackTrace();
					finishPut(false, ret);
					dispatcher.reset();
					return;
				}
				finishPut(status, ret);
				dispatcher.reset();
			} else {
				// When the listener declines, only the dispatcher is reset; finishPut, and with it
				// onCompleteWithCount and closeStream, is not called here.
				dispatcher.reset();
			}
		}
		
		/**
		 * Reports final progress through canSendPart and ignores its answer, then reports the
		 * result with the byte count, then closes the stream.
		 */
		void finishPut(boolean status, int code) {
			listener.canSendPart(putRequest.bytesSent, putRequest.length);
			listener.onCompleteWithCount(status, code, putRequest.bytesSent);
			putRequest.closeStream();
		}
		
		boolean hasPendingPart() {
			//invoke delegate..
			return listener.canSendPart(putRequest.bytesSent, putRequest.length);
		}
	}
}
