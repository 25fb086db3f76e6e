/*
 * Hosts the save and files fragments, asks for contacts and storage permissions at start, and acts
 * as the FragmentListener whose methods refresh the file list, open a file or return the current
 * list. When storage permission is already granted, onCreate asks the media scanner to index the
 * backup folder's files. Fragments are reached both by id and by position in the fragment
 * manager's list, so their order matters. Back presses run a two-step exit that may first show a
 * rating prompt whose outcome is kept in shared preferences.
 */
package com.dalvonia.arspsr.contactsbackup_pdfvcftext;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SaveFragment.FragmentListener {

    SaveFragment saveFragment;
    FilesFragment filesFragment;
    /**
     * Used for the start-up request in onCreate; onRequestPermissionsResult acts only on
     * FRAGMENT_REQUEST_CODE, so answers to this request trigger nothing there.
     */
    private final int REQUEST_CODE = 90;
    /**
     * Request code whose result, when every permission is granted, calls startProcess on the first
     * fragment.
     */
    private final int FRAGMENT_REQUEST_CODE = 10;
    int backCount = 0; // to count no. of times back has been pressed
    /**
     * Set in onDestroy and read by fragments through isActivitydestroyed.
     */
    boolean isActivityDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        l("onCreate");
        setContentView(R.layout.activity_main);

        // Kept for openFile and getSavedFileArrayList, which reach the fragment through this field
        // rather than by list position.
        filesFragment = (FilesFragment) getSupportFragmentManager().findFragmentById(R.id.fr_files);

        // set up action bar
        setUpToolbar();

        // before requesting permissions, we want to tell mediascanner to scan our files folder each time the app comes to life
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            notifyMediaScanner();

        // handling runtime permissions read contacts and write to external
        ArrayList<String> permissionNotAvailable = new ArrayList<String>();
        // Only missing permissions are requested, e.g. with contacts granted but storage not, the
        // array holds just WRITE_EXTERNAL_STORAGE; with both granted no request is made.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissionNotAvailable.add(Manifest.permission.READ_CONTACTS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionNotAvailable.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionNotAvailable.size() != 0) {
            String[] reqPermissions = new String[permissionNotAvailable.size()];
            for (int i = 0; i < permissionNotAvailable.size(); i++) {
                reqPermissions[i] = permissionNotAvailable.get(i);
            }
            ActivityCompat.requestPermissions(this, reqPermissions, REQUEST_CODE);
        }

    }

    // callback from RequestPermissions
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        l("onRequestPermissionsResult");
        if (requestCode == FRAGMENT_REQUEST_CODE) {
            // notGranted counts refusals; startProcess runs only if every requested permission
            // was granted. An interrupted request brings empty arrays, and grants nothing.
            int notGranted = grantResults.length;
            for (int i = 0; i < grantResults.length; i++)
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) notGranted--;
            // Assumes the SaveFragment is the first entry in the fragment manager's list; any
            // other order makes the cast fail.
            if (grantResults.length > 0 && notGranted == 0) {
                ((SaveFragment) getSupportFragmentManager().getFragments().get(0)).startProcess();
                l("Thanks for the permission");
            } else {
                l("You need to give us permissions");
            }
        }
    }

    public void notifyMediaScanner() {

        // Only a mounted volume is scanned; any other state leaves nothing to do.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // NOTHING CAN BE DONE
        } else {
            File externalStorage = Environment.getExternalStorageDirectory();
            File folder = new File(externalStorage.getAbsolutePath(), Constants.MY_FOLDER_NAME);
            // A newly created folder is empty, so scanning happens only when the folder already
            // existed.
            if (!folder.exists()) {
                folder.mkdirs();
            } else {
                // ask the media scanner to scan all files of the folder
                File[] files = folder.listFiles();
                String[] filePaths = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    filePaths[i] = files[i].getPath();
                }

                // Paths go in without MIME types, leaving the scanner to infer them; the callback
                // only logs each finished path and its URI.
                MediaScannerConnection.scanFile(this, filePaths, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                        l("Scanning completed " + s + " uri " + uri);
                    }
                });
            }
        }

    }

    // OPTIONS MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both entries show an information dialog with a single ok button; ids not handled here
        // return false.
        switch (item.getItemId()) {

            case R.id.it_how_to_backup:
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SettingsDialogTheme);
                builder.setTitle("How to backup");
                builder.setMessage("1.Create VCF" +
                        "\n2.Store this file in a safe place (eg email or other device)." +
                        "\n3.Open this file in any device to restore all your contacts.");
                builder.setPositiveButton("ok",null);
                builder.create().show();
                return true;
            case R.id.it_folder:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.SettingsDialogTheme);
                builder1.setTitle("Folder location");
                builder1.setMessage("This app stores the pdf, vcf and text files in the external storage in a folder named " +
                        "'Contacts Backup - pdf, vcf, text'. You can navigate to this folder when connected to computer, and perform operations - Print pdfs, copy files to another storage");
                builder1.setPositiveButton("ok",null);
                builder1.create().show();
                return true;
            default:
                return false;
        }
    }

    // LIFECYCLE METHODS
    @Override
    protected void onStart() {
        super.onStart();
        l("onStart");

    }

    @Override
    protected void onResume() {
        super.onResume();
        l("onResume");
    }

    @Override
    protected void onPause() {
        l("onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        l("onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        l("onDestroy");
        // Raised before super.onDestroy, so isActivitydestroyed already reports true during the
        // framework's teardown.
        isActivityDestroyed = true;
        super.onDestroy();
    }

    public void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.tb_main);
        setSupportActionBar(toolbar);
    }

    public void l(String message) {
        Log.v(getClass().getSimpleName(), message);
    }

    // INTERFACE METHODS
    @Override
    public void refreshFilesFragment() {
        ((FilesFragment) getSupportFragmentManager().getFragments().get(1)).refresh();
    }

    @Override
    public boolean isActivitydestroyed() {
        return isActivityDestroyed;
    }

    /**
     * Delegates to the files fragment, so pos indexes its current list and is meaningful only
     * until its next refresh.
     */
    @Override
    public void openFile(int pos) {
        filesFragment.handleOpenClick(pos);
    }

    /**
     * Returns the fragment's own list object, not a copy, so callers see and change exactly what
     * the adapter shows.
     */
    @Override
    public ArrayList<SavedFile> getSavedFileArrayList() {
        return filesFragment.savedFileArrayList;
    }

    // BACK PRESSED METHOD TO SHOW RATING DIALOG

    @Override
    public void onBackPressed() {
        // backCount makes the second back press always finish; the first finishes at once only
        // when the user has already rated or chosen never.
        if (backCount > 0) {
            finish();
        } else {
            backCount++;
            // show rate dialog if not already rated and never => 0 and 0 => will show the dialog
            l("back pressed");
            // Both keys default to 0, so a fresh install shows the dialog; rated() or
            // heDoesntWantToRateEver() set them to 1.
            SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
            int rated = preferences.getInt("rated", 0);
            int never = preferences.getInt("never", 0);
            if (rated == 0 && never == 0) {
                showRateDialog();
            } else {
                finish();
            }
        }
    }

    public void showRateDialog() {
        // Rate now records the rating and opens the store page, not now closes the activity, and
        // never records the refusal while the activity stays open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SettingsDialogTheme)
                .setTitle("Help others find this app by rating it.")
                .setPositiveButton("rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        rated();

                        String storeLink = "market://details?id=" + getPackageName();
                        Intent openPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
                        if (openPlayStore.resolveActivity(getPackageManager()) != null) {
                            startActivity(openPlayStore);
                        }else {
                            Toast.makeText(getApplicationContext(),"You don't have playstore installed",Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("not now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).setNeutralButton("never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        heDoesntWantToRateEver();
                    }
                });
        AlertDialog d = builder.create();
        // The back key can dismiss the dialog but a touch outside cannot; either way backCount is
        // already 1, so the next back press finishes.
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(false);
        d.show();
    }

    /**
     * commit writes synchronously, so the flag is stored before the store page opens.
     */
    public void rated() {
        // need to save the info to sharedpreferences
        getSharedPreferences("prefs", MODE_PRIVATE).edit().putInt("rated", 1).commit();
    }

    /**
     * Same preferences file as rated(); once set, onBackPressed skips the dialog on later
     * launches.
     */
    public void heDoesntWantToRateEver(){
        getSharedPreferences("prefs", MODE_PRIVATE).edit().putInt("never", 1).commit();
    }
}
