/*
 * Runs the registration screen for a smartpen. onCreateView fills the name, email, country and
 * opt-in fields from the host activity's UserActivationInfo, shows the pen's label and a
 * battery-colored icon, and sends clicks to onClick. The register button checks the email, then
 * has submitRegistration build a URL-encoded query that the host activity saves and then
 * processes. The skip button records the skip time instead. Both paths hide the keyboard, pop the
 * back stack and finish the activity when it was launched from a service. Tapping the pen name
 * opens a rename dialog that renames the pen through the activity and updates the paired device
 * store.
 */
package com.belravan.android.sdk.app.onboarding;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belravan.android.sdk.app.HostActivity;
import com.belravan.android.sdk.app.ConfigItem;
import com.belravan.android.sdk.app.PenBaseActivity;
import com.belravan.android.sdk.app.PenSessionManager;
import com.belravan.android.sdk.app.UserActivationInfo;
import com.belravan.android.sdk.app.adapter.SectionedAdapter;
import com.belravan.android.sdk.dispatch.PairedDeviceStore;
import com.belravan.android.sdk.service.R;
import com.belravan.android.sdkservice.data.PenInfo;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationFragment extends Fragment implements View.OnClickListener  {

    private String logTag = RegistrationFragment.class.getName();
    private View rootView;
    private SectionedAdapter sectionAdapter = null;
    private EditText firstNameField, lastNameField, emailField;
    private CheckBox tipsCheckBox;
    private Spinner countrySpinner;
    private UserActivationInfo profile;
    /**
     * Static, so every instance shares it and each newInstance call overwrites it. onCreateView
     * shows it only when the pen's own label is unknown.
     */
    private static String penName;
    /**
     * Country codes from R.array.country_key_arrays, indexed by spinner position. This array must
     * line up entry for entry with R.array.country_arrays, or the key sent will not match the
     * country shown.
     */
    private String countryKeys[];

    /**
     * The name goes into the static field, and the arguments Bundle stays empty.
     */
    public static RegistrationFragment newInstance(String strPenName) {
        RegistrationFragment registrationFragment = new RegistrationFragment();
        Bundle args = new Bundle();
        penName = strPenName;
        registrationFragment.setArguments(args);
        return registrationFragment;
    }

    /**
     * Counts invalid email attempts that produced a toast. After three, isEmailFieldValid still
     * returns false but shows nothing. Nothing shown here resets it.
     */
    private int emailErrorCount = 0;

    private void showRenameDialog(Context context, TextView tv) {
        final String oldName = tv.getText().toString();

        PenBaseActivity activity = (PenBaseActivity) getActivity();
        // Returns early when the activity is gone or closing, so no dialog is built on it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_enter_name);
        dialog.setTitle(R.string.prompt_name_pen);

        final EditText body = (EditText) dialog.findViewById(R.id.body);
        body.setSingleLine();
        body.setText(oldName);
        body.selectAll();
        body.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent keyEvent) {
                boolean handled = false;

                // Precedence groups the key test as (ACTION_DOWN && ENTER), so a Done or Search
                // action matches without reading keyEvent.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    // An emptied field is put back to the old name and the action is not consumed.
                    // A non-empty one is consumed, and the rename still waits for the OK button.
                    if (tv.getText().length() <= 0) {
                        tv.setText(oldName);
                    } else {
                        handled = true;
                    }
                }
                return handled;
            }
        });

        Button button = (Button) dialog.findViewById(R.id.ok);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean shortenFlag = false;
                boolean renameFlag = false;
                if (activity != null) {
                    activity.setDialogShowing(false);

                    // Trimmed, so added spaces neither count as a change nor reach the new name.
                    // An empty or unchanged name skips the rename and ends in the failure toast.
                    String name = body.getText().toString().trim();
                    if (name != null && !name.equals(oldName) && name.length() > 0) {
                        // Caps the name at 127 characters. A 200-character entry is cut to its
                        // first 127 and flagged, so the long-name toast appears after a successful
                        // rename.
                        if (name.length() > 127) {
                            name = name.substring(0,127);
                            shortenFlag = true;
                        }

                        // The label and the paired device store change only when renamePen reports
                        // the request as sent. The store is given both the old and the new name.
                        if(activity.renamePen(name)) {
                            renameFlag = true;  // pen rename request was sent successfully
                            tv.setText(name);

                            // update the pen's entry in the paired device list
                            PairedDeviceStore.getInstance().updateDeviceAddress(context, oldName, name);
                        }
                    }
                }

                // Dismisses only while the activity is alive; the toasts below still show after
                // the dismiss.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    dialog.dismiss();
                }
                if (!renameFlag) {
                    Toast.makeText(context, R.string.toast_rename_failed,
                            Toast.LENGTH_LONG).show();
                } else if (shortenFlag) {
                    Toast.makeText(context, R.string.toast_long_name,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        button = (Button) dialog.findViewById(R.id.cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity != null) {
                    activity.setDialogShowing(false);
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        dialog.dismiss();
                    }
                }
            }
        });

        // Not cancelable, so back or an outside tap can't close it. Only OK or Cancel end it, and
        // each clears the activity's dialog flag.
        dialog.setCancelable(false);

        dialog.show();
        // The flag is raised after show(), and each button lowers it again before dismissing.
        activity.setDialogShowing(true);
    }

    /**
     * populate fields of the profile
     */
    private void populateFields(UserActivationInfo profile, View rootView) {

        // Re-applies profile values to the bound views. The spinner gets a fresh adapter from
        // R.array.country_arrays, and the opt-in box is checked only for the exact string "true".
        firstNameField.setText(profile.getFirstName());
        lastNameField.setText(profile.getLastName());
        if (profile.getEmail() != null) {
            emailField.setText(profile.getEmail());
        }
        String userCountry = this.profile.getCountry();
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.country_arrays, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        if (!userCountry.isEmpty()) {
            // getPosition looks up the saved display name, not the country key.
            int spinnerPostion = adapter.getPosition(userCountry);
            countrySpinner.setSelection(spinnerPostion);
        }

        if (profile.getOptIn().equals("true"))
            tipsCheckBox.setChecked(true);
        else
            tipsCheckBox.setChecked(false);
    }

    /**
     * Sets the connection text and picks the pen icon from the battery level. It uses rootView
     * when given, else getView(), so it works inside onCreateView before the view is attached.
     */
    private void updatePenStatus(PenInfo penInfo, boolean connected, View rootView) {
        int color = getResources().getColor(R.color.ls_text_dark_grey);
        String penName = getResources().getString(R.string.label_name);
        ConfigItem penSettingItem = new ConfigItem(penName,
                penInfo.getLabel(), true,
                false, false);
        penSettingItem.setTextColor(color);
        PenBaseActivity activity= ((PenBaseActivity) getActivity());
        View theView = rootView == null ? getView() : rootView;

        TextView penStatus;
        penStatus = (TextView) theView.findViewById(R.id.tv_pen_connect_status);

        ImageView img = (ImageView) theView.findViewById(R.id.iv_pen_icon);

        Drawable drawable = null;
        if (connected) {
            penStatus.setText(R.string.text_smartpen_connected);
            Integer penBattery = penInfo.getBatteryInfo().getLevel();

            // Battery zones: 16 to 50 is yellow, 15 or less is red, and above 50 gets the normal
            // icon. For example, 40 gives yellow, 15 gives red and 51 gives normal.
            if ((penBattery <= 50) && (penBattery > 15)) { // Yellow Zone
                drawable = getResources().getDrawable(R.drawable.ic_service_app_smartpen_yellow);
            } else if (penBattery <= 15) { // Red Zone
                drawable = getResources().getDrawable(R.drawable.ic_service_app_smartpen_red);
            } else {
                drawable = getResources().getDrawable(R.drawable.ic_service_app_smartpen);
            }
        } else {
            penStatus.setText(R.string.text_smartpen_not_connected);
            // When disconnected, the host's settings action is hidden; the check guards against a
            // detached fragment.
            Activity act = getActivity();
            if (act != null) {
                act.findViewById(R.id.action_settings).setVisibility(View.INVISIBLE);
            }
            drawable = getResources().getDrawable(R.drawable.ic_service_app_smartpen);
        }
        img.setImageDrawable(drawable);
    }

    public void onPenNameClick(View v) {
        Context context = getActivity();
        TextView tv = (TextView) v;
        showRenameDialog(context, tv);
    }

    /**
     * Returns true only for a non-null field whose text passes isValidEmail. A failure shows a
     * toast for the first three attempts only.
     */
    public boolean isEmailFieldValid() {

        boolean isEmailValid = false;
        if (emailField == null) {
            Toast.makeText(getActivity(), "email is null", Toast.LENGTH_LONG).show();
        } else if (isValidEmail(emailField.getText().toString()))
            isEmailValid = true;
        else {
            if (emailErrorCount < 3) {
                String message = getResources().getString(R.string.toast_email_is_invalid);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                ++emailErrorCount;
            }
        }

        return isEmailValid;
    }

    /**
     * Handles clicks on the pen name and on the register and skip buttons
     */
    @Override
    public void onClick(View v) {
        // Dispatches by view id. The pen name opens the rename dialog, register submits only after
        // the email passes, and skip records a skip.
        int id = v.getId();
        if(id == R.id.tv_your_pen_name) {
            onPenNameClick(v);
        } else if (id == R.id.reg_activation_btn) {
            if (isEmailFieldValid()) {
                submitRegistration();
            }
        } else if (id == R.id.reg_skip_btn) {
            skipRegistration();
        }
    }

    /**
     * Copies the form into the profile, loading it from the activity if this fragment has none. It
     * then builds the registration query and hands the same string to the activity to save and to
     * process.
     */
    public void submitRegistration() {
        PenBaseActivity baseActivity = (PenBaseActivity)getActivity();

        if (profile == null) {
            profile =  baseActivity.getUserActivationInfo();
        }
        if (profile != null) {
            profile.setFirstName(firstNameField.getText().toString());
            profile.setLastName(lastNameField.getText().toString());
            profile.setEmail(emailField.getText().toString());
            profile.setCountry(countrySpinner.getSelectedItem().toString());
            if (tipsCheckBox.isChecked()) profile.setOptIn("true");
            else profile.setOptIn("false");
        }

        PenInfo penInfo = baseActivity.getPenInfo();
        baseActivity.setState(2);

        StringBuffer buf = new StringBuffer();
        try {
            buf.append("appId=YOUR_APP_ID");
            buf.append("&penSerial=" + penInfo.getSerialNumber());
            buf.append("&edition=4");
            buf.append("&firstName=" + URLEncoder.encode(firstNameField.getText().toString(), "UTF-8"));
            buf.append("&lastName=" + URLEncoder.encode(lastNameField.getText().toString(), "UTF-8"));
            buf.append("&email=" + URLEncoder.encode(emailField.getText().toString(), "UTF-8"));
            if (profile != null) {
                // Falls back to the device language only when no profile is available.
                buf.append("&locale=" + profile.getLocale());
            } else {
                buf.append("&locale=" + Locale.getDefault().getLanguage());
            }
            // Sends the key at the spinner's position, not the display name, which relies on the
            // two arrays sharing one order.
            buf.append("&country=" + URLEncoder.encode(countryKeys[countrySpinner.getSelectedItemPosition()], "UTF-8"));
            buf.append("&optIn=" + (tipsCheckBox.isChecked() ? "true" : "false"));
        } catch(Exception e) {
            e.printStackTrace();
            // An incomplete query is neither saved nor sent.
            return;
        }

        // The same string is saved first and then processed.
        baseActivity.saveRegistrationQuery(buf.toString());
        baseActivity.processRegistrationQuery(buf.toString());

        InputMethodManager imm = (InputMethodManager) baseActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // getCurrentFocus() returns null when no view has focus; the catch keeps that from
        // stopping the rest of the flow.
        try {
            imm.hideSoftInputFromWindow(baseActivity.getCurrentFocus()
                    .getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pops this screen's back stack entry, then also finishes the activity when it came from a
        // service.
        baseActivity.getSupportFragmentManager().popBackStack();

        Log.d(logTag, "from_service ========>>>>>>" + baseActivity.fromService + "or " + ((HostActivity)getActivity()).startedFromService);
        if (baseActivity.fromService) {
            baseActivity.finish();
        }
    }

    public boolean isValidEmail(String target) {

        Pattern pattern;
        Matcher matcher;

        String EMAIL_PATTERN = "[A-Z0-9a-z\\._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}";

        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(target);
        return matcher.matches();
    }

    /**
     * Method to handle request when skip button is pressed
     */
    public void skipRegistration() {
        // Stores the skip moment in milliseconds since the epoch under "last-skip-reg-time";
        // apply() writes it in the background.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        SharedPreferences.Editor edit = settings.edit();
        edit.putLong("last-skip-reg-time", Calendar.getInstance().getTimeInMillis());
        edit.apply();
        PenBaseActivity baseActivity = (PenBaseActivity)getActivity();
        InputMethodManager imm = (InputMethodManager) baseActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        try {
            imm.hideSoftInputFromWindow(baseActivity.getCurrentFocus()
                    .getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        baseActivity.getSupportFragmentManager().popBackStack();
        // While this flag stays false, onCreateView returns no view.
        baseActivity.needsRegistration = false;
        if (baseActivity.fromService) {
            baseActivity.finish();
        }

        // Restores a plain title bar, with no icon or up navigation, only when the activity has an
        // action bar.
        if(baseActivity.getSupportActionBar() != null) {
            baseActivity.getSupportActionBar().setTitle(R.string.title_belravan_link);
            baseActivity.getSupportActionBar().setIcon(null);
            baseActivity.getSupportActionBar().setHomeButtonEnabled(false);
            baseActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            baseActivity.updateActionBar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        PenBaseActivity activity = (PenBaseActivity) getActivity();
        PenInfo deviceInfo;

        // Builds no view when the activity no longer needs registration, so the fragment shows
        // nothing.
        if (!activity.needsRegistration) {
            return null;
        }

        deviceInfo = activity.getPenInfo();

        if (deviceInfo == null) {
            // Falls back to the activity's default pen info so a label and status can still be
            // shown.
            deviceInfo = ((PenBaseActivity) getActivity()).getDefaultPenInfo();

        }

        boolean noDeviceAttached = deviceInfo.getDisplayId().equals("--") || deviceInfo.getSerialNumber() <= 0;

        // A label of "--" or an empty one counts as unknown, and the name passed to newInstance is
        // shown instead.
        boolean unknownPenName = deviceInfo.getLabel().equals("--")||deviceInfo.getLabel().equals("");
        // Inflated with no parent, so no container supplies layout params for the layout's root.
        rootView = inflater.inflate(R.layout.reg_activation_fragment, null, false);

        countryKeys = getResources().getStringArray(R.array.country_key_arrays);

        TextView penName = (TextView) rootView.findViewById(R.id.tv_your_pen_name);
        if (!unknownPenName) {
            penName.setText(deviceInfo.getLabel());
        } else {
            penName.setText(RegistrationFragment.penName);
        }
        penName.setOnClickListener(this);

        firstNameField = (EditText) rootView.findViewById(R.id.tv_fname);
        lastNameField = (EditText) rootView.findViewById(R.id.tv_lname);
        emailField = (EditText) rootView.findViewById(R.id.tv_email);

        countrySpinner = new Spinner(getActivity());
        countrySpinner = (Spinner) rootView.findViewById(R.id.sp_country);
        tipsCheckBox = (CheckBox) rootView.findViewById(R.id.cb_tips_tricks);


        // Fields and listeners are wired only when the activity has a profile; the listeners below
        // keep the profile in step with edits.
        profile = activity.getUserActivationInfo();
        if (profile != null) {

            firstNameField.setText(profile.getFirstName());
            firstNameField.setOnClickListener(this);
            lastNameField.setText(profile.getLastName());
            emailField.setText(profile.getEmail());
            String userCountry = profile.getCountry();
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.country_arrays, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countrySpinner.setAdapter(adapter);
            if (!userCountry.isEmpty()) {
                int spinnerPostion = adapter.getPosition(userCountry);
                countrySpinner.setSelection(spinnerPostion);
            }

            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String countryName = parent.getItemAtPosition(position).toString();
                    // Keeps both the display name and the key at the same position in the profile
                    // as the user picks a country.
                    profile.setCountry(countryName);
                    profile.setCountryKey(countryKeys[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Normalizes opt-in: any value other than "true", including null, becomes "false" in
            // both the box and the profile.
            if (profile != null && profile.getOptIn() != null) {
                if (profile.getOptIn().equals("true")) {
                    tipsCheckBox.setChecked(true);
                } else {
                    tipsCheckBox.setChecked(false);
                    profile.setOptIn("false");
                }
            } else {
                tipsCheckBox.setChecked(false);
                profile.setOptIn("false");
            }
            tipsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) profile.setOptIn("true");
                    else profile.setOptIn("false");
                }
            });
        }

        Button skipBtn = (Button) rootView.findViewById(R.id.reg_skip_btn);
        skipBtn.setOnClickListener(this);

        Button activationBtn = (Button) rootView.findViewById(R.id.reg_activation_btn);
        activationBtn.setOnClickListener(this);

        // Always passes connected, so this path never hides the settings action.
        if (deviceInfo != null) updatePenStatus(deviceInfo, true, rootView);
        if (profile != null) populateFields(profile, rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Clears the session manager's stay-on-disconnect flag each time the fragment stops,
        // before the framework's own onStop.
        PenSessionManager.getInstance().setStayOnDisconnect(false);
        super.onStop();
    }
}
