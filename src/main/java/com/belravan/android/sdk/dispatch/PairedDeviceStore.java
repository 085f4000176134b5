package com.belravan.android.sdk.dispatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.belravan.android.sdk.bleconnectivity.ByteUtils;
import com.belravan.android.sdk.device.DeviceRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Pairings persist in SharedPreferences as a string set of "displayId;;label;;key" entries.
 * Pending entries are kept in memory only.
 */
public class PairedDeviceStore {
	private static final String TAG = PairedDeviceStore.class.getSimpleName();
	
	private static final String DEVICES = "Devices";
	/**
	 * StringTokenizer treats each ';' as a separate delimiter and merges runs, so an empty field
	 * or a ';' inside a field shifts the later fields; the address and key of a pairing are read
	 * by splitting on ";;" itself, so an empty label keeps its place.
	 */
	private static final String SEMI = ";;";
	private static final String KEY_VALUE_PAIR = "LSSmartpensPairedInfo";

	private static PairedDeviceStore instance = null;
	
	private List<String> pending = new ArrayList<String>(4);
	private boolean active = false;

	public static PairedDeviceStore getInstance() {
		if (instance==null) {
			instance = new PairedDeviceStore();
		}
		
		return instance;
	}

	private PairedDeviceStore() {
	}
	
	public Set<String> getDevices(Context context) {
		Set<String> value = null;
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(KEY_VALUE_PAIR, 0);
			if (prefs != null) {
				// Returns the set as stored, or null. Android requires this set not be modified;
				// callers here only read it.
				value = prefs.getStringSet(DEVICES, null);
				if (value != null && value.size() > 0) {
				}
			}			
		}
		
