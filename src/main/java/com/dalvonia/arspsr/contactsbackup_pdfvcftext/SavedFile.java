/*
 * Holds one listed file's name, modification date, size and path, and preformats the size for
 * display; the date is formatted as dd/MM/yyyy on each call.
 */
package com.dalvonia.arspsr.contactsbackup_pdfvcftext;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SavedFile {
    private String fileName;
    private Date dateCreated;
    private long fileSize;
    private String fileSizeString;
    String path;

    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

    public SavedFile(String fileName, Date dateCreated, long fileSize,String path) {
        this.fileName = fileName;
        this.dateCreated = dateCreated;
        this.fileSize = fileSize;

        // Sizes use 1000-based units with integer division first: 1,500,000 bytes gives 1500,
        // shown as "1.5 Mb"; 1,000,000 stays "1000 Kb"; under 1000 bytes gives "0 Kb".
        float fileSizeFloat = (float) (fileSize / 1000);
        if (fileSizeFloat > 1000.0f) {
            fileSizeString = String.format("%.1f Mb", fileSizeFloat / 1000.0f);
        } else {
            fileSizeString = String.format("%.0f Kb", fileSizeFloat);
        }

        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDateCreated() {
        return simpleDateFormat.format(dateCreated);
    }

    public String getFileSizeString() {
        return fileSizeString;
    }

    public long getFileSizeBytes() {
        return fileSize;
    }

    public long getDateCreatedMillis() {
        return dateCreated.getTime();
    }
}
