/*
 * Runs as a short-lived screen. onCreate asks the system document picker for a new file, and
 * onActivityResult copies the source file's bytes into the chosen document. The screen closes
 * after every picker answer, whether the copy ran, failed or was skipped.
 */
package com.pellazo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick where to save a file (a document created under the name in "fileName"), then
 * copies the file that SysSettings names, orgFilePath without file:// followed by /fileName, there.
 */
public class SaveFileWithSAF extends Activity {
    private static final int CREATE_DOCUMENT_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, getIntent().getStringExtra("fileName"));
        // The request code ties the picker's answer back to onActivityResult; an answer with any
        // other code is not copied.
        startActivityForResult(intent, CREATE_DOCUMENT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a URI skips the copy, and the screen still closes
        // below.
        if (requestCode == CREATE_DOCUMENT_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            File file = new File(getIntent().getStringExtra("orgFilePath").replace("file://", ""),
                    getIntent().getStringExtra("fileName"));
            // Try-with-resources closes both streams even when a read or write throws; mode "w"
            // writes the document from its start.
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = getContentResolver().openOutputStream(data.getData(), "w")) {
                byte[] buffer = new byte[4096];
                int read;
                // read returns -1 at end of file; only the bytes actually read are written, so a
                // short last chunk is not padded.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // A failed copy is only logged, and the caller is not told.
                Log.e("SaveFileWithSAF", "copy failed", e);
            }
        }
        finish();
    }
}
