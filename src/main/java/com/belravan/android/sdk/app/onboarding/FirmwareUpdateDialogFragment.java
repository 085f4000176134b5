/*
 * Modal dialog that offers a firmware upload to the pen and follows it through SdkApi calls.
 * newInstance stores the versions and the required flag as arguments. onCreate reads them and
 * keeps the host window's screen on until onDestroy, and onCreateView wires the buttons and caches
 * the three labels that the show methods update. The continue button calls showPreparing and then
 * starts the upload. The show methods move the installing and installComplete flags, which choose
 * what the cancel button does, and showError or showInstalled swap in a final close handler
 * through setupCancelButton.
 */
package com.belravan.android.sdk.app.onboarding;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belravan.android.sdk.app.PenBaseActivity;
import com.belravan.android.sdk.app.PenLinkActivity;
import com.belravan.android.sdk.service.R;
import com.belravan.android.sdkservice.SdkApi;

public class FirmwareUpdateDialogFragment extends DialogFragment {
    private static final String TAG = FirmwareUpdateDialogFragment.class.getSimpleName();
    /**
     * Set from outside after creation. Every call through it is skipped while it is still null,
     * which leaves the label changes as the only effect.
     */
    public SdkApi smartpenApi;
    private String penFwVersion;
    private String appFwVersion;

    /**
     * Argument keys shared by newInstance and onCreate; both sides must use the same strings for
     * the values to come back after the fragment is recreated.
     */
    private static final String kPENFWVERSION = "penFWVersion";
    private static final String kAPPFWVERSION = "appFWVersion";
    private static final String kREQUIRED = "required";
    /**
     * When true, the cancel button is hidden at creation and never given the abort label, so the
     * user has no cancel button until showError or showInstalled makes it visible again.
     */
    private boolean required = false;

    /**
     * Cached in onCreateView. showProgress, showInstallWait and the other label-touching show
     * methods dereference them without a check, so they must be called only after the view exists.
     */
    private TextView overallLabel;
    private TextView fileLabel;
    private TextView statusLabel;
    /**
     * installing is true from showPreparing until an abort, showError or showInstalled.
     * installComplete is set only by showError and is never cleared.
     */
    private boolean installing = false;
    private boolean installComplete = false;
    /**
     * Set true by showInstalled one main-loop turn later, and reset when the final close handler
     * runs.
     */
    private boolean updateReady = false;

