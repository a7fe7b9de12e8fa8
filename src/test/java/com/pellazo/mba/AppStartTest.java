/*
 * Starts the application under Robolectric and checks its React host: MainReactPackage must be
 * among its packages, and the app's own packages must make exactly the ten listed modules. It then
 * launches MainActivity, expects a dialog to be showing and MainActivity.getInstance to return the
 * started activity. Finally it prints the dialog's view tree to standard output without asserting
 * on it.
 */
package com.pellazo.mba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.pellazo.testing.ReactTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The app starts, builds its React host with every package, and MainActivity shows the splash.
 * Run alone (README) it prints what the started activity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithItsModulesAndMainActivityShowsTheSplash() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        List<ReactPackage> packages = app.getReactNativeHost().getReactInstanceManager().getPackages();
        assertTrue(packages.stream().anyMatch(p -> p instanceof MainReactPackage));

        // appModules leaves out packages under com.facebook.react. and keys modules by getName, so
        // a TreeSet of the keys compares names in any order. Two modules with one name would count
        // once.
        Set<String> names = new TreeSet<>(ReactTesting.appModules(ReactTesting.contextWith(null)).keySet());
        // The sets must be equal, so adding, removing or renaming a module fails until this list
        // changes too.
        assertEquals(new TreeSet<>(Arrays.asList("ETDeviceInfo", "SysSettings", "StockTradingModule", "CameraModule",
                "PhotoModule", "ETAppInfoModule", "ETContactModule", "CallDsiModule", "ETGooglePayModule", "SplashScreen")), names);

        // setup() takes the activity through create, start and resume to visible, so a dialog
        // shown during startup exists by the next line.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The latest dialog is taken as the splash; another dialog shown after it would be picked
        // instead.
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertEquals(activity, MainActivity.getInstance());

        StringBuilder shown = new StringBuilder("MainActivity started; on top, the splash screen:\n");
        // Starting at the content view prints only what the dialog's layout adds, not the window
        // decoration around it.
        describe(splash.getWindow().getDecorView().findViewById(android.R.id.content), "  ", shown);
        System.out.print(shown);
    }

    /**
     * Writes one line per view, depth first, indenting each level two more spaces: the class name,
     * then a solid background colour and a text view's text when present.
     */
    private static void describe(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getBackground() instanceof ColorDrawable) {
            // The mask drops the alpha byte and %06X pads with zeros, so 0xFF00A0E9 prints as
            // #00A0E9.
            out.append(String.format(" colour #%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF));
        }
        // instanceof also matches subclasses, so a Button or an EditText prints its text too.
        if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
