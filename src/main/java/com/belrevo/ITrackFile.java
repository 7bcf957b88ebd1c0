/*
 * Public mutable holder for an id, a caption and two boolean flags, with no logic.
 */
package com.belrevo;

public class ITrackFile {

    public int id;
    public String caption;
    public boolean rawOnly;
    public boolean rawAudioExists;
}
