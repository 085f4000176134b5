/*
 * Shows a pen's details in one sectioned list (info, status, hand orientation, sound, paired
 * devices and miscellaneous actions) and routes taps on its rows to rename, unpair, find-pen,
 * support and firmware-check flows. onCreateView builds one TriggerListAdapter per section, fills
 * them through populateDetails and the PairedDeviceStore pending list, and joins them under
 * headers in a SectionedAdapter. Later status pushes arrive through onPenStatusChanged, which
 * moves to the UI thread and rewrites the existing rows in place by fixed index through
 * refreshDetails, so the row order set at creation must stay stable. Actions that change the pen
 * are delegated to the host activity, which is cast to PenBaseActivity throughout and so must be
 * one.
 */
package com.belravan.android.sdk.app.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belravan.android.sdk.app.ConfigItem;
import com.belravan.android.sdk.app.HeaderItem;
import com.belravan.android.sdk.app.PenBaseActivity;
import com.belravan.android.sdk.app.PenSessionManager;
import com.belravan.android.sdk.app.adapter.SectionedAdapter;
import com.belravan.android.sdk.app.adapter.TriggerListAdapter;
import com.belravan.android.sdk.bleconnectivity.BleTransport;
import com.belravan.android.sdk.dispatch.PairedDeviceStore;
import com.belravan.android.sdk.service.R;
import com.belravan.android.sdk.service.SDKService;
import com.belravan.android.sdkservice.data.BatteryInfo;
import com.belravan.android.sdkservice.data.PenInfo;

import java.util.List;

/**
 * Acts as its own list click listener. onItemClick tells rows apart by comparing each ConfigItem's
 * name to localized label strings, so a row's label text decides what a tap on it does.
 */
public class PenDetailsFragment extends Fragment implements AdapterView.OnItemClickListener{

    /**
     * Tag for the error logs written when a toggle arrives without an attached activity or the
     * support page fails to open.
     */
    private static final String LOG_TAG = PenDetailsFragment.class.getName();

    /**
     * Built on the first tap of the forget row and reused for every later tap, so its buttons keep
     * the activity captured at that first build.
     */
    private AlertDialog forgetDialog = null;
    private ListView listView;
    /**
     * Top-level adapter given to the list. It presents the six section adapters below in the order
     * they are added in onCreateView.
     */
    private SectionedAdapter sectionAdapter = null;
    /**
     * Rows 0 to 2 hold name, serial and edition. refreshDetails rewrites them by exactly those
     * indices.
     */
    private TriggerListAdapter penInfoAdapter = null;
    /**
     * Rows 0 and 1 hold battery and firmware version, and row 2 the check-for-update button.
     * refreshDetails depends on this order.
     */
    private TriggerListAdapter statusAdapter = null;
    private TriggerListAdapter orientationAdapter = null;
    private TriggerListAdapter soundAdapter = null;
    /**
     * One row per pending entry in PairedDeviceStore. A row is removed once its unpair is
     * confirmed and the fragment still has a view.
     */
    private TriggerListAdapter pairedDevicesAdapter = null;
    private TriggerListAdapter miscAdapter = null;

