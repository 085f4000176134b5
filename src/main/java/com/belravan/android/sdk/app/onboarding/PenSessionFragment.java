package com.belravan.android.sdk.app.onboarding;

import android.support.v4.app.Fragment;

/**
 * A screen that works with the open pen session. While one fills main_frame, PenInfoFragment
 * reports the session as ready to its activity.
 */
public class PenSessionFragment extends Fragment {
}
