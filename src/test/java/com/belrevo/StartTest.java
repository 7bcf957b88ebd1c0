/*
 * Checks that startup yields MainApplication and a resumed MainActivity with NativeTasks
 * registered. It also checks that, at 01:30 under a German locale, the current and the older
 * com.belrevo.sleepcalculator module give the same first initialload field.
 */
package com.belrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class StartTest extends JsSide {
    @Test
    public void appStartsWithMainActivityAndRegistersNativeTasks() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        MainActivity activity = (MainActivity) NativeTasks.ReactContext.getCurrentActivity();
        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
        assertEquals("NativeTasks", module.getName());
    }

    @Test
    public void initialLoadFindsTheLeadingZeroJustAfterMidnight() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        // A 24-hour clock that pads hours ("HH:mm"), at half past one at night.
        Locale.setDefault(Locale.GERMANY);
        // The offset is 5,400,000 ms (1.5 h) minus the time since UTC midnight, so local time
        // reads about 01:30; at 20:00 UTC the offset is -18.5 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (5400000 - System.currentTimeMillis() % 86400000), "01:30"));
        try {
            assertTrue(js("[\"initialload\", false, 0]").startsWith("[\"0010\","));
            com.belrevo.sleepcalculator.NativeTasks older = new com.belrevo.sleepcalculator.NativeTasks(NativeTasks.ReactContext);
            List<Object> timeformat = new ArrayList<>();
            older.initialload(false, 0, args -> timeformat.add(args[0]));
            // dbclose closes the older module's database so it does not carry into the next test.
            older.dbclose(args -> { });
            assertEquals("[0010]", timeformat.toString());
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }
}
