/*
 * Drives GlWifiModule as the uni-app host would, inside Robolectric. It sets the emulated phone's
 * Wi-Fi, location and permission state from system properties, then invokes the module's
 * @UniJSMethod methods, named in the calls property, in order. After each call it plays the user's
 * part: a new permission request, or a settings page that was opened, is answered by changing the
 * emulated state and handing the result back to the module. Answers arrive on callbacks, which may
 * come from other threads. answer counts them in a shared counter, and waitForAnswers blocks on it
 * until every call has answered or time runs out. GlWifiModuleTest reuses the static helpers.
 */
package tech.talvatec.iot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;

/**
 * The start: does the uni-app host's part under Robolectric, and no more. Its input comes as system
 * properties (see README): mvn -q test -Dtest=HostExample -Dcalls='getWiFiName; cancel'
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Total answers over all calls so far; it is read and written only inside synchronized
     * methods, because callbacks may run on the module's own threads.
     */
    private int answers;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();
        // Without -Dssid the phone is on no network. The frequency defaults to 2437 MHz, which is
        // outside is5G's range, and a value that is not a number makes parseInt throw.
        wifi(app, System.getProperty("ssid"), System.getProperty("bssid"),
                Integer.parseInt(System.getProperty("frequency", "2437")));
        // Each switch is on unless it gets its one word (location=off, permission=denied,
        // user=refuse); any other value or a missing property counts as on.
        location(app, !"off".equals(System.getProperty("location")));
        permission(app, !"denied".equals(System.getProperty("permission")));
        // allow is the user's single answer for every dialog and settings page in the run.
        boolean allow = !"refuse".equals(System.getProperty("user"));

        GlWifiModule module = new GlWifiModule();
        // Both instance fields get the same object, so the module finds the Activity whichever
        // field it reads.
        module.mWXSDKInstance = module.mUniSDKInstance = new WXSDKInstance(activity);
        // The last permission request already answered. The shadow keeps reporting it after later
        // calls, so it must not be answered twice.
        ShadowActivity.PermissionsRequest handled = null;
        int calls = 0;
        // An empty or missing property yields one empty name; it matches no method, and waiting
        // for zero answers returns at once.
        for (String call : System.getProperty("calls", "").split(";")) {
            // A call is a method name, optionally followed by its JSON options. For example,
            // 'startConfig {"ssid":"Home","pwd":"x"}' splits into the name and the JSON text.
            String[] parts = call.trim().split("\\s+", 2);
            // destroy takes no callback, so it is not counted among the awaited answers.
            if (parts[0].equals("destroy")) {
                module.destroy();
                continue;
            }
            UniJSCallback callback = data -> answer(parts[0], data);
            // Every public annotated method with that name is invoked, and calls grows once per
            // invocation. It is the number of answers awaited, so a method that never answers
            // holds each wait until its timeout.
            for (Method method : GlWifiModule.class.getMethods()) {
                if (method.getName().equals(parts[0]) && method.isAnnotationPresent(UniJSMethod.class)) {
                    calls++;
                    // Two-parameter methods take options and a callback; missing options become an
                    // empty JSON object.
                    if (method.getParameterCount() == 2) {
                        method.invoke(module, JSON.parseObject(parts.length > 1 ? parts[1] : "{}"), callback);
                    } else {
                        method.invoke(module, callback);
                    }
                }
            }
            // What the user does on the permission dialog or on a settings page, handed back to the module.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Comparing identity with handled tells a newly made request from the one the shadow
            // still reports.
            if (request != null && request != handled) {
                handled = request;
                // The emulated grant changes before the result is delivered, so a module that
                // rechecks the permission sees the user's choice.
                permission(app, allow);
                module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            }
            // getNextStartedActivityForResult consumes the started page, so each opened page is
            // handled once.
            ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
            String action = page == null ? "" : page.intent.getAction();
            boolean locationPage = Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(action);
            if (locationPage || Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(action)) {
                // On the location page allow turns both providers on, and on the app details page
                // it grants the permission; refuse leaves the state as it was. RESULT_CANCELED is
                // sent in every case, so the module's answer depends only on the state it finds.
                if (allow && locationPage) {
                    location(app, true);
                } else if (allow) {
                    permission(app, true);
                }
                module.onActivityResult(page.requestCode, Activity.RESULT_CANCELED, null);
            }
            // Up to 2 s for this call's answers before the next call, so the next call normally
            // sees the earlier one settled; a run that answers later is still counted.
            waitForAnswers(calls, 2000);
        }
        // A final wait of up to 75 s lets long runs, such as a device search, report before the
        // test ends.
        waitForAnswers(calls, 75000);
    }

    private synchronized void answer(String name, Object data) {
        System.out.println(name + " -> " + data);
        answers++;
        notifyAll();
    }

    /**
     * Waits until answers reaches count or the deadline passes. For example, count 3 and millis
     * 2000 returns after the third answer or after 2 s, whichever comes first.
     */
    private synchronized void waitForAnswers(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (answers < count && System.currentTimeMillis() < end) {
            // Each wake rechecks both conditions, because notifyAll wakes on any answer. Math.max
            // keeps the timeout at least 1 ms, because wait(0) would wait with no limit.
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
    }

    /** The phone's current Wi-Fi as Android reports it; a null ssid: the phone is on no network. */
    static void wifi(Application app, String ssid, String bssid, int frequency) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is cleared first; with a null ssid the WifiManager connection info is
        // left untouched.
        shadowOf(cm).setActiveNetworkInfo(null);
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
            shadowOf(info).setFrequency(frequency);
            // Any network id other than -1 makes NetUtils.isWifiConnected report a link.
            shadowOf(info).setNetworkId(1);
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
    }

    /** GPS and network location. */
    static void location(Application app, boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    static void permission(Application app, boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }
}
