/*
 * Fills a RecyclerView with AppDocument rows showing name, message, document count, a formatted
 * date, and a status image or spinner. The adapter keeps the list reference it was given, so
 * deletions also change the caller's list. Long-pressing a row opens a context menu. Delete
 * removes the matching database rows and then the list entry. Resend starts DownloadRequestService
 * with the document's autoId. Rows look up their document by current adapter position when an
 * action runs.
 */
package com.example.pgbleex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.pgbleex.database.AppDocument;
import com.example.pgbleex.database.DatabaseHelper;
import com.example.pgbleex.service.DownloadRequestService;
import com.squareup.picasso.Picasso;
import com.tratagroup.irxretailerdemo.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class DocumentDataListAdapter extends RecyclerView.Adapter{
    private List<AppDocument> documents;
    private Activity activity;
    public DocumentDataListAdapter(Activity activity, List<AppDocument> documents) {
        this.documents = documents;
       this.activity=activity;
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return documents != null ? documents.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindDocument((ViewHolder) viewHolder, position);
    }


    public void bindDocument(ViewHolder holder, int position) {
        AppDocument document = documents.get(position);
        holder.titleView.setText(document.getName());
        holder.messageView.setText(document.getMessage());
        // For example, a count of 3 shows "3 Document".
        holder.statusView.setText(document.getCount() + " Document");
        // Two-digit day, short month name, two-digit year and 12-hour time with an AM/PM marker.
        // Month names follow the device locale. A datetime that did not parse shows no date.
        String myDateString = document.getDatetime() == null ? "" : new SimpleDateFormat("dd MMM yy, hh:mm a").format(document.getDatetime());
        holder.dateView.setText(myDateString);
        // status 1: in progress, 2: success, 3: failed
        if(document.getStatus()==1)
        {
            // In progress shows only the spinner.
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.thumbnailView.setVisibility(View.GONE);
        }
        else if(document.getStatus()==2)
        {
            // Success hides the spinner and shows the success image.
            holder.progressBar.setVisibility(View.GONE);
            holder.thumbnailView.setVisibility(View.VISIBLE);
            Picasso.with(activity).load(R.drawable.success).into(holder.thumbnailView);
        }
        else if(document.getStatus()==3)
        {
            // Failure hides the spinner and shows the failed image.
            holder.progressBar.setVisibility(View.GONE);
            holder.thumbnailView.setVisibility(View.VISIBLE);
            Picasso.with(activity).load(R.drawable.failed).into(holder.thumbnailView);
        }
        else
        {
            // Any other status, including 0, ends with the spinner visible and the image hidden,
            // as for status 1.
            Picasso.with(activity).load(R.drawable.open).into(holder.thumbnailView);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.thumbnailView.setVisibility(View.GONE);
        }
    }

    public void deleteDocument(AppDocument document){
        try
        {
            // The database rows are deleted first: the row and, as the list groups rows by id, the
            // rest of its group. If that throws, the in-memory list and the screen stay unchanged.
            DatabaseHelper.getInstance(activity).getAppDocumentDao().executeRaw("delete from document where _autoId = ? or id = ?",
                    String.valueOf(document.getAutoId()), document.getId());
            // Removal uses the document object itself, and notifyDataSetChanged redraws every row.
            this.documents.remove(document);
            notifyDataSetChanged();
        }
        catch (Exception ex)
        {

        }

    }

    public void resendDocument(AppDocument document){
        Intent intent = new Intent(activity, DownloadRequestService.class);
        // The service receives only the autoId, under the DOCUMENTData extra.
        intent.putExtra("DOCUMENTData",document.getAutoId());
        activity.startService(intent);
    }


    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_row, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView messageView;
        TextView statusView;
        TextView dateView;
        ImageView thumbnailView;
        ProgressBar progressBar;


        /**
         * The menu is rebuilt on each long press. Item ids 1 and 2 must match the cases in
         * menuItemClickListener.
         */
        private final View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                MenuItem delete = menu.add(Menu.NONE, 1, 0, "Delete");
                MenuItem resend = menu.add(Menu.NONE, 2, 0, "Resend");

                delete.setOnMenuItemClickListener(menuItemClickListener);
                resend.setOnMenuItemClickListener(menuItemClickListener);
            }
        };

        private final MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 1:
                        // getAdapterPosition gives the row's position at tap time, so it stays
                        // correct after earlier deletions shift the rows.
                        deleteDocument(documents.get(getAdapterPosition()));
                        break;
                    case 2:
                        resendDocument(documents.get(getAdapterPosition()));
                        break;
                }
                // Returning false leaves the event unconsumed, so normal menu handling continues.
                return false;
            }
        };

        public ViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.textViewTitle);
            messageView = v.findViewById(R.id.textViewMessage);
            statusView = v.findViewById(R.id.textViewStatus);
            dateView = v.findViewById(R.id.textViewDate);
            thumbnailView=v.findViewById(R.id.thumbnail);
            progressBar=v.findViewById(R.id.ProgressBar);
            v.setOnClickListener(this);
            // Each row registers its own context menu listener, so a long press opens Delete and
            // Resend for that row.
            v.setOnCreateContextMenuListener(contextMenuListener);
        }

        @Override
        public void onClick(View view) {
            AppDocument document=documents.get(getAdapterPosition());
            if(document.getStatus()==2)
            {

            }

        }
    }

}
