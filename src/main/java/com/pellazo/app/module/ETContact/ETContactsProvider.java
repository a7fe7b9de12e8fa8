/*
 * Reads the device address book through a ContentResolver in three ways. getContactsNew and
 * getContacts build flat name-and-phone lists, stripping separators from numbers and keeping only
 * those at least 8 characters long. getContactsMatchingString selects Data rows whose name or
 * data1 column contains a search string, and loadContactsFrom folds those rows by contact id into
 * Contact objects. Each Contact is then turned into a React Native map. The projection lists are
 * filled by static blocks in textual order, so FULL_PROJECTION is ready before any query runs.
 */
package com.pellazo.app.module.ETContact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;
import android.util.Log;

import com.pellazo.app.module.ETContact.entity.ETContactDto;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ETContactsProvider {

    public ETContactsProvider(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * Queries every Data row with all columns, then runs a phone sub-query for each row's contact
     * id. Data holds several rows per contact (name, email, phone, and so on), so one phone is
     * added once per Data row of its contact. For example, a contact with 3 Data rows and 1 phone
     * yields 3 identical entries.
     */
    public List<ETContactDto> getContactsNew() {

        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,null,
                null,null,null);
        List<ETContactDto> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            Cursor cursorPhone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
                    null,
                    null);

            while (cursorPhone.moveToNext()) {

                ETContactDto contact = new ETContactDto();
                contact.setDisplayName(displayName);

                String phoneNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Removes every "+86", "-", "(", ")" and space anywhere in the string, not just at
                // the start. For example, "+86 (138) 0013-8000" becomes " (138) 0013-8000", then
                // "13800138000".
                phoneNumber = phoneNumber.replace("+86", "").replace("-", "").replace("(", "").replace(")", "").replace(" ", "");

                contact.setTelPhone(phoneNumber);
                Log.i("phoneBook contactName:", "contactPhone length:" + phoneNumber.length());
                // The length check runs on the cleaned number; "123-4567" becomes "1234567", which
                // has length 7 and is dropped.
                if(phoneNumber.length() >= 8){
                    list.add(contact);
                }
            }

            cursorPhone.close();
        }
        cursor.close();
        return list;
    }

    /**
     * Makes a single pass over Data with FULL_PROJECTION, with no per-contact sub-queries, and
     * emits one entry per phone row. A contact with two numbers therefore yields two entries
     * sharing one display name. A null cursor gives an empty list.
     */
    public List<ETContactDto> getContacts() {

        List<ETContactDto> list = new ArrayList<>();
        Cursor cursor = null;
        Log.i("phoneBook st1:", "getContactsNew Start");
        cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                                                FULL_PROJECTION.toArray(new String[FULL_PROJECTION.size()]),
                                                    null, null, null);

        while (cursor != null && cursor.moveToNext()) {
            ETContactDto contact = new ETContactDto();
            String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
            // The contact display name is readable on Data rows because FULL_PROJECTION includes
            // LABEL, which is Contacts.DISPLAY_NAME.
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            Log.i("phoneBook st2:", "mimeType:" + mimeType);
            // Only phone rows become entries
            switch (mimeType) {
                case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    contact.setDisplayName(displayName);
                    // Same cleaning and 8-character threshold as getContactsNew.
                    phoneNumber = phoneNumber.replace("+86", "").replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
                    contact.setTelPhone(phoneNumber);
                    Log.i("phoneBook st3:", "mimeType:" + mimeType + "phone switchStart");
                    if(phoneNumber.length() >= 8){
                        list.add(contact);
                    }
                    break;
            }

        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Matches rows whose display name or Phone.NUMBER column contains searchString; % and _ typed
     * by the caller act as LIKE wildcards. Phone.NUMBER is the generic data1 column, so on
     * non-phone rows the search compares whatever that kind stores there. When the name matches,
     * every row of that contact comes back and a full Contact is built. When only a number
     * matches, just that row returns, giving a Contact with partial fields. An empty string
     * becomes "%%", which matches any row with a non-null name or data1.
     */
    public WritableArray getContactsMatchingString(String searchString) {
        Cursor cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                FULL_PROJECTION.toArray(new String[FULL_PROJECTION.size()]),
                ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?"
                        + " OR "
                        + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?",
                new String[] {"%" + searchString + "%", "%" + searchString + "%"},
                null);

        Map<String, Contact> map;
        try {
            map = loadContactsFrom(cursor);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        WritableArray contacts = Arguments.createArray();
        // The LinkedHashMap keeps contacts in first-seen cursor order; no sort order is passed, so
        // that is the provider's row order.
        for(Contact contact : map.values()) {
            contacts.pushMap(contact.toMap());
        }
        return contacts;
    }

    /**
     * Groups Data rows by contact id into one Contact each, merging fields row by row. Later rows
     * overwrite some fields, and others keep their first value.
     */
    private Map<String, Contact> loadContactsFrom(Cursor cursor) {
        Map<String, Contact> map = new LinkedHashMap<>();

        while(cursor != null && cursor.moveToNext()) {

            // "-1" defaults apply only when a column is absent from the cursor (getColumnIndex
            // returns -1). All three ids are in FULL_PROJECTION, so with it the real values are
            // read.
            String contactId = ID_FOR_PROFILE_CONTACT + "";
            String dataRowId = ID_FOR_PROFILE_CONTACT + "";
            String rawContactId = ID_FOR_PROFILE_CONTACT + "";

            int contactIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            int dataRowIdIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
            int rawContactIdIndex = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
            if (contactIdIndex != -1) {
                contactId = cursor.getString(contactIdIndex);
            }
            if (dataRowIdIndex != -1) {
                dataRowId = cursor.getString(dataRowIdIndex);
            }
            if (rawContactIdIndex != -1) {
                rawContactId = cursor.getString(rawContactIdIndex);
            }
            // The first row for an id creates the Contact; later rows with that id update the same
            // object.
            if (!map.containsKey(contactId)) {
                map.put(contactId, new Contact(contactId));
            }
            Contact contact = map.get(contactId);

            String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

            // Set "rawContactId"
            contact.rawContactId = rawContactId;

            // Set "displayName"
            if (!TextUtils.isEmpty(displayName) && TextUtils.isEmpty(contact.displayName)) {
                // The first non-empty display name seen wins; later rows never replace it.
                contact.displayName = displayName;
            }

            // Set "hasPhoto" and "photoUri"
            if (TextUtils.isEmpty(contact.photoUri)) {
                // The photo column is read only until a non-empty URI is found; hasPhoto becomes
                // true only together with that URI.
                String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                if (!TextUtils.isEmpty(photoUri)) {
                    contact.photoUri = photoUri;
                    contact.hasPhoto = true;
                }
            }

            // Lookups by these kinds' column names still work because ContactsContract maps them
            // onto the generic data1 to data6 columns. The projection already holds those columns
            // under StructuredName and Phone names; for example, Organization.TITLE is data4, like
            // StructuredName.PREFIX. Kinds without a case leave the Contact as is, so note and
            // urls keep their initial values.
            switch (mimeType) {
                case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                    // If a contact has several name rows, the last one read supplies all five
                    // parts.
                    contact.givenName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
                    contact.middleName = cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME));
                    contact.familyName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
                    contact.prefix = cursor.getString(cursor.getColumnIndex(StructuredName.PREFIX));
                    contact.suffix = cursor.getString(cursor.getColumnIndex(StructuredName.SUFFIX));
                    break;
                case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                    contact.company = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
                    contact.jobTitle = cursor.getString(cursor.getColumnIndex(Organization.TITLE));
                    contact.department = cursor.getString(cursor.getColumnIndex(Organization.DEPARTMENT));
                    break;
                case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                    int eventType = cursor.getInt(cursor.getColumnIndex(Event.TYPE));
                    break;
                case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    int phoneType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                    String phoneLabel = "";
                    // Empty numbers are skipped, and non-empty numbers are stored uncleaned,
                    // unlike in the list methods. Any type other than mobile, home or work is
                    // labelled "other"; for example, TYPE_FAX_WORK gives "other".
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        switch (phoneType) {
                            case Phone.TYPE_MOBILE:
                                phoneLabel = "mobile";
                                break;
                            case Phone.TYPE_HOME:
                                phoneLabel = "home";
                                break;
                            case Phone.TYPE_WORK:
                                phoneLabel = "work";
                                break;
                            default:
                                phoneLabel = "other";
                                break;
                        }
                        // The Data row _ID is stored as the item id, one item per phone row.
                        contact.phones.add(new Contact.Item(phoneLabel, phoneNumber, dataRowId));
                    }
                    break;
                case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                    String email = cursor.getString(cursor.getColumnIndex(Email.DATA));
                    int emailType = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
                    String emailLabel = "";
                    if (!TextUtils.isEmpty(email)) {
                        switch (emailType) {
                            case Email.TYPE_CUSTOM:
                                // A custom label is lowercased, so "Personal" becomes "personal";
                                // a null custom label yields "".
                                if (cursor.getString(cursor.getColumnIndex(Email.LABEL)) != null) {
                                    emailLabel = cursor.getString(cursor.getColumnIndex(Email.LABEL)).toLowerCase();
                                } else {
                                    emailLabel = "";
                                }
                                break;
                            case Email.TYPE_HOME:
                                emailLabel = "home";
                                break;
                            case Email.TYPE_WORK:
                                emailLabel = "work";
                                break;
                            case Email.TYPE_MOBILE:
                                emailLabel = "mobile";
                                break;
                            default:
                                emailLabel = "other";
                                break;
                        }
                        contact.emails.add(new Contact.Item(emailLabel, email, dataRowId));
                    }
                    break;
            }
        }
        return map;
    }


    private final ContentResolver contentResolver;

    /**
     * Turned into the string "-1" as the default id in loadContactsFrom.
     */
    public static final int ID_FOR_PROFILE_CONTACT = -1;
    public static final String GIVEN_NAME = StructuredName.GIVEN_NAME;
    public static final String MIDDLE_NAME = StructuredName.MIDDLE_NAME;
    public static final String FAMILY_NAME = StructuredName.FAMILY_NAME;
    public static final String DISPLAY_NAME = StructuredName.DISPLAY_NAME;
    public static final String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    /**
     * Despite its name, this holds the contact display name column; JUST_ME_PROJECTION uses it to
     * make that column readable on Data rows.
     */
    public static final String LABEL = ContactsContract.Contacts.DISPLAY_NAME;

    private static final List<String> JUST_ME_PROJECTION;
    static {
        // The add order is the column order requested from the provider. The double-brace form
        // creates an anonymous ArrayList subclass.
        JUST_ME_PROJECTION = new ArrayList<String>() {{
            add(ContactsContract.Data.MIMETYPE);
            add(LABEL);
            add(ContactsContract.Contacts.PHOTO_URI);
            add(ContactsContract.CommonDataKinds.Phone.NUMBER);
            add(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            add(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
            add(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
            add(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
            add(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
            add(ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
            add(ContactsContract.Data.CONTACT_ID);
            add(ContactsContract.Data.RAW_CONTACT_ID);
            add(ContactsContract.Data._ID);
        }};
    }

    private static final List<String> FULL_PROJECTION;
    static {
        // Copies JUST_ME_PROJECTION, which must already be filled; its static block appears first
        // and so runs first, and addAll on a null list would throw.
        FULL_PROJECTION = new ArrayList<String>() {{
            addAll(JUST_ME_PROJECTION);
        }};
    }

    private static final List<String> PHOTO_PROJECTION;

    static {
        PHOTO_PROJECTION = new ArrayList<String>() {{
            add(ContactsContract.CommonDataKinds.Photo.PHOTO_URI);
        }};
    }

    /**
     * Accumulates one contact across many Data rows. Name and organization fields start as "",
     * while displayName, photoUri and rawContactId start as null until a row supplies them.
     */
    private static class Contact {
        private String givenName = "";
        private String middleName = "";
        private String familyName = "";
        private String prefix = "";
        private String suffix = "";
        private String company = "";
        private String jobTitle = "";
        private String department = "";
        private String displayName;
        private String note = "";
        private List<Item> urls = new ArrayList<>();
        private String contactId;
        private String photoUri;
        private boolean hasPhoto = false;
        private List<Item> emails = new ArrayList<>();
        private List<Item> phones = new ArrayList<>();
        private String rawContactId;


        public Contact(String contactId) {
            this.contactId = contactId;
        }

        /**
         * givenName falls back to displayName when empty; a contact with no name row but display
         * name "Sam" gets givenName "Sam". thumbnailPath uses "" instead of null. urlAddresses
         * comes from urls, which loadContactsFrom never adds to, so it is empty for contacts built
         * there.
         */
        public WritableMap toMap() {
            WritableMap contact = Arguments.createMap();
            contact.putString("recordID", contactId);
            contact.putString("rawContactId", rawContactId);
            contact.putString("givenName", TextUtils.isEmpty(givenName) ? displayName : givenName);
            contact.putString("middleName", middleName);
            contact.putString("familyName", familyName);
            contact.putString("prefix", prefix);
            contact.putString("suffix", suffix);
            contact.putString("company", company);
            contact.putString("jobTitle", jobTitle);
            contact.putString("department", department);
            contact.putString("note", note);
            contact.putBoolean("hasThumbnail", hasPhoto);
            contact.putString("thumbnailPath", photoUri == null ? "" : photoUri);

            WritableArray phoneNumbers = Arguments.createArray();
            for (Contact.Item item : phones) {
                WritableMap phone = Arguments.createMap();
                phone.putString("number", item.value);
                phone.putString("label", item.label);
                phone.putString("id", item.id);
                phoneNumbers.pushMap(phone);
            }
            contact.putArray("phoneNumbers", phoneNumbers);

            WritableArray urlAddresses = Arguments.createArray();
            for (Contact.Item item : urls) {
                WritableMap url = Arguments.createMap();
                url.putString("url", item.value);
                url.putString("id", item.id);
                urlAddresses.pushMap(url);
            }
            contact.putArray("urlAddresses", urlAddresses);

            WritableArray emailAddresses = Arguments.createArray();
            for (Contact.Item item : emails) {
                WritableMap email = Arguments.createMap();
                email.putString("email", item.value);
                email.putString("label", item.label);
                email.putString("id", item.id);
                emailAddresses.pushMap(email);
            }
            contact.putArray("emailAddresses", emailAddresses);

            return contact;
        }

        /**
         * One labelled value from a data row, such as a phone number or email address, plus that
         * row's id.
         */
        public static class Item {
            public String value, label, id;

            public Item(String label, String value, String id) {
                this.id = id;
                this.label = label;
                this.value = value;
            }

            /**
             * Leaves id null, which toMap then writes as a null id entry.
             */
            public Item(String label, String value) {
                this.label = label;
                this.value = value;
            }
        }
    }
}
