/*
 * Bound Android service that owns one pen device session shared by every client app, turns the
 * session's callbacks into the client-facing event and info objects, and delivers them to the
 * matching client's callbacks and listeners. Clients live in clientsById, keyed by application id;
 * the session's package name picks the target, while the client "com.belravan.companion" also
 * receives firmware, scan, connect and disconnect notices when it has a callback. onBind creates
 * the static DeviceSession on the first bind, and onDestroy clears it and the other statics.
 * onDeviceAttached queues a batch of pen queries on the main thread; their answers come back
 * through onCommandResponse, which fills the pen property caches (name, edition, activation,
 * handedness, sound) that later PenInfo objects read. onDeviceDetached resets those caches.
 */
package com.belravan.android.sdk.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.belravan.android.sdk.bleconnectivity.BleTransport;
import com.belravan.android.sdk.bleconnectivity.ByteUtils;
import com.belravan.android.sdk.bleconnectivity.PenCommands;
import com.belravan.android.sdk.events.CommandResponseEvent;
import com.belravan.android.sdk.events.PageAddressEvent;
import com.belravan.android.sdk.events.PowerEvent;
import com.belravan.android.sdk.device.DeviceRecord;
import com.belravan.android.sdk.device.DeviceRef;
import com.belravan.android.sdk.dispatch.BaseTransport;
import com.belravan.android.sdk.dispatch.PairedDeviceStore;
import com.belravan.android.sdk.session.DeviceSession;
import com.belravan.android.sdk.data.raw.events.CommandResult;
import com.belravan.android.sdk.internal.pen.event.Event2;
import com.belravan.android.sdk.data.raw.events.RawArchiveEvent;
import com.belravan.android.sdk.data.raw.events.RawButtonEvent;
import com.belravan.android.sdk.data.raw.events.RawStrokeEvent;
import com.belravan.android.sdkservice.SdkApi;
import com.belravan.android.sdkservice.data.ArchiveInfo;
import com.belravan.android.sdkservice.data.BatteryInfo;
import com.belravan.android.sdkservice.data.DocumentInfo;
import com.belravan.android.sdkservice.data.DocumentListItem;
import com.belravan.android.sdkservice.data.MemoryInfo;
import com.belravan.android.sdkservice.data.PenInfo;
import com.belravan.android.sdkservice.data.PenProperty;
import com.belravan.android.sdkservice.data.PenTime;
import com.belravan.android.sdkservice.data.VersionInfo;
import com.belravan.android.sdkservice.devicesession.LSDeviceSessionCallback;
import com.belravan.android.sdkservice.devicesession.LSSessionConnectionDataListener;
import com.belravan.android.sdkservice.devicesession.device.LSDeviceRecord;
import com.belravan.android.sdkservice.lsdatastore.data.events.ArchiveEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.ButtonEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.DataQueryEndEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.PageEvent;
import com.belravan.android.sdkservice.lsdatastore.data.events.StrokeEvent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK built as a service to maintain connectivity with the pen device.
 */
