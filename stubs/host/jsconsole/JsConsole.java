// Stand-in for the app's JavaScript bundle: starts the app under Robolectric (the host makes
// MainApplication from the manifest and launches its launcher activity), then reads standard
// input, one JSON array a line, method name first, and calls that @ReactMethod of the
// NativeTasks module as React Native's bridge would. Callback invocations print as one JSON
// line; events emitted to JS print as `event NAME JSON`. ["wait", N] lets N seconds pass on
// the main looper's clock. ["signin", EMAIL] answers the sign-in screen the app opened (no
// EMAIL: the user backs out). It ends at end of input. First it starts the Drive server
// stand-in (stubs/host/driveserver, files in target/drive) and points the app at it, and sets up
// the device's part (Device: screens, notifications, alarms, media, sensors and its lines).
package jsconsole;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.BatteryManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import driveserver.DriveServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsConsole {
    static final String MODULE = "NativeTasks";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Where the JS side's lines go: standard output, or a test's list. */
    public static java.util.function.Consumer<String> output = System.out::println;

    static synchronized void print(String line) {
        output.accept(line);
        System.out.flush();
    }

    static Object toJson(Object value) {
        if (value instanceof ReadableArray) return toJson(((ReadableArray) value).toArrayList());
        if (value instanceof WritableMap) return toJson(((WritableMap) value).toHashMap());
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(toJson(item));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new java.util.TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(e.getKey(), toJson(e.getValue()));
            return map;
        }
        return value;
    }

    static ReactContext context;
    /** The device's part; the console sets it up, tests go without. */
    static Device device;
    /** The loudness of the tone the microphone hears (0: silence). */
    static volatile int noise;
    /** The service the app started last. */
    public static Service service;

    /**
     * Starts the app as the host does and lets its events print; returns the React context of
     * the launched activity.
     */
    public static ReactContext start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        service = null;
        // The device's battery, which Android keeps as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // The device's microphone: a 440 Hz tone of loudness `noise` (silence at 0), as fast as
        // a real one hears it.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long heard;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++)
                    data[offset + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, noise * Math.sin(2 * Math.PI * 440 * heard++ / record.getSampleRate())));
                return size;
            }
        });
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        if (device != null) device.screens.add(main);
        context = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        context.setEventEmitter((event, data) -> print("event " + event + " " + GSON.toJson(toJson(data))));
        return context;
    }

    /** Plays one input line on the module, then runs what is due on the main looper. */
    public static void play(NativeModule module, String line) throws Exception {
        if (line.trim().isEmpty()) return;
        JsonArray call = JsonParser.parseString(line).getAsJsonArray();
        if (call.get(0).getAsString().equals("wait")) {
            // Each second on the looper clock also gives work on other threads 100 ms.
            for (long i = 0; i < call.get(1).getAsLong(); i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                if (device != null) settle();
            }
        } else if (call.get(0).getAsString().equals("signin")) {
            // The sign-in screen that the app opened for a result: the user picks the account
            // named (["signin", "me@example.com"]) or backs out (["signin"]).
            ShadowActivity activity = Shadows.shadowOf(context.getCurrentActivity());
            ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
            if (screen == null) print("error no sign-in screen is open");
            else if (call.size() < 2) activity.receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
            else activity.receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, call.get(1).getAsString()));
        } else if (device != null && device.play(call)) {
            // a line of the device's part
        } else if (module == null) {
            print("error no module " + MODULE + " registered: " + call.get(0).getAsString() + " not called");
        } else {
            call(module, call);
        }
        settle();
    }

    /** Runs what is due on the main looper and lets the device do its part of it. */
    static void settle() throws Exception {
        ShadowLooper.shadowMainLooper().idle();
        if (device != null) device.stopServices();
        // Services the app started are created and started, as Android would.
        for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ShadowLooper.shadowMainLooper().idle()) {
            ServiceController<? extends Service> controller = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().startCommand(0, 1);
            service = controller.get();
            if (device != null) device.services.add(controller);
        }
        if (device != null) device.settle();
    }

    /** Calls one @ReactMethod with JSON arguments, a printing Callback for each Callback parameter. */
    public static void call(NativeModule module, JsonArray call) throws Exception {
        String name = call.get(0).getAsString();
        // React Native finds @ReactMethods among the module's declared methods, package-private too.
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            method.setAccessible(true);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            int next = 1;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Callback.class) {
                    args[i] = (Callback) values -> print(GSON.toJson(toJson(java.util.Arrays.asList(values))));
                    continue;
                }
                JsonElement arg = next < call.size() ? call.get(next++) : null;
                if (arg == null || arg.isJsonNull()) args[i] = null;
                else if (types[i] == int.class || types[i] == Integer.class) args[i] = arg.getAsInt();
                else if (types[i] == double.class || types[i] == Double.class) args[i] = arg.getAsDouble();
                else if (types[i] == boolean.class || types[i] == Boolean.class) args[i] = arg.getAsBoolean();
                else args[i] = arg.getAsString();
            }
            try {
                method.invoke(module, args);
            } catch (InvocationTargetException e) {
                print("error " + name + " " + e.getCause());
            } catch (IllegalArgumentException e) {
                print("error " + name + " takes " + java.util.Arrays.toString(types));
            }
            return;
        }
        print("error no method " + name);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = Device.Player.class)
    public static class Session {
        @Test
        public void play() throws Exception {
            DriveServer.start(new File("target", "drive"));
            device = new Device();
            NativeModule module = start().getNativeModule(MODULE);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) JsConsole.play(module, line);
        }
    }
}
