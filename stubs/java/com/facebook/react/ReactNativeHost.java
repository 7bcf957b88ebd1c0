// Stand-in for React Native's host: holds the app's packages and the instance manager.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager instanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public ReactInstanceManager getReactInstanceManager() {
        if (instanceManager == null) instanceManager = new ReactInstanceManager(application, getPackages());
        return instanceManager;
    }
}
