package com.pellazo.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pellazo.mba.MainApplication;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the React host and JavaScript do around a module call: a context with a current activity,
 * a JavaScript side that records device events, and a promise that records how it was settled.
 */
public final class ReactTesting {

    private ReactTesting() {
    }

    public static ReactApplicationContext contextWith(Activity activity) {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        if (activity != null) {
            context.onHostResume(activity);
        }
        return context;
    }

    /** The app's own modules by the names JavaScript uses, made by the packages its React host holds. */
    public static Map<String, NativeModule> appModules(ReactApplicationContext context) {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            // React Native's own packages hold its core modules
            if (!reactPackage.getClass().getName().startsWith("com.facebook.react.")) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    modules.put(module.getName(), module);
                }
            }
        }
        return modules;
    }

    @SuppressWarnings("unchecked")
    public static <T extends NativeModule> T module(ReactApplicationContext context, String name) {
        return (T) appModules(context).get(name);
    }

    /** Each event JavaScript receives: its name, then its payload. */
    public static List<Object[]> recordJsEvents(ReactContext context) throws Exception {
        final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());
        final Object emitter = Proxy.newProxyInstance(ReactTesting.class.getClassLoader(),
                new Class<?>[]{DeviceEventManagerModule.RCTDeviceEventEmitter.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("emit")) {
                        events.add(args);
                    }
                    return null;
                });
        Object instance = Proxy.newProxyInstance(ReactTesting.class.getClassLoader(),
                new Class<?>[]{CatalystInstance.class},
                (proxy, method, args) -> method.getName().equals("getJSModule") ? emitter : null);
        Field field = ReactContext.class.getDeclaredField("mCatalystInstance");
        field.setAccessible(true);
        field.set(context, instance);
        return events;
    }

    /** The main looper turns while background work (network, tasks) goes on, until the condition holds or 5 s pass. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A promise that keeps its outcome: resolved value, or reject code and message. */
    public static final class TestPromise {
        public boolean settled;
        public Object value;
        public String rejectCode;
        public String rejectMessage;

        public final Promise promise = (Promise) Proxy.newProxyInstance(ReactTesting.class.getClassLoader(),
                new Class<?>[]{Promise.class}, (proxy, method, args) -> {
                    settled = true;
                    if (method.getName().equals("resolve")) {
                        value = args[0];
                    } else {
                        rejectCode = String.valueOf(args[0]);
                        rejectMessage = args.length > 1 ? String.valueOf(args[1]) : null;
                    }
                    return null;
                });
    }
}
