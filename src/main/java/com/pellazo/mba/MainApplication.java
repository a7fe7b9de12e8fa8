/*
 * Android application class that hosts the React Native runtime on Hermes, chooses which
 * JavaScript bundle to load, and starts the trading SDK with logging on. The bundle choice
 * compares the installed package version with values kept in the "nativeCheckVersion" preferences.
 * A bundle file in external storage is used only when a stored hotfix version is newer than the
 * installed one. The class also builds an OkHttp client that trusts a certificate bundled as an
 * asset.
 */
package com.pellazo.mba;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pellazo.app.module.AppNativePkg;
import com.pellazo.app.module.ETDeviceInfo;
import com.dalsano.monex_boom_white_label_api.TradingApi;
import com.facebook.hermes.reactexecutor.HermesExecutorFactory;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.modules.network.ReactCookieJarContainer;
import com.facebook.soloader.SoLoader;
import com.mobileapp.ReactNativeFlipper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;

public class MainApplication extends Application implements ReactApplication {
    /**
     * One static instance is both registered with React Native and returned by
     * GetReactAppNativePkg, so callers of that getter reach the same object React uses.
     */
    public static final AppNativePkg appNativePkg = new AppNativePkg();
    private final ReactNativeHost mReactNativeHost =
            new DefaultReactNativeHost(this) {
                @Override
                protected List<ReactPackage> getPackages() {
                    // Autolinked packages come first, then the two registered by hand.
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    packages.add(new ETDeviceInfo());
                    packages.add(appNativePkg);
                    return packages;
                }

                @Nullable
                @Override
                protected String getJSBundleFile() {
                    PackageManager packageManager = getPackageManager();
                    // If getPackageInfo throws, this empty PackageInfo remains, with versionCode 0
                    // and versionName null. compareVersionName then fails on the null name and
                    // returns false, so the default bundle is used.
                    PackageInfo packageInfo = new PackageInfo();

                    try {
                        packageInfo = packageManager.getPackageInfo("com.pellazo.mba", 0);
                        Log.i("TAG", "cur version code " + packageInfo.versionCode);
                        Log.i("TAG", "cur version name " + packageInfo.versionName);
                    } catch (Exception e) {
                        Log.e("get app version err", e.getMessage());
                    }

                    SharedPreferences sharedPreferences = getSharedPreferences("nativeCheckVersion", Context.MODE_PRIVATE);
                    // The default of 1 means that on a first run with any other versionCode the
                    // install counts as new and its code is recorded.
                    int lastVersionCode = sharedPreferences.getInt("native_last_versionCode", 1);
                    int curVersionCode = packageInfo.versionCode;
                    String curVersionName = packageInfo.versionName;

                    // With no stored hotfix name the current name is used, so both sides are equal
                    // and isHotfix comes out false.
                    String hotfixLatestVersionName = sharedPreferences.getString("hotfixLatestVersionName", curVersionName);

                    boolean isHotfix = compareVersionName(curVersionName, hotfixLatestVersionName);
                    boolean isNewVersionCode = false;

                    Log.i("TAG", "last version code " + lastVersionCode);
                    if (lastVersionCode != curVersionCode) {
                        isNewVersionCode = true;
                        // store the current versionCode as the last known one
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putInt("native_last_versionCode", curVersionCode);
                        // commit writes synchronously before the bundle is chosen. The next launch
                        // therefore sees an unchanged versionCode and may pick the downloaded
                        // bundle, while the first launch after a native update always gets the
                        // default bundle.
                        edit.commit();
                    }

                    Log.i("TAG", "cur bundle : file system URl start");
                    Context ctx = MainApplication.getInstance().getApplicationContext();
                    File cacheDir = ctx.getExternalFilesDir("");
                    // The downloaded bundle is expected directly under the app's external files
                    // directory, named index.android.bundle.
                    String bundlePath = cacheDir.getAbsolutePath() + File.separator + "index.android.bundle";
                    File file = new File(bundlePath);

                    Log.i("TAG", "cur bundle : file system URl:"+bundlePath);

                    // use the downloaded bundle only if it exists, the native version is unchanged and the hotfix is newer
                    if(file.exists() && !isNewVersionCode && isHotfix) {
                        Log.i("TAG", "cur bundle : file system");
                        return bundlePath;
                    } else {
                        Log.i("TAG", "cur bundle : local");
                        // Hands back whatever the parent host reports as its default bundle file.
                        return super.getJSBundleFile();
                    }
                }

                @Override
                protected Boolean isHermesEnabled() {
                    return true;
                }

                @Override
                protected JavaScriptExecutorFactory getJavaScriptExecutorFactory() {
                    return new HermesExecutorFactory();
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }

                @Override
                public boolean getUseDeveloperSupport() {
                    return false;
                }
                @Override
                protected boolean isNewArchEnabled() {
                    return false;
                }
            };

