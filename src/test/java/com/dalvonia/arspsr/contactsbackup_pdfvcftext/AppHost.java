package com.dalvonia.arspsr.contactsbackup_pdfvcftext;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone the tests run on: storage mounted, both permissions granted, files put into the
 * backup folder, and other apps installed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    Application app = RuntimeEnvironment.getApplication();
    File folder;

    @Before
    public void mountStorageAndGrantPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One storage for all tests, as FileProvider keeps the roots that it found for the whole
        // process; each test starts with an empty backup folder.
        File storage = new File("target/storage").getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        folder = new File(storage, Constants.MY_FOLDER_NAME);
        if (folder.exists()) for (File file : folder.listFiles()) file.delete();
    }

    File put(String name, int minutesAgo) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), name.getBytes());
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
        return file;
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app that takes the action, for any file or, with a scheme, for its uris. */
    void install(String action, String scheme) throws Exception {
        ComponentName activity = new ComponentName("other.app", "other.app." + action);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme == null) filter.addDataType("*/*");
        else filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(activity, filter);
    }
}
