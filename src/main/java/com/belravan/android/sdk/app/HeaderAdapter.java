/*
 * Shows a list of HeaderItem titles, one row per item, with each row inflated from the list_header
 * layout. Items come in through add or addHeader, and both refresh the list. getView reuses
 * recycled rows through a ViewHolder kept in the row's tag, so the title view is looked up only
 * once per inflated row.
 */
package com.belravan.android.sdk.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belravan.android.sdk.service.R;

/**********************************************************************************************
 *
 *  HEADER ADAPTER CLASS USED TO DISPLAY SECTION HEADINGS WITHIN A LISTVIEW CONTAINER 
 *
 **/

public class HeaderAdapter extends ArrayAdapter {

    private final LayoutInflater inflater;

    /**
     * Cached in each row's tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private TextView titleView;
    }

    public HeaderAdapter(Context context) {
        super(context, R.layout.list_header);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addHeader(HeaderItem header) {
        super.add(header);
        notifyDataSetChanged();
    }

    @Override
    public void add(Object o) {
        // Because of the cast, adding anything that is not a HeaderItem throws ClassCastException
        // rather than being stored.
        addHeader((HeaderItem) o);
    }

    @Override
    public int getCount() {
        // One row per header added.
        return super.getCount();
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row position, so ids are not stable across inserts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_header, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_hdr_title);
            // Without this tag, the recycled branch below would read a null holder and fail on
            // setText.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The count covers only the headers added, so position always names one of them.
        HeaderItem headerItem = (HeaderItem) getItem(position);
        holder.titleView.setText(headerItem.getText());


        return convertView;
    }
}
