/*
 * Lists the saved .pdf, .txt and .vcf files from the app's external-storage folder, newest first,
 * and handles what can be done with each row. refresh rebuilds the list shared with
 * CustomListAdapter and runs on every onResume, so files written elsewhere appear when the screen
 * returns. Row clicks arrive through HandleClickListener: an open click starts a viewer, and the
 * options button opens a popup to delete, open, show the path or send. The adapter is created in
 * onCreateView, which the lifecycle runs before onResume calls refresh.
 */
package com.dalvonia.arspsr.contactsbackup_pdfvcftext;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FilesFragment extends Fragment implements CustomListAdapter.HandleClickListener{

    /**
     * Created once in onCreate and handed to the adapter; refresh clears and refills this same
     * instance so the adapter sees the change.
     */
    ArrayList<SavedFile> savedFileArrayList;
    ListView mFilesListView;
    CustomListAdapter adapter;
    Comparator<SavedFile> fileComparator;

    public FilesFragment(){
        l("FilesFragment");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedFileArrayList = new ArrayList<>();
        // Orders newest first: a file modified at 2000 ms sorts before one at 1000 ms, because f2
        // is compared against f1.
        fileComparator = new Comparator<SavedFile>() {
            @Override
            public int compare(SavedFile f1, SavedFile f2) {
                // return items in descending order of dateCreated
                return Long.valueOf(f2.getDateCreatedMillis()).compareTo(Long.valueOf(f1.getDateCreatedMillis()));
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_files,container,false);
        mFilesListView = rootView.findViewById(R.id.lv_saved_files);
        adapter = new CustomListAdapter(getActivity(), savedFileArrayList,this);
        mFilesListView.setAdapter(adapter);

        // bind to empty view
        mFilesListView.setEmptyView(rootView.findViewById(R.id.lv_empty_view));
        return rootView;
    }

    public void l(String message) {
        Log.v(getClass().getSimpleName(), message);
    }

    public void refresh(){
        l("refresffffffffffffffffff");
        // Listing needs storage that is not unmounted plus write permission; without either, the
        // previous list stays as it is.
        if(!Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState()) &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            savedFileArrayList.clear();
            File externalStorage = Environment.getExternalStorageDirectory();
            File myFolder = new File(externalStorage.getPath(),Constants.MY_FOLDER_NAME);


            if( !myFolder.exists()){
                myFolder.mkdir();
            }

            File[] files = myFolder.listFiles();
            // Any exception while reading entries is only logged; entries added before it stay in
            // the list and are still sorted.
            try {
                for (File f : files) {
                    String name = f.getName();
                    // Only these three endings are listed, case-sensitively; lastModified serves
                    // as the date shown in the row.
                    if(name.endsWith(".pdf") || name.endsWith(".txt") || name.endsWith(".vcf")) {
                        Date date = new Date(f.lastModified());
                        long size = f.length();
                        savedFileArrayList.add(new SavedFile(name, date, size, f.getPath()));
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            // Sorting before notifyDataSetChanged keeps the adapter from ever drawing an unsorted
            // list.
            Collections.sort(savedFileArrayList,fileComparator);
            adapter.notifyDataSetChanged();

        }

    }

    public void showToast(String message){
        Toast.makeText(getActivity(),message,Toast.LENGTH_LONG).show();
    }

    // LIFECYCLE METHODS
    @Override
    public void onStart() {
        super.onStart();
        l("onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        l("onResume");
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        l("onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        l("onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // INTERFACE LISTENER METHODS
    @Override
    public void handleOpenClick(int pos) {
        // pos is a row index into savedFileArrayList, meaningful only until the next refresh
        // reorders or shrinks it.
        File file = new File(savedFileArrayList.get(pos).path);
        // The MIME type comes from the extension, e.g. a .pdf path yields "pdf" and then
        // "application/pdf"; an unknown extension yields null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // From Lollipop on, a content URI with a read grant is sent; older versions get a plain
        // file URI and no grant flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // getUriForFile will give the content:// instead of file:// and it needs an authority string which should match the one provided in manifest
            Uri uri = FileProvider.getUriForFile(getActivity(), "com.dalvonia.arspsr.contactsbackup_pdfvcftext", file);
            // open it
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_TITLE,file.getName());

            // resolveActivity guards startActivity, which would throw when no installed app
            // handles the intent.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) { // check that there's app to handle the uri
                // start the activity
                startActivity(intent);
            } else {
                showToast("No app available for opening this file");
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), mimeType);
            intent.putExtra(Intent.EXTRA_TITLE,file.getName());
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                showToast("No app available for opening this file");
            }
        }
    }

    /**
     * Builds a content URI for the row at pos; a send calls it twice, once for the type lookup and
     * once for EXTRA_STREAM.
     */
    private Uri getContentUriForFileAtPos(int pos) {
        File f = new File(savedFileArrayList.get(pos).path);
        return FileProvider.getUriForFile(getActivity(), "com.dalvonia.arspsr.contactsbackup_pdfvcftext", f);
    }

    @Override
    public void handleOptionsClick(final int pos, final View view) {
        PopupMenu pm = new PopupMenu(getActivity(),view);
        pm.inflate(R.menu.list_item_options_menu);
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){

                    case R.id.it_delete:
                        // The file is deleted only if it still exists; a file already gone counts
                        // as a failure and shows the toast.
                        final File file = new File(savedFileArrayList.get(pos).path);
                        boolean isDeleted = false;
                        if(file.exists()){
                            isDeleted = file.delete();
                        }
                        // On success the row slides 500 px right while fading out over 300 ms, and
                        // the list is refreshed only when the animation ends.
                        if(isDeleted){

                            ((View)view.getParent()).animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).alpha(0).translationX(500).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter reuses this row view for another file after
                                    // refresh, so its alpha and offset are reset right away; the
                                    // scan lets the media store drop the deleted path.
                                    refresh();
                                    ((View)view.getParent()).setAlpha(1);
                                    ((View)view.getParent()).setTranslationX(0);
                                    MediaScannerConnection.scanFile(getContext(),new String[]{file.getPath()},null,null);
                                }
                            }).start();
                        }else{
                            showToast("File deletion Failed!");
                        }
                        return true;

                    case R.id.it_open:
                        handleOpenClick(pos);
                        return true;

                    case R.id.it_file_path:
                        showToast(savedFileArrayList.get(pos).path);
                        return true;

                    case R.id.it_send:
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        Uri uri = getContentUriForFileAtPos(pos);
                        // FileProvider answers the type from the file's extension through the
                        // content resolver.
                        String type = getContext().getContentResolver().getType(uri);
                        intent.setDataAndType(uri, type);
                        intent.putExtra(Intent.EXTRA_STREAM, getContentUriForFileAtPos(pos));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (intent.resolveActivity(getContext().getPackageManager()) != null) { // check that there's app to handle the uri
                            // start the activity
                            startActivity(intent);
                        } else {
                            showToast("Cannot find app to send this file");
                        }
                        return true;
                    default:
                        // Unhandled menu ids return false so the popup's default handling
                        // continues.
                        return false;
                }

            }
        });

        pm.show();
    }

}
