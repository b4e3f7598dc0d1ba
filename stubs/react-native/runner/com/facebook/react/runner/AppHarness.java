/*
 * Stands in for React Native's JavaScript side and for the parts of Android that Robolectric leaves
 * out. It starts the app as Android does (the Application from the manifest, MainActivity from the
 * launcher entry, whose delegate starts the app's React host), calls the host's GalriLinBridge
 * module by method name on a native-modules thread, records events sent to JavaScript, plays the
 * user at the VPN consent dialog, and creates and destroys the services that the app starts and
 * stops. While it waits it runs the main looper with its clock following real time.
 */
package com.facebook.react.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import com.galrilin.servers.StandInServers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
        private volatile boolean returned;
        private volatile boolean settled;
        private Object value;
        private Rejected rejection;
        private Throwable thrown;

        Call(String method) {
            this.method = method;
        }

        @Override
        public synchronized void resolve(Object result) {
            if (!settled) {
                value = json(result);
                settled = true;
            }
        }

        @Override
        public void reject(String code, String message) {
            reject(code, message, null);
        }

        @Override
        public synchronized void reject(String code, String message, Throwable throwable) {
            if (!settled) {
                rejection = new Rejected(code, message, throwable);
                settled = true;
            }
        }

        synchronized void fail(Throwable error) {
            if (!settled) {
                thrown = error;
                settled = true;
            }
        }

        public boolean settled() {
            return settled;
        }

        /** The resolved value as JSON (JSONObject, JSONArray, String, Boolean, Number or null). */
        public synchronized Object get() throws Rejected {
            if (!settled) throw new IllegalStateException(method + " has not settled");
            if (thrown != null) throw new IllegalStateException(method + " threw " + thrown, thrown);
            if (rejection != null) throw rejection;
            return value == JSONObject.NULL ? null : value;
        }

        /** How the runner prints the outcome. */
        public synchronized String describe() {
            if (!settled) return method + " .. waiting";
            if (thrown != null) return method + " !! threw: " + thrown;
            if (rejection != null) return method + " !! " + rejection.code + ": " + rejection.message;
            return method + " -> " + text(value);
        }
    }

    private static final String MODULE_NAME = "GalriLinBridge";
    private static final long CALL_TIMEOUT_MS = 20_000;
    private static final int UDP_SOURCE_PORT = 40_000;

    private final Application app;
    private final Map<String, String> variables;
    private final ReactHost host;
    private final ActivityController<? extends Activity> activity;
    private final ReactContextBaseJavaModule module;
    private final ExecutorService nativeModulesThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "native-modules");
        thread.setDaemon(true);
        return thread;
    });
    private final List<String[]> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private volatile Consumer<String[]> eventListener;
    private Boolean consentAnswer;
    private String tunnelAddress;
    private int startId;

    /** Starts the app as the runner does; see the top of this file. */
    public static AppHarness start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.install(app);
        Map<String, String> variables = StandInServers.startAll();
        // Until the user allows it, the app has no VPN consent.
        ShadowVpnService.setPrepareResult(consentDialogIntent());
        return new AppHarness(app, variables);
    }

    private AppHarness(Application app, Map<String, String> variables) throws Exception {
        this.app = app;
        this.variables = variables;
        host = ((ReactApplication) app).getReactHost();
        host.setJavaScript(this::fromNative);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        if (launcher == null) throw new IllegalStateException("the manifest has no launcher activity");
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup();
        idle(0);
        module = host.getNativeModule(MODULE_NAME);
        if (module == null) throw new IllegalStateException("the React host made no " + MODULE_NAME + " module");
    }

    public ReactContextBaseJavaModule module() {
        return module;
    }

    public Map<String, String> variables() {
        return variables;
    }

    /** Name and JSON payload of each event sent to JavaScript so far. */
    public List<String[]> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public void onEvent(Consumer<String[]> listener) {
        eventListener = listener;
    }

    /**
     * Calls the @ReactMethod and waits until its promise settles; returns the resolved value as
     * JSON or throws Rejected. A consent dialog left open by it is an error here: answer with
     * consent() first, or use invoke().
     */
    public Object call(String method, String json) throws Exception {
        Call call = invoke(method, json);
        if (!call.settled()) {
            throw new IllegalStateException(method + " is waiting for VPN consent, or did not settle in " + CALL_TIMEOUT_MS + " ms");
        }
        return call.get();
    }

    /**
     * Calls the @ReactMethod and runs the app until the promise settles, 20 s pass, or the VPN
     * consent dialog opens with no answer given; the returned call settles later in that case.
     */
    public Call invoke(String method, String json) throws Exception {
        Method target = reactMethod(method);
        Class<?>[] types = target.getParameterTypes();
        boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
        int valueCount = types.length - (takesPromise ? 1 : 0);
        if (valueCount > 1) throw new IllegalArgumentException(method + " takes more than one value");
        String jsonText = json == null ? "" : json.trim();
        Object input = jsonText.isEmpty() ? null : java(new JSONTokener(jsonText).nextValue());
        if (input instanceof Map && ((Map<?, ?>) input).get("address") instanceof String && method.equals("connectTunnel")) {
            tunnelAddress = ((String) ((Map<?, ?>) input).get("address")).replaceAll("/.*", "");
        }
        StandInServers.onCall(method, jsonText);
        Call call = new Call(method);
        Object[] args = new Object[types.length];
        if (valueCount == 1) args[0] = argument(types[0], input);
        if (takesPromise) args[types.length - 1] = call;
        nativeModulesThread.execute(() -> {
            try {
                target.invoke(module, args);
                if (!takesPromise) call.resolve(null);
            } catch (InvocationTargetException error) {
                call.fail(error.getCause());
            } catch (Exception error) {
                call.fail(error);
            } finally {
                call.returned = true;
            }
        });
        runUntil(() -> call.settled() || (call.returned && consentAnswer == null && consentDialogOpen()), CALL_TIMEOUT_MS);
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

    /**
     * Sends one IPv4 UDP datagram into the TUN, from the tunnel address to 127.0.0.1:data_port, and
     * returns the reply read back from the TUN ({from, to, payload}), or null after 5 s.
     */
    public JSONObject udp(String payload) throws Exception {
        if (tunnelAddress == null) throw new IllegalStateException("no tunnel address: connect a tunnel first");
        TunDevice[] tun = new TunDevice[1];
        runUntil(() -> {
            try {
                return (tun[0] = TunDevice.awaitCurrent(1)) != null;
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, 5_000);
        if (tun[0] == null) throw new IllegalStateException("no TUN has been established");
        byte[] source = InetAddress.getByName(tunnelAddress).getAddress();
        byte[] destination = InetAddress.getByName("127.0.0.1").getAddress();
        int port = Integer.parseInt(variables.get("data_port"));
        tun[0].write(udpPacket(source, UDP_SOURCE_PORT, destination, port, payload.getBytes(StandardCharsets.UTF_8)));
        JSONObject[] reply = new JSONObject[1];
        runUntil(() -> {
            for (byte[] packet; reply[0] == null && (packet = tun[0].read(1)) != null; ) {
                reply[0] = udpReply(packet);
            }
            return reply[0] != null;
        }, 5_000);
        return reply[0];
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
        throw new IllegalArgumentException(MODULE_NAME + " has no @ReactMethod " + name);
    }

    @SuppressWarnings("unchecked")
    private static Object argument(Class<?> type, Object input) {
        if (type == ReadableMap.class) return Arguments.makeNativeMap((Map<String, ?>) input);
        if (type == ReadableArray.class) return Arguments.makeNativeArray((List<?>) input);
        if (type == int.class) return ((Number) input).intValue();
        if (type == double.class) return ((Number) input).doubleValue();
        if (type == boolean.class) return (Boolean) input;
        return type.cast(input);
    }

    private void fromNative(String jsModule, String method, Object[] args) {
        if (!jsModule.equals("RCTDeviceEventEmitter") || !method.equals("emit")) return;
        String[] event = {(String) args[0], text(json(args[1]))};
        events.add(event);
        Consumer<String[]> listener = eventListener;
        if (listener != null) listener.accept(event);
    }

    private static Intent consentDialogIntent() {
        return new Intent().setComponent(new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
    }

    private boolean consentDialogOpen() {
        ShadowActivity.IntentForResult next = shadowOf(activity.get()).peekNextStartedActivityForResult();
        return next != null && consentDialogIntent().getComponent().equals(next.intent.getComponent());
    }

    private void answerConsent() {
        if (consentAnswer == null || !consentDialogOpen()) return;
        ShadowActivity shadow = shadowOf(activity.get());
        Intent dialog = shadow.getNextStartedActivityForResult().intent;
        int result = consentAnswer ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        consentAnswer = null;
        shadow.receiveResult(dialog, result, null);
    }

    /** Android's part in startService/startForegroundService, stopService and stopSelf. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void playServices() {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            Class<? extends Service> type = serviceClass(intent);
            ServiceController<?> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService((Class) type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            ServiceController<?> controller = services.remove(serviceClass(intent));
            if (controller != null) controller.destroy();
        }
        for (Iterator<ServiceController<?>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<?> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                it.remove();
                controller.destroy();
            }
        }
    }

    private Class<? extends Service> serviceClass(Intent intent) {
        ComponentName component = intent.getComponent();
        String name = component != null ? component.getClassName() : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service class " + name, e);
        }
    }

    /** JSON text of a JSON value (JSONObject.NULL for null). */
    static String text(Object jsonValue) {
        String array = new JSONArray().put(jsonValue).toString();
        return array.substring(1, array.length() - 1);
    }

    /** A value sent to JavaScript, as JSON. */
    static Object json(Object value) {
        if (value instanceof ReadableMap) return json(((ReadableMap) value).toHashMap());
        if (value instanceof ReadableArray) return json(((ReadableArray) value).toArrayList());
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            ((Map<?, ?>) value).forEach((key, item) -> {
                try {
                    object.put((String) key, json(item));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            });
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            ((List<?>) value).forEach(item -> array.put(json(item)));
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }

    /** A JSON value as plain Java: maps, lists, strings, numbers, booleans and null. */
    static Object java(Object jsonValue) {
        if (jsonValue instanceof JSONObject) {
            JSONObject object = (JSONObject) jsonValue;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, java(object.opt(key)));
            }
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

    private static byte[] udpPacket(byte[] source, int sourcePort, byte[] destination, int destinationPort, byte[] payload) {
        int length = 28 + payload.length;
        byte[] packet = new byte[length];
        packet[0] = 0x45;
        put16(packet, 2, length);
        packet[8] = 64;
        packet[9] = 17;
        System.arraycopy(source, 0, packet, 12, 4);
        System.arraycopy(destination, 0, packet, 16, 4);
        put16(packet, 10, checksum(packet, 0, 20, 0));
        put16(packet, 20, sourcePort);
        put16(packet, 22, destinationPort);
        put16(packet, 24, 8 + payload.length);
        System.arraycopy(payload, 0, packet, 28, payload.length);
        long pseudo = 17 + 8 + payload.length;
        for (int i = 12; i < 20; i += 2) pseudo += u16(packet, i);
        int sum = checksum(packet, 20, length - 20, pseudo);
        put16(packet, 26, sum == 0 ? 0xFFFF : sum);
        return packet;
    }

    /** The reply to our datagram as {from, to, payload}, or null for any other packet. */
    private static JSONObject udpReply(byte[] packet) {
        if (packet.length < 28 || (packet[0] & 0xF0) != 0x40 || packet[9] != 17) return null;
        int header = (packet[0] & 0x0F) * 4;
        if (packet.length < header + 8 || u16(packet, header + 2) != UDP_SOURCE_PORT) return null;
        int end = Math.min(packet.length, u16(packet, 2));
        try {
            return new JSONObject()
                .put("from", address(packet, 12) + ":" + u16(packet, header))
                .put("to", address(packet, 16) + ":" + u16(packet, header + 2))
                .put("payload", new String(packet, header + 8, end - header - 8, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String address(byte[] packet, int offset) {
        return (packet[offset] & 0xFF) + "." + (packet[offset + 1] & 0xFF) + "." + (packet[offset + 2] & 0xFF) + "." + (packet[offset + 3] & 0xFF);
    }

    private static int checksum(byte[] data, int offset, int length, long sum) {
        for (int i = 0; i < length; i += 2) {
            sum += ((data[offset + i] & 0xFF) << 8) | (i + 1 < length ? data[offset + i + 1] & 0xFF : 0);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }
}