    /**
     * Returns true only when the hotfix version is strictly higher, compared as major, then minor,
     * then build, with missing parts counted as 0. Example: current "1.2.3" against hotfix "1.3"
     * has equal majors and minor 3 > 2, so true; "1.2" against "1.2.0" is equal and gives false.
     */
    public static boolean compareVersionName(String curVersionName, String hotfixLatestVersionName) {
        boolean isHotfix = false;

        Log.i("TAG", "curVersionName: " + curVersionName + ", hotfixLatestVersionName: " + hotfixLatestVersionName);


        try {
            String[] curVersionNameList = curVersionName.split("\\.");
            String[] hotfixLatestVersionNameList = hotfixLatestVersionName.split("\\.");

            // A name such as "." splits into an empty array, so this check returns false before
            // any index is read.
            if (curVersionNameList.length < 1 || hotfixLatestVersionNameList.length < 1 ) {
                return false;
            }

            int curVersionMajor = Integer.parseInt(curVersionNameList[0]);
            int curVersionMinor = (curVersionNameList.length < 2) ? 0: Integer.parseInt(curVersionNameList[1]);
            int curVersionBuildNo = (curVersionNameList.length < 3) ? 0:Integer.parseInt(curVersionNameList[2]);

            int hotfixVersionMajor = Integer.parseInt(hotfixLatestVersionNameList[0]);
            int hotfixVersionMinor = (hotfixLatestVersionNameList.length < 2) ? 0 : Integer.parseInt(hotfixLatestVersionNameList[1]);
            int hotfixVersionBuildNo = (hotfixLatestVersionNameList.length < 3) ? 0 : Integer.parseInt(hotfixLatestVersionNameList[2]);

            if (hotfixVersionMajor > curVersionMajor) {
                isHotfix = true;
            } else if (hotfixVersionMajor == curVersionMajor && hotfixVersionMinor > curVersionMinor) {
                isHotfix = true;
            } else if (hotfixVersionMajor == curVersionMajor && hotfixVersionMinor == curVersionMinor && hotfixVersionBuildNo > curVersionBuildNo) {
                isHotfix = true;
            }
        } catch (Exception e) {
            // Non-numeric parts such as "2a", and null names, throw above and are treated as no
            // hotfix.
            Log.e("compareVersionName err", e.getMessage());
            return false;
        }
        return isHotfix;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.init(this, false);
        // instance is set before the Flipper call below, because getReactInstanceManager builds
        // the manager, which asks getJSBundleFile for the bundle, and that method reads
        // getInstance.
        instance = this;

        ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());

        TradingApi.sharedInstance().initialize();
        // Logging is switched on at every launch, so the SDK version message is written at
        // startup.
        TradingApi.sharedInstance().setDebugMode(true);
    }

    public OkHttpClient initCustomOkHttpClient() {
        // Connect, read and write timeouts are each 30 seconds, and cookies are kept in React
        // Native's cookie jar container.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .writeTimeout(30000, TimeUnit.MILLISECONDS)
                .cookieJar(new ReactCookieJarContainer());

        try {
            // If opening "client.cer" throws, neither the custom trust setup nor the hostname
            // verifier below is applied, and the builder keeps OkHttp's defaults.
            setCertificates(builder, getAssets().open("client.cer"));
            builder.hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession sslSession) {
                            // Hostname checks are delegated to the platform's default
                            // HttpsURLConnection verifier.
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder.build();
    }

    /**
     * Loads each X.509 stream into an in-memory key store under the aliases "0", "1" and so on,
     * then installs a TLS socket factory whose trust managers accept only chains anchored in those
     * certificates. A stream is closed once its certificate has been added. Any exception is
     * printed and leaves the builder's socket factory unchanged.
     */
    public void setCertificates(OkHttpClient.Builder builder, InputStream... certificates)
    {
        try
        {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) creates an empty store instead of reading one from a stream.
            keyStore.load(null);
            int index = 0;
            for (InputStream certificate : certificates)
            {
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));
                try {
                    if (certificate != null) {
                        certificate.close();
                    }
                } catch (IOException e) {
                }
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            // A null key manager list means no client certificate is presented during the
            // handshake.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Static access to the same package instance that getPackages registers with React Native.
     */
    public static AppNativePkg GetReactAppNativePkg() {
        return appNativePkg;
    }
}
