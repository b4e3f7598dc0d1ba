/*
 * Stands in for React Native's JavaScript side and what Android does around the app: starts it from
 * the manifest, calls GalriLinBridge methods by name, records events, answers VPN consent, runs services.
 */
package com.facebook.react.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.galrilin.host.AndroidHost;
import com.galrilin.host.TunDevice;
import com.galrilin.servers.PacketEcho;
import com.galrilin.servers.StandInServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class AppHarness {
    /** A promise that JavaScript saw rejected. */
    public static final class Rejected extends Exception {
        public final String code;
        public final String message;

        Rejected(String code, String message, Throwable cause) {
            super(code + ": " + message, cause);
            this.code = code;
            this.message = message;
        }
    }

    /** One call from JavaScript: the promise handed to the method, settled by the module. */
    public static final class Call implements Promise {
        public final String method;
        // Null until settled, then the resolved value as JSON (JSONObject.NULL for null) or Rejected.
        private volatile Object outcome;

        Call(String method) {
            this.method = method;
        }

        @Override
        public void resolve(Object result) {
            settle(json(result));
        }

        @Override
        public void reject(String code, String message) {
            reject(code, message, null);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            settle(new Rejected(code, message, throwable));
        }

        private synchronized void settle(Object result) {
            if (outcome == null) outcome = result;
        }

        public boolean settled() {
            return outcome != null;
        }

        /** The resolved value as JSON (JSONObject, JSONArray, String, Boolean, Number or null). */
        public Object get() throws Rejected {
            if (outcome == null) throw new IllegalStateException(method + " is waiting for VPN consent, or did not settle in 20 s");
            if (outcome instanceof Rejected) throw (Rejected) outcome;
            return outcome == JSONObject.NULL ? null : outcome;
        }

        /** How the runner prints the outcome. */
        public String describe() {
            if (outcome == null) return method + " .. waiting";
            return method + (outcome instanceof Rejected ? " !! " + ((Rejected) outcome).getMessage() : " -> " + text(outcome));
        }
    }

    private static final int UDP_SOURCE_PORT = 40_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> variables;
    private final ActivityController<? extends Activity> activity;
    private final ReactContextBaseJavaModule module;
    private final ExecutorService nativeModulesThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "native-modules");
        thread.setDaemon(true);
        return thread;
    });
    private final List<String[]> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private volatile Consumer<String[]> eventListener;
    private Boolean consentAnswer;
    private String tunnelAddress;
    private int startId;

    /** Starts the servers and the app: the manifest's Application, then its launcher activity. */
    public static AppHarness start() throws Exception {
        return new AppHarness();
    }

    private AppHarness() throws Exception {
        AndroidHost.install(app);
        variables = StandInServers.startAll();
        // Until the user allows it, the app has no VPN consent.
        ShadowVpnService.setPrepareResult(consentDialogIntent());
        ReactHost host = ((ReactApplication) app).getReactHost();
        host.setJavaScript(this::fromNative);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        idle(0);
        module = host.getNativeModule("GalriLinBridge");
    }

    public ReactContextBaseJavaModule module() {
        return module;
    }

    public Map<String, String> variables() {
        return variables;
    }

    /** Name and JSON payload of each event sent to JavaScript so far. */
    public List<String[]> events() {
        return new ArrayList<>(events);
    }

    public void onEvent(Consumer<String[]> listener) {
        eventListener = listener;
    }

    /** Like invoke, then the resolved value as JSON, or Rejected; a call still waiting is an error. */
    public Object call(String method, String json) throws Exception {
        return invoke(method, json).get();
    }

    /**
     * Calls the @ReactMethod and runs the app until the promise settles, 20 s pass, or the VPN
     * consent dialog opens with no answer given; the returned call settles later in that case.
     */
    @SuppressWarnings("unchecked")
    public Call invoke(String method, String json) throws Exception {
        Method target = reactMethod(method);
        String jsonText = json.trim();
        Object input = jsonText.isEmpty() ? null : java(new JSONTokener(jsonText).nextValue());
        if (method.equals("connectTunnel")) tunnelAddress = (String) ((Map<?, ?>) input).get("address");
        StandInServers.onCall(method, jsonText);
        Call call = new Call(method);
        // The methods take the promise last, after at most one value: a ReadableMap, or a string as it is.
        Object value = target.getParameterTypes()[0] == ReadableMap.class ? Arguments.makeNativeMap((Map<String, ?>) input) : input;
        Object[] args = target.getParameterCount() == 1 ? new Object[] {call} : new Object[] {value, call};
        Future<?> returned = nativeModulesThread.submit(() -> {
            try {
                target.invoke(module, args);
            } catch (Exception error) {
                // A method that threw prints as "method !! threw: <exception>".
                Throwable thrown = error instanceof InvocationTargetException ? error.getCause() : error;
                call.reject("threw", String.valueOf(thrown), thrown);
            }
        });
        runUntil(() -> call.settled() || (returned.isDone() && consentAnswer == null && consentDialogOpen()), 20_000);
        return call;
    }

    /** The user's answer to the open VPN consent dialog, or to the next one. Allowing keeps consent. */
    public void consent(boolean allow) {
        consentAnswer = allow;
        ShadowVpnService.setPrepareResult(allow ? null : consentDialogIntent());
        idle(0);
    }

    /** Runs the app for the given time. */
    public void idle(long millis) {
        runUntil(() -> false, millis);
    }

    /** Puts a UDP datagram from the tunnel address to 127.0.0.1:data_port into the TUN: the reply {from, to, payload}, or null after 5 s. */
    public JSONObject udp(String payload) throws Exception {
        if (tunnelAddress == null) throw new IllegalStateException("no tunnel address: connect a tunnel first");
        runUntil(() -> TunDevice.current() != null, 5_000);
        TunDevice tun = TunDevice.current();
        if (tun == null) throw new IllegalStateException("no TUN has been established");
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        // Written as the far end's datagram to us (TTL 64, UDP): PacketEcho's reply to it is ours, with checksums.
        ByteBuffer reversed = ByteBuffer.allocate(28 + data.length).putShort((short) 0x4500).putShort((short) (28 + data.length))
            .putInt(0).putShort((short) 0x4011).putShort((short) 0).put(new byte[] {127, 0, 0, 1})
            .put(InetAddress.getByName(tunnelAddress).getAddress()).putShort((short) Integer.parseInt(variables.get("data_port")))
            .putShort((short) UDP_SOURCE_PORT).putShort((short) (8 + data.length)).putShort((short) 0).put(data);
        tun.write(PacketEcho.reply(reversed.array()));
        byte[][] reply = new byte[1][];
        runUntil(() -> (reply[0] = tun.read(1)) != null, 5_000);
        if (reply[0] == null) return null;
        byte[] packet = reply[0];
        return new JSONObject()
            .put("from", InetAddress.getByAddress(Arrays.copyOfRange(packet, 12, 16)).getHostAddress() + ":" + u16(packet, 20))
            .put("to", InetAddress.getByAddress(Arrays.copyOfRange(packet, 16, 20)).getHostAddress() + ":" + u16(packet, 22))
            .put("payload", new String(packet, 28, Math.min(packet.length, u16(packet, 2)) - 28, StandardCharsets.UTF_8));
    }

    private void runUntil(BooleanSupplier done, long timeoutMs) {
        long start = System.nanoTime();
        long last = start;
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            playServices();
            answerConsent();
            if (done.getAsBoolean() || now - start >= timeoutMs * 1_000_000L) return;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private Method reactMethod(String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) return method;
        }
        throw new IllegalArgumentException("GalriLinBridge has no @ReactMethod " + name);
    }

    private void fromNative(String jsModule, String method, Object[] args) {
        if (!jsModule.equals("RCTDeviceEventEmitter") || !method.equals("emit")) return;
        String[] event = {(String) args[0], text(json(args[1]))};
        events.add(event);
        Consumer<String[]> listener = eventListener;
        if (listener != null) listener.accept(event);
    }

    private static Intent consentDialogIntent() {
        return new Intent().setComponent(ComponentName.unflattenFromString("com.android.vpndialogs/.ConfirmDialog"));
    }

    private boolean consentDialogOpen() {
        ShadowActivity.IntentForResult next = shadowOf(activity.get()).peekNextStartedActivityForResult();
        return next != null && consentDialogIntent().getComponent().equals(next.intent.getComponent());
    }

    private void answerConsent() {
        if (consentAnswer == null || !consentDialogOpen()) return;
        ShadowActivity shadow = shadowOf(activity.get());
        int result = consentAnswer ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        consentAnswer = null;
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, result, null);
    }

    /** Android's part in startService/startForegroundService and stopService. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void playServices() {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class) ReflectionHelpers.loadClass(getClass().getClassLoader(), name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            ServiceController<?> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
    }

    /** JSON text of a JSON value (JSONObject.NULL for null). */
    static String text(Object jsonValue) {
        String array = new JSONArray().put(jsonValue).toString();
        return array.substring(1, array.length() - 1);
    }

    /** A value sent to JavaScript, as JSON. */
    static Object json(Object value) {
        if (value instanceof ReadableMap) value = ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) value = ((ReadableArray) value).toArrayList();
        return JSONObject.wrap(value);
    }

    /** A JSON value as plain Java: maps, lists, strings, numbers, booleans and null. */
    static Object java(Object jsonValue) {
        if (jsonValue instanceof JSONObject) {
            JSONObject object = (JSONObject) jsonValue;
            Map<String, Object> map = new LinkedHashMap<>();
            object.keys().forEachRemaining(key -> map.put(key, java(object.opt(key))));
            return map;
        }
        if (jsonValue instanceof JSONArray) {
            JSONArray array = (JSONArray) jsonValue;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(java(array.opt(i)));
            return list;
        }
        return jsonValue == JSONObject.NULL ? null : jsonValue;
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
