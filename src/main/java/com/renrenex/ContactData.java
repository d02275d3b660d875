/*
 * Holds one contact's name, picture value, phone number, chat key and selection flag as strings,
 * with a getter and setter for each.
 */
package com.renrenex;

public class ContactData {
    private String contactName, dp, phoneNumber, chat_key, selected;

    /**
     * selected starts as the text "false"; it is a string, so compare it with equals rather than
     * as a boolean.
     */
    public ContactData() {
        selected = "false";
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getDp() {
        return dp;
    }

    public void setDp(String dp) {
        this.dp = dp;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getChat_key() {
        return chat_key;
    }

    public void setChat_key(String chat_key) {
        this.chat_key = chat_key;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }
}
