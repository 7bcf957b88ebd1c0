package com.belrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends JsSide {
    @Test
    public void appStartsWithMainActivityAndRegistersNativeTasks() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        MainActivity activity = (MainActivity) NativeTasks.ReactContext.getCurrentActivity();
        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
        assertEquals("NativeTasks", module.getName());
    }
}