    /**
     * Packs the PenInfo into the fragment arguments under the key "penInfo". onCreateView reads
     * the pen from the host activity instead.
     */
    public static PenDetailsFragment newInstance(PenInfo penInfo) {
        PenDetailsFragment fragment = new PenDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("penInfo", penInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the battery row with the level as a percent and a color by band: 16 to 50 gets the
     * warning color, below 15 the danger color, and the rest keep dark grey. For example, 40 shows
     * "40%" in the warning color, 10 shows "10%" in the danger color and 80 shows "80%" in grey.
     */
    private ConfigItem createBatteryItem(BatteryInfo batteryInfo) {
        String label = getResources().getString(R.string.label_battery);
        int color = getResources().getColor(R.color.ls_text_dark_grey);
        ConfigItem batteryItem;
        if (batteryInfo != null) {
            Integer battery = batteryInfo.getLevel();
            String value = battery.toString() + "%";
            if (battery <= 50 && battery > 15) {
                color = getResources().getColor(R.color.ls_text_warning);
                batteryItem = new ConfigItem(label, value, color);
            } else if (battery < 15) {
                color = getResources().getColor(R.color.ls_text_danger);
                batteryItem = new ConfigItem(label, value, color);
            } else {
                batteryItem = new ConfigItem(label, value, color);
            }
        } else {
            // With no battery info the row gets a fixed literal value and the two-argument
            // constructor, so no color is set here.
            batteryItem = new ConfigItem(label, "createBatteryLevelListItem");
        }
        return batteryItem;
    }

    /**
     * Maps an edition code to a display string. Negative codes give null; 0, 1, 4 and 5 each have
     * their own string; 2, 3 and every code above 5 share the OEM string. The Integer is unboxed
     * in the first comparison.
     */
    private String getEditionName(Integer pen_edition_code) {
        String edition = null;

        if (pen_edition_code < 0) {
            edition = null;
        } else if (pen_edition_code == 0) {
            edition = getResources().getString(R.string.text_type_standard);
        } else if (pen_edition_code == 1) {
            edition = getResources().getString(R.string.text_type_professional);
        } else if (pen_edition_code == 2) {
            edition = getResources().getString(R.string.text_type_oem);
        } else if (pen_edition_code == 3) {
            edition = getResources().getString(R.string.text_type_oem);
        } else if (pen_edition_code == 4) {
            edition = getResources().getString(R.string.text_type_black);
        } else if (pen_edition_code == 5) {
            edition = getResources().getString(R.string.text_type_moleskine);
        } else {
            edition = getResources().getString(R.string.text_type_oem);
        }
        return edition;
    }

    private String formatFirmwareVersion(String firmwareVersion, String buildNumber) {
        String newVer = firmwareVersion;
        if (firmwareVersion != null && firmwareVersion.length() > 6) {
            Integer normalizedMajor = Integer.parseInt(firmwareVersion.substring(
                    firmwareVersion.length() - 6, firmwareVersion.length() - 4));
            Integer normalizedMinor = Integer.parseInt(firmwareVersion.substring(
                    firmwareVersion.length() - 4, firmwareVersion.length() - 2));
            Integer normalizedPatch = Integer.parseInt(firmwareVersion.substring(
                    firmwareVersion.length() - 2, firmwareVersion.length()));

            // The build number is appended as a fourth field only when it is non-empty.
            if (buildNumber != null && buildNumber.length() > 0) {
                newVer = normalizedMajor + "." + normalizedMinor + "." + normalizedPatch + "." + buildNumber;
            } else {
                newVer = normalizedMajor + "." + normalizedMinor + "." + normalizedPatch;
            }
        }
        return newVer;
    }

    /**
     * Builds but does not show the forget dialog; the caller shows it. The activity is captured
     * now, so every button acts on the activity that existed when the dialog was built.
     */
    private void createForgetDialog(final Context context) {

        final PenBaseActivity activity = (PenBaseActivity)getActivity();
        forgetDialog = new AlertDialog.Builder(context)
                .setMessage(R.string.prompt_forget_smartpen)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (activity != null) {
                            // The unpair call runs before the finishing and destroyed check, so it
                            // happens even when the activity is going away; only the dismiss is
                            // skipped then.
                            activity.unpairPen();
                            if(!activity.isFinishing() && !activity.isDestroyed()) {
                                dialog.dismiss();
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            dialog.dismiss();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            dialog.dismiss();
                        }
                    }
                })
                .setTitle(R.string.label_forget_my_smartpen)
                .create();
    }

