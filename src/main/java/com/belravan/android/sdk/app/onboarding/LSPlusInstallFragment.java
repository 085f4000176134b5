/*
 * Onboarding step that prompts the user to install the companion app. The install button logs an
 * analytics event and opens the package's Play Store page. Skip, or finding the package installed
 * on any resume, calls advance, which removes this fragment by tag and has the host show its main
 * fragment. The host must be a PenLinkActivity.
 */
package com.belravan.android.sdk.app.onboarding;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belravan.android.sdk.app.PenLinkActivity;
import com.belravan.android.sdk.app.analytics.LsCaeMessage;
import com.belravan.android.sdk.app.analytics.LsCaeParameter;
import com.belravan.android.sdk.service.R;

import org.json.JSONObject;

public class LSPlusInstallFragment extends Fragment {

	private static final String TAG = LSPlusInstallFragment.class.getSimpleName();

	public static LSPlusInstallFragment newInstance() {
        return new LSPlusInstallFragment();
    }
	
	/**
	 * Installed means getPackageInfo returned without throwing. A missing package, or any
	 * RuntimeException from the package manager (which is logged), gives false.
	 */
	private static boolean isAppInstalled(String packageName, Context context) {
		boolean installed = false;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		} catch (RuntimeException e) {
			Log.e(TAG, "isAppInstalled - PackageManager crash with the following message: " + e.getMessage());
			installed = false;
		}

		return installed;
	}

	/**
	 * Relies on AppIntroFragment having added this screen as "LSPlusInstallFragment". commit only
	 * schedules the removal, so showMainFragment runs before the removal is carried out.
	 */
	private void advance() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (fm.findFragmentByTag("LSPlusInstallFragment") != null) {
			ft.remove(fm.findFragmentByTag("LSPlusInstallFragment"));
		}
		ft.commit();

		((PenLinkActivity)getActivity()).showMainFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.ls_plus_install, container, false);

		// Setup controls
		Button installButton = (Button) view.findViewById(R.id.continue_button);
		installButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                PenLinkActivity activity = (PenLinkActivity)getActivity();
                // Any failure while building or logging the event is swallowed, so analytics never
                // stops the store from opening. The event marks the request as coming from
                // onboarding.
                try {
                    JSONObject eventInfo = new JSONObject();
                    eventInfo.put(LsCaeParameter.kLSCAE_From_OOBE.getKey(), true);
                    activity.logEvent(LsCaeMessage.kLSCAE_LSLink_Get_LSPlus, eventInfo);
                } catch (Exception e) {
                    // we ignore JSON exception
                }
            	if ("".length() > 0) {
            		try {
						startActivity(new Intent(Intent.ACTION_VIEW,
								   Uri.parse("")));
					} catch (Exception e) {
                        Log.e(TAG, "Error: openRedirect");
						e.printStackTrace();
					}
            	}
            	else {
					String packageName = "com.belravan.companion";
					if ("".length() > 0)
						packageName = "";
            		// The market URI opens the Play Store app. If no activity handles it, the web
            		// store page for the same package is opened instead.
            		try {
						startActivity(new Intent(Intent.ACTION_VIEW,
							   Uri.parse("market://details?id=" + packageName)));
            		}
            		catch (ActivityNotFoundException anfe) {
            			startActivity(new Intent(Intent.ACTION_VIEW,
		                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            		} catch (Exception e) {
						Log.e(TAG, "Error: openAppStore");
						e.printStackTrace();
					}
            	}
			}
		});
		
		Button skipButton = (Button) view.findViewById(R.id.skip_button);
		skipButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
 
				advance();
				
			}
		});
		return view;
	}
	
	@Override
    public void onPause() {
    	// Clears the flag that onResume sets, in the same way as AppIntroFragment.
    	PenLinkActivity activity = (PenLinkActivity)getActivity();
    	if (activity != null)
    		activity.setWelcomeDismissed(false);
        super.onPause();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		PenLinkActivity activity = (PenLinkActivity)getActivity();
		if (activity != null) {
			activity.setWelcomeDismissed(true);
			// Checked on every resume, so coming back from the store after installing the
			// companion package moves onboarding on without a tap.
			if (isAppInstalled("com.belravan.companion", activity.getBaseContext())) {
				advance();
			}
		}
	}

}
