/*
 * Intro step of onboarding. Its continue button swaps this screen for LSPlusInstallFragment in
 * main_frame, and while the screen is resumed it reports the welcome as dismissed to the host,
 * which must be a PenLinkActivity.
 */
package com.belravan.android.sdk.app.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belravan.android.sdk.app.PenLinkActivity;
import com.belravan.android.sdk.service.R;

public class AppIntroFragment extends Fragment {
	
	private static final String TAG = AppIntroFragment.class.getSimpleName();

	public static AppIntroFragment newInstance() {
        return new AppIntroFragment();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.app_intro, container, false);

        // Setup controls
        Button button = (Button) view.findViewById(R.id.continue_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
				// Lookup is by tag, so this fragment is removed only if the host added it as
				// "AppIntroFragment"; otherwise an empty transaction is committed.
				if (fm.findFragmentByTag("AppIntroFragment") != null) {
					ft.remove(fm.findFragmentByTag("AppIntroFragment"));
				}
				ft.commit();
				
				// A committed transaction can't be reused, so a new one is begun. The tag given
				// here is the one LSPlusInstallFragment.advance later looks up to remove itself.
				ft = fm.beginTransaction();
				final Fragment fragment = LSPlusInstallFragment.newInstance();
				ft.add(R.id.main_frame, fragment, "LSPlusInstallFragment");
				ft.show(fragment);
				ft.commit();
            }
        });
        
        return view;
    }


    /**
     * Here and in onResume the host is cast to PenLinkActivity without a check, so any other host
     * makes these calls throw ClassCastException.
     */
    @Override
    public void onPause() {
    	((PenLinkActivity)getActivity()).setWelcomeDismissed(false);
        super.onPause();
    }
    
    @Override
	public void onResume() {
		super.onResume();
		((PenLinkActivity)getActivity()).setWelcomeDismissed(true);
	}

}
