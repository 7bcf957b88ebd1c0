package com.belrevo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jsconsole.JsConsole;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsWithMainActivityAndItsModules() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        ReactContext context = JsConsole.start();
        assertNotNull(context);
        assertTrue(context.getCurrentActivity() instanceof MainActivity);
        assertTrue(((MainActivity) context.getCurrentActivity()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
    }
}
