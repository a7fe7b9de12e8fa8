package com.pellazo.app.module.ETContact.entity;

/**
 * One phone number of a device contact, with the contact's display name.
 */
public class ETContactDto {
    private String displayName;
    private String telPhone;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getTelPhone() {
        return telPhone;
    }

    public void setTelPhone(String telPhone) {
        this.telPhone = telPhone;
    }
}
