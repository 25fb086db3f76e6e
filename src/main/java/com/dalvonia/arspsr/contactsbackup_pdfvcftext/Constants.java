/*
 * Shared folder names; MY_FOLDER_NAME is the external-storage folder holding saved files.
 */
package com.dalvonia.arspsr.contactsbackup_pdfvcftext;

public class Constants {
    public static final String BACKUP_FOLDER_NAME = "Backup";
    public static final String MY_FOLDER_NAME = "Contacts Backup - pdf, vcf, text";
}
