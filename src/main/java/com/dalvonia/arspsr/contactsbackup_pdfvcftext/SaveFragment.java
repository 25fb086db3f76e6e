package com.dalvonia.arspsr.contactsbackup_pdfvcftext;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Backs up all contacts as a pdf, vcf or text file in the backup folder, one button a format, and
 * has the activity list and open the new file.
 */
public class SaveFragment extends Fragment implements View.OnClickListener {

    private final int FRAGMENT_REQUEST_CODE = 10;
    private static final int MARGIN = 50;
    private static final int LINE_HEIGHT = 16;
    FragmentListener listener;
    /**
     * The format of the last button tapped; startProcess writes it, also when it is called back
     * after the permissions were granted.
     */
    String extension = ".vcf";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (FragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_save, container, false);
        rootView.findViewById(R.id.bt_pdf).setOnClickListener(this);
        rootView.findViewById(R.id.bt_vcf).setOnClickListener(this);
        rootView.findViewById(R.id.bt_text).setOnClickListener(this);
        return rootView;
    }

    public void l(String message) {
        Log.v(getClass().getSimpleName(), message);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_pdf:
                extension = ".pdf";
                break;
            case R.id.bt_text:
                extension = ".txt";
                break;
            default:
                extension = ".vcf";
        }

        // Asks only for what is missing; MainActivity calls startProcess once all are granted.
        ArrayList<String> permissionNotAvailable = new ArrayList<String>();
        for (String permission : new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionNotAvailable.add(permission);
            }
        }
        if (permissionNotAvailable.size() != 0) {
            ActivityCompat.requestPermissions(getActivity(), permissionNotAvailable.toArray(new String[0]), FRAGMENT_REQUEST_CODE);
        } else {
            startProcess();
        }
    }

    public void startProcess() {
        l("startProcess " + extension);
        new SaveTask(getActivity().getApplicationContext(), extension).execute();
    }

    /**
     * Reads the phone rows sorted by name; the rows of one name become one TempContacts, and a
     * number it already has is not added again.
     */
    static ArrayList<TempContacts> readContacts(ContentResolver resolver) {
        LinkedHashMap<String, TempContacts> contacts = new LinkedHashMap<>();
        Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.DISPLAY_NAME, Phone.NUMBER},
                null, null, Phone.DISPLAY_NAME + " ASC");
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            String number = cursor.getString(1);
            TempContacts contact = contacts.get(name);
            if (contact == null) {
                contacts.put(name, new TempContacts(name, number));
            } else if (!contact.hasPhoneNumber(number)) {
                contact.addPhoneNumber(number);
            }
        }
        cursor.close();
        return new ArrayList<>(contacts.values());
    }

    // vCard 3.0, one card a contact, which a contacts app imports back
    static String toVcf(ArrayList<TempContacts> contacts) {
        StringBuilder vcf = new StringBuilder();
        for (TempContacts contact : contacts) {
            String name = contact.name.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;");
            vcf.append("BEGIN:VCARD\r\nVERSION:3.0\r\nN:;").append(name).append(";;;\r\nFN:").append(name).append("\r\n");
            for (String number : contact.phno) {
                vcf.append("TEL;TYPE=CELL:").append(number).append("\r\n");
            }
            vcf.append("END:VCARD\r\n");
        }
        return vcf.toString();
    }

    // each contact's name, then its numbers, one a line
    static String toText(ArrayList<TempContacts> contacts) {
        StringBuilder text = new StringBuilder();
        for (TempContacts contact : contacts) {
            text.append(contact.name).append("\n");
            for (String number : contact.phno) {
                text.append(number).append("\n");
            }
            text.append("\n");
        }
        return text.toString();
    }

    /**
     * One contact after another down A4 pages; a contact whose spaceRequired doesn't fit below
     * the last one starts a new page, so none is split across two.
     */
    static void writePdf(Context context, ArrayList<TempContacts> contacts, File file) throws IOException {
        PDFBoxResourceLoader.init(context);
        PDDocument document = new PDDocument();
        PDPageContentStream stream = null;
        float y = MARGIN; // no room left, so the first contact starts a page
        for (TempContacts contact : contacts) {
            // the name, its numbers and a blank line
            contact.spaceRequired = LINE_HEIGHT * (contact.phno.size() + 2);
            if (y - contact.spaceRequired < MARGIN) {
                if (stream != null) stream.close();
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                stream = new PDPageContentStream(document, page);
                y = PDRectangle.A4.getHeight() - MARGIN;
            }
            stream.beginText();
            stream.newLineAtOffset(MARGIN, y - LINE_HEIGHT);
            stream.setFont(PDType1Font.HELVETICA_BOLD, 12);
            stream.showText(contact.name);
            stream.setFont(PDType1Font.HELVETICA, 12);
            for (String number : contact.phno) {
                stream.newLineAtOffset(0, -LINE_HEIGHT);
                stream.showText(number);
            }
            stream.endText();
            y -= contact.spaceRequired;
        }
        if (stream != null) stream.close();
        document.save(file);
        document.close();
    }

    // Reads the contacts and writes the file off the main thread, then lists and opens it.
    private class SaveTask extends AsyncTask<Void, Void, File> {
        Context context;
        String extension;

        SaveTask(Context context, String extension) {
            this.context = context;
            this.extension = extension;
        }

        @Override
        protected File doInBackground(Void... voids) {
            File folder = new File(Environment.getExternalStorageDirectory().getPath(), Constants.MY_FOLDER_NAME);
            folder.mkdirs();
            // a second backup gets a name of its own rather than overwriting the first
            String name = "Contacts " + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
            File file = new File(folder, name + extension);
            for (int i = 1; file.exists(); i++) {
                file = new File(folder, name + " (" + i + ")" + extension);
            }
            try {
                ArrayList<TempContacts> contacts = readContacts(context.getContentResolver());
                if (".pdf".equals(extension)) {
                    writePdf(context, contacts, file);
                } else {
                    Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                    writer.write(".vcf".equals(extension) ? toVcf(contacts) : toText(contacts));
                    writer.close();
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            if (file == null || listener.isActivitydestroyed()) return;
            listener.refreshFilesFragment();
            ArrayList<SavedFile> savedFiles = listener.getSavedFileArrayList();
            for (int pos = 0; pos < savedFiles.size(); pos++) {
                if (savedFiles.get(pos).path.equals(file.getPath())) {
                    listener.openFile(pos);
                }
            }
        }
    }

    // INTERFACE FOR THE HOSTING ACTIVITY
    public interface FragmentListener {
        void refreshFilesFragment();

        boolean isActivitydestroyed();

        void openFile(int pos);

        ArrayList<SavedFile> getSavedFileArrayList();
    }
}
