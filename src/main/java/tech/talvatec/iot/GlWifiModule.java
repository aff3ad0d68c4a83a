/*
 * A uni-app native module that reads the phone's current Wi-Fi name for a JS page and provisions
 * devices onto that network, either by AirKiss over its own UDP broadcast and listen sockets or by
 * ESPtouch through the Espressif library. getWiFiName checks location permission and requests it
 * if missing. The permission answer arrives in onRequestPermissionsResult, which goes on to
 * getWifiInfo. The two settings pages report back through onActivityResult using request codes
 * 1000 and 2000. AirKiss runs a sender and a receiver thread that share the isStart, isCancel and
 * isDone flags and the two sockets, while ESPtouch runs on espThread inside EsptouchAsyncTask.
 * cancel and destroy stop both paths, and every answer is a JSON object with a numeric code and a
 * result text.
 */
package tech.talvatec.iot;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;
import com.taobao.weex.WXSDKEngine;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Extends the destroyable Weex module so that destroy below can stop any provisioning still
 * running when the module goes away.
 */
public class GlWifiModule extends WXSDKEngine.DestroyableModule{

    /** 需要进行检测的权限数组 */
    private static  final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Keys read from the options object passed from JS: airkiss needs ssid and pwd, while esptouch
     * needs all four and rejects the call if any is missing.
     */
    public static final String KEY_SSID = "ssid";

    public static final String KEY_PWD = "pwd";

    public static final String KEY_BSSID = "bssid";

    public static final String KEY_BROADCAST = "broadcast";

    /**
     * Set only by getWifiInfo, and getSSIDByNetworkId searches configured networks only while it
     * is non-null, so that lookup depends on getWifiInfo having run first.
     */
    private WifiManager mWifiManager;

    /**
     * This is one callback shared by every entry point, and each call overwrites it. Permission
     * and settings results go to the most recent caller; the AirKiss result goes to its own caller.
     */
    private UniJSCallback callback;

    /**
     * Does nothing, not even a callback, unless the context is an Activity. With permission
     * already granted the answer comes at once; otherwise the request is made and
     * onRequestPermissionsResult answers later through the stored callback.
     */
    @UniJSMethod(uiThread = false)
    public void getWiFiName(UniJSCallback callback){
        if(mUniSDKInstance.getContext() instanceof Activity) {
            this.callback = callback;
            if(checkPermission(true)) {
                getWifiInfo(checkLocation());
            }
        }
    }

