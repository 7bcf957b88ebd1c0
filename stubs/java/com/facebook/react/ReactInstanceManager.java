// Stand-in for React Native's host: creates the ReactContext, asks each package for its
// modules and tells the context which activity was resumed last and when it is destroyed. No
// JS engine runs here: the console in stubs/ plays the JS side.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private ReactApplicationContext reactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public ReactContext getCurrentReactContext() {
        return reactContext;
    }

    public void createReactContextInBackground() {
        if (reactContext != null) return;
        reactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
    }

    public void onHostResume(Activity activity) {
        reactContext.onHostResume(activity);
    }

    public void onHostDestroy(Activity activity) {
        if (reactContext != null) reactContext.onHostDestroy(activity);
    }
}
