/*
 * Drives MainActivity and MainApplication under Robolectric, reaching private members by
 * reflection: the host's getJSBundleFile, MainActivity's static inActFlag, and
 * ReactInstanceManager's current context and listener list. The hotfix test changes the bundle
 * file, the saved hotfix version and the saved native version code one step at a time, reading the
 * chosen path after each. The deep-link test fakes React's start so that links reach a recorded
 * JavaScript side. The last two tests idle the main looper to check reloadApp and the
 * configuration broadcast. All tests share inActFlag, which @After sets back to "APP".
 */
package com.pellazo.mba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReactContext;
import com.pellazo.app.module.ETDeviceInfoModule;
import com.pellazo.app.module.SysSettings;
import com.pellazo.testing.ReactTesting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Hotfix bundle, deep links to JavaScript, reload after an update, configuration broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @After
    public void backToAppMode() throws Exception {
        // "scheme" mode would end the test JVM on the next pause
        inActFlag().set(null, "APP");
    }

    private static Field inActFlag() throws Exception {
        Field field = MainActivity.class.getDeclaredField("inActFlag");
        field.setAccessible(true);
        return field;
    }

    /**
     * getDeclaredMethod finds the method only if the host's own class declares it. A null result
     * means no file was chosen, so the bundled asset loads.
     */
    private static String bundleFile(MainApplication app) throws Exception {
        Method method = app.getReactNativeHost().getClass().getDeclaredMethod("getJSBundleFile");
        method.setAccessible(true);
        return (String) method.invoke(app.getReactNativeHost());
    }

    @Test
    public void hotfixBundleIsLoadedWhenDownloadedNewerAndForTheSameNativeVersion() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // saveKeyVal stores the hotfix version that getJSBundleFile compares against, and its
        // callback answers true.
        SysSettings sysSettings = ReactTesting.module(ReactTesting.contextWith(null), "SysSettings");
        List<Object> answers = new ArrayList<>();
        sysSettings.saveKeyVal(JavaOnlyMap.of("hotfixLatestVersionName", "1.0.1"), args -> answers.add(args[0]));
        assertEquals(true, answers.get(0));

        File bundle = new File(app.getExternalFilesDir(""), "index.android.bundle");
        assertNull("not downloaded: the bundled asset", bundleFile(app));
        // An empty file is enough: the file's content is not checked here.
        assertTrue(bundle.createNewFile());
        assertEquals(bundle.getAbsolutePath(), bundleFile(app));

        // commit() writes at once, before the next read. Storing 7, taken here as an app update,
        // makes one call fall back to the asset. The call after it picks the file again, so that
        // first call must itself change what is compared.
        app.getSharedPreferences("nativeCheckVersion", Context.MODE_PRIVATE).edit().putInt("native_last_versionCode", 7).commit();
        assertNull("the app was updated since", bundleFile(app));
        assertEquals(bundle.getAbsolutePath(), bundleFile(app));

        // Lowering the saved version from 1.0.1 to 1.0.0 makes the file be ignored even though it
        // still exists.
        sysSettings.saveKeyVal(JavaOnlyMap.of("hotfixLatestVersionName", "1.0.0"), args -> answers.add(args[0]));
        assertNull("not newer than the app", bundleFile(app));
    }

    /**
     * compareVersionName(a, b) is true only when b is newer than a, comparing the major part, then
     * the minor part, then the build.
     */
    @Test
    public void versionNamesCompareByMajorMinorAndBuild() {
        assertTrue(MainApplication.compareVersionName("1.2.3", "2.0.0"));
        // The minor part decides before the build: 3 > 2, so 1.3 is newer even without a build
        // part.
        assertTrue(MainApplication.compareVersionName("1.2.3", "1.3"));
        assertTrue(MainApplication.compareVersionName("1.2.3", "1.2.4"));
        // A missing build part counts as lower, so 1.2.1 is newer than 1.2.
        assertTrue(MainApplication.compareVersionName("1.2", "1.2.1"));
        assertFalse(MainApplication.compareVersionName("1.2.3", "1.2.3"));
        assertFalse(MainApplication.compareVersionName("1.2.3", "1.1.9"));
        assertFalse(MainApplication.compareVersionName("2.0.0", "1.9.9"));
        // A part that is not a number gives false instead of an exception.
        assertFalse(MainApplication.compareVersionName("1.2.3", "1.2.x"));
    }

    @Test
    public void deepLinksReachJavaScriptOnceReactIsUp() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bnuapp://GOVMO?x=1&y=2"))).setup();
        MainActivity activity = controller.get();

        // React's context comes up: the app's modules are made with it and the listeners MainActivity registered hear of it
        ReactApplicationContext context = ReactTesting.contextWith(activity);
        // The catalyst instance is replaced before any listener runs, so every emit from then on
        // lands in events.
        List<Object[]> events = ReactTesting.recordJsEvents(context);
        // Only the side effect is wanted; the returned map is dropped.
        ReactTesting.appModules(context);
        ReactInstanceManager manager = ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        current.set(manager, context);
        Field listeners = ReactInstanceManager.class.getDeclaredField("mReactInstanceEventListeners");
        listeners.setAccessible(true);
        // The listener list is copied first, so a listener that adds or removes listeners while it
        // runs cannot break the loop.
        for (Object listener : new ArrayList<>((Collection<?>) listeners.get(manager))) {
            ((ReactInstanceManager.ReactInstanceEventListener) listener).onReactContextInitialized(context);
        }

        assertEquals("one launch, one event", 1, events.size());
        assertEquals("SchemeAppUrl", events.get(0)[0]);
        // The payload holds the host as fromApp, the raw query as paramString, and each query
        // parameter under its own name.
        ReadableMap govmo = (ReadableMap) events.get(0)[1];
        assertEquals("GOVMO", govmo.getString("fromApp"));
        assertEquals("x=1&y=2", govmo.getString("paramString"));
        assertEquals("1", govmo.getString("x"));
        assertEquals("2", govmo.getString("y"));
        // A GOVMO link leaves the flag at APP, and its event was sent at once.
        assertEquals("APP", inActFlag().get(null));

        int before = events.size();
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bnuapp://PAYAPP?ref=9"))).resume();
        assertEquals("another host waits 3.5 s", before, events.size());
        // From here the flag is scheme, so the activity must not be paused again in this test.
        assertEquals("scheme", inActFlag().get(null));
        // The loop waits on the wall clock for up to 6 s, well past the 3.5 s delay. If nothing
        // arrives, it ends quietly and events.get(before) throws an index error.
        long deadline = System.currentTimeMillis() + 6000;
        while (events.size() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        ReadableMap other = (ReadableMap) events.get(before)[1];
        assertEquals("PAYAPP", other.getString("fromApp"));
        assertEquals("9", other.getString("ref"));
    }

    @Test
    public void reloadAppRecreatesMainActivity() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        ETDeviceInfoModule deviceInfo = ReactTesting.module(ReactTesting.contextWith(first), "ETDeviceInfo");
        List<Object> answers = new ArrayList<>();
        deviceInfo.reloadApp(new JavaOnlyMap(), args -> answers.add(args[0]));
        // Idling runs the work the reload posted to the main looper, so the new instance exists
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(true, answers.get(0));
        assertNotSame(first, MainActivity.getInstance());
    }

    @Test
    public void configurationChangeIsBroadcast() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<Intent> received = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("onConfigurationChanged"));
        // The current configuration is copied and only its orientation changed, so the change is a
        // plain rotation.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // Broadcasts are delivered through the main looper here, so the looper is idled before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();

        // There is exactly one broadcast per change, and the new configuration travels in the
        // Parcelable extra newConfig.
        assertEquals(1, received.size());
        Configuration sent = received.get(0).getParcelableExtra("newConfig");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, sent.orientation);
    }
}