    /**
     * Request code 1000 is matched in onActivityResult, which re-checks location when the user
     * returns, whatever resultCode the settings page gave.
     */
    @UniJSMethod(uiThread = true)
    public void goLocationSettingPage(UniJSCallback callback){
        if(mUniSDKInstance.getContext() instanceof Activity) {
            this.callback = callback;
            // 当未开启位置信息(或者定位权限)时，请求打开位置信息
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent, 1000);
        }
    }

    /**
     * The package URI points the details page at this app; request code 2000 makes
     * onActivityResult re-check the permission on return.
     */
    @UniJSMethod(uiThread = true)
    public void goAppSettingPage(UniJSCallback callback){
        if(mUniSDKInstance.getContext() instanceof Activity) {
            this.callback = callback;
            // 打开应用设置页，以便授予定位权限
            Activity activity = (Activity) mUniSDKInstance.getContext();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, 2000);
        }
    }

    /**
     * Below Android M the permission is granted at install, so the result is true. must=true also
     * raises the system request with code 1000; must=false only checks, as used after returning
     * from the app settings page.
     */
    private boolean checkPermission(boolean must) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = mUniSDKInstance.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            if (!granted && must) {
                // 如果没有定位权限，就申请
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(),
                        REQUESTED_PERMISSIONS, 1000);
            }
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as a denial and gives
        // code 8.
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限请求成功，再次进行位置信息打开的检测
                getWifiInfo(checkLocation());
            }
            // 未获得授权，给出错误说明
            else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 8);
                jsonObject.put("result", "需要获取定位权限才能获取WiFi信息");
                callback.invoke(jsonObject);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        JSONObject jsonObject = new JSONObject();
        // Codes here are 1 when the setting is now on and 2 when it is still off; any other
        // request code sends nothing back.
        if(requestCode == 1000){
            if (checkLocation()) {
                // 位置信息已经打开
                jsonObject.put("code", 1);
                jsonObject.put("result", "“位置信息”已打开");
            }
            // 打开后依旧没有位置信息，回调错误
            else {
                jsonObject.put("code", 2);
                jsonObject.put("result", "“位置信息”暂未打开");
            }
            callback.invoke(jsonObject);
        } else if(requestCode == 2000) {
            // Passes false so that returning from settings only checks the permission and never
            // raises a new request.
            if(checkPermission(false)){
                jsonObject.put("code", 1);
                jsonObject.put("result", "定位权限已获取");
            } else {
                jsonObject.put("code", 2);
                jsonObject.put("result", "定位权限暂未获取");
            }
            callback.invoke(jsonObject);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 判断手机是否开启位置信息
     */
    private boolean checkLocation() {
        // Below Android P, location always counts as on. From P up, the GPS or the network provider
        // must be enabled; both off gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The application context is used so the lookup does not hold on to the Activity.
            Context context = mUniSDKInstance.getContext().getApplicationContext();
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean providerGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean providerNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!providerGPS && !providerNetwork) {
                return false;
            }
        }
        return true;
    }

    /**
     * locationOn only picks the error code when no SSID is found: 2 if location is on, 9 if it is
     * off.
     */
    private void getWifiInfo(boolean locationOn){
        // Tries WifiManager first. If it reports no Wi-Fi connection, falls back to the active
        // network: when that is Wi-Fi, the SSID comes from its extra info or else from configured
        // networks; a non-Wi-Fi network or none at all gives code 7 and stops here.
        mWifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String ssid = null;
        if (!NetUtils.isWifiConnected(mWifiManager)) {
            NetworkInfo networkInfo = getNetworkInfo(mWXSDKInstance.getContext());
            if (networkInfo !=null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Every double quote is removed, so extra info "\"Home\"" yields Home.
                    ssid = networkInfo.getExtraInfo() == null? null : networkInfo.getExtraInfo().replace("\"","");
                    if(ssid == null || ssid.length() == 0){
                        ssid = getSSIDByNetworkId(mWXSDKInstance.getContext());
                    }
                } else {
                    callback(7, null, "当前网络不是WiFi，请连接后重试", false, null);
                    return;
                }
            } else {
                callback(7, null, "当前网络不是WiFi，请连接后重试", false, null);
                return;
            }
        } else {
            ssid = NetUtils.getSsidString(wifiInfo);
        }

        // A null or empty SSID from either path counts as a failure, and the code then comes from
        // locationOn.
        String error = (ssid == null || ssid.length() == 0) ? "获取wifi名称失败" : null;
        if (error == null) {
            // Frequency and BSSID always come from WifiManager's connection info, even when the
            // SSID came from the fallback path.
            callback(1, ssid, "success", NetUtils.is5G(wifiInfo.getFrequency()), wifiInfo.getBSSID());
        } else {
            callback(locationOn ? 2 : 9, ssid,
                    locationOn ? error : "请打开“位置信息”以获取Wi-Fi信息", false, null);
        }
    }

    /**
     * Only code 1 adds ssid, bssid and is5G; other codes carry just code and text. The answer goes
     * to the shared callback field.
     */
    private void callback(int code, String ssid, String result, boolean is5G, String bssid) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("result", result);
        if(code == 1){
            jsonObject.put("ssid", ssid);
            jsonObject.put("bssid", bssid);
            jsonObject.put("is5G", is5G);

        }
        callback.invoke(jsonObject);
    }

    /**
     * Any exception or a missing service yields null, which getWifiInfo treats as not connected.
     */
    public NetworkInfo getNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                return cm.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches the current connection's network id against the configured networks; with no match
     * it returns null, and getWifiInfo then reports the failure.
     */
    private String getSSIDByNetworkId(Context context) {
        WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null) {
            WifiInfo winfo = wifiManager.getConnectionInfo();
            int networkId = winfo.getNetworkId();
            List<WifiConfiguration> configurations = mWifiManager.getConfiguredNetworks();
            for (WifiConfiguration configuration : configurations) {
                if (configuration.networkId == networkId) {
                    return NetUtils.getSsidString(configuration.SSID);
                }
            }
        }
        return null;
    }

    /**
     * A missing type or type 1 selects AirKiss and any other value selects ESPtouch; type 2, for
     * example, goes to esptouch.
     */
    @UniJSMethod(uiThread = false)
    public void startConfig(JSONObject options, UniJSCallback callback){
        if(mWXSDKInstance.getContext() instanceof Activity) {
            Integer type = options.getInteger("type");
            if(type ==null || type == 1){
                // AirKiss
                airkiss(options, callback);
            } else{
                // ESPtouch
                esptouch(options, callback);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void startAirkiss(JSONObject options, UniJSCallback callback){
        if(mWXSDKInstance.getContext() instanceof Activity) {
            // AirKiss
            airkiss(options, callback);
        }
    }

    /**
     * Shared between the worker threads and cancelConfig, which closes them so that a blocked send
     * or receive throws and its thread ends.
     */
    private DatagramSocket sendSocket;
    private DatagramSocket udpServerSocket;

    /**
     * True from airkiss start until the receiver delivers its result or cancelConfig runs, and it
     * turns away a second start.
     */
    private boolean isStart;

    /**
     * Set by the receiver when it stops listening; the sender polls it to stop sending.
     */
    private boolean isDone;

    /**
     * Set by cancelConfig; both the send loop and the receive loop poll it.
     */
    private boolean isCancel;

    private ExecutorService executor;

    /**
     * Missing ssid or pwd gives code 2 at once. The receiver listens on PORT for the device's
     * reply while the sender broadcasts packets built from the encoder.
     */
    private void airkiss(JSONObject options, UniJSCallback callback){
        String ssid = options.getString(KEY_SSID);
        String pwd = options.getString(KEY_PWD);
        if(ssid ==null || pwd ==null){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 2);
            jsonObject.put("result", "缺少参数，请核查");
            callback.invoke(jsonObject);
        } else{
            // A call made while a run is active returns without ever invoking its callback.
            if (isStart) return;
            // A cancelled run's threads end before this run resets the flags that they read.
            if (executor != null) {
                try {
                    // Waits at most 2 seconds; if the old threads are still alive after that, the
                    // new run starts anyway.
                    executor.awaitTermination(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // 等待被打断时照常开始
                }
            }
            isStart = true;
            isCancel = false;
            isDone = false;
            this.callback = callback;
            AirKissEncoder encoder = new AirKissEncoder(ssid, pwd);
            // Two threads let both tasks run at once; with one, the receiver would hold the only
            // thread for up to 59 seconds before any packet went out.
            executor = Executors.newFixedThreadPool(2);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Only the receive task delivers a result and clears isStart; the send task
                    // ends when isDone or isCancel is set or its data runs out.
                    callback.invoke(receivePackage(encoder));
                    isStart = false;
                }
            });
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    sendPackage(encoder);
                }
            });
            // The pool's threads end once both tasks have run.
            executor.shutdown();
        }
    }

    /**
     * The same port is used as the broadcast destination and as the receiver's listen port.
     */
    protected final int PORT = 10000;

    /**
     * Each encoded value is used as a packet length over a zero-filled buffer, so only the length
     * carries data: a value of 72 sends 72 bytes. A value above 1500 makes the packet constructor
     * throw, which ends sending.
     */
    private void sendPackage(AirKissEncoder encoder) {
        final byte[] buffer = new byte[1500];
        try {
            sendSocket = new DatagramSocket();
            sendSocket.setBroadcast(true);
            sendSocket.setSoTimeout(1000);

            for (int i : encoder.getEncodedData()) {
                if(isDone || isCancel) return;
                // The destination comes from the glwifi.broadcast system property and defaults to
                // the limited broadcast address; it is resolved again for every packet.
                DatagramPacket dp = new DatagramPacket(buffer, i, InetAddress.getByName(System.getProperty("glwifi.broadcast", "255.255.255.255")), PORT);
                sendSocket.send(dp);
                Thread.sleep(4);
            }
        } catch (Exception e) {
            // 发送出错时停止发送
        } finally {
            if(sendSocket !=null) {
                sendSocket.close();
                sendSocket.disconnect();
            }
        }
    }

    /**
     * Waits up to 59 seconds for reply datagrams on PORT and counts bytes equal to the encoder's
     * random char. Five matches in total mark success, and the device IP is taken from the sender.
     * Codes are 1 success, 3 timeout and 2 failure, with 4 replacing any of them when cancelled.
     */
    private JSONObject receivePackage(AirKissEncoder encoder) {
        byte[] receByte = new byte[1024];
        String bssid = null;
        String ip = null;
        // Stays 2 when socket setup throws or when the loop ends by cancel.
        int result = 2;
        char random = encoder.getRandomChar();
        long startTime = System.currentTimeMillis();
        try {
            // The first run binds with address reuse so the port can be rebound while an earlier
            // socket lingers. The field is never reset to null, so every later run takes the else
            // branch.
            if(udpServerSocket == null) {
                udpServerSocket = new DatagramSocket(null);
                udpServerSocket.setReuseAddress(true);
                udpServerSocket.bind(new InetSocketAddress(PORT));
            } else{
                udpServerSocket = new DatagramSocket(PORT);
            }
            // The 1.5 second timeout makes the loop re-check isCancel and the deadline at least
            // that often.
            udpServerSocket.setSoTimeout(1500);
            DatagramPacket p = new DatagramPacket(receByte, receByte.length);
            int count = 0;
            while (!isCancel) {
                long now = System.currentTimeMillis();
                // Checked only between receives, so with 1.5 second timeouts a run can last up to
                // about 60.5 seconds.
                if((now -startTime) > 59000){
                    result = 3;
                    break;
                }
                try {
                    udpServerSocket.receive(p);
                    for (int i = 0; i < p.getLength(); i++) {
                        // The count keeps growing across datagrams and is never reset. It scans
                        // only the bytes received in this datagram.
                        if (receByte[i] == random) {
                            count++;
                        }
                    }
                    // For example, two replies holding three matching bytes each give 3 and then
                    // 6, so success comes on the second reply.
                    if (count >= REPLY_BYTE_CONFIRM_TIMES) {
                        bssid = ByteUtil.parseBssid(receByte, 1, 6);
                        ip = p.getAddress().getHostAddress();
                        result = 1;
                        break;
                    }
                } catch (Exception e) {
                    // 接收超时或出错，继续等待
                }
            }
            // Any loop exit, whether success, timeout or cancel, also stops the sender. It is not
            // reached when socket setup throws, so the sender then stops only at the end of its
            // data or on cancel.
            isDone = true;
        } catch (Exception e) {
            // 无法建立接收端口，按配网失败处理
        } finally {
            if (udpServerSocket != null) {
                udpServerSocket.close();
                udpServerSocket.disconnect();
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", isCancel ? 4 : result);
        // The text picks success, then timeout, then cancel, so a cancel after a timeout gives
        // code 4 with the timeout text.
        jsonObject.put("result", result ==1 ? "success" : result ==3 ? "配网超时" : isCancel? "用户取消" : "配网失败");
        if(result == 1){
            jsonObject.put("bssid", bssid);
            jsonObject.put("ip", ip);
        }
        return jsonObject;
    }

    @UniJSMethod(uiThread = false)
    public void startEsptouch(JSONObject options, UniJSCallback callback){
        if(mWXSDKInstance.getContext() instanceof Activity) {
            esptouch(options, callback);
        }
    }

    /**
     * All four options are required; missing any of them gives code 2 and nothing starts.
     */
    private void esptouch(JSONObject options, UniJSCallback callback){
        String ssid = options.getString(KEY_SSID);
        String pwd = options.getString(KEY_PWD);
        String bssid = options.getString(KEY_BSSID);
        Integer broadcast = options.getInteger(KEY_BROADCAST);
        if(ssid ==null || pwd ==null || bssid ==null || broadcast == null){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 2);
            jsonObject.put("result", "缺少参数，请核查");
            callback.invoke(jsonObject);
        } else{
            executeEsptouch(ssid, pwd, bssid, broadcast, callback);
        }
    }

    /**
     * Wraps one EsptouchTask. mLock orders its creation in execute against cancelEsptouch: a
     * cancel either finds the task and interrupts it, or sets mCancelled, which execute checks
     * before running.
     */
    private static class EsptouchAsyncTask {
        private IEsptouchTask mEsptouchTask;
        private UniJSCallback jsCallback;
        private Context context;
        private final Object mLock = new Object();
        private boolean mCancelled;

        EsptouchAsyncTask(UniJSCallback callback, Context context) {
            jsCallback = callback;
            this.context = context;
        }

        void cancelEsptouch() {
            synchronized (mLock) {
                mCancelled = true;
                if (mEsptouchTask != null) {
                    mEsptouchTask.interrupt();
                }
            }
        }

        /**
         * The parameter order is ssid, bssid, password, result count, broadcast flag. Empty count
         * bytes give -1, and the "1" passed here parses to 1. A flag byte of 1 selects broadcast
         * and any other value passes false.
         */
        void execute(byte[]... params) {
            int taskResultCount;
            synchronized (mLock) {
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] taskResultCountBytes = params[3];
                byte[] isBroadcast = params[4];
                taskResultCount = taskResultCountBytes.length == 0 ? -1 : Integer.parseInt(new String(taskResultCountBytes));
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, context);
                mEsptouchTask.setPackageBroadcast(isBroadcast[0] == 1);
                mEsptouchTask.setEsptouchListener(new IEsptouchListener() {
                    @Override
                    public void onEsptouchResultAdded(@Nullable IEsptouchResult result) {
                        if (result != null) {
                            JSONObject jsonObject = new JSONObject();
                            // A success reports code 1 with bssid and ip, a cancelled result
                            // reports code 4, and any other result reports code 2. Null results
                            // are ignored.
                            jsonObject.put("code", result.isSuc() ? 1 : result.isCancelled()? 4 : 2);
                            jsonObject.put("result", result.isSuc() ? "success" : result.isCancelled()? "用户取消" : "配网失败");
                            if (result.isSuc()) {
                                jsonObject.put("bssid", result.getBssid());
                                jsonObject.put("ip", result.getInetAddress().getHostAddress());
                            }
                            jsCallback.invoke(jsonObject);
                        }
                    }
                });
                // A cancel that came before the task existed stops it now.
                if (mCancelled) mEsptouchTask.interrupt();
            }
            // Runs on espThread outside the lock, so cancelEsptouch can take the lock and
            // interrupt the task while it runs.
            mEsptouchTask.executeForResults(taskResultCount);
        }
    }

    /**
     * Used only by the AirKiss receiver as the number of matching reply bytes needed.
     */
    private static final int REPLY_BYTE_CONFIRM_TIMES = 5;
    private Thread espThread;

    /**
     * Any running ESPtouch task is interrupted before the new one starts, but the new one still
     * begins. The broadcast flag is cut to a byte, so 257 becomes 1 and selects broadcast.
     */
    private void executeEsptouch(String ssid, String password, String bssid, Integer broadcast, UniJSCallback jsCallback) {
        byte[] ssidBytes = ByteUtil.getBytesByString(ssid);
        byte[] passwordBytes = password == null ? null : ByteUtil.getBytesByString(password);
        byte[] bssidBytes = TouchNetUtil.parseBssid2bytes(bssid);
        byte[] taskResultCountBytes = "1".getBytes();
        byte[] isBroadcast = new byte[1];
        isBroadcast[0]= broadcast.byteValue();

        // A running ESPtouch task is interrupted before a new one starts. The new task is assigned
        // before espThread starts, so that cancel reaches it.
        if(mTask !=null) mTask.cancelEsptouch();
        EsptouchAsyncTask task = new EsptouchAsyncTask(jsCallback, mWXSDKInstance.getContext());
        mTask = task;
        espThread = new Thread(new Runnable() {
            @Override
            public void run() {
                task.execute(ssidBytes, bssidBytes, passwordBytes, taskResultCountBytes, isBroadcast);
            }
        });
        espThread.start();
    }

    /**
     * Holds the most recent ESPtouch task and is never cleared, so cancel and destroy also reach a
     * task that has already finished.
     */
    private EsptouchAsyncTask mTask;

    /**
     * Always answers code 1 whether or not anything was running. A cancelled AirKiss run reports
     * its own code 4 through its start callback.
     */
    @UniJSMethod(uiThread = false)
    public void cancel(UniJSCallback callback){
        if(mWXSDKInstance.getContext() instanceof Activity) {
            if(isStart) {
                cancelConfig();
            }
            if(mTask !=null) mTask.cancelEsptouch();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("result", "success");
            callback.invoke(jsonObject);
        }
    }



    /**
     * Clears isStart at once so a new airkiss can begin; that run then waits up to 2 seconds for
     * these threads. Closing the sockets ends blocked calls without waiting for their timeouts.
     */
    private void cancelConfig(){
        isStart = false;
        isCancel = true;
        if(sendSocket!=null) {
            sendSocket.close();
            sendSocket.disconnect();
        }
        if(udpServerSocket != null) {
            udpServerSocket.close();
            udpServerSocket.disconnect();
        }
    }

    /**
     * Stops AirKiss and ESPtouch the same way cancel does, but sends no answer.
     */
    @Override
    public void destroy() {
        if(isStart) {
            cancelConfig();
        }
        if(mTask !=null) mTask.cancelEsptouch();
    }
}
