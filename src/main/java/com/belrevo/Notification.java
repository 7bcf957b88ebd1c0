package com.belrevo;

import java.util.ArrayList;
import java.util.List;

/**
 * One bedtime reminder as Notifications keeps it: its time, the week days it repeats on (none for
 * a one-shot reminder), the sleep cycles and the wake-up time it was made for.
 */
public class Notification {
    public int id;
    public long time;
    public List<Integer> repeat = new ArrayList<Integer>();
    public int cycles;
    public long wakeup;
}