    /**
     * Held between onAttach and onDetach.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static FirmwareUpdateDialogFragment newInstance(boolean required, String penFwVersion, String appFwVersion) {
        FirmwareUpdateDialogFragment fragment = new FirmwareUpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString(kPENFWVERSION, penFwVersion);
        // appFwVersion must not be null, because onCreate calls replace on it unconditionally.
        args.putString(kAPPFWVERSION, appFwVersion);
        args.putBoolean(kREQUIRED, required);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Puts the dialog in its final state: continue is hidden and cancel gets a new handler that
     * replaces the one from onCreateView. In simulated mode, closing finishes the activity after one
     * second; otherwise it only dismisses.
     */
    private void setupCancelButton(View view) {
        final Button contBtn = (Button) view.findViewById(R.id.fwu_btn_cont);
        contBtn.setVisibility(View.INVISIBLE);

        // Read once here and captured by the handler, so a later change of simulated mode does not
        // affect this button.
        final boolean simulated = PenBaseActivity.isSimulated();
        final Button cancelBtn = (Button) view.findViewById(R.id.fwu_btn_cancel);
        cancelBtn.setEnabled(true);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateReady = false;
                final PenLinkActivity activity = (PenLinkActivity) getActivity();
                if (activity != null) {
                    if (simulated) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        // The companion launch flag is set before finish(), so it is in place when
                        // the activity is destroyed.
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (activity != null) {
                                    activity.setLaunchCompanionOnDestroy(true);
                                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                                        activity.finish();
                                    }
                                }
                            }
                        }, 1000);
                    } else {
                        // dismissAllowingStateLoss does not throw when the host has already saved
                        // its state, unlike dismiss.
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            dismissAllowingStateLoss();
                        }
                    }
                }
            }
        });
    }

    /**
     * In simulated mode the dialog is dismissed at once below, and the host finishes one second
     * later with the companion launch flag set. Outside simulation it only dismisses.
     */
    public void exitAfterUpdate() {
        if (PenBaseActivity.isSimulated()) {
            final PenLinkActivity activity = (PenLinkActivity) getActivity();
            if (activity != null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (activity != null) {
                            activity.setLaunchCompanionOnDestroy(true);
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                activity.finish();
                            }
                        }
                    }
                }, 1000);
            }
        }
        // This part runs in both modes, after any delayed finish has been scheduled.
        final Activity activity = getActivity();
        if (activity != null) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * fileProgress is a fraction. For fileIndex 2, fileCount 5 and 0.374 the labels read "2/5" and
     * "37%", since the cast truncates 37.4 to 37.
     */
    public void showProgress(int fileIndex, int fileCount, float fileProgress) {
        statusLabel.setVisibility(View.VISIBLE);
        statusLabel.setText(R.string.label_firmware_update_wait);
        overallLabel.setText(String.format("%d/%d", fileIndex, fileCount));
        fileLabel.setText(String.format("%d%%", (int) (fileProgress * 100)));
    }

    /**
     * When the view exists, setupCancelButton replaces the handler from onCreateView, so that
     * handler's installComplete branch runs only if the view was already gone here.
     */
    public void showError(String error) {
        statusLabel.setText(error);
        final View v = getView();
        if (v != null) {
            setupCancelButton(v);
        }
        installing = false;
        installComplete = true;
    }

    /**
     * Shows the counters. For optional updates it relabels the cancel button as abort; that
     * button's handler aborts while installing.
     */
    public void showAbortOption() {
        overallLabel.setVisibility(View.VISIBLE);
        fileLabel.setVisibility(View.VISIBLE);
        View v = getView();
        if (v != null) {
            if (!required) {
                final Button cancelBtn = (Button) v.findViewById(R.id.fwu_btn_cancel);
                cancelBtn.setText(R.string.btn_firmware_abort);
                cancelBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets installing, which turns the cancel handler from dismiss into abort.
     */
    public void showPreparing() {
        View v = getView();
        if (v != null) {
            final Button continueBtn = (Button) v.findViewById(R.id.fwu_btn_cont);
            continueBtn.setVisibility(View.INVISIBLE);

            final ProgressBar pb = (ProgressBar) v.findViewById(R.id.fwu_pb);
            pb.setVisibility(View.VISIBLE);
        }
        statusLabel.setVisibility(View.VISIBLE);
        statusLabel.setText(R.string.label_firmware_update_prep);
        installing = true;
    }

    public void onUploadComplete() {
    }

    /**
     * Hides the counters set by showProgress and changes only the status text.
     */
    public void showInstallWait() {
        statusLabel.setText(R.string.label_firmware_install_wait);
        overallLabel.setVisibility(View.INVISIBLE);
        fileLabel.setVisibility(View.INVISIBLE);
    }

    public void showInstalled() {
        statusLabel.setVisibility(View.INVISIBLE);

        View v = getView();
        if (v != null) {
            // The installed label gets the plain existing-firmware text, and the available label
            // reuses the installed-version format with appFwVersion.
            String penFw = getResources().getString(R.string.label_firmware_update_exist);
            TextView penFwTv = (TextView) v.findViewById(R.id.fwu_lbl_installed);
            penFwTv.setText(penFw);
            penFw = String.format(getResources().getString(R.string.label_firmware_update_instl), appFwVersion);
            penFwTv = (TextView) v.findViewById(R.id.fwu_lbl_avail);
            penFwTv.setText(penFw);

            final ProgressBar pb = (ProgressBar) v.findViewById(R.id.fwu_pb);
            pb.setVisibility(View.INVISIBLE);

            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Posted rather than set directly, so updateReady becomes true only after this method,
            // including setupCancelButton, has returned.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateReady = true;
                }
            });

            setupCancelButton(v);
        }
        installing = false;
    }

    /**
     * The framework re-creates fragments through this constructor, which is why newInstance passes
     * its values in the arguments Bundle.
     */
    public FirmwareUpdateDialogFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast when the host does not implement the listener, even though the
            // interface declares no methods.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            penFwVersion = getArguments().getString(kPENFWVERSION);
            // Parentheses become a dot separator, so "1.2(34)" turns into "1.2.34".
            appFwVersion = getArguments().getString(kAPPFWVERSION)
                    .replace("(",".")
                    .replace(")","");
            required = getArguments().getBoolean(kREQUIRED);
        }
        if (getActivity() != null && getActivity().getWindow() != null) {
            // The flag goes on the host activity's window, not the dialog's, and keeps the screen
            // on from this point until the dialog is destroyed.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the flag added in onCreate, on the same host window.
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Removes the dialog's title bar. A window feature has to be requested before the
            // dialog's content is set.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Back presses and outside touches no longer close the dialog.
        setCancelable(false);

        View v = inflater.inflate(R.layout.firmware_update_fragment, container, false);

        final Button cancelBtn = (Button) v.findViewById(R.id.fwu_btn_cancel);
        if (!required) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Three cases. An upload in progress is aborted and the button reverts to
                    // cancel. After an error, the BLE link is dropped and the dialog is closed.
                    // Otherwise the dialog just closes.
                    if (installing && !installComplete) {
                        try {
                            if (smartpenApi != null) {
                                smartpenApi.abortFirmwareUploadToSmartpen("com.belravan.companion");
                            }
                            // Cleared only when the abort call did not throw, so the next press
                            // takes the plain dismiss branch.
                            installing = false;
                            cancelBtn.setText(R.string.btn_cancel);
                        } catch (RemoteException e) {
							showError(e.toString());
							e.printStackTrace();
                        }
                    } else if (installComplete) {
						try {
							if (smartpenApi != null) {
								smartpenApi.disconnectFromBleDevice("com.belravan.companion");
                            }
						} catch(RemoteException e) {
							e.printStackTrace();
						}
                        finally {
                            // finally closes the dialog even when the disconnect call throws.
                            dismiss();
                        }

                    } else {
                        dismiss();
                    }
                }
            });
        } else {
            cancelBtn.setVisibility(View.INVISIBLE);
        }

        final Button continueBtn = (Button) v.findViewById(R.id.fwu_btn_cont);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showPreparing runs before the upload call, so the message that showError sets on
                // a RemoteException replaces the preparing text.
                try {
                    // Show progress bar
                    showPreparing();
                    if (smartpenApi != null) {
                        smartpenApi.startFirmwareUploadToSmartpen("com.belravan.companion");
                    }
                } catch (RemoteException e) {
					showError(e.toString());
					e.printStackTrace();
                }
            }
        });

        final Button learnMoreBtn = (Button) v.findViewById(R.id.fwu_btn_learn_more);
        learnMoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The catch-all also covers ActivityNotFoundException when no app can open the
                // link.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.penmaker.example/firmware-update")));
                } catch (Exception e) {
                    Log.e(TAG, "Error: openFirmwareInstructions");
                    e.printStackTrace();
                }
            }
        });

        // Filled from the arguments read in onCreate, which always runs before onCreateView.
        String penFw = String.format(getResources().getString(R.string.label_firmware_update_instl), penFwVersion);
        TextView penFwTv = (TextView) v.findViewById(R.id.fwu_lbl_installed);
        penFwTv.setText(penFw);

        penFw = String.format(getResources().getString(R.string.label_firmware_update_avail), appFwVersion);
        penFwTv = (TextView) v.findViewById(R.id.fwu_lbl_avail);
        penFwTv.setText(penFw);

        overallLabel = (TextView) v.findViewById(R.id.fwu_lbl_overall);
        fileLabel = (TextView) v.findViewById(R.id.fwu_lbl_file);
        statusLabel = (TextView) v.findViewById(R.id.fwu_lbl_status);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied on every resume, after onStart has shown the dialog, so the fixed modal size
        // overrides the window's default layout.
        int width = getResources().getDimensionPixelSize(R.dimen.modal_dialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.modal_dialog_height);

        if(getDialog()!=null && getDialog().getWindow()!=null) {
            getDialog().getWindow().setLayout(width, height);
        }
    }
}
