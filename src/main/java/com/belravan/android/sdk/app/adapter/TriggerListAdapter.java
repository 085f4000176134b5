/*
 * Shows ConfigItem settings as rows built from list_trigger, each with a label, value, arrow,
 * switch and check mark. getView reuses recycled rows through a ViewHolder kept as the row's tag
 * and sets visibility in layers: a branch chosen by the label text first, then isAllowRead for the
 * arrow, isAllowWrite for the switch and isPersistent for the check mark. Later steps override
 * earlier ones. Switch toggles rewrite the row label between left/right or sound on/off and pass
 * the new state to the item's listener.
 */
package com.belravan.android.sdk.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.belravan.android.sdk.app.ConfigItem;
import com.belravan.android.sdk.service.R;

public class TriggerListAdapter extends ArrayAdapter
{
	private String TAG = TriggerListAdapter.class.getName();
    private final LayoutInflater inflater;

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    private static class ViewHolder
    {
        private TextView labelView;
        private TextView valueView;
        private ImageView arrowView;
        private Switch switchView;
        private ImageView choiceView;
    }

    public TriggerListAdapter(Context context)
    {
        super(context, R.layout.list_trigger);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void reset()
    {
    }

    public void addItem(final ConfigItem item)
    {
    	// Calls super.add rather than add, because add is overridden to call addItem and would
    	// recurse.
    	super.add(item);
        notifyDataSetChanged();
    }

    @Override
    public void add(Object object)
    {
        // Any object that is not a ConfigItem throws a ClassCastException here.
        addItem((ConfigItem)object);
    }
    
    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }
    