    /**
     * Opens a dialog prefilled with the pen's current name, fully selected, so typing replaces it.
     * Nothing happens when the activity is missing, finishing or destroyed.
     */
    private void showRenameDialog(final Context context, final ConfigItem item) {
        final String currentName = item.getValue();
        final PenBaseActivity activity = (PenBaseActivity) getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_enter_name);
            dialog.setTitle(R.string.prompt_name_pen);
            final EditText name = (EditText) dialog.findViewById(R.id.body);
            name.setSingleLine();
            name.setText(currentName);
            name.selectAll();
            final Button okButton = (Button) dialog.findViewById(R.id.ok);
            name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean isActionButtonPressed = false;
                    // IME search, IME done, or a hardware Enter key-down all count as submit. An
                    // empty field is not submitted but refilled with the current name, and
                    // returning false then leaves the event to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (v.getText().length() > 0) {
                            okButton.callOnClick();
                            isActionButtonPressed = true;
                        } else {
                            v.setText(currentName);
                        }
                    }
                    return isActionButtonPressed;
                }
            });

            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The entry is trimmed before comparison, so a name that differs only by
                    // surrounding spaces counts as unchanged and is not sent.
                    String newName = name.getText().toString().trim();
                    if (activity != null) {
                        // Every press of OK clears the connection-changed flag set when the dialog
                        // opened, whether or not a rename happens.
                        activity.onConnectionChanged(false);
                        boolean renamed = false;
                        boolean tooLong = false;
                        // Only a non-empty name that differs from the current one is sent to the
                        // pen.
                        if (newName != null && !newName.equals(currentName)) {
                            if (newName.length() > 0) {
                                // Names longer than 127 characters are cut to their first 127. A
                                // 130-character name is sent as its first 127 characters and
                                // tooLong is set.
                                if (newName.length() > 127) {
                                    newName = newName.substring(0, 127);
                                    tooLong = true;
                                }
                                renamed = activity.renamePen(newName);
                                // The row value and the store entry change only after the pen
                                // accepts the new name. PairedDeviceStore receives the old and new
                                // names.
                                if (renamed) {
                                    item.setValue(newName);
                                    PairedDeviceStore.getInstance().updateDeviceAddress(context, currentName,
                                            newName);

                                    // The action bar title follows the new name only when it is
                                    // not showing the pen details title.
                                    if (!activity.getSupportActionBar().getTitle().
                                            equals(getString(R.string.title_pen_details))) {
                                        activity.getSupportActionBar().setTitle(newName);
                                    }

                                    // Forces the visible rows to redraw with the changed item
                                    // value.
                                    listView.invalidateViews();
                                }
                            }
                        }
                        if(!activity.isFinishing() && !activity.isDestroyed()) {
                            dialog.dismiss();
                        }
                        // The failure toast covers a changed, non-empty name that the pen
                        // rejected. The too-long toast shows only when that failure case does not
                        // apply, which means after a successful rename of a shortened name.
                        if (!renamed && (newName != null && !newName.equals(currentName) &&
                                newName.length() > 0)) {
                            Toast.makeText(context, R.string.toast_rename_failed, Toast
                                    .LENGTH_LONG).show();
                        } else if (tooLong) {
                            Toast.makeText(context, R.string.toast_long_name, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            });
            // Cancel also clears the connection-changed flag, pairing with the call made after
            // show.
            Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (activity != null) {
                        activity.onConnectionChanged(false);
                        if(!activity.isFinishing() && !activity.isDestroyed()) {
                            dialog.dismiss();
                        }
                    }
                }
            });
            // Back presses and outside taps cannot close the dialog, so the flag set just below is
            // only cleared through the OK or cancel button.
            dialog.setCancelable(false);
            dialog.show();
            activity.onConnectionChanged(true);
        }
    }

    /**
     * Hand toggle listener. The host receives the negation of the flag passed in, so a true
     * argument is forwarded as false. Without an attached activity the change is only logged.
     */
    final private ConfigItem.StateListener handCallback = new ConfigItem.StateListener() {
        public void onStateChanged(boolean isLeftHand) {
            PenBaseActivity activity = (PenBaseActivity) getActivity();
            if (activity != null) {
                activity.updateHandOrientation(!isLeftHand);
            } else {
                Log.e(LOG_TAG, "ToggleSwitchCallback() for Hand Setting - FAILED to switch");
            }
        }
    };

    /**
     * Sound toggle listener. The flag is forwarded unchanged, and without an attached activity the
     * change is only logged.
     */
    final private ConfigItem.StateListener soundCallback = new ConfigItem.StateListener() {
        public void onStateChanged(boolean isSoundOn) {
            PenBaseActivity activity = (PenBaseActivity) getActivity();
            if (activity != null) {
                activity.updateSoundOnSetting(isSoundOn);
            } else {
                Log.e(LOG_TAG, "ToggleSwitchCallback() for Sound Setting - FAILED to " +
                        "switch");
            }
        }
    };

    /**
     * The update dialog is shown only when the transport's new firmware check finds a prompt due.
     */
    private void checkFirmwareUpdate(BleTransport transport) {
        if (transport.restartFirmwareCheck()) {
            showFirmwareUpdateDialog(getActivity());
        }
    }

    /**
     * Fills each section adapter once, in a fixed order that refreshDetails later relies on, and
     * sets the header icon and status text. It must run after onCreateView creates the adapters. v
     * is passed in because the fragment's getView returns null until onCreateView has returned, so
     * the fallback to getView only serves calls made later.
     */
    private void populateDetails(PenInfo penInfo, boolean isConnected, View v) {
        int textColor = getResources().getColor(R.color.ls_text_dark_grey);

        // 1. Pen Info
        ConfigItem penNameItem = new ConfigItem(getResources().getString(R.string.label_name),
                penInfo.getLabel(), true, false, false);
        penNameItem.setTextColor(textColor);
        penInfoAdapter.addItem(penNameItem);

        ConfigItem sNItem = new ConfigItem(getResources().getString(R.string.label_serial_number),
                penInfo.getDisplayId());
        sNItem.setTextColor(textColor);
        penInfoAdapter.addItem(sNItem);

        String editionName = getEditionName(penInfo.getEdition());
        ConfigItem editionItem = new ConfigItem(getResources().getString(R.string
                .label_smartpen_edition), editionName);
        editionItem.setTextColor(textColor);
        penInfoAdapter.addItem(editionItem);

        penInfoAdapter.reset();
        penInfoAdapter.notifyDataSetChanged();


        // 2. Status
        ConfigItem batteryItem = createBatteryItem(penInfo.getBatteryInfo());
        statusAdapter.addItem(batteryItem);

        String firmwareLabel = getResources().getString(R.string.label_firmware_version);
        String firmwareVersion = penInfo.getVersionInfo().getFirmwareVersion();
        String buildNumber = penInfo.getVersionInfo().getFirmwareBuildNumber();
        // The raw firmware string and build number are combined by formatFirmwareVersion before
        // display.
        firmwareVersion = formatFirmwareVersion(firmwareVersion, buildNumber);
        ConfigItem firmwareVerItem = new ConfigItem(firmwareLabel, firmwareVersion);
        firmwareVerItem.setTextColor(textColor);
        statusAdapter.addItem(firmwareVerItem);

        ((PenBaseActivity) getActivity()).isPenPaired();

        //Creates list buttons for checking for firmware updates.
        String checkUpdateButtonLabel = getResources().getString(R.string.label_check_for_update);
        ConfigItem checkUpdateItem = new ConfigItem(checkUpdateButtonLabel, null, isConnected,
                false, false);

        checkUpdateItem.setTextColor(textColor);
        statusAdapter.addItem(checkUpdateItem);

        if (v == null) {
            v = getView();
        }
        ImageView penIcon = (ImageView) v.findViewById(R.id.iv_pen_icon);
        TextView statusLabel = (TextView) v.findViewById(R.id.tv_pen_connect_status);
        Drawable penIconImage = null;
        // The header icon follows the battery bands: yellow for 16 to 50, red below 15, and the
        // plain icon for any other level, an unknown level, or a disconnected pen.
        if (isConnected) {
            statusLabel.setText(R.string.text_smartpen_connected);
            Integer battery = penInfo.getBatteryInfo() != null ? penInfo.getBatteryInfo().getLevel() : null;
            if (battery != null && battery <= 50 && battery > 15) {
                penIconImage = getResources().getDrawable(R.drawable.ic_service_app_smartpen_yellow);
            } else if (battery != null && battery < 15) {
                penIconImage = getResources().getDrawable(R.drawable.ic_service_app_smartpen_red);
            } else {
                penIconImage = getResources().getDrawable(R.drawable.ic_service_app_smartpen);
            }
        } else {
            statusLabel.setText(R.string.text_smartpen_not_connected);
            // Hides the settings action in the host activity while the pen is not connected; an
            // action kept in the overflow menu has no view to hide.
            View settingsAction = getActivity().findViewById(R.id.action_settings);
            // The lookup can return null, so visibility is only changed when the action has a
            // view.
            if (settingsAction != null) settingsAction.setVisibility(View.INVISIBLE);
            penIconImage = getResources().getDrawable(R.drawable.ic_service_app_smartpen);
        }
        penIcon.setImageDrawable(penIconImage);
        statusAdapter.reset();
        statusAdapter.notifyDataSetChanged();

        // 3. Orientation Notification
        boolean isLeftHand = false;
        // Without pen info the hand defaults to right.
        if (penInfo != null) {
            isLeftHand = penInfo.isLeftHanded();
        }
        // The row name shows the current hand, and the visible flag records whether that hand is
        // right. refreshDetails rewrites both from PenInfo.
        String orientationListItemName;
        orientationListItemName = getResources().getString(isLeftHand ? R.string.label_left :
                R.string.label_right);
        ConfigItem orientationItem = new ConfigItem(orientationListItemName, "", false, true,
                false);
        orientationItem.setVisible(!isLeftHand);
        orientationItem.setListener(handCallback);
        orientationAdapter.addItem(orientationItem);
        orientationAdapter.reset();
        orientationAdapter.notifyDataSetChanged();

        // 4. SoundOption
        boolean isSoundOn = true;
        // Without pen info, sound defaults to on.
        if (penInfo != null) {
            isSoundOn = penInfo.isSoundOn();
        }
        String soundOnOffText;
        soundOnOffText = getResources().getString(isSoundOn ? R.string.label_sound_on : R
                .string.label_sound_off);

        ConfigItem soundOnOffSelectItem = new ConfigItem(soundOnOffText, "", false, true,
                false);
        // The visible flag records the current sound-on state. refreshDetails reads it back to
        // decide whether the row needs relabelling.
        soundOnOffSelectItem.setVisible(isSoundOn);
        soundOnOffSelectItem.setListener(soundCallback);
        soundAdapter.addItem(soundOnOffSelectItem);
        soundAdapter.reset();
        soundAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a one-button notice that an update exists, which the user cannot cancel; OK only
     * dismisses it. It is skipped when the activity is missing, finishing or destroyed.
     */
    private void showFirmwareUpdateDialog(Context context) {

        final Activity activity = getActivity();
        if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.title_firmware_update);
            builder.setMessage(R.string.label_firmware_update_exist);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Activity activity = getActivity();
                    if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        dialog.dismiss();
                    }
                }
            });
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }
    }

    /**
     * Confirms removal of a paired-device row. The message is formatted with the row's name and
     * the session's pen name.
     */
    private void showUnpairDialog(final Context context, final ConfigItem item) {
        final String itemName = item.getName();
        final String penName = PenSessionManager.getInstance().getPenName();
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.title_confirm_unpairing);
            String msg = getResources().getString(R.string.prompt_confirm_unpairing,
                    itemName, penName);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.label_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (activity != null && !activity.isFinishing()
                            && !activity.isDestroyed()) {
                        dialog.dismiss();
                    }
                    // The context is cast to PenBaseActivity, so callers must pass the host
                    // activity, as onItemClick does.
                    PenBaseActivity parent = (PenBaseActivity) context;
                    if (parent != null) {
                        final byte[] material = item.getData();
                        // A row whose name matches the current device model, ignoring case,
                        // unpairs the pen itself. Any other row is forgotten using the bytes
                        // attached to it when the list was built.
                        if (PairedDeviceStore.getInstance().getDeviceModel()
                                .equalsIgnoreCase(itemName)) {
                            parent.unpairPen();
                        } else {
                            parent.forgetPairedDevice(material);
                        }
                        // The row is removed and the list redrawn on the UI thread only while the
                        // fragment still has a view. Otherwise the row stays in the adapter.
                        parent.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View view = getView();
                                if (view != null) {
                                    pairedDevicesAdapter.remove(item);
                                    sectionAdapter.notifyDataSetChanged();
                                    view.invalidate();
                                }
                            }
                        });
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        dialog.dismiss();
                    }
                }
            });
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }
    }

    /**
     * Updates the rows that populateDetails created, reading them by fixed index, so it may only
     * run after populateDetails has filled the adapters. Nothing happens when the fragment has no
     * view.
     */
    private void refreshDetails(PenInfo penInfo, boolean isConnected) {
        View v = getView();
        if (null != v) {
            ImageView penIcon = (ImageView) v.findViewById(R.id.iv_pen_icon);
            TextView statusLabel = (TextView) v.findViewById(R.id.tv_pen_connect_status);
            Drawable penIconImage;
            if (isConnected) {
                statusLabel.setText(R.string.text_smartpen_connected);
                Integer battery = penInfo.getBatteryInfo() != null ? penInfo.getBatteryInfo().getLevel() : null;
                if (battery != null && battery <= 50 && battery > 15) {
                    penIconImage = getResources().getDrawable(R.drawable.ic_service_app_smartpen_yellow);
                } else if (battery != null && battery < 15) {
                    penIconImage = getResources().getDrawable(R.drawable.ic_service_app_smartpen_red);
                } else {
                    penIconImage = getResources().getDrawable(R.drawable.ic_service_app_smartpen);
                }
            } else {
                statusLabel.setText(R.string.text_smartpen_not_connected);
                penIconImage = getResources().getDrawable(R.drawable.ic_service_app_smartpen);
            }
            penIcon.setImageDrawable(penIconImage);

            // 1. Pen Info
            ((ConfigItem) penInfoAdapter.getItem(0)).setValue(penInfo.getLabel());
            ((ConfigItem) penInfoAdapter.getItem(1)).setValue(penInfo.getDisplayId());
            ((ConfigItem) penInfoAdapter.getItem(2)).setValue(getEditionName(penInfo.getEdition()));
            penInfoAdapter.reset();
            penInfoAdapter.notifyDataSetChanged();


            // 2. Status
            // Check if the battery indicator is red and paint it accordingly.
            int textColor = getResources().getColor(R.color.ls_text_dark_grey);
            // Row 0 of the status section gets the same bands as at creation: for example 30 turns
            // it to the warning color and 5 to the danger color. With an unknown level the text
            // keeps its previous value while the color resets to grey.
            Integer battery = penInfo.getBatteryInfo() != null ? penInfo.getBatteryInfo().getLevel() : null;
            if (battery != null && battery <= 50 && battery > 15) {
                textColor = getResources().getColor(R.color.ls_text_warning);
            } else if (battery != null && battery < 15) {
                textColor = getResources().getColor(R.color.ls_text_danger);
            }

            ConfigItem batteryItem = (ConfigItem) statusAdapter.getItem(0);
            if (battery != null) batteryItem.setValue(battery.toString() + "%");
            batteryItem.setTextColor(textColor);

            ConfigItem firmwareVerItem = (ConfigItem) statusAdapter.getItem(1);
            String firmwareVersion = penInfo.getVersionInfo().getFirmwareVersion();
            String buildNumber = penInfo.getVersionInfo().getFirmwareBuildNumber();
            firmwareVersion = formatFirmwareVersion(firmwareVersion, buildNumber);
            firmwareVerItem.setValue(firmwareVersion);
            // The firmware row is always repainted dark grey after its value is replaced.
            firmwareVerItem.setTextColor(getResources().getColor(R.color.ls_text_dark_grey));
            statusAdapter.reset();
            statusAdapter.notifyDataSetChanged();

            String title = getResources().getString(R.string.title_pen_details);

            // Orientation and sound are only refreshed while the action bar shows the pen details
            // title. Under any other title those rows keep their earlier state.
            if (getActivity() != null && ((PenBaseActivity) getActivity()).getSupportActionBar()
                    != null && title.equals(((PenBaseActivity) getActivity()).getSupportActionBar().getTitle())) {

                // 3. Orientation Notification
                boolean isLeftHand = false;
                if (penInfo != null) {
                    isLeftHand = penInfo.isLeftHanded();
                }
                String orientationListItemName;
                orientationListItemName = getResources().getString(isLeftHand ? R
                        .string.label_left : R.string.label_right);
                ConfigItem orientationItem = (ConfigItem) orientationAdapter.getItem(0);
                orientationItem.setName(orientationListItemName);
                // Visibility again records whether the hand is right, matching what
                // populateDetails set.
                orientationItem.setVisible(!isLeftHand);
                orientationAdapter.reset();
                orientationAdapter.notifyDataSetChanged();

                // 4. SoundOption
                ConfigItem soundListItem = (ConfigItem) soundAdapter.getItem(0);
                if (soundListItem != null && penInfo != null) {
                    boolean isCurrentSoundOn = soundListItem.isVisible();
                    // The row is relabelled only when the pen's sound state differs from the one
                    // held in its visible flag, so identical repeated pushes skip the sound
                    // section's redraw.
                    if (penInfo.isSoundOn() != isCurrentSoundOn) {
                        boolean isNewSoundOn = penInfo.isSoundOn();
                        String newLabel = getResources().getString(isNewSoundOn ? R.string
                                .label_sound_on : R.string.label_sound_off);
                        soundListItem.setName(newLabel);
                        soundListItem.setVisible(isNewSoundOn);
                        soundAdapter.reset();
                        soundAdapter.notifyDataSetChanged();
                    }
                }
            }
            // The outer adapter is notified last, so the merged list picks up every section change
            // made above.
            sectionAdapter.notifyDataSetChanged();
            v.invalidate();
        }
    }

    /**
     * Clicks list position 1 through performItemClick, which reaches onItemClick the same way a
     * user tap does. Nothing happens before the list exists.
     */
    public void clickSecondItem() {
        if (listView != null) {
            this.listView.performItemClick(listView, 1, listView.getItemIdAtPosition(1));
        }
    }

    /**
     * Safe to call from any thread, because the work is posted to the UI thread. Updates are
     * dropped when the fragment is detached or penInfo is null.
     */
    public void onPenStatusChanged(final PenInfo penInfo, final boolean isConnected) {
        final Activity activity = getActivity();
        if (activity != null && penInfo != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both adapters are reset before the refresh, and refreshDetails resets them
                    // again after writing values.
                    penInfoAdapter.reset();
                    statusAdapter.reset();
                    refreshDetails(penInfo, isConnected);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host's default pen info is preferred, with the host's current pen info as the
        // fallback.
        PenInfo penInfo = ((PenBaseActivity) getActivity()).getDefaultPenInfo();
        if (penInfo == null) {
            penInfo = ((PenBaseActivity) getActivity()).getPenInfo();
        }
        boolean wasConnected = false;
        // The pen counts as connected at creation when its display id is not the "--" placeholder
        // and its serial number is positive.
        if (!penInfo.getDisplayId().equals("--") && penInfo.getSerialNumber() > 0) {
            wasConnected = true;
        }
        boolean wasOpen = !penInfo.getLabel().equals("--");

        View v = inflater.inflate(R.layout.sectioned_list_fragment, null, false);

        // All six adapters are created before populateDetails, which fills four of them; the
        // paired and miscellaneous sections are filled below.
        penInfoAdapter = new TriggerListAdapter(getActivity());
        statusAdapter = new TriggerListAdapter(getActivity());
        orientationAdapter = new TriggerListAdapter(getActivity());
        soundAdapter = new TriggerListAdapter(getActivity());
        pairedDevicesAdapter = new TriggerListAdapter(getActivity());
        miscAdapter = new TriggerListAdapter(getActivity());
        if (penInfo != null) {
            populateDetails(penInfo, wasConnected, v);
        }

        // Pending entries are read by index from the store. Each becomes a row named by its
        // pending name, valued "V" when it matches the current device model ignoring case, and
        // carrying its bytes for showUnpairDialog.
        List<String> pendingList = PairedDeviceStore.getInstance().getPending();
        String currentDeviceName = PairedDeviceStore.getInstance().getDeviceModel();
        for(int i = 0; i < pendingList.size(); i++) {
            String isChecked = "";
            String penAddress = PairedDeviceStore.getInstance().getPendingName(i);
            if(penAddress.equalsIgnoreCase(currentDeviceName)) {
                isChecked = "V";
            }
            ConfigItem item;
            item = new ConfigItem(penAddress, isChecked, false, false, true);
            item.setData(PairedDeviceStore.getInstance().getPendingBytes(i));
            pairedDevicesAdapter.addItem(item);
        }

        ConfigItem supportButton = new ConfigItem(getResources()
                    .getString(R.string.label_belravan_support), "", true, false, false);
        ConfigItem findPen = new ConfigItem(getResources()
                    .getString(R.string.label_find_my_smartpen), "", true, false, false);
        // Find-pen is added before support, so it appears first in the miscellaneous section.
        miscAdapter.addItem(findPen);
        miscAdapter.addItem(supportButton);

        String smartpenInfoLabel = getResources().getString(R.string.label_hdr_smartpen_info);
        HeaderItem infoHeader = new HeaderItem(smartpenInfoLabel);
        String smrtpenStatusLabel = getResources().getString(R.string.label_hdr_status);
        HeaderItem statusHeader = new HeaderItem(smrtpenStatusLabel);
        String smartPenOrientationLabel = getResources().getString(R.string
                .label_hdr_hand_orientation);
        HeaderItem orientationHeader = new HeaderItem(
                smartPenOrientationLabel);
        String notificationLabel = getResources().getString(R.string.label_hdr_notifications);
        HeaderItem notificationHeader = new HeaderItem(notificationLabel);
        String pairedDeviceLabel = getResources().getString(R.string.label_hdr_paired_devices);
        HeaderItem pairedPeripheralHeader = new HeaderItem(pairedDeviceLabel);
        String miscellaneousLabel = getResources().getString(R.string.label_hdr_miscellaneous);
        HeaderItem miscHeader = new HeaderItem(miscellaneousLabel);

        // Sections are added in display order, and each header sits above its adapter's rows.
        sectionAdapter  = new SectionedAdapter(getActivity());
        sectionAdapter.addSection(infoHeader, penInfoAdapter);
        sectionAdapter.addSection(statusHeader, statusAdapter);
        sectionAdapter.addSection(orientationHeader, orientationAdapter);
        sectionAdapter.addSection(notificationHeader, soundAdapter);
        sectionAdapter.addSection(pairedPeripheralHeader, pairedDevicesAdapter);
        sectionAdapter.addSection(miscHeader, miscAdapter);

        listView = (ListView) v.findViewById(R.id.lv_sp_info);
        listView.setAdapter(sectionAdapter);

        // Taps on every row, headers included, reach onItemClick.
        listView.setOnItemClickListener(this);

        final Activity activity = getActivity();
        RelativeLayout forgetLayout = (RelativeLayout) v.findViewById(R.id.rl_forget_this_device);
        forgetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    // The dialog is built once with the activity captured here, and it is only
                    // shown while that activity is not finishing or destroyed.
                    if (forgetDialog == null) {
                        createForgetDialog(activity);
                    }
                    if(!activity.isFinishing() && !activity.isDestroyed()) {
                        forgetDialog.show();
                    }
                }
            }
        });
        // Keeps the soft keyboard hidden when this screen opens.
        if(activity != null) {
            if(activity.getWindow() != null) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
        return v;
    }

    /**
     * Rows whose isAllowRead is true are routed by comparing their name with localized labels.
     * Other rows open the unpair dialog only when they carry data. Entries that are not ConfigItem
     * instances are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Activity activity = getActivity();
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ConfigItem) {
            ConfigItem itemConfig = (ConfigItem) item;

            if (itemConfig.isAllowRead()) {
                if (itemConfig.getName().equals(getResources().getString(R.string.label_name))) {
                    showRenameDialog(getActivity(), itemConfig);
                } else if (itemConfig.getName().equals(getResources()
                        .getString(R.string.label_find_my_smartpen))) {
                    PenBaseActivity baseActivity = (PenBaseActivity) getActivity();
                    if (baseActivity != null) {
                        baseActivity.toggleFindPen();
                    }
                } else if (itemConfig.getName().equals(getResources()
                        .getString(R.string.label_belravan_support))) {
                    // Any exception from starting the viewer, such as no installed app that can
                    // handle the URL, is logged and the tap does nothing more.
                    try {
                        String url = getString(R.string.support_url);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "onItemClick() - can't open the support page, failed " +
                                "with the following exception message: " + e.getMessage());
                    }
                } else if (itemConfig.getName().equals(getResources()
                        .getString(R.string.label_check_for_update))) {
                    // Once a check has been triggered, a second one is offered only as a restart.
                    // OK finishes the activity and clears the trigger, as a restart of the app did.
                    if (PenSessionManager.getInstance().getUpdatesCheckTriggered()) {
                        // When the activity is missing, finishing or destroyed, no dialog appears
                        // and the trigger flag stays set.
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder
                                    (getActivity());
                            builder.setMessage(R.string
                                    .dialog_firmware_restart_to_check_again);
                            builder.setCancelable(false);

                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    if(activity != null && !activity.isFinishing() &&
                                            !activity.isDestroyed()) {
                                        dialog.dismiss();
                                    }
                                    if(activity != null) {
                                        activity.finish();
                                    }
                                    PenSessionManager.getInstance().setUpdatesCheckTriggered(false);
                                }
                            });

                            builder.create();
                            builder.show();
                        }
                    } else {
                        // The trigger flag is set before the transport lookup, so it is set
                        // whether or not a transport exists. While a query is in progress the flag
                        // is left unset, and the user is told to let the sync finish.
                        if (!SDKService.isQueryInProgress()) {
                            PenSessionManager.getInstance().setUpdatesCheckTriggered(true);
                            BleTransport transport = SDKService.getCurrentTransport();
                            if (transport != null) {
                                checkFirmwareUpdate(transport);
                            }
                        } else {
                            //Notify the user a sync has to be completed first
                            if(activity != null && !activity.isFinishing() &&
                                    !activity.isDestroyed()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder
                                        (getActivity());
                                builder.setMessage(R.string
                                        .dialog_firmware_sync_not_complete);
                                builder.setCancelable(false);

                                builder.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                if (activity != null && !activity.isFinishing()
                                                        && !activity.isDestroyed()) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        });

                                builder.create();
                                builder.show();
                            }
                        }
                    }
                }
            } else {
                // Paired-device rows are given bytes through setData when the list is built, which
                // is what leads a tap on them here.
                if (itemConfig.hasData()) {
                    showUnpairDialog(getActivity(), itemConfig);
                }
            }
        }
    }

    /**
     * Leaving the screen clears the session's stay-on-disconnect flag and reports a false status
     * flag to the host when one is attached.
     */
    @Override
    public void onPause() {
        super.onPause();
        PenSessionManager.getInstance().setStayOnDisconnect(false);
        PenBaseActivity activity = (PenBaseActivity)getActivity();
        if (activity != null) {
            activity.onStatusFlagChanged(false);
        }
    }
}
