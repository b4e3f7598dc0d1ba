package com.galrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.runner.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private AppHarness app;

    @Before
    public void startApp() throws Exception {
        app = AppHarness.start();
    }

    @Test
    public void secureStorageKeepsValuesEncryptedAndRefusesBadInput() throws Exception {
        app.call("writeSecureClientStorageItem", "{\"key\":\"refresh.token_1\",\"value\":\"s3cret\"}");
        assertEquals("s3cret", read("refresh.token_1"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rapido_secure_storage_v1", Context.MODE_PRIVATE);
        String stored = prefs.getString("refresh.token_1", "");
        assertFalse(new String(Base64.getUrlDecoder().decode(stored)).contains("s3cret"));
        app.call("removeSecureClientStorageItem", "{\"key\":\"refresh.token_1\"}");
        assertTrue(((JSONObject) app.call("readSecureClientStorageItem", "{\"key\":\"refresh.token_1\"}")).isNull("value"));

        byte[] tampered = Base64.getUrlDecoder().decode(stored);
        tampered[tampered.length - 1] ^= 1;
        prefs.edit().putString("other", Base64.getUrlEncoder().withoutPadding().encodeToString(tampered)).commit();
        refused("ERR_SECURE_STORAGE_READ", "readSecureClientStorageItem", "{\"key\":\"other\"}");
        refused("ERR_INVALID_SECURE_STORAGE_KEY", "writeSecureClientStorageItem", "{\"key\":\"a/b\",\"value\":\"x\"}");
        refused("ERR_INVALID_SECURE_STORAGE_KEY", "readSecureClientStorageItem", "{\"key\":\"" + "k".repeat(129) + "\"}");
        refused("ERR_INVALID_SECURE_STORAGE_VALUE", "writeSecureClientStorageItem", "{\"key\":\"k\"}");
    }

    @Test
    public void installedAppsAreLauncherAppsOtherThanThisOneSortedByLabel() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String[][] apps = {{"com.b", "beta"}, {"com.a", "Alpha"}, {"com.c", " "}, {"com.a", "Alpha"}};
        for (String[] entry : apps) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = entry[0];
            info.activityInfo.applicationInfo.nonLocalizedLabel = entry[1];
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        JSONArray listed = ((JSONObject) app.call("listInstalledApps", "")).getJSONArray("apps");
        String[][] expected = {{"com.a", "Alpha"}, {"com.b", "beta"}, {"com.c", "com.c"}};
        assertEquals(expected.length, listed.length());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], listed.getJSONObject(i).getString("package_id"));
            assertEquals(expected[i][1], listed.getJSONObject(i).getString("label"));
        }
    }

    @Test
    public void networkPathFollowsTheDefaultNetworkAndAnnouncesChanges() throws Exception {
        JSONObject before = (JSONObject) app.call("getMobileNetworkPathStatus", "");
        assertEquals(0, before.getInt("epoch"));
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        app.idle(50);

        assertEquals(1, app.events().size());
        assertEquals("GalriLinBridgeNetworkPathChanged", app.events().get(0)[0]);
        for (JSONObject path : new JSONObject[] {new JSONObject(app.events().get(0)[1]), (JSONObject) app.call("getMobileNetworkPathStatus", "")}) {
            assertEquals(1, path.getInt("epoch"));
            assertEquals("satisfied wifi", path.getString("status") + " " + path.getString("transport"));
            assertTrue(path.getBoolean("has_internet_capability") && path.getBoolean("validated"));
            assertFalse(path.getBoolean("metered"));
            assertTrue(path.getBoolean("roaming"));
        }
    }

    @Test
    public void guestVpnPermissionFollowsTheConsentDialog() throws Exception {
        AppHarness.Call denied = app.invoke("prepareGuestVpnPermission", "");
        assertFalse(denied.settled());
        app.consent(false);
        assertEquals(false, denied.get());
        AppHarness.Call allowed = app.invoke("prepareGuestVpnPermission", "");
        app.consent(true);
        assertEquals(true, allowed.get());
        assertEquals(true, app.call("prepareGuestVpnPermission", ""));
    }

    @Test
    public void riskReportNamesTheRootIndicatorOfATestKeysBuild() throws Exception {
        JSONObject clean = ((JSONObject) app.call("getTunnelDataPlaneStatus", "")).getJSONObject("android_risk");
        assertEquals("low", clean.getString("risk_level"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), clean.getString("package_name"));
        ShadowBuild.setTags("release-keys,test-keys");
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        JSONObject risk = ((JSONObject) app.call("getTunnelDataPlaneStatus", "")).getJSONObject("android_risk");
        assertEquals("high", risk.getString("risk_level"));
        assertEquals("[\"test_keys_build\"]", risk.getJSONArray("root_indicators").toString());
        assertEquals("[\"root_indicators\",\"app_debuggable\"]", risk.getJSONArray("risk_signals").toString());
        assertEquals("release-keys,test-keys", risk.getString("build_tags"));
        assertTrue(risk.getBoolean("app_debuggable"));
    }

    @Test
    public void smokeExtraOfTheLaunchIntentInterruptsTheActiveSessionOnce() throws Exception {
        Field field = GalriLinBridgeModule.class.getDeclaredField("reactContext");
        field.setAccessible(true);
        Intent launch = ((ReactApplicationContext) field.get(app.module())).getCurrentActivity().getIntent();
        launch.putExtra("rapido_smoke_interruption", true).putExtra("rapido_smoke_interruption_reason", "smoke_reason");
        app.call("sessionInit", "{\"session_id\":\"smoke-1\",\"user_id\":\"g-smoke\",\"device_id\":\"android-guest\"}");
        app.idle(1300);
        app.call("sessionInit", "{\"session_id\":\"smoke-2\",\"user_id\":\"g-smoke\",\"device_id\":\"android-guest\"}");
        app.idle(1300);
        assertEquals(1, app.events().size());
        JSONObject event = new JSONObject(app.events().get(0)[1]);
        assertEquals("GalriLinBridgeSessionInterrupted", app.events().get(0)[0]);
        assertEquals("smoke-1", event.getString("session_id"));
        assertEquals("smoke_reason", event.getString("reason"));
        assertTrue(event.getBoolean("retryable"));
        assertFalse(launch.hasExtra("rapido_smoke_interruption"));
    }

    private String read(String key) throws Exception {
        return ((JSONObject) app.call("readSecureClientStorageItem", "{\"key\":\"" + key + "\"}")).getString("value");
    }

    private void refused(String code, String method, String json) throws Exception {
        try {
            app.call(method, json);
            fail(method + " accepted " + json);
        } catch (AppHarness.Rejected rejected) {
            assertEquals(code, rejected.code);
        }
    }
}