    @Override
    public int getCount()
    {
        return super.getCount();
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View trigger_row = convertView;
        ViewHolder holder = null;
        final ConfigItem item = (ConfigItem)getItem(position);

        // A new row is inflated only when there is no recycled view; otherwise the holder comes
        // from the tag.
        if(trigger_row == null) {
            holder = new ViewHolder();
            trigger_row = inflater.inflate(R.layout.list_trigger, null, false);
            holder.labelView = (TextView)trigger_row.findViewById(R.id.tv_field_name);
            holder.valueView = (TextView)trigger_row.findViewById(R.id.tv_field_value);
            holder.arrowView = (ImageView)trigger_row.findViewById(R.id.iv_arrow_image);
            holder.switchView = (Switch)trigger_row.findViewById(R.id.item_switch);
            holder.choiceView = (ImageView)trigger_row.findViewById(R.id.item_choice);

            trigger_row.setTag(holder);
        } else {
            holder = (ViewHolder)trigger_row.getTag();
        }

        holder.labelView.setText(item.getName());
        holder.valueView.setText(item.getValue());
        // The item's colour can be replaced by black in the label branches below.
        holder.valueView.setTextColor(item.getTextColor());
        // Shown unless the switch or choice branches below hide it again.
        holder.valueView.setVisibility(View.VISIBLE);

        // These six labels, and "forget my smartpen", get black text with the arrow shown. The
        // left/right and sound labels show the switch instead. Any other label keeps the switch,
        // arrow and choice visibility left by a recycled row.
        if (!item.getName().trim().equals(getContext().getResources().getString(R.string.label_name))&&
        	!item.getName().trim().equals(getContext().getResources().getString(R.string.label_assigned_notebooks))&&
        	!item.getName().trim().equals(getContext().getResources().getString(R.string.label_pin_code))&&
			!item.getName().trim().equals(getContext().getResources().getString(R.string.label_check_for_update))&&
			!item.getName().trim().equals(getContext().getResources().getString(R.string.label_find_my_smartpen))&&
			!item.getName().trim().equals(getContext().getResources().getString(R.string.label_belravan_support)))
		{
        	// If the item is not "Find", "Check For Update" or "Belravan Support"
        	if (item.getName().trim().equals(getContext().getResources().getString(R.string.label_forget_my_smartpen)))
        	{
        		// "Forget my smartpen" gets the same black-text, arrow-only look as the six
        		// excluded labels.
        		holder.labelView.setTextColor(Color.BLACK);
        		holder.valueView.setTextColor(Color.BLACK);
            	holder.switchView.setVisibility(View.GONE);
            	holder.arrowView.setVisibility(View.VISIBLE);
            	holder.choiceView.setVisibility(View.GONE);
        	}
        	else if (item.getName().trim().equals(getContext().getResources().getString(R.string.label_right))||
                	item.getName().trim().equals(getContext().getResources().getString(R.string.label_left))||
                	item.getName().trim().equals(getContext().getResources().getString(R.string.label_sound_on))||
                	item.getName().trim().equals(getContext().getResources().getString(R.string.label_sound_off)))
        	{
	        	// Toggle rows hide the value and show the switch in its place.
	        	holder.labelView.setTextColor(Color.BLACK);
	        	holder.valueView.setVisibility(View.GONE);
	            holder.switchView.setVisibility(View.VISIBLE);
	            holder.arrowView.setVisibility(View.GONE);
	            holder.choiceView.setVisibility(View.GONE);
        	}
        } else {
        	holder.labelView.setTextColor(Color.BLACK);
        	holder.valueView.setTextColor(Color.BLACK);
        	holder.switchView.setVisibility(View.GONE);
        	holder.arrowView.setVisibility(View.VISIBLE);
        	holder.choiceView.setVisibility(View.GONE);
        }
        
        // findViewById returns null when the layout lacks the view, so each optional view is
        // checked before use.
        if(holder.arrowView != null) {
            // Decides arrow visibility from the item and overrides whatever the label branch set.
            if(item.isAllowRead()) {
                Drawable arrowImage = getContext().getResources().getDrawable(R.drawable.ic_arrow_right);
                holder.arrowView.setImageDrawable(arrowImage);
                holder.arrowView.setVisibility(View.VISIBLE);
            } else {
                holder.arrowView.setVisibility(View.GONE);
            }
        }

        if(holder.switchView != null) {
            if(item.isAllowWrite()) {
                // The switch is shown for writable items even on rows whose label branch hid it.
                holder.switchView.setVisibility(View.VISIBLE);
                // The recycled row's listener is dropped first, so setting this item's state
                // notifies no item. The listener is attached again on every bind and therefore
                // reports to this position's item.
                holder.switchView.setOnCheckedChangeListener(null);
                holder.switchView.setChecked(item.isVisible());
                holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The switch's direct parent must be a RelativeLayout for this cast, and
						// the label is looked up in that same row.
						RelativeLayout parent = (RelativeLayout) buttonView.getParent();
						TextView label = (TextView) parent.findViewById(R.id.tv_field_name);

						if (label.getText().equals(getContext().getResources().getString(R.string.label_left))||
								label.getText().equals(getContext().getResources().getString(R.string.label_right)))
						{
							// Checked maps to the right label and unchecked to the left label; any
							// other label is treated as a sound row below.
							if (isChecked)
							{
								label.setText(getContext().getResources().getString(R.string.label_right));
							}
							else
							{
								label.setText(getContext().getResources().getString(R.string.label_left));
							}
							if(item.getListener() != null) {
								item.getListener().onStateChanged(isChecked);
							}
						}
						else
						{
							// Checked maps to "sound on" and unchecked to "sound off"; both
							// branches pass isChecked to the listener when there is one.
							if (isChecked)
							{
								label.setText(getContext().getResources().getString(R.string.label_sound_on));
							}
							else
							{
								label.setText(getContext().getResources().getString(R.string.label_sound_off));
							}
							if(item.getListener() != null) {
								item.getListener().onStateChanged(isChecked);
							}
						}
					}
                	
                });
            } else {
                holder.switchView.setVisibility(View.GONE);
            }
        }

        if(holder.choiceView != null) {
            if(item.isPersistent()) {
                // Persistent items show only the check mark and hide the value, switch and arrow
                // set above.
                holder.choiceView.setVisibility(View.VISIBLE);
                holder.valueView.setVisibility(View.GONE);
                holder.switchView.setVisibility(View.GONE);
                holder.arrowView.setVisibility(View.GONE);
                // The hidden value view still holds its text, and a value of exactly "V" marks the
                // chosen row with a black label and a visible mark.
                if (holder.valueView.getText().toString().equals("V"))
                {
                	holder.labelView.setTextColor(Color.BLACK);
                	holder.choiceView.setVisibility(View.VISIBLE);
                }
                else
                {
                	holder.labelView.setTextColor(getContext().getResources().getColor(R.color.ls_text_dark_grey));
                	// INVISIBLE rather than GONE keeps the mark's space, so labels line up on
                	// chosen and unchosen rows.
                	holder.choiceView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.choiceView.setVisibility(View.GONE);
            }
        }

        return trigger_row;
    }
}
