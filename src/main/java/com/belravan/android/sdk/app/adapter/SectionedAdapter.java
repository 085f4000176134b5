/*
 * Flattens several adapters into one list in which each section is a header row followed by that
 * adapter's rows, in the order addSection inserted them. Every lookup walks the sections and
 * subtracts each section's size (count + 1) from the position until the position falls inside one
 * section. Header rows are drawn by headerAdapter, which is indexed by section order. Sections
 * with a null adapter add no rows and no view types.
 */
package com.belravan.android.sdk.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.belravan.android.sdk.app.HeaderAdapter;
import com.belravan.android.sdk.app.HeaderItem;

import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private Context context;
    
    public SectionedAdapter(Context context)
    {
        this.context = context;
        headerAdapter = new HeaderAdapter(context);
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Its insertion order is the display order of the sections.
     */
    public final Map<HeaderItem,Adapter> sections = new LinkedHashMap<HeaderItem,Adapter>();
    public final HeaderAdapter headerAdapter;
    /**
     * Registers the header with headerAdapter and the section here, keeping the two in the same
     * order.
     */
    public void addSection(HeaderItem section, Adapter adapter)
    {
        headerAdapter.addHeader(section);
        sections.put(section, adapter);
    }
    
    public int getCount()
    {
        int total = 0;
        for(Adapter adapter : sections.values()) {
            // Example: sections of 2 and 3 items give 3 + 4 = 7 rows.
            total += adapter == null ? 0 : adapter.getCount() + 1;
        }
        return total;
    }
    
    public Object getItem(int position)
    {
        for(HeaderItem section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            if(null == adapter) {
                continue;
            }
            // With sections of 2 and 3 items: positions 0 is header A, 1–2 are A's items 0–1, and
            // 3 is header B (3 − 3 = 0), then 4 is B item 0.
            int size = adapter.getCount() + 1;
            
            if(position == 0) {
                return section;
            }
            if(position < size) {
                return adapter.getItem(position - 1);
            }
            // otherwise, skip this section and its header
            position -= size;
        }
        return null;
    }
    
    public long getItemId(int position)
    {
        return position;
    }
    
    public int getItemViewType(int position)
    {
        // Type 0 is reserved for headers, so the types of each section are shifted past 0 and past
        // the types of all earlier sections.
        int type = 1;
        for(HeaderItem section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            if(null == adapter) {
                continue;
            }
            int size = adapter.getCount() + 1;
            
            if(position == 0) {
                return 0; // header type
            }
            if(position < size) {
                // If section A has 2 types and B has 1, A's rows get types 1–2 and B's rows get 1
                // + 2 + 0 = 3.
                return type + adapter.getItemViewType(position - 1);
            }
            // otherwise, skip this section and its view types
            type += adapter.getViewTypeCount();
            position = position - size;
        }
        // Positions at or beyond getCount fall through to -1.
        return -1;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int sectionNum = 0;
        for(HeaderItem section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            if(null == adapter) {
                // its header still takes its place in headerAdapter
                sectionNum++;
                continue;
            }
            int size = adapter.getCount() + 1;
            
            if(position == 0) {
                return headerAdapter.getView(sectionNum, convertView, parent);
            }
            if(position < size) {
                return adapter.getView(position - 1, convertView, parent);
            }
            // otherwise, skip this section and its header
            sectionNum++;
            position -= size;
        }
        return null;
    }
    
    public int getViewTypeCount()
    {
        // One header type plus every section's types; with 2 and 1 types this gives 4, covering
        // the values 0–3 from getItemViewType.
        int type = 1;
        for(Adapter adapter : sections.values()) {
            type += adapter == null ? 0 : adapter.getViewTypeCount();
        }
        return type;
    }
    public boolean isEnabled(int position)
    {
        return true;
    }
}
