/*
 * Static Android helpers for permission checks and labels, dotted version comparison, URL query
 * parsing, toasts, and checking whether a package is installed and compatible. Most helpers catch
 * a platform exception, log it where a log line is written, and return a default such as denied, a
 * fallback label or false. isAppCompatible chains a package lookup with compareVersions against a
 * fixed minimum version.
 */
package com.belravan.android.sdk.service.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class Utils {
	private static final String TAG;

	static {
		TAG = Utils.class.getSimpleName();
	}

	public static int checkSelfPermission(final Context context,
			final String permission) {
		// Starting from denied means a NullPointerException thrown inside the support-library
		// check reports the permission as not granted.
		int checkSelfPermission = PackageManager.PERMISSION_DENIED;
		try {
			checkSelfPermission = ActivityCompat.checkSelfPermission(context, permission);
		} catch (NullPointerException ex) {
			Log.e(Utils.TAG,
					"Utils checkSelfPermission: exception inside parent checkSelfPermission", ex);
		}
		return checkSelfPermission;
	}

	/**
	 * Returns -1, 0 or 1, and a null on either side gives -1, even when both are null.
	 */
	public static int compareVersions(final String version, final String otherVersion) {
		int result;
		if (version != null) {
			if (otherVersion != null) {
				final String[] parts = version.split("\\.");
				final String[] otherParts = otherVersion.split("\\.");
				// i stops at the first index where the parts differ; for "1.2.10" and "1.2.9" it
				// stops at 2 and 10 is compared with 9 as numbers, giving 1.
				int i = 0;
				while (i < parts.length) {
					if (i >= otherParts.length) {
						break;
					}
					// Parts are matched as strings, so "1.02" and "1.2" differ here but then
					// compare as equal numbers (0); a non-numeric part throws
					// NumberFormatException.
					if (!parts[i].equals(otherParts[i])) {
						break;
					}
					++i;
				}
				if (i < parts.length && i < otherParts.length) {
					result = Integer.signum(Integer.valueOf(parts[i]).compareTo(Integer.valueOf(otherParts[i])));
				} else {
					// When one version is a prefix of the other, the longer one is greater: "1.0"
					// against "1.0.0" gives -1.
					result = Integer.signum(parts.length - otherParts.length);
				}
			} else {
				result = -1;
			}
		} else {
			result = -1;
		}
		return result;
	}

	public static CharSequence getPermissionLabel(final Context context,
			final String permission, final String... fallback) {
		try {
			final PackageManager packageManager = context.getPackageManager();
			// The permission is resolved to its group and the group's label is loaded; the
			// fallback is used only on NameNotFoundException.
			return packageManager
					.getPermissionGroupInfo(packageManager.getPermissionInfo(permission, 0).group, 0)
					.loadLabel(packageManager);
		} catch (PackageManager.NameNotFoundException ex) {
			CharSequence charSequence;
			// Only the first fallback is used, and an empty string is returned when none is given.
			if (fallback.length > 0) {
				charSequence = fallback[0];
			} else {
				charSequence = "";
			}
			return charSequence;
		}
	}

	public static Map<String, String> parseQuery(final String query)
			throws UnsupportedEncodingException {
		final HashMap<String, String> hashMap = new HashMap<String, String>();
		// For "a=1&b&c=x%20y" the map is a→"1", b→"", c→"x y"; any text after a second '=' is
		// dropped, a later duplicate key overwrites an earlier one, and a null query throws.
		for (final String pair : query.split("&")) {
			final String[] keyValue = pair.split("=");
			final String key = URLDecoder.decode(keyValue[0], "UTF-8");
			String value = "";
			if (keyValue.length > 1) {
				value = URLDecoder.decode(keyValue[1], "UTF-8");
			}
			hashMap.put(key, value);
		}
		return hashMap;
	}

	public static void showToast(final Context context,
			final CharSequence charSequence) {
		showToast(context, charSequence, Toast.LENGTH_SHORT);
	}

	private static void showToast(final Context context, final CharSequence text, final int duration) {
		try {
			// A RuntimeException, for example from calling on a thread without a Looper, is logged
			// instead of thrown.
			Toast.makeText(context, text, duration).show();
		} catch (RuntimeException ex) {
			Log.e(Utils.TAG,
					"toast: RuntimeException on attempt to display text", ex);
		}
	}

	public static boolean isAppInstalled(String packageName, Context context) {
		boolean installed = true;
		PackageManager pm = context.getPackageManager();
		try {
			// Only whether the lookup succeeds matters, so the returned PackageInfo is discarded;
			// a missing package and a PackageManager RuntimeException both give false.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException exc) {
			installed = false;
		} catch (RuntimeException runtimeException) {
			Log.e(Utils.TAG, "isAppInstalled - PackageManager crash with the following message: " + runtimeException.getMessage());
			installed = false;
		}
		return installed;
	}

	public static void showNotice(final Context context,
			final CharSequence charSequence) {
		showNotice(context, charSequence, 0);
	}

	private static void showNotice(final Context context, final CharSequence text, final int duration) {
	}

	public static boolean isAppCompatible(String packageName, Context context) {
		boolean compatible = false;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			// A null versionName makes compareVersions return -1, so the package counts as
			// incompatible.
			String versionName = info.versionName;
			// Check against required minimun version
			String minVersion = "1.0.5";
			int result = Utils.compareVersions(versionName, minVersion);
			// A result of 0 or 1 counts as compatible: "1.0.5" and "1.1" pass, "1.0.4" fails, and
			// a missing package leaves false.
			compatible = result < 0 ? false : true;
		} catch (PackageManager.NameNotFoundException exc) {

		} catch (RuntimeException runtimeException) {
			Log.e(Utils.TAG,"isInstalledAppCompatible - PackageManager crash with the following message: " + runtimeException.getMessage());
		}
		return compatible;
	}

}
