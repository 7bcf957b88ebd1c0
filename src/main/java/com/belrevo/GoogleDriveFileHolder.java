package com.belrevo;

import com.google.api.services.drive.model.File;

/**
 * A file on Google Drive as the JS side gets it (through Gson): the id it hands back to restore
 * and delete a backup, the name, the size in bytes and the RFC 3339 time of the last change.
 */
public class GoogleDriveFileHolder {

    public String id;
    public String name;
    public Long size;
    public String modifiedTime;

    GoogleDriveFileHolder(File file) {
        id = file.getId();
        name = file.getName();
        size = file.getSize();
        modifiedTime = file.getModifiedTime() == null ? null : file.getModifiedTime().toStringRfc3339();
    }
}
