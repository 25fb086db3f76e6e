/*
 * Launches the app once against a filled contacts provider and saves a picture of what it draws.
 * The provider is registered first, then rows go in through the resolver. Storage is mounted and
 * both permissions are granted, so MainActivity starts without asking. After the main looper is
 * idled, the decor view is drawn into a bitmap and written as a PNG.
 */
package com.dalvonia.arspsr.contactsbackup_pdfvcftext;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import contacts.PhoneContactsProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the phone. Puts a few contacts into the contacts stand-in, mounts
 * storage, grants both permissions, launches MainActivity and writes a screenshot of its window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Adds a phone row for each name and number that follow each other. */
    static void addContacts(String... namesAndNumbers) {
        // Reads the arguments as name, number pairs; an odd count makes the last name read past
        // the end of the array.
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put(Phone.DISPLAY_NAME, namesAndNumbers[i]);
            values.put(Phone.NUMBER, namesAndNumbers[i + 1]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, values);
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Has to come before addContacts, since inserts reach whichever provider is registered for
        // the contacts authority.
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        // One name has three rows, two of them with the same number, which readContacts folds into
        // one entry with two numbers.
        addContacts("Ann Lee", "555-0101", "Bob Stone", "555-0102", "Bob Stone", "555-0103",
                "Bob Stone", "555-0102", "Cleo Park", "555-0104");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs the work the activity posted while starting, so the list is filled before the
        // window is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream fails to open.
        File screenshot = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }
}