		return value;
	}
	
	private boolean replaceDeviceEntry(Context context, String display, String newValue) {
		boolean isReplaced = false;
		
		SharedPreferences prefs = context.getSharedPreferences(KEY_VALUE_PAIR, 0);
		Set<String> devices = prefs.getStringSet(DEVICES, null);
		if (devices != null) {
			// A new set is built because the stored set must not be edited in place.
			Set<String> newset = new HashSet<String>(devices.size());
			
			boolean found = false;
			for (String entry: devices) {
				// display is compared case-insensitively against whole entries, not just names.
				if (entry.equalsIgnoreCase(display)) {
					found = true;
					newset.add(newValue);
				}
				else {
					newset.add(entry);
				}
			}
			
			if (found) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putStringSet(DEVICES, newset.size() > 0 ? newset : null);
				// commit writes synchronously before returning.
				editor.commit();
				isReplaced = true;
			}				
		}
		
		return isReplaced;
	}
	
	public String parseDeviceName(String entry) {
		String value = null;
		if (entry != null) {
			StringTokenizer tok = new StringTokenizer(entry, SEMI);
			if (tok.countTokens() > 0)
				value = tok.nextToken();
		}
		
		return value;		
	}
	
	/**
	 * With one field this returns that field, so "" gives "".
	 */
	public String parseAddress(String entry) {
		String value = null;
		if (entry != null) {
			String[] fields = entry.split(SEMI, -1);
			value = fields[(fields.length > 1) ? 1 : 0];
		}
		
		return value;
	}

	public String parseKey(String entry) {
		String value = null;
		if (entry != null) {
			String[] fields = entry.split(SEMI, -1);
			// Returns null when fewer than three fields exist. Fields after the third are ignored.
			if (fields.length > 2) {
				value = fields[2];
			}
		}
		
		return value;
	}

	private void savePairing(Context context, DeviceRecord penDevice, String key) {
		SharedPreferences prefs = context.getSharedPreferences(KEY_VALUE_PAIR, 0);

		// For example, displayId "P1", label "L1" and key "k" give "P1;;L1;;k".
		String entry = penDevice.getDisplayId()+SEMI+penDevice.getLabel()+SEMI+key;
		Set<String> storedEntries = prefs.getStringSet(DEVICES, null);
		Set<String> entries = null;
		if (storedEntries != null && storedEntries.size() > 0) {
			entries = new HashSet<String>(storedEntries.size()+1);
			for (String source : storedEntries) {
				// Drops any older entry with the same display id and key, ignoring case, so each
				// such pair keeps one entry whatever its stored label.
				if (penDevice.getDisplayId().equalsIgnoreCase(parseDeviceName(source)) && key.equalsIgnoreCase(parseKey(source))) {
					continue;
				}
				entries.add(source);
			}
		}
		else {
			entries = new HashSet<String>(1);
		}

		entries.add(entry);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet(DEVICES, entries);
		editor.commit();
	}
	
	/** Save this pairing information for this pen
		@param context the Android context
		@param penDevice the pen device information
		@param key The package name requesting the pairing
	**/
	public void pairDevice(Context context, DeviceRecord penDevice, String key) {
		savePairing(context, penDevice, key);
		// Every pairing is also stored under the utility package key, unless it already is that
		// key, ignoring case.
		if (!key.equalsIgnoreCase("com.belravan.smartpenutility")) {
			savePairing(context, penDevice, "com.belravan.smartpenutility");
		}
	}

	public void onReset() {
		
	}
	
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Look for name and key of pen in a list of pairings, and update
	 *    the stored address if it differs from the pen's current one
	 * @param penDevice the pen device information
	 * @return true if a pairing was found
	 */
	public boolean updateAddressIfChanged(Context context, DeviceRecord penDevice, String key) {
    	String deviceName = null;
    	String deviceAddress = null;
    	boolean pairingFound = false;

    	Set<String> devices = getDevices(context);
		if (devices != null && devices.size() > 0) {
			for (String entry : devices) {
				deviceName = parseDeviceName(entry);
				// When several entries match, the last one iterated wins, and HashSet order is
				// unspecified.
				if (penDevice.getDisplayId().equalsIgnoreCase(deviceName) && key.equalsIgnoreCase(parseKey(entry))) {
					deviceAddress = parseAddress(entry);
					pairingFound = true;
				}
			}
		}
        
        // A rewrite happens only when a stored label exists, is non-empty, differs from the pen's
        // current label, and the current label is non-empty.
        if (pairingFound && deviceAddress != null && !deviceAddress.isEmpty()) {
	        if (!penDevice.getLabel().equals(deviceAddress)) {
	            if (penDevice.getLabel().length() > 0) {
	            	updateDeviceAddress(context, deviceAddress, penDevice.getLabel());
	            }
	        }
        }
        
        return pairingFound;
	}
	
	/**
	 * Find the entry with the matching addresses and replace the new address
	 * @param context the Android context
	 * @param oldAddress address currently stored
	 * @param newAddress address to store instead
	 * @return true if an entry was replaced
	 */
	public boolean updateDeviceAddress(Context context, String oldAddress, String newAddress) {
		boolean isUpdated = false;

		String addr = null;
		Set<String> devices = getDevices(context);
		if (devices != null && devices.size() > 0) {
			for (String entry : devices) {
				addr = parseAddress(entry);
				// Every entry with the old label is rewritten, under any key. isUpdated reflects
				// only the last match.
				if (oldAddress.equalsIgnoreCase(addr)) {
					String key = parseKey(entry);
					StringBuilder replacementBuffer = new StringBuilder();					
					replacementBuffer.append(parseDeviceName(entry));
					replacementBuffer.append(SEMI);
					replacementBuffer.append(newAddress);
					replacementBuffer.append(SEMI);
					replacementBuffer.append(key);
					isUpdated = replaceDeviceEntry(context, entry, replacementBuffer.toString());
				}
			}
		}
		
		return isUpdated;		
	}

	public void removeDevice(Context context, DeviceRecord device, String key) {
		SharedPreferences prefs = context.getSharedPreferences(KEY_VALUE_PAIR, 0);
		
		String candidate = null;
		Set<String> devices = prefs.getStringSet(DEVICES, null);
		if (devices != null) {			
			Set<String> newset = new HashSet<String>(devices.size());
			for (String entry : devices) {
				candidate = entry;
				// Matching is by case-sensitive prefix with key ignored, so a display id that
				// starts with this one is removed as well.
				if (!candidate.startsWith(device.getDisplayId())) {
					newset.add(candidate);
				}
			}
			// Writes only when something was removed. Passing null to putStringSet removes the key
			// when the set ends up empty.
			if (devices.size() != newset.size()) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putStringSet(DEVICES, newset.size() > 0 ? newset : null);
				editor.commit();
			}
		}
		
	}

	public String getDeviceModel()
	{ 
	  // Return model name and serial number of android
	  return android.os.Build.MODEL + " " + android.os.Build.SERIAL; 
	}

	/**
	 * Stored as "name;;rc;;addr;;now". Null arguments append as the text "null". Always returns
	 * false.
	 */
	public boolean addPending(String addr, Integer rc, String deviceName, Long now) {
		StringBuilder sb = new StringBuilder();
		sb.append(deviceName);
		sb.append(SEMI);
		sb.append(rc);
		sb.append(SEMI);
		sb.append(addr);
		sb.append(SEMI);
		sb.append(now);
		pending.add(sb.toString());
		
		return false;
	}
	
	public List<String> getPending() {
		return pending;
	}

	/**
	 * pending.get throws IndexOutOfBoundsException for an index outside the list.
	 */
	public String getPendingName(int index) {
		if (pending.get(index) != null) {
			StringTokenizer tok = new StringTokenizer(pending.get(index), SEMI);
			int count = tok.countTokens();
			if (count > 0) {
				return tok.nextToken();
			}
		}
		
		return null;
	}
	/**
	 * The third token is the addr given to addPending, passed to ByteUtils.fromHexString.
	 */
	public byte[] getPendingBytes(int index) {
		if (pending.get(index) != null) {
			StringTokenizer tok = new StringTokenizer(pending.get(index), SEMI);
			int count = tok.countTokens();
			if (count > 2) {
				tok.nextToken();
				tok.nextToken();
				return ByteUtils.fromHexString(tok.nextToken());
			}
		}
		
		return null;
	}

	public void clearPending() {
		pending.clear();
	}

}
