/*
 * Pen status screen: an expandable list with a connected group and a paired group, plus a button
 * that launches, updates or fetches the companion app. The instance is retained, so the adapter
 * built on the first onCreateView outlives its views, and later view creations refill the paired
 * group from PairedDeviceStore. The host pushes changes through onConnectionChanged,
 * onPairedPensChanged and notifyAdapter; the first two also re-pick the action bar state from what
 * fills main_frame. onResume and onPause report visibility to PenLinkActivity and refresh the
 * button.
 */
package com.belravan.android.sdk.app.onboarding;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.belravan.android.sdk.app.PenBaseActivity;
import com.belravan.android.sdk.app.PenLinkActivity;
import com.belravan.android.sdk.app.adapter.PairedPenListAdapter;
import com.belravan.android.sdk.app.analytics.LsCaeMessage;
import com.belravan.android.sdk.app.analytics.LsCaeParameter;
import com.belravan.android.sdk.dispatch.PairedDeviceStore;
import com.belravan.android.sdk.service.R;
import com.belravan.android.sdk.service.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class PenInfoFragment extends Fragment implements ExpandableListView.OnChildClickListener {
    private static final String TAG = PenInfoFragment.class.getSimpleName();
    /**
     * Lives across view recreation because the instance is retained. It stays null until
     * onCreateView runs while the fragment is attached.
     */
    private PairedPenListAdapter adapter;
    private ExpandableListView expandableList;
    /**
     * Localised header texts, used both as group names and as keys of the adapter's child map, so
     * every lookup must use these exact strings.
     */
    private String connectedHeader = null;
    private String pairedHeader = null;
    
    public static PenInfoFragment newInstance() {
        PenInfoFragment fragment = new PenInfoFragment();
        // With retention the fragment object survives configuration changes. onCreate is not
        // repeated, and onCreateView takes its else branch to reuse the adapter.
        fragment.setRetainInstance(true);
        return fragment;
    }

    public PenInfoFragment() {
        if (getArguments() != null) {
        }
    }
    
    /**
     * PairedDeviceStore splits each stored entry into an address and a key. Entries whose key
     * equals type, ignoring case, add their address in the set's iteration order. The list is
     * sized to the whole set as an upper bound.
     */
    private List<String> pensOfType(Set<String> pairedPens, String type) {
    	List<String> myPens = new ArrayList<String>(pairedPens.size());
    	for (String s : pairedPens) {
    		String penName = PairedDeviceStore.getInstance().parseAddress(s);
    		String penType = PairedDeviceStore.getInstance().parseKey(s);
    		if (type.equalsIgnoreCase(penType)) myPens.add(penName);
    	}
    	return myPens;
    }

    private void setupLsPlusButton(View v) {
        final Button learnMoreBtn = (Button) v.findViewById(R.id.LSPlusButton);
        // Does nothing if the given view has no such button.
        if (learnMoreBtn != null) {
        	boolean isInstalled = false; 
        	if (getActivity() != null) {  
        		isInstalled = Utils.isAppInstalled("com.belravan.companion", getActivity().getBaseContext());
        	}
        	boolean isUpToDate = false;
            if (isInstalled) {
            	// isInstalled can only be true when getActivity() was non-null above, so this call
            	// has a context.
            	isUpToDate = Utils.isAppCompatible("com.belravan.companion", getActivity().getBaseContext());
            }
            // Installed and compatible gets the launch label. Installed but not compatible gets
            // the update label, and missing gets the get label; both of these last two open the
            // store.
            if (isInstalled && isUpToDate) {
            	// Launch LS+
            	learnMoreBtn.setText(R.string.title_ls_plus_launch_button);
                learnMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	PenLinkActivity activity = (PenLinkActivity)getActivity();
                    	if (activity != null) {
                    		// Set before finish, as in the firmware dialog, so the flag is in
                    		// place at destroy time.
                    		activity.setLaunchCompanionOnDestroy(true);
                    		activity.finish(); 
                    	}
                    }
                });
            } else {
            	if (isInstalled) {
            		learnMoreBtn.setText(R.string.title_ls_plus_update_button);
            	} else {
            	    learnMoreBtn.setText(R.string.title_ls_plus_get_button);
            	}
                learnMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PenLinkActivity activity = (PenLinkActivity)getActivity();
                        try {
                            JSONObject eventInfo = new JSONObject();
                            // This logs false, while the onboarding install screen logs the same
                            // event with true, which tells the two entry points apart.
                            eventInfo.put(LsCaeParameter.kLSCAE_From_OOBE.getKey(), false);
                            activity.logEvent(LsCaeMessage.kLSCAE_LSLink_Get_LSPlus, eventInfo);
                        } catch (Exception e) {
                            // we ignore JSON exception
                        }
                    	if ("".length() > 0) {
                    		try {
                    			 startActivity(new Intent(Intent.ACTION_VIEW,
                     				   Uri.parse("")));
                    		}
                    		catch (Exception e) {
                    			Log.e(TAG, "Error: open Redirect URL", e);
                    		}
                    	} else {
		        			// Get LS+ from PlayStore
	                    	String packageName = "com.belravan.companion";
							if ("".length() > 0)
								packageName = "";
		                    try {
		                		// The store app is tried first. On ActivityNotFoundException the
		                		// web page for the same package is tried, and each failure is only
		                		// logged.
		                		startActivity(new Intent(Intent.ACTION_VIEW,
		                			   Uri.parse("market://details?id=" + packageName)));
		                	}
		                	catch (ActivityNotFoundException anfe) {
		                		try {
			            			startActivity(new Intent(Intent.ACTION_VIEW,
			                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		                		}
		                		catch (Exception e) {
		                			Log.e(TAG, "Error: opening WebStore", e);
		                		}
		                	} 
		                	catch (Exception e) {
		            			Log.e(TAG, "Error: opening AppStore", e);
		            		}
                    	}
                    }
                });
            }
        }
    }
    
    /**
     * The connected group's entry is replaced only when the header has been loaded and a name is
     * given.
     */
    public void onConnectionChanged(String name) {
        if (connectedHeader != null && name != null) {
    	    adapter.updateGroupItem(connectedHeader, name);
        }

        // update state of action bar
        PenBaseActivity activity = (PenBaseActivity)getActivity();
        // For the action bar, a PenSessionFragment in main_frame means session ready. Otherwise, a
        // connected pen means session stopped and no connection means pen found.
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.main_frame);
            if (fragment != null && fragment instanceof PenSessionFragment) {
                activity.onSessionReady();
            } else {
                if (activity.isPenConnected()) {
                    activity.onSessionStopped();
                } else {
                    activity.onPenFound();
                }
            }
        }
    }
    
    /**
     * Makes the same action-bar decision as onConnectionChanged, then replaces the paired group
     * with the given set.
     */
    public void onPairedPensChanged(Set<String> pairedPens) {
        PenBaseActivity activity = (PenBaseActivity)getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.main_frame);
            if (fragment != null && fragment instanceof PenSessionFragment) {
                activity.onSessionReady();
            } else {
                if (activity.isPenConnected()) {
                    activity.onSessionStopped();
                } else {
                    activity.onPenFound();
                }
            }
        }
    	adapter.setGroupPens(pairedHeader, pairedPens);
    }

    public void notifyAdapter() {
        // Does nothing before the adapter is built.
        if (adapter != null) adapter.clearConnectedName();
    }

    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
    	// The connected group's placeholder is matched by its text, so tapping it shows a toast.
    	// Tapping the connected pen puts the host into settings state, with a back arrow and the
    	// pen name as title. Other rows do nothing.
    	final String childName = (String)(adapter.getChild(groupPosition, childPosition));
    	if (childName.equals(getResources().getString(R.string.text_nothing_connected))) {
			Toast.makeText(getActivity(), R.string.text_nothing_connected, Toast.LENGTH_LONG).show();
		} else if (adapter.matchesConnectedName(childName)) {
			// launch fragment
            PenBaseActivity activity = (PenBaseActivity)getActivity();
            if (activity != null) {
                activity.onPenStateChanged(R.id.action_settings);
                activity.getSupportActionBar().setTitle(childName);
                activity.getSupportActionBar().setIcon(R.drawable.link_ic_arrow_left);
                activity.getSupportActionBar().setHomeButtonEnabled(true);
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
		// Returning false leaves the click to the list's default handling.
		return false;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);

        // Runs once for a retained instance, so these strings are resolved only at first creation.
        connectedHeader = getResources().getString(R.string.hdr_connected_smartpen);
        pairedHeader = getResources().getString(R.string.hdr_paired_smartpen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On first creation, the adapter starts with the connected group holding a "nothing
        // connected" placeholder and the paired group holding a "nothing paired" one.
        if (adapter == null) {
        	FragmentActivity activity = getActivity();
        	if (activity != null && isAdded()) {
        		List<String>connectedChild = new ArrayList<String>();
	        	adapter = new PairedPenListAdapter(getActivity());
	        	adapter.getGroupNames().add(connectedHeader);
	        	adapter.getGroupNames().add(pairedHeader);
	
	            connectedChild.add(getResources().getString(R.string.text_nothing_connected));
	        
	            List<String>pairedChild = new ArrayList<String>();
	            pairedChild.add(getResources().getString(R.string.text_nothing_paired));
        	
        	
	            adapter.getChildrenByGroup().put(connectedHeader, connectedChild);
	            adapter.getChildrenByGroup().put(pairedHeader, pairedChild);
        	}
        } else {
        	// The connected group is put back unchanged; only the paired group is rebuilt from
        	// storage.
        	List<String> connectedChild = adapter.getChildrenByGroup().get(connectedHeader);
        	adapter.getChildrenByGroup().put(connectedHeader, connectedChild);
        	
        	List<String> pairedChild = adapter.getChildrenByGroup().get(pairedHeader);
            FragmentActivity activity = getActivity();

            if (activity != null && isAdded()) {
                Set<String> pairedPens = PairedDeviceStore.getInstance().getDevices(activity);
                // A null store result, or one with no entries of the matching type, leaves the
                // single "nothing paired" placeholder. For example, three stored entries of which
                // one has the matching key give a one-item group.
                if (pairedPens == null) {
                    pairedChild.clear();
                    pairedChild.add(getResources().getString(R.string.text_nothing_paired));
                } else {
                    List<String> pens = pensOfType(pairedPens, "com.belravan.smartpenutility");
                    pairedChild.clear();
                    if (pens.size() > 0) {
                        for (String s : pens ) pairedChild.add(s);
                    } else {
            	        pairedChild.add(getResources().getString(R.string.text_nothing_paired));
                    }
                }
                adapter.getChildrenByGroup().put(pairedHeader, pairedChild);
            }
        }
        
        View v = inflater.inflate(R.layout.pen_info_fragment, null, false);

        expandableList = (ExpandableListView) v.findViewById(R.id.exp_list_view);
		expandableList.setGroupIndicator(null);
		if (expandableList != null) {
			expandableList.setAdapter(adapter);
            // Every group starts expanded.
            for (int i = 0; i < adapter.getGroupCount(); i++) expandableList.expandGroup(i);
	        expandableList.setOnChildClickListener(this);
		}

		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, 
					int groupPosition, final long id) {
				// Returning true for an expanded group consumes the click, so groups cannot be
				// collapsed. A collapsed group returns false and expands normally.
				return parent.isGroupExpanded(groupPosition);
			}
		});

        setupLsPlusButton(v);

        return v;
    }

    
    @Override
    public void onPause() {
    	super.onPause();
    	// Clears the flag that onResume sets, so the host records that this list is no longer
    	// showing.
    	PenLinkActivity activity = (PenLinkActivity)getActivity();
    	if (activity != null)
    		activity.setPenInfoShown(false);
    	
    }
    
    @Override
	public void onResume() {
		super.onResume();
		PenLinkActivity activity = (PenLinkActivity)getActivity();
		if (activity != null) {
			activity.setPenInfoShown(true);

			// Redraws the rows so that adapter changes made while paused are shown.
			expandableList.invalidateViews();
			Window window = activity.getWindow();
			// Found through the activity's content view rather than this fragment's own view.
			// Rerunning setup on each resume lets the button reflect an install or update done
			// while away.
			setupLsPlusButton(window.getDecorView().findViewById(android.R.id.content));
		}
	}

}
