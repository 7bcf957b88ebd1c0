// Stand-in for React Native's bridge: the context modules live in. It knows the last resumed
// activity until that one is destroyed, the modules the packages gave, and hands events to the
// JS side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<NativeModule> modules = new ArrayList<>();
    private Activity currentActivity;
    private DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> { };

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onHostDestroy(Activity activity) {
        if (currentActivity == activity) currentActivity = null;
    }

    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        if (currentActivity == null) return false;
        currentActivity.startActivityForResult(intent, code, bundle);
        return true;
    }

    /** The JS side's receiver of device events. */
    public void setEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        this.emitter = emitter;
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> moduleInterface) {
        return (T) emitter;
    }

    public void addNativeModules(List<NativeModule> added) {
        modules.addAll(added);
    }

    public NativeModule getNativeModule(String name) {
        for (NativeModule module : modules) if (module.getName().equals(name)) return module;
        return null;
    }
}
