package com.belrevo;

import com.facebook.react.bridge.NativeModule;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jsconsole.JsConsole;

/** Starts the app as the README's start does and calls NativeTasks as the JS side does. */
@RunWith(RobolectricTestRunner.class)
public abstract class JsSide {
    final List<String> out = new ArrayList<>();
    NativeModule module;

    @Before
    public void startApp() throws Exception {
        JsConsole.output = out::add;
        module = JsConsole.start().getNativeModule("NativeTasks");
    }

    @After
    public void closeDatabase() {
        if (NativeTasks.db != null) NativeTasks.db.close();
        NativeTasks.db = null;
        JsConsole.output = System.out::println;
    }

    /** Plays the lines as console input; returns what the JS side was handed, a line each. */
    String js(String... lines) throws Exception {
        out.clear();
        for (String line : lines) JsConsole.play(module, line);
        return String.join("\n", out);
    }
}
