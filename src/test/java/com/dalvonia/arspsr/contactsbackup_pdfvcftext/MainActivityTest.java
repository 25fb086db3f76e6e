/*
 * Drives MainActivity on the AppHost phone, putting files in the backup folder and installing
 * other apps where a test needs them. Tests then tap list rows, their overflow menus, the toolbar
 * menu and back. They check the intents the activity started, toasts, dialogs, media scanner paths
 * and the rate prompt's saved preferences. The helpers row, text and choose read and work the list
 * rows.
 */
package com.dalvonia.arspsr.contactsbackup_pdfvcftext;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppHost {

    /**
     * getChildAt gives the row view at that visible position, so rows exist only once the list has
     * been laid out, and a position past the child count gives null.
     */
    static View row(MainActivity activity, int pos) {
        return ((ListView) activity.findViewById(R.id.lv_saved_files)).getChildAt(pos);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks an item of the row's overflow menu. */
    static void choose(MainActivity activity, int pos, int item) {
        // The click has to open a popup first; otherwise getLatestPopupMenu returns an earlier
        // menu or none.
        row(activity, pos).findViewById(R.id.ib_list_options).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the item found by id, as the popup is never
        // shown on screen.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    static Intent started(MainActivity activity) {
        // Takes the next intent off a queue, so two calls return two different starts, and a
        // second call after one start returns null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsToolbarPanelAndListAndAsksForMissingPermissions() {
        // Denying both permissions before the start makes the activity ask for both together, with
        // request code 90 and in this order.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        assertTrue(fragments.get(0) instanceof SaveFragment);
        assertTrue(fragments.get(1) instanceof FilesFragment);
        Toolbar toolbar = activity.findViewById(R.id.tb_main);
        assertEquals("How to backup", toolbar.getMenu().findItem(R.id.it_how_to_backup).getTitle().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(90, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
    }

    @Test
    public void startWithStorageHandsTheBackupsToTheMediaScanner() throws Exception {
        File file = put("a.pdf", 1);
        MainActivity activity = start();
        // AppHost granted both permissions, so nothing is asked, and the files already present are
        // handed to the media scanner.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
    }

    @Test
    public void listKeepsBackupsNewestFirstAndReloadsOnResume() throws Exception {
        // A controller is kept so pause and resume can be driven later; the folder is empty at
        // this point, so the empty view shows.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lv_empty_view).getVisibility());

        put("old.pdf", 30);
        put("new.txt", 10);
        put("mid.vcf", 20);
        // The .doc and the upper-case .PDF files are left out of the list, so only three of the
        // five files become rows.
        put("notes.doc", 0);
        put("upper.PDF", 0);
        // Resuming reloads the folder, so files put while the activity runs appear without
        // restarting it.
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.lv_empty_view).getVisibility());
        assertEquals(3, ((ListView) activity.findViewById(R.id.lv_saved_files)).getChildCount());
        // Rows are newest first by last-modified time: 10, then 20, then 30 minutes ago.
        assertEquals("new.txt", text(row(activity, 0), R.id.tv_file_name));
        assertEquals("mid.vcf", text(row(activity, 1), R.id.tv_file_name));
        assertEquals("old.pdf", text(row(activity, 2), R.id.tv_file_name));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(row(activity, 0), R.id.tv_date_created));
        // The file holds its own name, 7 bytes, and 7 / 1000 truncates to 0.
        assertEquals("0 Kb", text(row(activity, 0), R.id.tv_file_size));
        ImageView icon = row(activity, 2).findViewById(R.id.iv_file_type_icon);
        assertEquals(R.drawable.ic_pdf_icon_svg, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sizeTextIsInDecimalUnitsAndTruncated() {
        // 1999 bytes gives 1 Kb and 1000999 gives 1000 Kb, both truncated. 1001000 bytes is past
        // 1000 Kb, so it shows 1.0 Mb from 1.001.
        assertEquals("1 Kb", new SavedFile("a", new Date(), 1999, "a").getFileSizeString());
        assertEquals("1000 Kb", new SavedFile("a", new Date(), 1000999, "a").getFileSizeString());
        assertEquals("1.0 Mb", new SavedFile("a", new Date(), 1001000, "a").getFileSizeString());
        assertEquals("2.5 Mb", new SavedFile("a", new Date(), 2500000, "a").getFileSizeString());
    }

    @Test
    public void tapOnRowOrOpenViewsTheFileThroughTheProvider() throws Exception {
        put("a.pdf", 1);
        // Installing a viewer for any type lets the open intent resolve instead of ending in a
        // toast.
        install(Intent.ACTION_VIEW, null);
        MainActivity activity = start();
        row(activity, 0).findViewById(R.id.ll_list_item_open).performClick();
        Intent view = started(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The uri is content rather than file, with the package name as authority and the file
        // name as last segment.
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.dalvonia.arspsr.contactsbackup_pdfvcftext", view.getData().getAuthority());
        assertEquals("a.pdf", view.getData().getLastPathSegment());

        choose(activity, 0, R.id.it_open);
        // Open in the overflow menu starts the same uri as tapping the row.
        assertEquals(view.getData(), started(activity).getData());
    }

    @Test
    public void sendHandsTheFileOnAsStream() throws Exception {
        put("a.vcf", 1);
        install(Intent.ACTION_SEND, null);
        MainActivity activity = start();
        choose(activity, 0, R.id.it_send);
        Intent send = started(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("a.vcf", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        // The file is two minutes old, so it sorts below the one-minute file and sits at position
        // 1.
        File deleted = put("a.vcf", 2);
        put("b.txt", 1);
        MainActivity activity = start();
        choose(activity, 1, R.id.it_delete);
        // The file is gone right away, but the row stays until the looper runs a second further.
        assertFalse(deleted.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((ListView) activity.findViewById(R.id.lv_saved_files)).getChildCount());
        assertEquals("b.txt", text(row(activity, 0), R.id.tv_file_name));
        // The remaining row is back at full alpha once the removal is over.
        assertEquals(1f, row(activity, 0).getAlpha(), 0f);
        // The deleted path is scanned as well.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(deleted.getPath()));
    }

    @Test
    public void toastsWhenNoAppOpensOrSendsTheFileOrItCannotBeDeleted() throws Exception {
        File file = put("a.vcf", 1);
        // No app is installed for view or send, so each action ends in a toast.
        MainActivity activity = start();
        row(activity, 0).findViewById(R.id.ll_list_item_open).performClick();
        assertEquals("No app available for opening this file", ShadowToast.getTextOfLatestToast());
        choose(activity, 0, R.id.it_send);
        assertEquals("Cannot find app to send this file", ShadowToast.getTextOfLatestToast());
        // Removing the file behind the list's back makes the delete from the menu fail.
        file.delete();
        choose(activity, 0, R.id.it_delete);
        assertEquals("File deletion Failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filePathShowsThePath() throws Exception {
        File file = put("a.txt", 1);
        MainActivity activity = start();
        choose(activity, 0, R.id.it_file_path);
        assertEquals(file.getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpMenuShowsHowToBackupAndFolderLocation() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.tb_main);
        // Each toolbar item opens a dialog whose title names it.
        toolbar.getMenu().performIdentifierAction(R.id.it_how_to_backup, 0);
        assertEquals("How to backup", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        toolbar.getMenu().performIdentifierAction(R.id.it_folder, 0);
        assertEquals("Folder location", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void firstBackShowsTheRatePromptAndSecondFinishes() {
        MainActivity activity = start();
        // The first back only shows the rate prompt; the second back finishes the activity.
        activity.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Presses back and then a button of the rate prompt. */
    static MainActivity rate(int button) {
        MainActivity activity = start();
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
        return activity;
    }

    @Test
    public void ratePromptButtonsAndTheirSavedChoices() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        rate(DialogInterface.BUTTON_POSITIVE);
        // Positive saves rated as 1 even though no market app handles the link, and a toast says
        // so.
        assertEquals(1, prefs.getInt("rated", 0));
        assertEquals("You don't have playstore installed", ShadowToast.getTextOfLatestToast());
        // With rated saved, a new activity finishes on the first back, with no prompt.
        MainActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        prefs.edit().clear().commit();
        // Once an app handles the market scheme, positive starts a market uri instead.
        install(Intent.ACTION_VIEW, "market");
        assertEquals("market", started(rate(DialogInterface.BUTTON_POSITIVE)).getData().getScheme());

        prefs.edit().clear().commit();
        // Negative finishes the activity and saves nothing, so the preferences are still empty for
        // the neutral case.
        assertTrue(rate(DialogInterface.BUTTON_NEGATIVE).isFinishing());
        assertTrue(prefs.getAll().isEmpty());

        activity = rate(DialogInterface.BUTTON_NEUTRAL);
        // Neutral saves never as 1 and leaves the activity open, and later starts finish on the
        // first back.
        assertEquals(1, prefs.getInt("never", 0));
        assertFalse(activity.isFinishing());
        activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
