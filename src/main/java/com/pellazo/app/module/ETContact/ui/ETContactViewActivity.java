/*
 * Builds the list once, in onCreate. Contacts are read through the content resolver and copied
 * into name/number maps for a two-line SimpleAdapter. The original contact list is kept so that a
 * tapped position can be turned back into its contact. The back label follows the langCode extra,
 * and the back button closes the screen without calling returnJS.
 */
package com.pellazo.app.module.ETContact.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pellazo.app.module.ETContact.ETContactsProvider;
import com.pellazo.app.module.ETContact.entity.ETContactDto;
import com.pellazo.mba.MainApplication;
import com.pellazo.mba.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the device's contacts, name and number; a tap hands the chosen number and name to JS
 * through ETContactModule.returnJS and closes the screen. Launched with a "langCode" extra.
 */
public class ETContactViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_view);

        String langCode = getIntent().getStringExtra("langCode");
        TextView contactBack = findViewById(R.id.contact_back);
        // A null or unknown language falls back to English.
        if ("CN".equals(langCode)) {
            contactBack.setText("返回");
        } else if ("PT".equals(langCode)) {
            contactBack.setText("Retornar");
        } else {
            contactBack.setText("Back");
        }
        contactBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Read on the main thread during onCreate; the list is final because the item listener
        // below indexes into it.
        final List<ETContactDto> contacts = new ETContactsProvider(getContentResolver()).getContacts();
        List<Map<String, String>> rows = new ArrayList<>();
        // Rows are added in the same order as contacts, so a list position equals an index into
        // contacts. An empty contact list gives an empty list view.
        for (ETContactDto contact : contacts) {
            Map<String, String> row = new HashMap<>();
            row.put("name", contact.getDisplayName());
            row.put("number", contact.getTelPhone());
            rows.add(row);
        }
        ListView listView = findViewById(R.id.contact_listview);
        // The keys "name" and "number" are bound to text1 and text2 of the two-line system row
        // layout.
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "number"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ETContactDto contact = contacts.get(position);
                // returnJS receives the number first, then the name.
                MainApplication.GetReactAppNativePkg().etContactModule.returnJS(contact.getTelPhone(), contact.getDisplayName());
                finish();
            }
        });
    }
}
