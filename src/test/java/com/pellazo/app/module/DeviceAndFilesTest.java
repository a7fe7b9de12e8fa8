/*
 * Each test builds a fresh Activity and a React context around it. It then calls SysSettings or
 * ETDeviceInfoModule methods with JavaOnlyMap arguments and lambda callbacks. Callback results are
 * collected in answers, in call order. Robolectric shadows record started activities, window flags
 * and content-resolver writes, so the effects can be checked without a device.
 */
package com.pellazo.app.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.pellazo.app.activity.SaveFileWithSAF;
import com.pellazo.testing.ReactTesting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * ETDeviceInfo and SysSettings, called as JavaScript calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndFilesTest {
    private Activity activity;
    private ReactApplicationContext context;
    private SysSettings sysSettings;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = ReactTesting.contextWith(activity);
        sysSettings = ReactTesting.module(context, "SysSettings");
    }

    /**
     * Writes the text as UTF-8 into folder/name, replacing any earlier file, and returns the file.
     */
    private File fileIn(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void osVersionIsGivenAsConstantAndSdkLevel() {
        ETDeviceInfoModule deviceInfo = ReactTesting.module(context, "ETDeviceInfo");
        // The version appears both as the release-string constant and, through a callback, as the
        // SDK level integer.
        assertEquals(Build.VERSION.RELEASE, deviceInfo.getConstants().get("systemVersion"));
        sysSettings.getAndroidVersion(args -> answers.add(args[0]));
        assertEquals(Build.VERSION.SDK_INT, answers.get(0));
    }

    @Test
    public void goToSettingPageOpensTheSystemSettings() {
        sysSettings.goToSettingPage();
        // The settings screen is started from the current activity, so that activity's shadow
        // records it.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void screenCaptureIsBlockedAndAllowedOnTheCurrentWindow() {
        // Each call answers its callback; with an activity present the answer is true.
        sysSettings.setAndroidScreenCapture(JavaOnlyMap.of("type", "disable"), args -> answers.add(args[0]));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        sysSettings.setAndroidScreenCapture(JavaOnlyMap.of("type", "enable"), args -> answers.add(args[0]));
        // Masking with FLAG_SECURE isolates that one bit; 0 means the flag was cleared, whatever
        // the other flags are.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // Without a current activity there is no window to change, so the answer is false, giving
        // true, true, false overall.
        SysSettings withoutActivity = ReactTesting.module(ReactTesting.contextWith(null), "SysSettings");
        withoutActivity.setAndroidScreenCapture(JavaOnlyMap.of("type", "disable"), args -> answers.add(args[0]));
        assertEquals(List.of(true, true, false), answers);
    }

    @Test
    public void copyFetchFileToDownloadSavesWhereTheUserPicks() throws Exception {
        File folder = activity.getCacheDir();
        fileIn(folder, "statement.pdf", "statement bytes");
        sysSettings.copyFetchFileToDownload(JavaOnlyMap.of("orgFilePath", "file://" + folder, "fileName", "statement.pdf"),
                args -> answers.add(args[0]));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveFileWithSAF.class.getName(), started.getComponent().getClassName());

        // The started intent is passed on, so the picker's title and the source file come from its
        // extras.
        SaveFileWithSAF saver = Robolectric.buildActivity(SaveFileWithSAF.class, started).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(saver).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("statement.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Astatement.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes the activity writes to the picked URI land in saved.
        shadowOf(saver.getContentResolver()).registerOutputStream(picked, saved);
        // Delivers the picker's OK answer with the chosen URI, which triggers the copy and then
        // finish.
        shadowOf(saver).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("statement bytes", saved.toString("UTF-8"));
        assertTrue(saver.isFinishing());
    }

    @Test
    public void copyFileToSafFolderFindsTheDocViewerProvider() throws Exception {
        File folder = activity.getFilesDir();
        File file = fileIn(folder, "receipt.pdf", "receipt");
        // The authority and the files/ path show that the provider serves the app's files
        // directory.
        Uri uri = FileProvider.getUriForFile(activity, "com.pellazo.mba.docViewer_provider", file);
        assertEquals("content://com.pellazo.mba.docViewer_provider/files/receipt.pdf", uri.toString());
        // A FileProvider is no documents provider: DocumentsContract.createDocument fails, and JavaScript hears so.
        sysSettings.copyFileToSafFolder(JavaOnlyMap.of("orgFilePath", "file://" + folder, "fileName", "receipt.pdf"),
                args -> answers.add(args[0]));
        assertEquals(List.of(false), answers);
    }

    @Test
    public void copyFetchToDownloadWritesANewDownloadsEntry() throws Exception {
        File file = fileIn(activity.getCacheDir(), "report.pdf", "report bytes");
        // The first insert is expected to come back as row 1 of the Downloads collection, so
        // writes to that URI are captured.
        Uri entry = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(entry, saved);
        sysSettings.copyFetchToDownload(JavaOnlyMap.of("orgFilePath", file.getPath(), "fileName", "report.pdf"),
                args -> answers.add(args[0]));

        // The inserted Downloads row is named after fileName.
        assertEquals("report.pdf", shadowOf(context.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("report bytes", saved.toString("UTF-8"));

        // A missing source file makes the second call answer false.
        sysSettings.copyFetchToDownload(JavaOnlyMap.of("orgFilePath", new File(activity.getCacheDir(), "gone.pdf").getPath(),
                "fileName", "gone.pdf"), args -> answers.add(args[0]));
        assertEquals(List.of(true, false), answers);
    }
}
