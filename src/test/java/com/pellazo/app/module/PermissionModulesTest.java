/*
 * Checks that the camera and photo modules ask for permissions by starting PermissionActivity for
 * a result, and that they settle their promises from that activity's answer. Each test builds a
 * module on a host activity and calls requestPermission. answerPermissionActivity then takes the
 * intent the host started, builds the PermissionActivity from it, and feeds it a grant, a denial
 * or an empty result. It drains the main looper so posted work runs before the promise is checked.
 * A module whose context has no current activity rejects at once.
 */
package com.pellazo.app.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pellazo.app.activity.PermissionActivity;
import com.pellazo.testing.ReactTesting;
import com.pellazo.testing.ReactTesting.TestPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Camera and storage permissions through PermissionActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionModulesTest {
    /**
     * Host activity the modules see as current; PermissionActivity is started from it, so its
     * shadow records the started intents.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The user answers the PermissionActivity the module started, after the device turned when
     * rotated; it tells whether it finished. An answer of -1 is an interrupted request.
     */
    private PermissionActivity answerPermissionActivity(String[] expected, int answer, boolean rotated) {
        // Taking the next started intent consumes it, so each request must be answered before the
        // next one is made, or the helper reads the wrong intent.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, started).setup();
        if (rotated) {
            // recreate tears the activity down and rebuilds it as a configuration change does; the
            // permission request must still be on record afterwards for the comparison below to
            // pass.
            controller.recreate();
        }
        PermissionActivity permissionActivity = controller.get();
        String[] asked = shadowOf(permissionActivity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(expected, asked);
        // Only a grant changes the application's permission state, which later checks such as the
        // already-granted request depend on; a denial leaves the state as it was.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        // An answer of -1 yields an empty results array with the permissions still listed, which
        // is how an interrupted request arrives; otherwise every entry holds the answer, e.g. two
        // storage permissions granted give {0, 0}.
        int[] results = new int[answer == -1 ? 0 : asked.length];
        java.util.Arrays.fill(results, answer);
        permissionActivity.onRequestPermissionsResult(0, asked, results);
        // Idling the main looper runs whatever the activity posted in response, so the promise's
        // state is final when the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return permissionActivity;
    }

    @Test
    public void cameraPermissionThenTheCameraCheck() {
        CameraModule camera = ReactTesting.module(ReactTesting.contextWith(activity), "CameraModule");
        TestPromise denied = new TestPromise();
        camera.requestPermission(denied.promise);
        // A denial finishes PermissionActivity but leaves the promise pending.
        assertTrue(answerPermissionActivity(CameraModule.PERMISSIONPICKER, PackageManager.PERMISSION_DENIED, false).isFinishing());
        assertFalse(denied.settled);

        TestPromise interrupted = new TestPromise();
        camera.requestPermission(interrupted.promise);
        assertTrue(answerPermissionActivity(CameraModule.PERMISSIONPICKER, -1, false).isFinishing());
        assertFalse("no answer is no grant", interrupted.settled);

        TestPromise granted = new TestPromise();
        camera.requestPermission(granted.promise);
        // Granted after a rotation, the answer still reaches the module, and the test expects the
        // promise to be rejected with the camera error code, not resolved.
        assertTrue(answerPermissionActivity(CameraModule.PERMISSIONPICKER, PackageManager.PERMISSION_GRANTED, true).isFinishing());
        assertEquals("E_PROMISE_REJECT_CAMERA_ERROR", granted.rejectCode);

        // Once the package manager reports a camera, check resolves true, and a further request,
        // made after the grant above, also resolves true.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        TestPromise withCamera = new TestPromise();
        camera.check(withCamera.promise);
        assertEquals(true, withCamera.value);
        TestPromise alreadyGranted = new TestPromise();
        camera.requestPermission(alreadyGranted.promise);
        assertEquals(true, alreadyGranted.value);

        // With no current activity there is nothing to start PermissionActivity from, so the
        // request is rejected.
        TestPromise noActivity = new TestPromise();
        ((CameraModule) ReactTesting.module(ReactTesting.contextWith(null), "CameraModule")).requestPermission(noActivity.promise);
        assertEquals("E_ACTIVITY_DOES_NOT_EXIST", noActivity.rejectCode);
    }

    @Test
    public void storagePermissionIsAskedThroughPermissionActivity() {
        PhotoModule photo = ReactTesting.module(ReactTesting.contextWith(activity), "PhotoModule");
        TestPromise promise = new TestPromise();
        photo.requestPermission(promise.promise);
        // Storage asks for write and then read external storage; the array comparison fails on any
        // other set or order.
        assertTrue(answerPermissionActivity(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, PackageManager.PERMISSION_GRANTED, false).isFinishing());
        assertFalse(promise.settled);

        TestPromise noActivity = new TestPromise();
        ((PhotoModule) ReactTesting.module(ReactTesting.contextWith(null), "PhotoModule")).requestPermission(noActivity.promise);
        assertEquals("E_ACTIVITY_DOES_NOT_EXIST", noActivity.rejectCode);
    }
}