public class SDKService extends Service 
implements DeviceSession.SessionCallback, DeviceSession.SessionListener, DeviceSession.SessionMarker {
	/**
	 * Static so that the static getCurrentTransport can log with it too.
	 */
	private static final String logTag = SDKService.class.getSimpleName();

	/**
	 * Bound to the main looper in onCreate and set to null in onDestroy; onDeviceAttached posts
	 * the pen queries and the delayed client notice through it, so both run on the main thread in
	 * posting order.
	 */
	Handler handler;

	// Listener that receives the next pen info while pendingAppInfo is set
	LSSessionConnectionDataListener appListener;
	
	/**
	 * onScanningStopped and onDeviceAttached clear it, while onDeviceObserved and
	 * onConnectedDevice read it to decide whether the companion client is told as well.
	 */
	boolean companionMode = false;		// When set, device callbacks are also routed to the companion client
	
	/**
	 * When true, the next "gpi"/"all" response builds a PenInfo that goes to appListener instead
	 * of the client's data listener, and the flag is cleared at that point.
	 */
	boolean pendingAppInfo = false;
	
	//One device session for all service clients
	static DeviceSession deviceSession;
	
	/**
	 * Static, so the value is shared by every service instance in the process. onScanningStopped and
	 * onDestroy clear it.
	 */
	static boolean scanInProgress = false;
	/**
	 * Set outside this class's handlers. It is cleared when a LAST data event reaches a listener
	 * and by onDestroy.
	 */
	static boolean queryInProgress = false; // unset when a query completes

	static boolean updatesCheckTriggered = false;
	
	//Clients (by application id)
	private Map<String, PenSession> clientsById = new HashMap<String, PenSession>();
	
	// device records observed during scanning, keyed by display id
	Map<String, DeviceRecord> deviceRecords = new HashMap<String, DeviceRecord>();

	// Statistics collection
	private String androidId = null;
	/**
	 * imei and email stay null here; they only feed the JSON statistics built in onDestroy.
	 */
	private String imei = null;
	private String email = null;
	/**
	 * startTime is stamped in onCreate; onDestroy sets endTime and derives duration as the service
	 * lifetime in milliseconds.
	 */
	private long startTime = 0, endTime = 0, duration = 0;
	long lastEventTime = 0;
	private long lastCommandTime = 0;
	private long lastStatusTime = 0;
	/**
	 * Read when a LAST data event arrives in onConnected, to log how long the event store query
	 * took.
	 */
	long queryStartTime = 0;

	//Pen property caches ---
	volatile String pendingPenName = null;	// The new pen name we are setting
	/**
	 * Filled from "gpp" name responses and from a confirmed "spp" rename; used as the PenInfo name
	 * and reset to null on detach.
	 */
	volatile String penName = null;		// existing pen name
	/**
	 * -1 means unknown; extractPedValue falls back to this value when a response carries no "ped"
	 * variant.
	 */
	private volatile int editionBit = -1;
	/**
	 * -1 means unknown; set from "gpp" activation state responses and reset on detach.
	 */
	volatile int activationState = -1;
	volatile String activationToken = null;
	/**
	 * leftHanded and soundOn mirror the "ghs" and "avg" responses and are copied into each
	 * PenInfo; detach puts them back to false and true.
	 */
	private volatile boolean leftHanded = false;
	private volatile boolean soundOn = true;
	volatile boolean featuresSupported = false;

	// random number generator
	private SecureRandom secureRandom;

	/**
	 * Obtained in onCreate and dropped in onDestroy.
	 */
	private NotificationManager notificationManager;

	/**
	 * The same stub object is returned from every onBind call; it is built with a reference to
	 * this service.
	 */
	private final SdkApi.Stub binder = new SDKServiceStub(this);

	
	// ************************************
	// Service Data Type Conversion Methods
	// ************************************
	/**
	 * Extract the document info from a hashtable by key name.
	 *
	 * @param values - table holding the "doc", "copy", "page", "pad" and "ret" entries.
	 * @return DocumentInfo object.
	 */
	@SuppressWarnings("unchecked")
	DocumentInfo extractDocumentInfo(Hashtable values) {
		// base properties
		String GUID_VAL = "";
		// Numeric fields start at -1 so a missing table reads as -1 in the result; strings start
		// empty, but a present "doc" table lacking a key leaves that string null.
		String FILENAME_VAL = "";
		String DOCNAME_VAL = "";
		String VERSION_VAL = "";
		Integer BUNDLE_NUM_I = new Integer(-1);
		Long LOW_ADDR_L = new Long(-1);
		Long HIGH_ADDR_L = new Long(-1);
		Integer NUM_COPIES_I = new Integer(-1);
		Integer TOTAL_PAGES_I = new Integer(-1);

		// current copy properties
		Integer COPY_I = new Integer(-1);
		Long LOW_PAGE_L = new Long(-1);
		Long HIGH_PAGE_L = new Long(-1);

		// current page properties
		Integer PAGE_HEIGHT_I = new Integer(-1);
		Integer PAGE_WIDTH_I = new Integer(-1);
		Integer PAGE_NUM_I = new Integer(-1);
		Integer PAGE_POS_I = new Integer(-1);

		// page crop region properties
		Rect CROP_REGION = null;

		// page padding
		Long PAD_L = new Long(-1);

		// value of "ret" field indicates whether this data was valid or not
		int RESULT_I = 0;

		// Each value is cast to the type its key is expected to hold, so a value stored as another
		// type throws ClassCastException rather than falling back to the default.
		Hashtable currentDocument = (Hashtable) values.get("doc");
		if (currentDocument != null) {
			// Parse properties of current document
			Integer INT_Value = null;
			Long  LONG_Value;

			GUID_VAL = (String) currentDocument.get("gui");

			FILENAME_VAL = (String) currentDocument.get("fna");

			DOCNAME_VAL = (String) currentDocument.get("nam");

			VERSION_VAL = (String) currentDocument.get("ver");

			INT_Value = (Integer) currentDocument.get("bnu");
			// Auto-unboxing lets a missing key map to -1 while a present Integer is kept as is.
			BUNDLE_NUM_I = (INT_Value == null) ? -1 : INT_Value;

			LONG_Value = (Long) currentDocument.get("loa");
			LOW_ADDR_L = (LONG_Value == null) ? -1 : LONG_Value;

			LONG_Value = (Long) currentDocument.get("hia");
			HIGH_ADDR_L = (LONG_Value == null) ? -1 : LONG_Value;

			INT_Value = (Integer) currentDocument.get("ncp");
			NUM_COPIES_I = (INT_Value == null) ? -1 : INT_Value;

			INT_Value = (Integer) currentDocument.get("tpg");
			TOTAL_PAGES_I = (INT_Value == null) ? -1 : INT_Value;
		}

		// get current copy if available
		// Parse properties of current copy
		Integer INT_Value = null;
		// These two locals are reused for the copy, page, pad and ret lookups below; each lookup
		// overwrites them before use.
		Long LONG_Value = null;
		// Copy fields: copy number and the low and high page addresses of that copy.
		Hashtable currentCopy = (Hashtable) values.get("copy");
		if (currentCopy != null) {
			INT_Value = (Integer) currentCopy.get("cpy");
			COPY_I = (INT_Value == null) ? -1 : INT_Value;

			LONG_Value = (Long) currentCopy.get("lpa");
			LOW_PAGE_L = (LONG_Value == null) ? -1 : LONG_Value;

			LONG_Value = (Long) currentCopy.get("hpa");
			HIGH_PAGE_L = (LONG_Value == null) ? -1 : LONG_Value;
		}

		// Parse properties of current page
		// PAGE_HEIGHT_I PAGE_WIDTH_I PAGE_NUM_I PAGE_POS_I, PAGE_REGION
		// get current page if available
		Hashtable page = (Hashtable) values.get("page");
		if (page != null) {
			INT_Value = (Integer) page.get("pgh");
			PAGE_HEIGHT_I = (INT_Value == null) ? -1 : INT_Value;

			INT_Value = (Integer) page.get("pgw");
			PAGE_WIDTH_I = (INT_Value == null) ? -1 : INT_Value;

			INT_Value = (Integer) page.get("pgn");
			PAGE_NUM_I = (INT_Value == null) ? -1 : INT_Value;

			INT_Value = (Integer) page.get("ppn");
			PAGE_POS_I = (INT_Value == null) ? -1 : INT_Value;

			// android.graphics.Rect takes (left, top, right, bottom), so x0/y0 is the top-left
			// corner and x1/y1 the bottom-right.
			Integer x0 = ((Integer) page.get("x0"));
			Integer x1 = ((Integer) page.get("x1"));
			Integer y0 = ((Integer) page.get("y0"));
			Integer y1 = ((Integer) page.get("y1"));

			// The crop box is used only when all four corners are present; otherwise the whole
			// page is used, e.g. width 600 and height 800 give Rect(0, 0, 600, 800), and missing
			// sizes give Rect(0, 0, -1, -1).
			if ((x0 != null) && (x1 != null) && (y0 != null) && (y1 != null))
				CROP_REGION = new Rect(x0.intValue(), y0.intValue(), x1.intValue(), y1.intValue());
			else
				CROP_REGION = new Rect(0, 0, PAGE_WIDTH_I.intValue(),
						PAGE_HEIGHT_I.intValue());
		}
		// Reached only when the table has no "page" entry, since the page branch always sets a
		// rectangle.
		if (CROP_REGION == null) {
			Log.e(logTag, "extractDocumentInfo2() - Missing Crop Region, guid="
					+ GUID_VAL + ", doc=" + DOCNAME_VAL);
			CROP_REGION = new Rect(0, 0, 0, 0);
		}

		// get page padding value
		LONG_Value = (Long) values.get("pad");
		// Padding defaults to 0, unlike the other numeric fields which default to -1.
		PAD_L = (LONG_Value == null) ? 0 : LONG_Value;

		// get result code
		INT_Value = (Integer) values.get("ret");
		// A missing "ret" is treated as result 0.
		RESULT_I = (INT_Value == null) ? 0 : INT_Value;

		// Constructor order matters: document fields, then copy fields, then page fields, then
		// crop box, padding and result.
		DocumentInfo docInfo = new DocumentInfo(GUID_VAL, FILENAME_VAL,
				DOCNAME_VAL, VERSION_VAL, BUNDLE_NUM_I, LOW_ADDR_L,
				HIGH_ADDR_L, NUM_COPIES_I, TOTAL_PAGES_I, COPY_I, LOW_PAGE_L,
				HIGH_PAGE_L, PAGE_HEIGHT_I, PAGE_WIDTH_I, PAGE_NUM_I,
				PAGE_POS_I, CROP_REGION, PAD_L, RESULT_I);

		return docInfo;
	}

	/**
	 * Extract the memory info from the "mem" table of a command response.
	 *
	 * @param response - the command response to read from.
	 * @return MemoryInfo object.
	 */
	private MemoryInfo extractMemoryInfo(CommandResponseEvent response) {
		// A null response or a missing "mem" table yields a MemoryInfo of all zeros; each of used,
		// free and size falls back to 0 on its own.
		Hashtable values;
		Long USE = null;
		Long FRE = null;
		Long SIZ = null;

		if (response != null)
		{
			values = (Hashtable) response.getValue("mem");
			if (values != null) {

				USE = (Long) values.get("use");
				FRE = (Long) values.get("fre");
				SIZ = (Long) values.get("siz");
			}
		}
		
		MemoryInfo memInfo = new MemoryInfo(
				(USE == null) ? 0 : USE.longValue(), 
				(FRE == null) ? 0 : FRE.longValue(), 
				(SIZ == null) ? 0 : SIZ.longValue());
		
		return memInfo;
	}

	/**
	 * Decodes the stream as UTF-8 and joins its lines with the line breaks removed, e.g. "ab\ncd"
	 * becomes "abcd"; an empty stream gives "" and any exception gives null.
	 */
	private String readStreamToString(ByteArrayInputStream stream)
	{
		String str = "";
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(
					stream, "utf8"), 8192);

			String line;
			// readLine strips the terminator, which is why the joined result has no line breaks.
			while ((line = reader.readLine()) != null)
			{
				str += line;
			}
		}
		catch (Exception e)
		{
			// Callers then pass this null on as the property value.
			str = null;
		}
		return str;
	}
	
	/**
	 * Apply the property received by way of the SDK 'gpp' command.
	 *
	 * @param property - the property that was received.
	 * @param object - value of the property.
	 * @param listener -  The listener to receive the update callback.
	 */
	private void applyPenProperty(PenProperty property, Object object, LSSessionConnectionDataListener listener)
	{
		// With no listener nothing is cached either, so editionBit, penName and the activation
		// fields keep their old values.
		if (listener == null)
			return;

		try
		{
			switch (property)
			{
				// The pen id arrives as a stream whose first byte is a type marker, read and
				// discarded before the long value.
				case PEN_ID:
					{
						long id = -1;
						ByteArrayInputStream stream = (ByteArrayInputStream) object;
						@SuppressWarnings("unused")
						int dataType = stream.read();
						try
						{
	                        // If reading the long fails, id stays -1 and "-1" is reported to the
	                        // listener.
	                        id = ByteUtils.readLongFromStream(stream);
						}
						catch (IOException e1)
						{
						}
						finally
						{
							try
							{
								stream.close();
							}
							catch (IOException e)
							{
							}
						}

						listener.onPenProperty(property.getName(), Long.toString(id));
						break;
					}
				// The platform version must arrive as a String; any other type fails the cast.
				case PLATFORM_VERSION:
					listener.onPenProperty(property.getName(), (String) object);
					break;
				// The edition is only cached, not reported to the listener; a stream holds a
				// 4-byte big-endian int and a String holds decimal text.
				case EDITION_BIT:
					{
						if (object instanceof ByteArrayInputStream)
							editionBit = readEditionBit((ByteArrayInputStream) object);
						else if (object instanceof String)
							editionBit = Integer.parseInt((String) object);
						else
							editionBit = -1;
						break;
					}
				// The name is cached for later PenInfo objects and reported; an unexpected type
				// yields "".
				case PEN_NAME:
					{
						if (object instanceof String)
							penName = (String) object;
						else if (object instanceof ByteArrayInputStream)
							penName = readStreamToString((ByteArrayInputStream)object);		
						else
							penName = "";
						
						listener.onPenProperty(property.getName(), penName);
						break;
					}
				// A String gives the first byte of its default-charset encoding, e.g. "1" gives
				// 49, whereas a stream gives its first byte as a signed number.
				case PEN_ACTIVATION_STATE:
					{
						if (object instanceof ByteArrayInputStream)
							activationState = readActivationState((ByteArrayInputStream) object);
						else if (object instanceof String)
							activationState = ((String) object).getBytes()[0];
						else
							activationState = -1;

						listener.onPenProperty(property.getName(), Integer.toString(activationState));
						break;
					}
				// The token is cached only; no listener callback follows.
				case PEN_ACTIVATION_TOKEN:
					{
						if (object instanceof ByteArrayInputStream)
							activationToken = readStreamToString((ByteArrayInputStream)object);		
						else if (object instanceof String)
							activationToken = (String) object;
						else
							activationToken = null;
						break;
					}
				// Other properties are ignored here.
				default:
					{
						break;
					}
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * An id that is already registered keeps its original token; the new token is not stored.
	 */
	void registerClientIfAbsent(String clientId, byte[] authToken)
	{
		PenSession client = getClient(clientId);
		if (client == null)
		{
			client = new PenSession(clientId, authToken);
			addClient(client);
		}
	}

	/**
	 * Reads up to four bytes as a big-endian int, e.g. 00 00 01 02 gives 258; bytes the stream
	 * cannot supply stay zero.
	 */
	private int readEditionBit(ByteArrayInputStream stream)
	{
		byte[] bytes = new byte[4];
		stream.read(bytes, 0, bytes.length);
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return buffer.order(ByteOrder.BIG_ENDIAN).getInt();
	}

	/**
	 * Extract the version info from the "ver" table of a command response.
	 *
	 * @param response - the command response to read from.
	 * @return VersionInfo object.
	 */

	private VersionInfo extractVersionInfo(CommandResponseEvent response) {

		// A null response or a missing "ver" table leaves all five version strings null.
		Hashtable values;
		String frv = null;
		String svn = null;
		String bra = null;
		String bsv = null;
		String bnu = null;
		if (response != null)
		{
			values = (Hashtable) response.getValue("ver");
			if (values != null) {
				frv = (String) values.get("frv");
				svn = (String) values.get("svn");
				bra = (String) values.get("bra");
				bsv = (String) values.get("bsv");
				bnu = (String) values.get("bnu");
			}
		}

		VersionInfo verInfo = new VersionInfo(frv, svn, bra, bsv, bnu);

		return verInfo;
	}
	
	/**
	 * Remove a client from {@link #clientsById}
	 * @param id of client to remove
	 */
	void removeClient(String id) {
		// The entry for this service's own package id is never removed; every other id, including
		// the companion, can be.
		if(!"com.belravan.android.sdk.service".equals(id)){
			clientsById.remove(id);
		}
	}

	/**
	 * One byte read as a signed value, so byte order has no effect: 0x05 gives 5 and 0xFF gives
	 * -1.
	 */
	private int readActivationState(ByteArrayInputStream stream)
	{
		byte[] bytes = new byte[1];
		stream.read(bytes, 0, bytes.length);
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return buffer.order(ByteOrder.LITTLE_ENDIAN).get();
	}

	/**
	 * Expose access to current transport.
	 * 
	 * @return current device connection transport.
	 */
	public static BleTransport getCurrentTransport() {
		// Static so that code without a service reference can reach the transport; it returns null
		// when there is no session or the session has no device, and casts the device to
		// BleTransport.
		BleTransport result = null;
		if (deviceSession != null) {
			if (deviceSession.getDevice() != null) result = (BleTransport) deviceSession.getDevice();
		} else {
			Log.e(logTag, "getCurrentTransport() - 'sdkDeviceSession' was unexpectedly 'null'.");
		}
		
		return result;
	}

	/**
	 * Extract the battery info from the "bat" table of a command response.
	 *
	 * @param response - the command response to read from.
	 * @return BatteryInfo object.
	 */
	private BatteryInfo extractBatteryInfo(CommandResponseEvent response) {

		// Each missing battery field defaults to 100, so an empty response gives level 100,
		// voltage 100 and temperature 100.
		Hashtable values;
		Integer LEV = null;
		Integer TEM = null;
		String vol = null;
		Float VOL = null;

		if ((response != null) && ((values = (Hashtable) response.getValue("bat")) != null)) {
			LEV = (Integer) values.get("lev");
			TEM = (Integer) values.get("tem");
			vol = (String) values.get("vol");

			if (null != vol)
			{
				try
				{
					// Voltage arrives as text, e.g. "3.7" parses to 3.7f; text that does not parse
					// falls back to the default of 100.
					VOL = Float.parseFloat(vol);
				}
				catch (NumberFormatException exception)
				{
					Log.e(logTag, "extractBatteryInfo() - NumberFormatException while parsing voltageStr with the following message: " + exception.getMessage());
					VOL = null;
				}
			}
		}

		BatteryInfo batInfo = new BatteryInfo((LEV == null) ? 100 : LEV,
				(VOL == null) ? 100 : VOL, (TEM == null) ? 100 : TEM);

		return batInfo;
	}

	/**
	 * Uses the "var" entry of the "ped" table; when it is absent, the cached editionBit is used,
	 * which may itself be -1.
	 */
	private int extractPedValue(CommandResponseEvent response)
	{
		int PEDINT = -1;
		Hashtable values;

		if (response != null)
		{
			if ((values = (Hashtable) response.getValue("ped")) != null)
			{
				Integer PED = (Integer) values.get("var");
				if (PED != null)
					PEDINT = PED;
			}
		}

		if (-1 == PEDINT)
			PEDINT = editionBit;

		return PEDINT;
	}

	/**
	 * Static read of the shared query flag.
	 */
	public static boolean isQueryInProgress(){
		return queryInProgress;
	}
	// ************************************
	
    private DocumentInfo extractDocumentInfoFromResponse(CommandResponseEvent response) {
        // Copies only the five keys that are present into a new table, because Hashtable rejects
        // null values; extractDocumentInfo then applies its defaults to the missing ones.
        DocumentInfo docInfo = null;
        Hashtable hashtable = new Hashtable(5);
        if (hashtable != null) {
            // Add various properties to hashtable in order to create a DocumentInfo object
            Object obj = response.getValue("doc");
            if (obj != null) {
                hashtable.put("doc", obj);
            }
            obj = response.getValue("copy");
            if (obj != null) {
                hashtable.put("copy", obj);
            }
            obj = response.getValue("page");
            if (obj != null) {
                hashtable.put("page", obj);
            }
            obj = response.getValue("pad");
            if (obj != null) {
                hashtable.put("pad", obj);
            }
            obj = response.getValue("ret");
            if (obj != null) {
                hashtable.put("ret", obj);
            }
            docInfo = extractDocumentInfo(hashtable);
        }

        return docInfo;
    }
	
	/**
	 * Extract the document list from a command response.
	 *
	 * @param response - the command response holding the "lid" list.
	 * @return ArrayList of DocumentListItem objects.
	 */
	private ArrayList<DocumentListItem> extractDocumentList(CommandResponseEvent response)
	{
		// Without a "lid" entry the result is an empty list; each map in the list yields one item,
		// and keys it lacks pass null.
		ArrayList<DocumentListItem> documentList = new ArrayList<DocumentListItem>();
		List values = (List) response.getValue("lid");

		if (values != null) {
			for (Map map : (List<Map>) values) {			
				String guid = (String)map.get("gui");
				String name = (String)map.get("nam");
				String version = (String)map.get("ver");
				Integer bundleNumber = (Integer)map.get("bnu");
				String fileName = (String)map.get("fna");
				Integer size = (Integer)map.get("siz");
				Long lowestAddress = (Long)map.get("loa");
				Long highestAddress = (Long)map.get("hia");
				String category = (String)map.get("cat");
				
				String groupName = (String)map.get("gna");

				// group version may arrive as a String or as a byte stream
				Object groupVersionObject = map.get("gve");
                String groupVersion = null;
                if (groupVersionObject instanceof String) {
                    groupVersion = (String)map.get("gve");
                } else if (groupVersionObject instanceof ByteArrayInputStream) {
                    groupVersion = readStreamToString((ByteArrayInputStream)map.get("gve"));
                }
				
				// locked flag arrives as an Integer (1 = true, 0 = false)
				Integer locked = (Integer)map.get("lck");
				Boolean lck = false;
				if (null != locked)
				{
					if (1 == locked)
						lck = true;
					else if (0 == locked)
						lck = false;
				}

				// priority flag arrives as an Integer (1 = true, 0 = false)
				Integer priority = (Integer)map.get("pri");
				Boolean pri = false;
				if (null != priority)
				{
					if (1 == priority)
						pri = true;
					else if (0 == priority)
						pri = false;
				}

				documentList.add(new DocumentListItem(guid, name, version, bundleNumber, fileName, size, lowestAddress, highestAddress, category, groupName, groupVersion, lck, pri));
			}
		}
		return documentList;
	}
	//End data parsing methods
	//*************************
	
	public PenSession getClient(String clientId)
	{
		// Returns null for an unknown id.
		return clientsById.get(clientId);
	}

	/**
	 * Clears the records gathered during scanning.
	 */
	public void clearDeviceRecords() {
		deviceRecords.clear();
	}

	public void addDeviceRecord(DeviceRecord deviceRecord) {
		// Records are keyed by display id, so a later record for the same id replaces the earlier
		// one; null records are ignored.
		if (deviceRecord != null) {
			deviceRecords.put(deviceRecord.getDisplayId(), deviceRecord);
		}
	}
	
	
	/*
	 *   S E S S I O N   C A L L B A C K S
	 */

	
    @Override
	public void onFirmwareInstallStart(DeviceSession session) {
		// Firmware callbacks go to the client getFirmwareClient names. With no client or no
		// callback the event is dropped.
		if (session == null) {
			// A null session is only logged; no client is told.
			Log.e(logTag, "onFirmwareInstallStart() - 'deviceSession' was unexpectedly 'null'.");
		}
		else {
			// if this package has a client, tell it that the install has started
			PenSession client = getFirmwareClient(session);
			// The client is chosen by getFirmwareClient, so the companion receives this while it
			// has a callback.
			if (client != null) {
				LSDeviceSessionCallback sessionCallback = client.getSessionCallback();
				if (sessionCallback != null) {
					try {
						sessionCallback.onFirmwareInstallStart();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onFirmwareInstallComplete(DeviceSession session) {
		if (session == null) {
			Log.e(logTag, "onFirmwareInstallComplete() - 'deviceSession' was unexpectedly 'null'.");
		}
		else {
			// Routed the same way as the install start notice.
			PenSession client = getFirmwareClient(session);
			if (client != null) {
				LSDeviceSessionCallback sessionCallback = client.getSessionCallback();
				if (sessionCallback != null) {
					// if this package has a callback listener, tell it that the install has completed
					try {
						sessionCallback.onFirmwareInstallComplete();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onFirmwareUpdateDisconnect(DeviceSession session) {
		if (session == null) {
			Log.e(logTag, "onFirmwareUpdateDisconnect() - 'deviceSession' was unexpectedly 'null'.");
		}
		else {
			// Same routing: companion first, otherwise the session's own client.
			PenSession client = getFirmwareClient(session);
			if (client != null) {
				LSDeviceSessionCallback sessionCallback = client.getSessionCallback();
				if (sessionCallback != null) {
					// if this package has a callback listener, we want to tell them that 
					// the peripheral has disconnected during a firmware update
					try {
						sessionCallback.onFirmwareUpdateDisconnect();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onFirmwareUpdateComplete(DeviceSession session) {
		if (session == null) {
			Log.e(logTag, "onFirmwareUpdateComplete() - 'deviceSession' was unexpectedly 'null'.");
		}
		else {
			// Same routing as the other firmware notices.
			PenSession client = getFirmwareClient(session);
			if (client != null) {
				LSDeviceSessionCallback sessionCallback = client.getSessionCallback();
				if (sessionCallback != null) {
					try {
						sessionCallback.onFirmwareUpdateComplete();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onFirmwareUpdateFailed(DeviceSession session, String message) {
        if (session == null) {
			Log.e(logTag, "onFirmwareUpdateFailed() - 'deviceSession' was unexpectedly 'null'.");
		}
		else {
			// The failure message is passed on unchanged.
			PenSession client = getFirmwareClient(session);
			if (client != null) {
				LSDeviceSessionCallback sessionCallback = client.getSessionCallback();
				if (sessionCallback != null) {
					try {
						sessionCallback.onFirmwareUpdateFailed(message);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onFirmwareUpdateProgress(DeviceSession session, int numSectors, int totalSectors, float percentComplete) {
        if (session == null) {
			Log.e(logTag, "onFirmwareUpdateUpdate() - 'deviceSession' was unexpectedly 'null'.");
		}
		else {
			// The counts pass straight through, e.g. 50 of 200 sectors at 25.0 percent, to the
			// client's onFirmwareUpdateUpdate.
			PenSession client = getFirmwareClient(session);
			if (client != null) {
				LSDeviceSessionCallback sessionCallback = client.getSessionCallback();
				if (sessionCallback != null) {
					try {
						sessionCallback.onFirmwareUpdateUpdate(numSectors, totalSectors, percentComplete);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	@Override
	public void onForgottenDevice(DeviceSession session, DeviceRef device) {
		if (session == null) {
			Log.e(logTag, "onForgottenDevice() "
					+ " - 'session' was unexpectedly 'null'.");
		}
		else {
			String packageName = session.getPackageName();
			if ((packageName != null) && !packageName.isEmpty()) {
				PenSession client = getClient(packageName);
				if (client == null) {
				}
			}
		}

	}

	@Override
	public void onConnected(DeviceSession session, Event2 event)
	{
		// Dispatches data events by type to the data listener of the client whose package owns the
		// session; event must not be null because its type is read directly.
		if (session == null) {
			Log.e(logTag, "onDataEvent() - 'session' was unexpectedly 'null'.");
		}
		else {
			String pkg = session.getPackageName();
			if ((pkg != null) && !pkg.isEmpty()) {
				PenSession client = getClient(pkg);
				if (client != null) {
					LSSessionConnectionDataListener listener = client.getDataListener();
					if (listener != null) {
						// Each case casts the event to the raw type that matches its event type
						// and converts it before delivery; the first listener argument is always
						// null here.
						switch (event.getEventType()) {
						case PAGE_ADDRESS:
						{
							PageEvent pageEvent =  DataConverter.toPageEvent((PageAddressEvent)event);
							try {
								listener.onPageEvent(null, pageEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							break;
						}
						case STROKE:
						{
							StrokeEvent strokeEvent = DataConverter.toStrokeEvent((RawStrokeEvent)event);
							try {
								listener.onStrokeEvent(null, strokeEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							break;
						}
						case BUTTON:
						{
							ButtonEvent pageButtonEvent = DataConverter.toButtonEvent((RawButtonEvent) event);
							try {
								listener.onButtonEvent(null, pageButtonEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							break;
						}

						case DEVICE:
						{
							PowerEvent powerEvent = (PowerEvent) event;
							
							break;
						}

						// The elapsed time is measured from queryStartTime, and queryInProgress is
						// cleared only when the end event reaches the listener without a
						// RemoteException.
						case LAST:
						// end of an event store query
						{
							long diff = System.currentTimeMillis() - queryStartTime;
							Log.w(logTag, "onDataEvent() - Time taken by event store query is " + diff + " ms.");
							final CommandResult commandResult = (CommandResult) event;
							DataQueryEndEvent dataQueryEndEvent = DataConverter.toDataQueryEndEvent(commandResult);

							try 
							{
								listener.onDataQueryEndEvent(null, dataQueryEndEvent);
								queryInProgress = false;
								
							} catch (RemoteException e) {
								e.printStackTrace();
							}
                            break;
						}

						case ARCHIVE:
						{
							ArchiveEvent archiveEvent = DataConverter.toArchiveEvent((RawArchiveEvent)event);
							try {
								listener.onArchiveEvent(null, archiveEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							break;
						}

						case COMMAND_RESPONSE:
						{
							CommandResponseEvent response = (CommandResponseEvent) event;
							if(response != null){
								String command = response.getCommand();
								String target = response.getTarget();
								int returnCode = response.getReturnCode();
							}
							break;
						}

						// Pen taps are sent through the generic data event path rather than a
						// dedicated callback.
						case PEN_TAP:
						{
							try {
								listener.onDataEvent(null, DataConverter.toEvent(event));
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							break;
						}

						default:
							break;
						}
					}
				}
			}		
		}
	}

	@Override
	public void onFirmwareVersionUpdate(boolean required, DeviceSession session, String penVersion, String bundledVersion) {
		// BleTransport's firmware check passes (required, session, pen version, bundled version):
		// the client is offered the update, routed like the other firmware callbacks.
		PenSession client = (session != null) ? getFirmwareClient(session) : null;
		// The client callback takes (bundled version, pen version, required), an order different
		// from this method's parameters.
		if (client != null && client.getSessionCallback() != null) {
			try {
				client.getSessionCallback().onFirmwareVersionUpdate(bundledVersion, penVersion, required);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFirmwareUpdateStart(boolean required, DeviceSession session, String penVersion, String bundledVersion) {
		// Sent as the accepted update begins, with the same arguments: the client shows the update
		// dialog (installed = pen version, available = bundled version).
		PenSession client = (session != null) ? getFirmwareClient(session) : null;
		if (client != null && client.getSessionCallback() != null) {
			try {
				// Here the order is (required, pen version, bundled version).
				client.getSessionCallback().onFirmwareUpdateStart(required, penVersion, bundledVersion);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The client firmware callbacks and the full pairing table go to: the pen screens (the
	 * companion client) while they are open, as they hold the dialogs; otherwise the client whose
	 * session it is.
	 */
	PenSession getFirmwareClient(DeviceSession session) {
		// The companion wins whenever it is registered and has a session callback; otherwise the
		// client named by the session's package is used, so session must not be null.
		PenSession companion = getClient("com.belravan.companion");
		if ((companion != null) && (companion.getSessionCallback() != null)) {
			return companion;
		}
		return getClient(session.getPackageName());
	}

	public void addClient(PenSession client)
	{
		// A client with the same name replaces the earlier entry.
		clientsById.put(client.getName(), client);
	}

	@Override
	public boolean onDeviceObserved(DeviceSession session, DeviceRecord device, BaseTransport transport) {
		// Returns false in every path; the record is stored even when no client is found to tell.
		if (device == null)
			Log.e(logTag, "onDeviceObserved() - deviceRecord is null!!");
		else {

			if (session == null) {
				Log.e(logTag, "onDeviceObserved() - 'deviceSession' was unexpectedly 'null'.");
			} else {
				// Stored before the client lookup, so the record is kept even if the client is
				// missing or its callback fails.
				addDeviceRecord(device);

				// in companion mode observed devices are reported to the companion client
				String appId = companionMode ? "com.belravan.companion" : session.getPackageName();
					
				PenSession client = getClient(appId);
				if (client != null) {
					LSDeviceRecord lsDeviceRecord = DataConverter.toDeviceRecord(device);
					LSDeviceSessionCallback sessionCallback = client.getSessionCallback();
					if (sessionCallback != null) {
						try {
							sessionCallback.onDeviceObserved(null,
									lsDeviceRecord, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		return false;
	}

	@Override
	public boolean onDeviceAutoPaired(DeviceSession session, DeviceRecord record)
	{
		// Returns the result of the stored-address update, forced to false when the device needs a
		// pin code; e.g. a changed address without a pin gives true, with a pin gives false.
		boolean result = false;
		if (session == null) {
			Log.e(logTag, "onDeviceAutoPaired() - 'deviceSession' was unexpectedly 'null'.");
		} else {
			String appId = session.getPackageName();
			
			PenSession client = getClient(appId);
			if (client != null) {
				if (record == null) {
					Log.e(logTag, "onDeviceAutoPaired() - deviceRecord is NULL'.  Skipping call to app.");
				} else {
					// Keep the pairing address for the device in persistent storage up to date.
					PairedDeviceStore pairedStore = PairedDeviceStore.getInstance();
					// The store is updated before the client is told, and the client callback is
					// sent whatever the result is.
					result = pairedStore.updateAddressIfChanged(session.getContext(), record, appId);
					// a device that needs a pin code is not reported as accepted
					if ( result && record.isNeedPinCode() )
					{
						result = false;
					}

					LSDeviceRecord lsDeviceRecord = DataConverter.toDeviceRecord(record);
					LSDeviceSessionCallback sessionCallback = client.getSessionCallback();

					if (sessionCallback != null) {
						try {
							sessionCallback.onDeviceAutoPaired(null, lsDeviceRecord);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public boolean onConnectedDevice(DeviceSession session, DeviceRef ref) {
		// Returns true only when the client's callback was delivered, and only then is the client
		// marked connected.
		boolean handled = false;

		if ((session == null) || (session.getDevice() == null))
		{
			Log.e(logTag, "onConnectedDevice() - deviceSession or activeTransport is null, aborting");
		}
		else
		{
			DeviceRecord deviceRecord = session.getDevice().getPenDevice();
			if (deviceRecord != null) {
				// once we know we have an accessible deviceRecord, we can convert it to an LSDeviceRecord and send callbacks
				String packageName = session.getPackageName();
				PenSession client = getClient(packageName);
				LSDeviceSessionCallback sessionCallback = null;

				// if there is a client, respond to their callback
				if (client != null) {
					sessionCallback = client.getSessionCallback();
					if (sessionCallback != null) {
						// The companion, when companion mode is on, hears about the connection
						// before the session's own client does.
						LSDeviceRecord lsDeviceRecord = DataConverter.toDeviceRecord(deviceRecord);						
						// Companion mode stays set here. It is cleared in onDeviceAttached or
						// onScanningStopped.
						if (companionMode)
						{
							PenSession companionCallback = getClient("com.belravan.companion");
							if ( companionCallback != null)
							{
								LSDeviceSessionCallback companionSessionCallback = companionCallback.getSessionCallback();
								if 	(companionSessionCallback != null)
								{
									try {
										companionSessionCallback.onConnectedDeviceEvent(null, lsDeviceRecord, null);
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}
						}
						try {
							sessionCallback.onConnectedDeviceEvent(null, lsDeviceRecord, null);
							client.setConnected(true);
							handled = true;
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return handled;
	}
	
	@Override
	public boolean onPairingTableFull(DeviceSession session, DeviceRecord record, List<String> pairedSerialNumbers) {
		// Returns false in every path; this method only informs the client.
		boolean result = false;
		/**
		 * Informs the service consumer that the device's paired device
		 * table is full.
		 */
		if (session == null) {
			Log.e(logTag, "onPairingTableFull() - 'deviceSession' was unexpectedly 'null'.");
		} else {
			PenSession client = getFirmwareClient(session);
			if (client != null) {
				if (record != null) {
					// The callback is sent only for a non-null record and a non-empty serial list;
					// the list itself must not be null.
					if (pairedSerialNumbers.size() != 0) {
						LSDeviceRecord lsDeviceRecord = DataConverter.toDeviceRecord(record);
						lsDeviceRecord.setPairedDevices(pairedSerialNumbers);
						LSDeviceSessionCallback sessionCallback = client.getSessionCallback();
						if (sessionCallback != null) {
							try {
								sessionCallback.onPairingTableFull(null, lsDeviceRecord);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return result;
	}
		
	@Override
	public void onScanningStopped(DeviceSession session, DeviceRef ref) {
		// The scan flag and companion mode are cleared even when session is null; companion mode
		// stays set when the scan stopped for a pen being connected (onDeviceAttached ends it).
		scanInProgress = false;
		if (companionMode)
		{
			// Companion mode survives only when the session still has a display id, which keeps it
			// on until onDeviceAttached.
			companionMode = (session != null) && (session.getDisplayId() != null);
			PenSession client = getClient("com.belravan.companion");
			if (client != null) {
				LSDeviceSessionCallback sessionCallback = client.getSessionCallback();
				if (sessionCallback != null) {
					try {
						sessionCallback.onScanningStopped(null, null);						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// The session's own client is told separately from the companion notice above.
		if (session == null) {
			Log.e(logTag, "onScanningStopped() - 'deviceSession' was unexpectedly 'null'.");
		}
		else {
			String pkg = session.getPackageName();
			if ((pkg != null) && !pkg.isEmpty()) {
				PenSession client = getClient(pkg);
				if (client != null) {
					LSDeviceSessionCallback sessionCallback = client.getSessionCallback();
					if (sessionCallback != null) {
						try {
							sessionCallback.onScanningStopped(null, null);							
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}		
		}
	}

	@Override
	public void onDeviceAttached(DeviceSession session, DeviceRef ref) {
		// Both the session and its device must be present; otherwise nothing is sent.
		if ((session == null) || (session.getDevice() == null))
		{
			Log.e(logTag, "onOpenedDevice() - deviceSession or activeTransport is null, aborting");
		}
		else
		{
			DeviceRecord deviceRecord = session.getDevice().getPenDevice();
			if (deviceRecord != null) {
				// once we know we have an accessible deviceRecord, we can convert it to an LSDeviceRecord and send callbacks
				final LSDeviceRecord lsDeviceRecord = DataConverter.toDeviceRecord(deviceRecord);							
				String packageName = session.getPackageName();
				if ((packageName != null) && !packageName.isEmpty()) {
						final PenSession client = getClient(packageName);
						if (client != null) {
							// The client is marked closing here; onDeviceDetached clears the mark
							// again.
							client.setClosing(true);
							final LSDeviceSessionCallback sessionCallback = client.getSessionCallback();
							
							// if there is a client, respond to their callback
							if (sessionCallback != null) {		
								// Companion mode is cleared here, so the companion gets
								// onOpenedDevice and the opened event once for this attach.
								if (companionMode)
								{
									// Cleared before the companion is notified, so later attaches
									// do not notify it again unless companion mode is set anew.
									companionMode = false;
									PenSession companionCallback = getClient("com.belravan.companion");
									if ( companionCallback != null)
									{
										LSDeviceSessionCallback companionSessionCallback = companionCallback.getSessionCallback();
										if 	(companionSessionCallback != null)
										{
											try {
												companionSessionCallback.onOpenedDevice(null, null);
												companionSessionCallback.onOpenedDeviceEvent(null, lsDeviceRecord, null);
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}
									}
								}
								// Query the pen for its basic properties and state on the main thread.
								handler.post(
										new Runnable() {
											public void run() {
												if (deviceSession == null) {
													Log.e(logTag, "onOpenedDevice() sdkHandler - 'sdkDeviceSession' was unexpectedly 'null'.");
												}
												else {
													PenCommands pc = new PenCommands();
													BleTransport btx = (BleTransport) deviceSession.getDevice();
													if ((pc != null) && (btx != null)) {
			                                            // Requests name, edition, activation state and
			                                            // token, handedness, volume, full pen info and pen
			                                            // time; their answers arrive in onCommandResponse,
			                                            // where they fill the caches and reach the client's
			                                            // listener.
			                                            pc.getPenParam(PenProperty.PEN_NAME.getName(), btx);
			                                            pc.getPenParam(PenProperty.EDITION_BIT.getName(), btx);
	                                                    pc.getPenParam(PenProperty.PEN_ACTIVATION_STATE.getName(), btx);
	                                                    pc.getPenParam(PenProperty.PEN_ACTIVATION_TOKEN.getName(), btx);
	                                                    pc.getHandshakeStatus(btx);
	                                                    pc.getVolume(btx);
			                                            pc.getAllPenInfo(btx);
	                                                    pc.clearPageDataCache(btx);
	                                                    pc.getPenTime(btx);
	                                                    // The transport is paused once all requests are
	                                                    // issued.
	                                                    btx.pause();
	                                                    Log.i(logTag, "onOpenedDevice() - Send command requests to the pen, asking for pen full name, pen edition, pen info, ...");
													}
													else {
														Log.w(logTag, "onOpenedDevice() - FAILED to send command requests to the pen for basic info, etc. Command?" + (pc != null) + ", transport?" + (btx != null));
													}
												}
											}
										}
								);
								// Notify the client 100 ms after the pen queries above have been queued.
								handler.postDelayed(new Runnable() {
									public void run() {
										try {
											sessionCallback.onOpenedDeviceEvent(null, lsDeviceRecord, null);
										} catch (RemoteException e) {
											Log.e(logTag, "onOpenedDevice() - RemoteException thrown when calling 'onOpenedDeviceEvent()' on 'client'." + e.getMessage());
										}
									}
								}, 100);
							}
						}
					
				}
			}
		}
	}

	@Override
	public void onDeviceDetached(DeviceSession session, DeviceRef ref) {
		// session is dereferenced before any check, so it must not be null here.
		String packageName = session.getPackageName();
		if ((packageName != null) && !packageName.isEmpty()) {
			// tell the companion client about the disconnect, or broadcast it if it has no callback
			if (!packageName.equalsIgnoreCase("com.belravan.companion")) {
				PenSession companionClient = getClient("com.belravan.companion");
				if (companionClient != null) {
					LSDeviceSessionCallback companionSessionCallback = companionClient.getSessionCallback();
					if (companionSessionCallback != null) {
						try {
							companionSessionCallback.onDisconnectedDevice(null, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						// The "com.belravan.sdkservice.PEN_DISCONNECTED" broadcast carries no
						// extras.
						Intent intent = new Intent("com.belravan.sdkservice.PEN_DISCONNECTED");
						try {
							sendBroadcast(intent);
						} catch (RuntimeException e) {
							Log.e(logTag, "onDisconnectedDevice(): RuntimeException thrown on sending the intent", e);
						}
					}
				}
			}
			PenSession client = getClient(packageName);
			if (client != null) {
				// Connected and closing flags are cleared even when the client has no callback.
				client.setConnected(false);
				client.setClosing(false);
				Log.d(logTag, "onDisconnectedDevice() - Informing app ...");
				LSDeviceSessionCallback sessionCallback = client.getSessionCallback();
				if (sessionCallback == null) {
					Log.e(logTag, "onDisconnectedDevice() - No LSDeviceSessionCallback found in 'client' for application with ID '" + packageName + "'.  Unable to notify app.");
				} else {
					try {
						sessionCallback.onDisconnectedDevice(null, null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// reset the pen property caches
					penName = null;
					editionBit = -1;
					activationState = -1;
					activationToken = null;
					leftHanded = false;
					soundOn = true;
				}
			}
		}
	}

	/**
	 * Process command responses from the command processor.
	 *
	 * @param session - the session that received the response.
	 * @param event -  The command response to process.
	 */
	@Override
	public void onCommandResponse(DeviceSession session, Event2 event)
	{
		// Null session or null event ends handling without a log.
		if (session == null) {
			return;
		}
		if (event == null) {
			return;
		}
		
		if (deviceSession == null) {
			Log.e(logTag, "onCommandResponse() - 'sdkDeviceSession' was unexpectedly 'null'.");
			return;
		}

		// The client is chosen by the static session's package name, not by the session argument.
		String appId = deviceSession.getPackageName();
		if ((appId == null) || appId.isEmpty() ) {
			return;
		}
		
		// Only command responses are handled; other event types are ignored.
		if (event instanceof CommandResponseEvent)
		{
			CommandResponseEvent response = (CommandResponseEvent) event;
			String command = response.getCommand();
			String target = response.getTarget();
			int returnCode = response.getReturnCode();

			PenSession client = getClient(appId);
			if (client != null)
			{
				client.getListener();
				LSSessionConnectionDataListener dataListener = client.getDataListener();
				if(dataListener != null)
				{
					// Responses are identified by their command and target fields.
					if ("gdi".equals(command) && "pad".equals(target)) {
						
						// Document Info request handler
						DocumentInfo docInfo = extractDocumentInfoFromResponse(response);
						
						try
						{
							dataListener.onDocumentInfo(docInfo);
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
					}
					else if (returnCode == 0)
					{
						Object object = response.getResultValue();
						
						// fromName can return null for targets such as "key" or "all", which is
						// what lets the later "gpp" and "gpi" cases be reached.
						PenProperty property = PenProperty.fromName(target);
						// Checked before the "key" case, so a "key" target reaches that case only
						// when it is not a PenProperty name.
						if ("gpp".equals(command) && property != null)
						{
	
							applyPenProperty(property, object, dataListener);
						}
						else if ("dcn".equalsIgnoreCase(command))
						{
							// Device connected event!
						}
						else if ("spp".equals(command) && PenProperty.PEN_NAME.equals(property))
						{
							try
							{
								if (pendingPenName != null) 
								{
									penName = pendingPenName;
									pendingPenName = null;
								}
								dataListener.onPenProperty(PenProperty.PEN_NAME.getName(), penName);
							}
							catch (RemoteException e)
							{
								e.printStackTrace();
							}
						}
						else if ("gpp".equals(command) && "key".equals(target))
						{
							PenProperty penProperty = client.getPenProperty();
							Object objectValue = response.getValue("val");
							
							String displayValue = "";
							if (objectValue instanceof String)
								displayValue = (String)objectValue;
							else if (objectValue instanceof Integer)
								displayValue = (objectValue != null) ? ((Integer)(objectValue)).toString() : null;
							else if (objectValue instanceof Long)
								displayValue = (objectValue != null) ? ((Long)(objectValue)).toString() : null;
							else if (objectValue instanceof ByteArrayInputStream)
								displayValue = readStreamToString((ByteArrayInputStream) objectValue);
							else
								displayValue = "ERROR:  Unhandled property type.  " + objectValue.getClass().getName();

							try
							{
								dataListener.onPenProperty(penProperty.getName(), displayValue);
							}
							catch (RemoteException e)
							{
								e.printStackTrace();
							}
						}
                        else if ("cmd".equals(command) && "ghs".equals(target))
                        {
                        	Integer han = (Integer) response.getValue("han");
							if (null != han) 
							{
								leftHanded = (0 == han) ? false : true;
							}
                        }
						else if ("cmd".equals(command) && "shs".equals(target))
						{
                           	if (deviceSession != null) {
                           		new PenCommands().getHandshakeStatus((BleTransport) deviceSession.getDevice());
                           	}

                        }
                        else if ("cmd".equals(command) && "avg".equals(target))
                        {
                        	Integer aen = (Integer) response.getValue("aen");
							if (null != aen)
							{
								soundOn = (0 == aen) ? false : true;
							}
                        }
						else if ("cmd".equals(command) && "avs".equals(target))
						{
                           	if (deviceSession != null) {
                           		new PenCommands().getVolume((BleTransport) deviceSession.getDevice());
                           	}
						}
						else if ("gpi".equals(command) && "all".equals(target))
						{
							LSSessionConnectionDataListener listener = dataListener;
							Integer ret = (Integer) response.getValue("ret");
							Long ser = (Long) response.getValue("ser");
							String dis = null;
							Object displayIdObj  = response.getValue("dis");
							if (null != displayIdObj)
							{
								if (displayIdObj instanceof String)
								{
									dis = (String) displayIdObj;
								}
								else if (displayIdObj instanceof ByteArrayInputStream)
								{
									dis = readStreamToString((ByteArrayInputStream)displayIdObj);
								}
							}
							
							VersionInfo ver = extractVersionInfo(response);
							
							MemoryInfo mem = extractMemoryInfo(response);
							
							BatteryInfo bat = extractBatteryInfo(response);
							
							int ped = extractPedValue(response);
							
							// The cached name is preferred; the device label is used while no name
							// has arrived yet.
							String nam = penName;

							// Fall back to the device label when the pen name is not known yet.
							if ((nam == null) && (session != null) && (session.getDevice() != null)) {
								DeviceRecord deviceRecord = session.getDevice().getPenDevice();
								if (deviceRecord != null) nam = deviceRecord.getLabel();
							}

							PenInfo info = new PenInfo (
										(ret == null) ? 0 : ret, 
										(ser == null) ? 0 : ser, 
										(dis == null) ? "--" : dis, 
										nam, 
										ped,
										ver,
										mem,
										bat);
							
							info.setLeftHanded(leftHanded);
							info.setSoundOn(soundOn);
	
							// The pending flag sends this one PenInfo to appListener and is reset
							// before delivery.
							if (!pendingAppInfo)
							{
								try
								{
									listener.onPenInfo(info);
								}
								catch (RemoteException e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								pendingAppInfo  = false;

								try
								{
									appListener.onPenInfo(info);
								}
								catch (RemoteException e)
								{
									e.printStackTrace();
								}
							}
						}
						else if ("gpt".equals(command))
						{
							Long rtc = (Long) response.getValue("rtc");
							Long rof = (Long) response.getValue("rof");
							Long uof = null;
	                         
							Integer uof_Int = (Integer)response.getValue("uof");
							if (null != uof_Int)
							{
								uof = uof_Int.longValue();
							}
							
							if ( (rtc != null) && (rof != null) && (uof != null) )
							{
								PenTime penTime = new PenTime(
										rtc.longValue(), 
										rof.longValue(), 
										uof.longValue());

								try
								{
									dataListener.onPenTime(penTime);
								}
								catch (RemoteException e)
								{
									Log.e(logTag, "onCommandResponse() - RemoteException thrown.  " + e.getMessage());
									e.printStackTrace();
								}
							}
							else
							{
								Log.e(logTag, "onCommandResponse() - Get Pen Time obtained null value for: " + 
								"KEY_TGPT_RTC_TIME is null = " + Boolean.toString(rtc == null) + " " +
								"KEY_TGPT_RTC_OFFSET is null = " + Boolean.toString(rof == null) + " " +
								"KEY_TGPT_USER_OFFSET is null = " + Boolean.toString(uof == null));
							}
						}
						else if ("esp".equals(command) && "edq".equals(target))
						{
						}
						else if ("gpi".equals(command) && "bat".equals(target))
						{
							// Battery Info
							BatteryInfo batteryInfo = extractBatteryInfo(response);						
	
							try
							{
								dataListener.onBatteryInfo(batteryInfo);
							}
							catch (RemoteException e)
							{
								e.printStackTrace();
							}
						}
						else if ("gdi".equals(command) && ("doc".equals(target) || "gui".equals(target)) )
						{
							// Document Info request handler
							DocumentInfo docInfo = extractDocumentInfoFromResponse(response);						
							
							try
							{
								dataListener.onDocumentInfo(docInfo);
							}
							catch (RemoteException e)
							{
								e.printStackTrace();
							}
						}
						else if ("gdl".equals(command) && "all".equals(target))
						{
							// Document List request handler
							ArrayList<DocumentListItem> documentList = extractDocumentList(response);
							try {
								dataListener.onDocumentList(documentList);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						else if ("cmd".equals(command) && "arc".equals(target))
						{
	
						}
						else if ("cmd".equals(command) && "gac".equals(target))
						{
							Integer aco = (Integer)response.getValue("aco");

							if (aco != null)
							{
								try
								{
									dataListener.onArchiveCounter(aco);
								}
								catch (RemoteException e)
								{
									e.printStackTrace();
								}
							}
						}
						else if ( "cmd".equals(command) && "gat".equals(target) )
						{
							ArrayList<ArchiveInfo> infoList = new ArrayList<ArchiveInfo>();
							if (null != response.getValue("arl"))
							{
								List list = (List) response.getValue("arl");
								for(Object item : list)
								{
									Map map = (Map)item;
									String gui = (String)map.get("gui");
									Integer cop = (Integer)map.get("cop");
									Integer aco = (Integer)map.get("aco");
									Long tim = (Long)map.get("tim");

									if ( (gui != null) && (cop != null) && (aco != null) && (tim != null) )
									{
										ArchiveInfo ai = new ArchiveInfo(gui, cop, aco, tim);
										infoList.add(ai);
									}
								}
							}
							try
							{
								dataListener.onArchiveTable(infoList);
							}
							catch (RemoteException e)
							{
								e.printStackTrace();
							}
						}
					}
					else if (returnCode == -1 && "gpt".equals(command))
					{
						// A return code of -1 can still carry valid pen time values.
						Long rtc = (Long) response.getValue("rtc");
						Long rof = (Long) response.getValue("rof");
						Long uof = null;

						Integer uof_Int = (Integer)response.getValue("uof");
						if (null != uof_Int)
						{
							uof = uof_Int.longValue();
						}

						if ( (rtc != null) && (rof != null) && (uof != null) )
						{
							PenTime penTime = new PenTime(
									rtc.longValue(), 
									rof.longValue(), 
									uof.longValue());

							try
							{
								dataListener.onPenTime(penTime);
							}
							catch (RemoteException e)
							{
								Log.e(logTag, "onCommandResponse() - RemoteException thrown.  " + e.getMessage());
								e.printStackTrace();
							}
						}
						else
						{
							Log.e(logTag, "onCommandResponse() - Get Pen Time obtained null value for: " + 
							"KEY_TGPT_RTC_TIME is null = " + Boolean.toString(rtc == null) + " " +
							"KEY_TGPT_RTC_OFFSET is null = " + Boolean.toString(rof == null) + " " +
							"KEY_TGPT_USER_OFFSET is null = " + Boolean.toString(uof == null));
						}
					}
					else
					{
						Log.e(logTag, "onCommandResponse() - Non-zero return code recieved:  [" + returnCode + "]  Unhandled command:  '" + command + "', with sub-command:  '" + target + "'."); 
					}
				}
			}
		}
	}
	

	/*
	 *   S E R V I C E   L I F E C Y C L E   C A L L B A C K S
	 */
	

	@Override
	public IBinder onBind(Intent intent)
	{
		// The bind intent must carry extras; the first bind's app id and token create the shared
		// session, and later binds reuse it even for a different app id.
		Bundle extras = intent.getExtras();
		String appId = extras.getString("appId");
		byte[] authToken = extras.getByteArray("authToken");
		
		// if we don't yet have a deviceSession, we need to make one.
		if (deviceSession == null)
		{
			deviceSession = new DeviceSession(this, authToken, appId);
		}
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The random generator is created here.
		secureRandom = new SecureRandom();
		
		// add an internal client for the companion app
		byte[] dummyAuthToken = new byte[1];
		// The companion client is registered up front with a one-byte token, so routing can find
		// it once it sets a callback.
		PenSession initialApp = new PenSession("com.belravan.companion", "com.belravan.companion", dummyAuthToken);
		this.addClient(initialApp);
		// create a new handler so we can pass some things off to the UI thread
		handler = new Handler(Looper.getMainLooper());

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// collect some stats for debug
		androidId = android.provider.Settings.Secure.getString(this
				.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		startTime = System.currentTimeMillis();

	}

	@Override
	public void onDestroy() {
		endTime = System.currentTimeMillis();
		// Duration covers the time from onCreate to onDestroy in milliseconds.
		duration = endTime - startTime;
		
		 
		// Statistics gathered into a JSON object; a failure to add a value is only printed.
		JSONObject json = new JSONObject();
		try {
			json.put("android_id", androidId);
			json.put("email", email);
			json.put("imei", imei);
			json.put("duration", duration);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		

		// The statics are reset here, so a service created again in this process starts fresh.
		deviceRecords.clear();
		clientsById.clear();
		
		notificationManager = null;
		handler = null;

		scanInProgress = false;
		queryInProgress = false;
		// Clearing the static session makes the next onBind in this process create a new one.
		deviceSession = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means the system will not recreate the service after killing it unless
		// new start requests arrive.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) 
	{
		boolean result = false;
		// The unbind intent must carry extras; without an app id nothing is removed and false is
		// returned.
		String appId = intent.getExtras().getString("appId");
		if ( (appId != null) && !appId.isEmpty() )
		{
			removeClient(appId);
	
			// When only the companion, or no client, remains, an active BLE session is reset and
			// the service stops itself.
			if (onlyCompanionConnected())
			{
				if (deviceSession != null)
				{
					if (deviceSession.isBleActive()) {
						deviceSession.reset();
					}
				}
				else
				{
					Log.e(logTag, "onUnbind() - 'sdkDeviceSession' was unexpectedly 'null'.");
				}
	
				//Stop the service if there are no more clients besides the companion
				stopSelf();
			}
			// Returns the base class result, which by default is false.
			result = super.onUnbind(intent);
		}		
		return result;
	}
	
	public boolean onlyCompanionConnected()
	{
		// True for an empty table or a single entry named "com.belravan.companion", e.g.
		// {companion} gives true and {companion, another app} gives false.
		int size = clientsById.size();
		if (size == 0) return true;		//no clients still connected
		else if (size == 1)				//Only one client still connected
		{
			String clientName;
			PenSession client;

			for(String key : clientsById.keySet())
			{
				client = getClient(key);
				if (client != null)
				{ 
					clientName = client.getName();
					if ((clientName != null) && clientName.equals("com.belravan.companion")) return true;
				}
			}
		}
		return false;
	}
}
