/*
 * Backs an expandable list in which each group header maps to a list of pen names held in
 * childrenByGroup. Callers fill groups through setGroupPens and updateGroupItem, and each call
 * notifies the list so it asks again for counts and views. connectedName is shared state:
 * updateGroupItem sets it, matchesConnectedName fills it from the hosting PenLinkActivity when
 * null and rewrites it into a shortened display form, and getChildView shows that form on the
 * matching row. groupNames starts empty and is filled only through the list returned by
 * getGroupNames, so no group shows until a caller adds its name there.
 */
package com.belravan.android.sdk.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belravan.android.sdk.app.PenLinkActivity;
import com.belravan.android.sdk.dispatch.PairedDeviceStore;
import com.belravan.android.sdk.service.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PairedPenListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener
{
    final private static String TAG = PairedPenListAdapter.class.getSimpleName();

    /**
     * Order here fixes each group's position; getGroup indexes this list, and the same strings key
     * childrenByGroup.
     */
    private List<String> groupNames;
    /**
     * A group with no entry here reports zero children in getChildrenCount.
     */
    private Map<String, List<String>> childrenByGroup;
    /**
     * Overwritten by every getGroup call, so it holds the group of the most recent lookup.
     */
    String currentGroup;
    private Context context;
    
    /**
     * Either the raw name from updateGroupItem or the activity, or the "first 14 chars..." form
     * that matchesConnectedName writes back.
     */
    private String connectedName;
    
    public PairedPenListAdapter(Context context)
    {
        this.context = context;
        this.groupNames = new ArrayList<String>();
        this.childrenByGroup = new HashMap<String, List<String>>();
    }
    
    /**
     * Reset the saved connectedName
     */
    public synchronized void clearConnectedName()
    {
    	connectedName = null;
    }
    
    /**
     * Stores child as connectedName even when it is null. For a non-null child the group's list is
     * replaced by that single name, so ["A","B"] with child "C" becomes ["C"], while child "A"
     * leaves ["A","B"] untouched. An empty child is stored as the "nothing connected" text.
     */
    public void updateGroupItem(String groupName, String child)
    {
    	synchronized(this) {
    		connectedName = child;
    	}

        // Add a paired smartpen to a group
        if(child != null) {
            List<String> children = childrenByGroup.get(groupName);
            if(children == null) {
                children = new ArrayList<String>();
            } else {
            	// Remove "nothing paired" if the group is PAIRED SMARTPEN
            	if (groupName.equals(context.getResources().getString(R.string.hdr_paired_smartpen))&&
            			children.contains(context.getResources().getString(R.string.text_nothing_paired)))
            	{
            		// The "nothing paired" placeholder is only removed from an existing list under
            		// the paired smartpen header.
            		children.remove(context.getResources().getString(R.string.text_nothing_paired));
            	}
            }
            
            if (!children.contains(child))
            {
                children.clear();
                children.add(child.isEmpty()?context.getResources().getString(R.string.text_nothing_connected):child);
                // The put is needed because a list created just above is not yet in the map.
                childrenByGroup.put(groupName, children);
            }
            
            // Runs for every non-null child, even when the list did not change.
            notifyDataSetChanged();
        }
    }

    /**
     * Set smartpen names to be displayed in ListView.
     * @param pens The smartpen names to be diplayed.
     */
    public void setGroupPens(String groupName, Set<String> pens)
    {
    	// Get the current children (smartpens) that are already in the group
        List<String> children = childrenByGroup.get(groupName);
        // Pens are merged into the existing list, and names missing from pens are never removed.
        if (children == null) {
            children = new ArrayList<String>();
        } else {
        	boolean isSmartpen = groupName.equals(context.getResources().getString(R.string.hdr_paired_smartpen));
        	// Remove "Nothing paired" String from the smartpen group
        	if (isSmartpen &&children.contains(context.getResources().getString(R.string.text_nothing_paired)))
        	{
        		children.remove(context.getResources().getString(R.string.text_nothing_paired));
        	}
        }
        
    	// Add new smartpens to the group's smartpen children
    	for (String deviceName : pens) {
            // Names are checked both raw and after parseAddress (the label), so a pen whose label is
            // already listed is not added twice.
            if (!children.contains(deviceName)) {
            	String parsedName = PairedDeviceStore.getInstance().parseAddress(deviceName);
                if (!children.contains(parsedName)) {
                    children.add(parsedName);
                }
                // The put happens only inside the loop, so a new group given an empty set is never
                // stored and keeps zero children.
                childrenByGroup.put(groupName, children);
            }
    	}

        // Update the listview
        notifyDataSetChanged();
    }
    
    // true is it's found a match
    // side effect--updates the connected name, truncating it to 14 char if it's long
    public boolean matchesConnectedName(String toMatch) {
    	// Names longer than 14 chars are compared on their first 14 only. With connectedName
    	// "Belravan Pen 0001", the prefix is "Belravan Pen 0"; toMatch "Belravan Pen 0001"
    	// matches, and connectedName becomes "Belravan Pen 0...". Because that form is 17 chars
    	// long, later calls take the same branch and keep the same prefix.
    	synchronized(this) {
    		boolean rv = false;
    		if (connectedName != null) {
    			if (connectedName.length() > 14) {
    				String prefix = connectedName.substring(0, 14);
    				// A toMatch shorter than 14 chars gives false before substring is reached,
    				// which avoids an index exception.
    				rv = toMatch.length() >= 14 && prefix.equals(toMatch.substring(0, 14).trim());
    				// append ... to indicate the full name is not being displayed
    				connectedName = prefix + "...";
    			} else if (connectedName.equals(toMatch.trim())) {
    				rv = true;
    			}
    		} else {    
    			// The cast requires the adapter's context to be a PenLinkActivity, or a
    			// ClassCastException is thrown.
    			connectedName = ((PenLinkActivity)context).getConnectedPenName();
    			// The fetched name is compared in full here, and it is only shortened after it has
    			// matched.
    			if (connectedName != null && connectedName.equals(toMatch.trim())) {
    				if (connectedName.length() > 14) {
    					connectedName = connectedName.substring(0, 14) + "...";
    				}
    				rv = true;
    			}
    		}
    		return rv;
    	}
    }
    
    /**
     * @return map from pen group names to pen names
     */
    public Map<String, List<String>> getChildrenByGroup()
    {
        return childrenByGroup;
    }
    
    /**
     * @return headers that data is organized under.
     */
    public List<String> getGroupNames()
    {
        return this.groupNames;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Reached only for positions below getChildrenCount, which is zero for a group with no
        // list.
        String parent = (String)getGroup(groupPosition);
        List<String> children = this.childrenByGroup.get(parent);
        return children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent)
    {
        String data = (String)getChild(groupPosition, childPosition);

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.exp_list_item, null);
        }
        TextView child = (TextView)convertView.findViewById(R.id.tv_exp_item);
        child.setText(data);

        TextView status = (TextView)convertView.findViewById(R.id.tv_exp_item_status);
        ImageView arrow = (ImageView)convertView.findViewById(R.id.iv_exp_item_right_arrow);
        // The match call can rewrite connectedName, which is why the line below shows its display
        // form rather than data.
        if (data!=null && matchesConnectedName(data))
        {
        	child.setText(connectedName); // the chance of conflict here is small, but it's still possible
        	child.setTextColor(Color.BLACK); 
            status.setVisibility(View.VISIBLE);
            status.setTextColor(Color.BLACK);
            arrow.setVisibility(View.VISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);
            // A row that does not match gets grey text with status and arrow hidden, which undoes
            // what a recycled connected row left behind.
            child.setTextColor(context.getResources().getColor(R.color.ls_text_dark_grey));
            status.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        int childrenCount = 0;
        String item = (String)getGroup(groupPosition);
        List<String> children = this.childrenByGroup.get(item);
        if(children != null) {
            childrenCount = children.size();
        }

        return childrenCount;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
    	currentGroup = groupNames.get(groupPosition);

        return currentGroup;
    }

    @Override
    public int getGroupCount()
    {
        return this.groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent)
    {
        String headerTitle = (String)getGroup(groupPosition);

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.exp_list_header, null);
        }
        LinearLayout header = (LinearLayout)convertView.findViewById(R.id.exp_hdr);
        TextView title = (TextView)convertView.findViewById(R.id.tv_exp_hdr);

        // Only the paired smartpen header gets its title set and is made visible; other headers
        // keep the inflated or recycled view as it was.
        if (headerTitle.equals(context.getResources().getString(R.string.hdr_paired_smartpen)))
        {

            title.setText(headerTitle);
            header.setVisibility(View.VISIBLE);
            convertView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are plain positions, so they are not stable when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id)
    {
        String child = (String)getChild(groupPosition, childPosition);
        
        // Returning false leaves the click to the list's default handling.
        return false;
    }

}
