package com.belravan.android.sdk.app.onboarding;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belravan.android.sdk.app.PenLinkActivity;
import com.belravan.android.sdk.app.analytics.LsCaeMessage;
import com.belravan.android.sdk.app.analytics.LsCaeParameter;
import com.belravan.android.sdk.service.R;

import org.json.JSONObject;

/**
 * Welcome fragment shown in place of WelcomeFragment on a second "continue" press.
 */
public class WelcomeNotConnectedFragment extends Fragment {

	private final static String TAG = WelcomeNotConnectedFragment.class.getSimpleName();

	/**
	 * Returns a new instance of this fragment.
	 * 
	 * @return a new fragment
	 */
	public static WelcomeNotConnectedFragment newInstance() {
		return new WelcomeNotConnectedFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = inflater.inflate(R.layout.welcome_not_connected, container, false);

		Activity activity = getActivity();
		if (activity != null) {
			activity.setTitle(R.string.title_welcome);
		}

		Button continueButton = (Button) v.findViewById(R.id.continue_button);
		// Unlike WelcomeFragment, there is no counter here, so every press logs and opens the pen
		// scan screen.
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Log the "Continue" button.
				try {
					// The panel value OOBE2 sets events from this screen apart from the OOBE1
					// events sent by WelcomeFragment.
					PenLinkActivity activity = (PenLinkActivity) getActivity();
					JSONObject params = new JSONObject();
					params.put(LsCaeParameter.kLSCAE_OOBE_Prop_Panel.getName(),
							LsCaeParameter.kLSCAE_OOBE_Prop_Panel_OOBE2.getName());
					activity.sendCaeMessage(LsCaeMessage.kLSCAE_OOBE_ScanForPens, params);
				} catch (Exception e) {
				}

				((PenLinkActivity) getActivity()).showScanPenScreen();
			}
		});

		Button noPenButton = (Button) v.findViewById(R.id.no_pen_button);
		noPenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Log the "continue without pen" button.
				try {
					PenLinkActivity activity = (PenLinkActivity) getActivity();
					JSONObject params = new JSONObject();
					params.put(LsCaeParameter.kLSCAE_OOBE_Prop_Panel.getName(),
							LsCaeParameter.kLSCAE_OOBE_Prop_Panel_OOBE2.getName());
					activity.sendCaeMessage(LsCaeMessage.kLSCAE_OOBE_ContinueWithoutPen, params);
				} catch (Exception e) {
				}

				// This is the case where the user chooses to NOT connect a pen.
				// Remove the "welcome" screen so that we don't show it again.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).edit();
				// This is the same preference key WelcomeFragment writes, so dismissing from
				// either screen sets one shared flag.
				editor.putBoolean("welcome-dismissed", true);
				editor.apply();
				FragmentManager fragMan = getFragmentManager();
				// The transaction is begun before the lookup, and commit() is called on it even when no
				// fragment carries the tag.
				FragmentTransaction fragTrans = fragMan.beginTransaction();
				// This looks up the tag that WelcomeFragment assigns when it shows this screen.
				if (fragMan.findFragmentByTag("WelcomeNotConnectedFragment") != null)
					fragTrans.remove(fragMan.findFragmentByTag("WelcomeNotConnectedFragment"));
				fragTrans.commit();
				// Show the App Intro fragment.
				AppIntroFragment appIntro = AppIntroFragment.newInstance();
				// A second, separate transaction shows AppIntroFragment; only the variable is
				// reused.
				fragTrans = fragMan.beginTransaction();
				fragTrans.add(R.id.main_frame, appIntro, "AppIntroFragment");
				fragTrans.show(appIntro);
				fragTrans.commit();
			}
		});

		return v;
	}

	@Override
	public void onPause() {
		PenLinkActivity activity = (PenLinkActivity) getActivity();
		// The flag is cleared before super.onPause(), and onResume sets it again after
		// super.onResume().
		activity.setReqRegistrationShown(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		PenLinkActivity activity = (PenLinkActivity) getActivity();
		activity.setReqRegistrationShown(true);
	}

}
