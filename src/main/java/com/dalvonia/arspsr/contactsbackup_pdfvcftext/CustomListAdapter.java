/*
 * Feeds a ListView with one row per SavedFile, showing its name, date, size and an icon picked by
 * extension. getView inflates a row only when no recycled one is offered, caches the row's child
 * views in a ViewHolder stored as its tag, and refills them on every call. Clicks on the row body
 * or the options button read the current position back from that tag and pass it to the
 * HandleClickListener, so the owner decides what open and options do. The list is held by
 * reference, so the owner changes it and then calls notifyDataSetChanged.
 */
package com.dalvonia.arspsr.contactsbackup_pdfvcftext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomListAdapter extends BaseAdapter {

    Context context ;
    /**
     * Held by reference and not copied here, so the owner's changes show after
     * notifyDataSetChanged.
     */
    ArrayList<SavedFile> savedFiles;
    /**
     * Scratch fields overwritten on each getView call; they only carry values from the list into
     * the text views.
     */
    String name ;
    String date ;
    String size ;
    HandleClickListener listener;

    public CustomListAdapter(Context context, ArrayList<SavedFile> savedFiles,HandleClickListener listener) {
        this.context= context;
        this.listener = listener;
        this.savedFiles = savedFiles;

    }

    @Override
    public int getCount() {
        return savedFiles.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int pos, View rootView, ViewGroup viewGroup) {
        // Null only when the ListView has no recycled row to hand back; listeners and the holder
        // set here stay with the view when it is reused for other positions.
        if (rootView == null){
            //CREATE LIST ITEM VIEW BY INFLATING LAYOUT
            rootView = LayoutInflater.from(context).inflate(R.layout.list_item_files, viewGroup,false);

            View v = rootView.findViewById(R.id.ll_list_item_open);
            v.setOnClickListener(new ListItemClickListener());

            ImageButton ib = rootView.findViewById(R.id.ib_list_options);
            ib.setOnClickListener(new OptionItemClickListener());

            // CREATE VIEWHOLDER OBJECT
            ViewHolder viewHolder =  new ViewHolder();
            viewHolder.mFileNameTextView = rootView.findViewById(R.id.tv_file_name);
            viewHolder.mDateCreatedTextView = rootView.findViewById(R.id.tv_date_created);
            viewHolder.mFileSizeTextView = rootView.findViewById(R.id.tv_file_size);
            viewHolder.mIconImageView = rootView.findViewById(R.id.iv_file_type_icon);

            viewHolder.pos = pos;

            //SAVE THE VIEWHOLDER OBJECT
            rootView.setTag(viewHolder);

            // state list backgrounds below api 23, ripple foregrounds from api 23
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                v.setBackgroundResource(R.drawable.state_list_drawable_list_item);
                ib.setBackgroundResource(R.drawable.state_list_drawable_list_item);
            }else {
                v.setForeground(context.getDrawable(R.drawable.ripple_files_list_item));
                ib.setStateListAnimator(null);
                ib.setForeground(context.getDrawable(R.drawable.ripple_overflow));
            }
        }

        // GET THE CACHED VIEWHOLDER OBJECT
        ViewHolder vh = (ViewHolder) rootView.getTag();

        //GET DATA ACCORDING TO CURRENT LIST ITEM POSITION
        name = savedFiles.get(pos).getFileName();
        date = savedFiles.get(pos).getDateCreated();
        size = savedFiles.get(pos).getFileSizeString();

        //SAVE THIS DATA IN TEXTVIEW
        vh.mFileNameTextView.setText(name);
        vh.mDateCreatedTextView.setText(date);
        vh.mFileSizeTextView.setText(size);
        vh.mIconImageView.setImageResource(getId(savedFiles.get(pos).getFileName()));
        // Refreshed on every bind because a recycled row still holds its earlier position; both
        // click listeners read this value.
        vh.pos=pos;
        // RETURN THE ROOTVIEW
        return rootView;
    }

    /**
     * Picks the icon by ending, e.g. "contacts.vcf" gives the vcf icon; matching is
     * case-sensitive, so any other ending, ".PDF" included, gets the app icon.
     */
    private int getId(String fileName) {
        if(fileName.endsWith(".pdf")) return R.drawable.ic_pdf_icon_svg;
        if(fileName.endsWith(".txt")) return R.drawable.ic_textfile_icon_svg;
        if(fileName.endsWith(".vcf")) return R.drawable.ic_vcf_icon_svg;
        else return R.drawable.ic_app_icon;
    }

    // VIEWHOLDER CLASS TO STORE THE VIEWS
    private class ViewHolder {
        TextView mFileNameTextView;
        TextView mDateCreatedTextView;
        TextView mFileSizeTextView;
        ImageView mIconImageView;
        int pos;
    }

    // ITEM CLICK LISTENER BUTTONS
    private class ListItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // get position of the view that was clicked
            View v = (View) view.getParent();
            // The clicked view's parent must be the row root carrying the ViewHolder tag, so both
            // clickable views have to stay direct children of the list item layout.
            int pos = ((ViewHolder) v.getTag()).pos;

            // pass the click on to the listener
            listener.handleOpenClick(pos);
        }
    }

    private class OptionItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // get position of the view that was clicked
            View v = (View) view.getParent();
            int pos = ((ViewHolder) v.getTag()).pos;

            // pass the click on to the listener
            listener.handleOptionsClick(pos, view);
        }
    }

    // INTERFACE TO HANDLE CLICKS
    public interface HandleClickListener {
        /**
         * Implemented by the list's owner; pos indexes the adapter's list.
         */
        void handleOpenClick(int pos);
        /**
         * view is the options button, used as the popup's anchor.
         */
        void handleOptionsClick(int pos, View view);
    }
}
