package com.belravan.android.sdk.app.onboarding;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.belravan.android.sdk.app.PenLinkActivity;
import com.belravan.android.sdk.app.analytics.LsCaeMessage;
import com.belravan.android.sdk.app.analytics.LsCaeParameter;
import com.belravan.android.sdk.service.R;

import org.json.JSONObject;

/**
 * The fragment that shows the content that welcomes the user to the App.
 * When the user selects "continue" a second time, we display the
 * WelcomeNotConnectedFragment.
 */
public class WelcomeFragment extends Fragment {

   /**
    * The tag is unused in this class. continueClicks below belongs to each instance, so it starts
    * at zero whenever a new WelcomeFragment is created. Only the values 0 and 1 ever occur.
    */
   private static final String TAG = WelcomeFragment.class.getSimpleName();
   //counter to keep track of the number of times 'Continue' opened the pen scan screen
   private int continueClicks = 0;

   /**
    * Returns a new instance of this fragment.
    */
   public static WelcomeFragment newInstance() {
	  return new WelcomeFragment();
   }

   /**
    * Removes the Welcome fragment and shows the WelcomeNotConnectedFragment
    * in its place.
    */
   private void showNotConnectedFragment() {

	  // Log the "continue" button.
	  try {
		 // This try block swallows every exception, including a failed cast or a null activity. A
		 // failure to log never stops the screen change that follows.
		 PenLinkActivity activity = (PenLinkActivity) getActivity();
		 JSONObject params = new JSONObject();
		 params.put(LsCaeParameter.kLSCAE_OOBE_Prop_Panel.getName(), LsCaeParameter.kLSCAE_OOBE_Prop_Panel_OOBE1.getName());
		 activity.sendCaeMessage(LsCaeMessage.kLSCAE_OOBE_ContinueNoConnection, params);
	  }
	  catch (Exception e) { }

	  FragmentManager fm = getFragmentManager();
	  // This lookup uses the tag "welcomeFragment", which this class never assigns itself. When no
	  // fragment carries that tag, the first transaction is skipped and only the second one runs.
	  android.support.v4.app.Fragment welcome = fm.findFragmentByTag("welcomeFragment");
	  if (welcome != null) {
		 FragmentTransaction ftrans = fm.beginTransaction();
		 ftrans.remove(welcome);
		 ftrans.commit();
	  }
	  // A fresh instance is created on each call. It is added under the tag
	  // "WelcomeNotConnectedFragment", the same tag that fragment's own no-pen handler looks up.
	  WelcomeNotConnectedFragment notConnected = WelcomeNotConnectedFragment.newInstance();
	  FragmentTransaction fth = fm.beginTransaction();
	  // place the fragment in the main frame and show it
	  fth.add(R.id.main_frame, notConnected, "WelcomeNotConnectedFragment");
	  fth.show(notConnected);
	  fth.commit();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

	  View v = inflater.inflate(R.layout.welcome, container, false);

	  Activity activity = getActivity();
	  if (activity != null) {
		 activity.setTitle(R.string.title_welcome);
	  }

	  // The first press logs ScanForPens, opens the pen scan screen and bumps the counter. Every
	  // later press on this same instance logs ScanForPens again and then shows the not-connected
	  // screen.
	  Button continueButton = (Button) v.findViewById(R.id.continue_button);
	  continueButton.setOnClickListener(new View.OnClickListener() {

		 @Override
		 public void onClick(View view) {

			// Log the "continue" button.
			try {
			   PenLinkActivity activity = (PenLinkActivity) getActivity();
			   JSONObject params = new JSONObject();
			   params.put(LsCaeParameter.kLSCAE_OOBE_Prop_Panel.getName(), LsCaeParameter.kLSCAE_OOBE_Prop_Panel_OOBE1.getName());
			   activity.sendCaeMessage(LsCaeMessage.kLSCAE_OOBE_ScanForPens, params);
			}
			catch (Exception e) { }

			//if this is 2nd time continue button, we show the welcome view with 'not connected' message
			if ( continueClicks > 0 ) {
			   showNotConnectedFragment();
			} else {
			   // Show the pen scan screen
			   ((PenLinkActivity) getActivity()).showScanPenScreen();

			   // The counter is incremented only on the scan path, so it never goes past 1.
			   continueClicks++;
			}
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
			   params.put(LsCaeParameter.kLSCAE_OOBE_Prop_Panel.getName(), LsCaeParameter.kLSCAE_OOBE_Prop_Panel_OOBE1.getName());
			   activity.sendCaeMessage(LsCaeMessage.kLSCAE_OOBE_ContinueWithoutPen, params);
			}
			catch (Exception e) { }

			// This is the case where the user chooses to NOT connect a pen.  
			// Remove the "welcome" screen so that we don't show it again.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).edit();
			// The flag is stored before any transaction. apply() updates the in-memory preferences
			// at once and writes to disk later, so a read right after this already sees true.
			editor.putBoolean("welcome-dismissed", true);
			editor.apply();

			// Remove the Welcome fragment (via a FragmentTransaction).
			FragmentManager fragMan = getFragmentManager();
			// This uses the same "welcomeFragment" tag lookup as showNotConnectedFragment; nothing
			// is done with it when the result is null.
			android.support.v4.app.Fragment welcome = fragMan.findFragmentByTag("welcomeFragment");
			if (welcome != null) {
			   FragmentTransaction fragTrans = fragMan.beginTransaction();
			   fragTrans.remove(welcome);
			   fragTrans.commit();
			}
			// Show the App Intro fragment.
			AppIntroFragment appIntro = AppIntroFragment.newInstance();
			FragmentTransaction fragTran = fragMan.beginTransaction();
			fragTran.add(R.id.main_frame, appIntro, "AppIntroFragment");
			fragTran.show(appIntro);
			fragTran.commit();
		 }
	  });

	  return v;
   }
   @Override
   public void onPause() {
	  // This pairs with onResume: the flag is false while paused and true while this screen is
	  // resumed. The cast assumes the host is always a PenLinkActivity.
	  PenLinkActivity activity = (PenLinkActivity) getActivity();
	  activity.setReqRegistrationShown(false);
	  super.onPause();
   }

   @Override
   public void onResume() {
	  super.onResume();
	  PenLinkActivity activity = (PenLinkActivity) getActivity();
	  activity.setReqRegistrationShown(true);
	  // This assumes pen_image in the welcome layout holds an AnimationDrawable. The animation is
	  // started again on every resume.
	  AnimationDrawable penDrawable = (AnimationDrawable) ((ImageView) getView().findViewById(R.id.pen_image)).getDrawable();
	  penDrawable.start();
   }

}
