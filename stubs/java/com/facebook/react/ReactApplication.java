// Stand-in for React Native's host: the application that owns the ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
