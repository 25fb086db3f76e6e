/*
 * Groups the phone numbers found for one contact name; the constructor stores the first number,
 * addPhoneNumber returns the object for chaining, and hasPhoneNumber matches whole strings
 * exactly.
 */
package com.dalvonia.arspsr.contactsbackup_pdfvcftext;

import java.util.ArrayList;

public class TempContacts {
    public String name;
    public ArrayList<String> phno;
    int spaceRequired;

    public  TempContacts(String name, String phone){
        this.name = name;
        phno = new ArrayList<>();
        addPhoneNumber(phone);
    }

    public TempContacts addPhoneNumber(String phone){
        phno.add(phone);
        return this;
    }

    public boolean hasPhoneNumber(String number){
        return phno.contains(number);
    }


}
