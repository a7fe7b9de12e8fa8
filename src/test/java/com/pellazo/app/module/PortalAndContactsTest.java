/*
 * Tests the hand-off to the government portal and the contact picker, reading from a contacts
 * provider the test registers. DeviceContacts answers contacts queries from an in-memory SQLite
 * table of Data rows, so ETContactsProvider and ETContactModule read two known contacts through
 * the ordinary content resolver. setUp registers that provider before building ETContactsProvider
 * on the application's resolver. The portal test checks the intent the module starts and that its
 * promise waits for returnJS. The picker and listing tests check number cleaning, the dropping of
 * short numbers and the merging of details per contact.
 */
package com.pellazo.app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.pellazo.app.module.ETComModule.callDsi.CallDsiModule;
import com.pellazo.app.module.ETContact.ETContactModule;
import com.pellazo.app.module.ETContact.ETContactsProvider;
import com.pellazo.app.module.ETContact.entity.ETContactDto;
import com.pellazo.app.module.ETContact.ui.ETContactViewActivity;
import com.pellazo.mba.R;
import com.pellazo.testing.ReactTesting;
import com.pellazo.testing.ReactTesting.TestPromise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The government portal hand-off and the contact picker.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalAndContactsTest {

    /** The device's contacts: their Data rows in an SQLite table, as the contacts provider keeps them. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Created anew with each provider instance, and setUp builds one per test, so every test
         * starts from the same seven rows.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Column meaning depends on mimetype: data1 holds the full name, number, address or
            // company; data2 the given name or a type code; data3 the family name; data4 the
            // prefix or job title; data5 the department; data6 the suffix.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id TEXT, raw_contact_id TEXT, display_name TEXT,"
                    + " mimetype TEXT, photo_uri TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT)");
            row("1", "Ana Lopes", StructuredName.CONTENT_ITEM_TYPE, "Ana Lopes", "Ana", "Lopes", "Dr.", null, "Jr.");
            // Ana has a mobile and a work number and Bo a home and an other number; the listing
            // test expects Bo's five-digit 123-45 to be left out and the rest reduced to digits,
            // e.g. +86 (138) 1234-5678 becomes 13812345678.
            row("1", "Ana Lopes", Phone.CONTENT_ITEM_TYPE, "+86 (138) 1234-5678", String.valueOf(Phone.TYPE_MOBILE), null, null, null, null);
            row("1", "Ana Lopes", Phone.CONTENT_ITEM_TYPE, "2833-1234", String.valueOf(Phone.TYPE_WORK), null, null, null, null);
            row("1", "Ana Lopes", Email.CONTENT_ITEM_TYPE, "ana@example.com", String.valueOf(Email.TYPE_HOME), null, null, null, null);
            row("1", "Ana Lopes", Organization.CONTENT_ITEM_TYPE, "Harbour Ltd", null, null, "Clerk", "Accounts", null);
            row("2", "Bo Chan", Phone.CONTENT_ITEM_TYPE, "123-45", String.valueOf(Phone.TYPE_HOME), null, null, null, null);
            row("2", "Bo Chan", Phone.CONTENT_ITEM_TYPE, "6612 3456", String.valueOf(Phone.TYPE_OTHER), null, null, null, null);
            return true;
        }

        /**
         * Stores one Data row whose contact_id and raw_contact_id are equal, filling data1, data2
         * and onward from the arguments in order, with null leaving a column empty.
         */
        private void row(String contactId, String name, String mimeType, String... data) {
            ContentValues values = new ContentValues();
            values.put("contact_id", contactId);
            values.put("raw_contact_id", contactId);
            values.put("display_name", name);
            values.put("mimetype", mimeType);
            for (int i = 0; i < data.length; i++) {
                values.put("data" + (i + 1), data[i]);
            }
            db.insert("data", null, values);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries on the phone URI are limited to phone rows; other URIs reach the whole table
            // with the caller's selection. Results are ordered by _id, that is by insertion, which
            // fixes the order of Ana's phone labels asserted below.
            if (uri.equals(Phone.CONTENT_URI)) {
                selection = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND (" + selection + ")";
            }
            return db.query("data", projection, selection, selectionArgs, null, null, "_id");
        }

        /**
         * The remaining operations return null or zero; the table only changes through row while
         * onCreate runs.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private ETContactsProvider contacts;

    @Before
    public void setUp() {
        // Registers the provider under the contacts authority, so resolver queries on contacts
        // URIs reach the table above.
        Robolectric.buildContentProvider(DeviceContacts.class).create("com.android.contacts");
        contacts = new ETContactsProvider(RuntimeEnvironment.getApplication().getContentResolver());
    }

    /**
     * Reduces contacts to "name number" strings in a sorted set, so comparisons ignore list order
     * and collapse duplicate entries.
     */
    private static Set<String> namesAndNumbers(List<ETContactDto> list) {
        Set<String> entries = new TreeSet<>();
        for (ETContactDto contact : list) {
            entries.add(contact.getDisplayName() + " " + contact.getTelPhone());
        }
        return entries;
    }

    @Test
    public void openDsiHandsOverToThePortalAndWaitsForReturnJs() {
        CallDsiModule callDsi = ReactTesting.module(ReactTesting.contextWith(activity), "CallDsiModule");
        TestPromise promise = new TestPromise();
        // openDsi puts entityId and businessId into the query of the url extra and names this
        // app's package and main activity as extras on the portal intent.
        callDsi.openDsi(JavaOnlyMap.of("entityId", "E1", "businessId", "B2"), promise.promise);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.alibaba.yihutong.common.nav.MogovCommunicateActivity", started.getComponent().getClassName());
        assertEquals("com.pellazo.mba", started.getStringExtra("packageName"));
        assertEquals("com.pellazo.mba.MainActivity", started.getStringExtra("activityName"));
        Uri url = Uri.parse(started.getStringExtra("url"));
        assertEquals("E1", url.getQueryParameter("entityId"));
        assertEquals("B2", url.getQueryParameter("businessId"));
        // The promise stays pending until returnJS is called; its first argument, here 0000,
        // becomes the resolved value.
        assertFalse(promise.settled);
        callDsi.returnJS("0000", "done");
        assertEquals("0000", promise.value);

        TestPromise noActivity = new TestPromise();
        ((CallDsiModule) ReactTesting.module(ReactTesting.contextWith(null), "CallDsiModule"))
                .openDsi(JavaOnlyMap.of("entityId", "E1", "businessId", "B2"), noActivity.promise);
        assertEquals("E_ACTIVITY_DOES_NOT_EXIST", noActivity.rejectCode);
    }

    @Test
    public void getContactOpensThePickerAndAnswersTheChosenNumber() {
        ETContactModule contactModule = ReactTesting.module(ReactTesting.contextWith(activity), "ETContactModule");
        TestPromise promise = new TestPromise();
        // langCode PT gives the picker's back label the text Retornar.
        contactModule.getContact(JavaOnlyMap.of("langCode", "PT"), promise.promise);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ETContactViewActivity picker = Robolectric.buildActivity(ETContactViewActivity.class, started).setup().get();
        assertEquals("Retornar", ((TextView) picker.findViewById(R.id.contact_back)).getText().toString());

        ListView list = picker.findViewById(R.id.contact_listview);
        // Three rows: Ana's two numbers and Bo's longer number, with the five-digit one dropped.
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 is Ana's work number; choosing it resolves the promise with its digits, 2833-1234
        // becoming 28331234, and finishes the picker.
        shadowOf(list).performItemClick(1);
        assertEquals("28331234", promise.value);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void phoneEntriesAreCleanedAndShortNumbersLeftOut() {
        // Bo's 6612 3456 loses its space, Ana's numbers lose punctuation and the +86 prefix, and
        // 123-45 is missing.
        Set<String> expected = new TreeSet<>(List.of("Ana Lopes 13812345678", "Ana Lopes 28331234", "Bo Chan 66123456"));
        assertEquals(expected, namesAndNumbers(contacts.getContacts()));
        // getContacts and getContactsNew must produce the same three entries.
        assertEquals(expected, namesAndNumbers(contacts.getContactsNew()));
        // Every captured log line is searched for a name or a cleaned number, so reading contacts
        // must write neither to the log.
        assertTrue("no contact in the system log", ShadowLog.getLogs().stream()
                .noneMatch(log -> log.msg.contains("Ana Lopes") || log.msg.contains("13812345678")));
    }

    @Test
    public void matchingContactsAreMergedPerContactWithTheirDetails() {
        // A name search gives one map per contact: contact 1's name, organization, phone and email
        // rows are combined under recordID 1.
        ReadableArray found = contacts.getContactsMatchingString("Ana");
        assertEquals(1, found.size());
        ReadableMap ana = found.getMap(0);
        assertEquals("1", ana.getString("recordID"));
        assertEquals("Ana", ana.getString("givenName"));
        assertEquals("Jr.", ana.getString("suffix"));
        assertEquals("Harbour Ltd", ana.getString("company"));
        ReadableArray phones = ana.getArray("phoneNumbers");
        assertEquals(2, phones.size());
        // Phone type codes become the labels mobile and work, in row order, and the email's home
        // type becomes home.
        assertEquals("mobile", phones.getMap(0).getString("label"));
        assertEquals("work", phones.getMap(1).getString("label"));
        assertEquals("home", ana.getArray("emailAddresses").getMap(0).getString("label"));

        // A search by part of a number also finds contacts: 6612 appears only in Bo's 6612 3456,
        // giving one result.
        assertEquals(1, contacts.getContactsMatchingString("6612").size());
    }
}
