package tech.talvatec.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import device.IotDevice;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GlWifiModuleTest {

    private static final String DEVICE = "18:fe:34:12:34:56";

    private final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
    /**
     * Callbacks may run on the module's threads; the blocking queue hands their answers to the
     * test thread in arrival order.
     */
    private final UniJSCallback callback = data -> answers.add((JSONObject) data);
    private Activity activity;
    private Application app;
    private GlWifiModule module;

    @BeforeClass
    public static void startDevice() throws Exception {
        // Runs once for the class; the device's listener threads loop without end, so they serve
        // every test.
        IotDevice.main(new String[]{"127.0.0.2", DEVICE});
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        // Each test starts from location on and permission granted and changes only what it
        // checks.
        HostExample.location(app, true);
        HostExample.permission(app, true);
        module = new GlWifiModule();
        module.mWXSDKInstance = module.mUniSDKInstance = new WXSDKInstance(activity);
    }

    @After
    public void tearDown() {
        // Ends any run a test left going.
        module.destroy();
    }

    private int code() throws InterruptedException {
        return answers.poll(70, TimeUnit.SECONDS).getIntValue("code");
    }

    private void assertDeviceAnswered() throws InterruptedException {
        JSONObject answer = answers.poll(70, TimeUnit.SECONDS);
        assertEquals(1, answer.getIntValue("code"));
        assertEquals(DEVICE, answer.getString("bssid"));
        assertEquals("127.0.0.2", answer.getString("ip"));
    }

    @Test
    public void wifiNameGivesSsidBssidAndBand() throws Exception {
        // 5180 MHz lies inside is5G's range.
        HostExample.wifi(app, "Home", "aa:bb:cc:dd:ee:ff", 5180);
        module.getWiFiName(callback);
        JSONObject answer = answers.take();
        assertEquals(1, answer.getIntValue("code"));
        assertEquals("Home", answer.getString("ssid"));
        assertEquals("aa:bb:cc:dd:ee:ff", answer.getString("bssid"));
        assertEquals(true, answer.getBoolean("is5G"));
        HostExample.wifi(app, "Home", "aa:bb:cc:dd:ee:ff", 2437);
        module.getWiFiName(callback);
        assertEquals(false, answers.take().getBoolean("is5G"));
    }

    @Test
    public void wifiNameErrorCodes() throws Exception {
        // No active network: 7.
        HostExample.wifi(app, null, null, 0);
        module.getWiFiName(callback);
        assertEquals(7, code());
        // Android's hidden-SSID value makes getSsidString give null, answered with 2.
        HostExample.wifi(app, "<unknown ssid>", "aa:bb:cc:dd:ee:ff", 2437);
        module.getWiFiName(callback);
        assertEquals(2, code());
        // With the same Wi-Fi but location off, the answer becomes 9.
        HostExample.location(app, false);
        module.getWiFiName(callback);
        assertEquals(9, code());
    }

    @Test
    public void wifiNameAsksForPermission() throws Exception {
        HostExample.wifi(app, "Home", "aa:bb:cc:dd:ee:ff", 2437);
        HostExample.permission(app, false);
        module.getWiFiName(callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The module asks with request code 1000 and holds its answer until the result arrives;
        // poll without a timeout only shows that nothing was answered at once.
        assertEquals(1000, request.requestCode);
        assertNull(answers.poll());
        module.onRequestPermissionsResult(1000, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(8, code());
        // A later grant for the same request code still yields the Wi-Fi name.
        module.onRequestPermissionsResult(1000, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Home", answers.take().getString("ssid"));
    }

    @Test
    public void locationSettingPage() throws Exception {
        HostExample.location(app, false);
        module.goLocationSettingPage(callback);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, page.intent.getAction());
        // Both providers off after the page: 2.
        module.onActivityResult(page.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, code());
        // device-only mode: GPS on, network location off
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS alone is enough for 1, and both on also give 1.
        module.onActivityResult(page.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, code());
        HostExample.location(app, true);
        module.onActivityResult(page.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, code());
    }

    @Test
    public void appSettingPage() throws Exception {
        HostExample.permission(app, false);
        module.goAppSettingPage(callback);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.intent.getAction());
        // The page targets this app through a package: URI whose scheme-specific part is the
        // package name.
        assertEquals(activity.getPackageName(), page.intent.getData().getSchemeSpecificPart());
        // Still denied after the page: 2; granted before the next result: 1.
        module.onActivityResult(page.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, code());
        HostExample.permission(app, true);
        module.onActivityResult(page.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, code());
    }

    @Test
    public void airkissReachesDevice() throws Exception {
        module.startConfig(JSON.parseObject("{\"ssid\":\"Home\",\"pwd\":\"secret\"}"), callback);
        assertDeviceAnswered();
    }

    @Test
    public void esptouchReachesDevice() throws Exception {
        module.startConfig(JSON.parseObject("{\"type\":2,\"ssid\":\"Home\",\"pwd\":\"secret\","
                + "\"bssid\":\"aa:bb:cc:dd:ee:ff\",\"broadcast\":1}"), callback);
        assertDeviceAnswered();
    }

    @Test
    public void missingOptionsAnswer2() throws Exception {
        // A missing pwd is answered with 2, as is a missing broadcast for startEsptouch.
        module.startConfig(JSON.parseObject("{\"ssid\":\"Home\"}"), callback);
        assertEquals(2, code());
        module.startEsptouch(JSON.parseObject("{\"ssid\":\"Home\",\"pwd\":\"secret\",\"bssid\":\"aa:bb:cc:dd:ee:ff\"}"), callback);
        assertEquals(2, code());
    }

    /** cancel answers 1 and the run 4, in either order. */
    @Test
    public void cancelStopsRuns() throws Exception {
        module.startAirkiss(JSON.parseObject("{\"ssid\":\"Home\",\"pwd\":\"secret\"}"), callback);
        // The sleep lets the run start before cancel. Cancel and the run answer from different
        // threads, so the two codes are compared as a set.
        Thread.sleep(300);
        module.cancel(callback);
        assertEquals(Set.of(1, 4), new HashSet<>(Arrays.asList(code(), code())));
        module.startEsptouch(JSON.parseObject("{\"ssid\":\"Home\",\"pwd\":\"secret\","
                + "\"bssid\":\"aa:bb:cc:dd:ee:ff\",\"broadcast\":0}"), callback);
        Thread.sleep(500);
        module.cancel(callback);
        assertEquals(Set.of(1, 4), new HashSet<>(Arrays.asList(code(), code())));
    }

    @Test
    public void destroyStopsRun() throws Exception {
        module.startAirkiss(JSON.parseObject("{\"ssid\":\"Home\",\"pwd\":\"secret\"}"), callback);
        Thread.sleep(300);
        // Only one answer is read: the stopped run's 4.
        module.destroy();
        assertEquals(4, code());
    }
}
