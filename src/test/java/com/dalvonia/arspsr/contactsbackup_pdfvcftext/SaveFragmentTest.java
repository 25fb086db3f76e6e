/*
 * Backs up the same contacts in each format through the save buttons and checks the written files.
 * Setup registers the contacts provider and fills it, runs the backup task's background work
 * inline and installs a viewer. It also puts one older file and starts MainActivity. backUp taps a
 * button, idles the looper and returns the file that was listed first and opened.
 */
package com.dalvonia.arspsr.contactsbackup_pdfvcftext;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SaveFragmentTest extends AppHost {
    MainActivity activity;

    @Before
    public void addContactsAndStart() throws Exception {
        // Has to run before addContacts, so the inserts land in this provider.
        Robolectric.setupContentProvider(contacts.PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        // Bob has two numbers, and the first of them is listed twice.
        StartApp.addContacts("Bob Stone", "555-0102", "Ann Lee", "555-0101", "Bob Stone", "555-0103",
                "Cleo Park", "555-0104", "Bob Stone", "555-0102");
        // the backup's background work runs when the main looper is idled
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Lets the activity start a viewer for the new file rather than showing a toast.
        install(Intent.ACTION_VIEW, null);
        // An hour old, so the backup, modified now, sorts above it.
        put("older.txt", 60);
        activity = start();
    }

    /** Taps the button; the new file must be listed first and opened. */
    File backUp(int button) {
        activity.findViewById(button).performClick();
        // Runs the task and its onPostExecute, which refreshes the list and opens the matching
        // file.
        idle();
        SavedFile first = activity.getSavedFileArrayList().get(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(first.getFileName(), view.getData().getLastPathSegment());
        return new File(first.path);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void vcfBackupHasACardForEachContact() throws Exception {
        File file = backUp(R.id.bt_vcf);
        assertTrue(file.getName().endsWith(".vcf"));
        // Cards are sorted by name, and the name with the repeated number gets two TEL lines
        // rather than three; lines end in CRLF.
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:;Ann Lee;;;\r\nFN:Ann Lee\r\nTEL;TYPE=CELL:555-0101\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nN:;Bob Stone;;;\r\nFN:Bob Stone\r\nTEL;TYPE=CELL:555-0102\r\nTEL;TYPE=CELL:555-0103\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nN:;Cleo Park;;;\r\nFN:Cleo Park\r\nTEL;TYPE=CELL:555-0104\r\nEND:VCARD\r\n", read(file));
    }

    @Test
    public void pdfBackupHoldsEachContactAndNumber() throws Exception {
        File file = backUp(R.id.bt_pdf);
        assertTrue(file.getName().endsWith(".pdf"));
        PDDocument document = PDDocument.load(file);
        String text = new PDFTextStripper().getText(document);
        document.close();
        // The gap after each contact is only vertical space, so the stripped text has no empty
        // lines.
        assertEquals("Ann Lee\n555-0101\nBob Stone\n555-0102\n555-0103\nCleo Park\n555-0104\n", text);
    }

    @Test
    public void textBackupListsEachNameWithItsNumbersOnce() throws Exception {
        File file = backUp(R.id.bt_text);
        assertTrue(file.getName().endsWith(".txt"));
        assertEquals("Ann Lee\n555-0101\n\nBob Stone\n555-0102\n555-0103\n\nCleo Park\n555-0104\n\n", read(file));
    }

    @Test
    public void aSecondBackupKeepsTheFirst() throws Exception {
        File first = backUp(R.id.bt_text);
        // Both backups can get the same second in their names; doInBackground then appends a
        // counter such as (1).
        File second = backUp(R.id.bt_text);
        assertTrue(first.exists() && !first.equals(second));
    }

    @Test
    public void pdfPagesHoldWholeContacts() throws Exception {
        // That makes 63 contacts. Each single-number contact needs 16 * 3 = 48 points, and an A4
        // page leaves about 841.89 - 100 = 741.89 between the margins. So 15 contacts fit on a
        // page, and several pages are needed.
        for (int i = 0; i < 60; i++) StartApp.addContacts("Name " + i, "100-" + i);
        PDDocument document = PDDocument.load(backUp(R.id.bt_pdf));
        PDFTextStripper stripper = new PDFTextStripper();
        int contacts = 0;
        for (int page = 1; page <= document.getNumberOfPages(); page++) {
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            String[] lines = stripper.getText(document).split("\n");
            // A page starting with a capital begins with a name, not a digit-led number, so no
            // contact is split across pages.
            assertTrue(lines[0].matches("[A-Z].*"));
            for (String line : lines) if (line.matches("[A-Z].*")) contacts++;
        }
        document.close();
        assertEquals(63, contacts);
        assertTrue(document.getNumberOfPages() > 1);
    }

    @Test
    public void theNewFileIsOpenedWhereverTheListPutsIt() throws Exception {
        // Dated an hour ahead, this file sorts above the new backup, which onPostExecute still
        // finds by its path.
        put("dated ahead.txt", -60);
        activity.findViewById(R.id.bt_text).performClick();
        idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().getLastPathSegment().startsWith("Contacts "));
    }

    @Test
    public void aBackupWaitsForMissingPermissions() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.bt_text).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the missing permission is asked for, with the fragment's code 10.
        assertEquals(10, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // A denied result writes nothing, so the folder holds only the older file.
        assertEquals(1, folder.list().length);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A granted result makes the activity run the backup with the format tapped before.
        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(2, folder.list().length);
    }
}
