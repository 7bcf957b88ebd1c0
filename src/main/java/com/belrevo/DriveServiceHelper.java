package com.belrevo;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The backup's Google Drive calls, through the Drive REST client authorised for the signed-in
 * account with the drive.file scope. Each runs off the main thread and answers with a Task.
 * The system property drive.rooturl, when set, points the client at another server.
 */
public class DriveServiceHelper {

    static final String ROOT_URL_PROPERTY = "drive.rooturl";
    private static final String FILE_FIELDS = "id, name, size, modifiedTime";
    private static final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    public static Drive getGoogleDriveService(Context context, GoogleSignInAccount account, String appName) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(appName)
                .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL))
                .build();
    }

    /** The files (not in the trash) with this name and MIME type. */
    public Task<List<GoogleDriveFileHolder>> searchFile(String fileName, String mimeType) {
        return Tasks.call(mExecutor, () -> {
            String q = "name = '" + quote(fileName) + "' and mimeType = '" + quote(mimeType) + "' and trashed = false";
            List<GoogleDriveFileHolder> files = new ArrayList<>();
            for (com.google.api.services.drive.model.File file : mDriveService.files().list()
                    .setQ(q).setSpaces("drive").setFields("files(" + FILE_FIELDS + ")").execute().getFiles()) {
                files.add(new GoogleDriveFileHolder(file));
            }
            return files;
        });
    }

    /** Uploads localFile as a new file named fileName, in folderId or, when null, in the root. */
    public Task<GoogleDriveFileHolder> uploadFile(File localFile, String mimeType, String fileName, String folderId) {
        return Tasks.call(mExecutor, () -> {
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                    .setName(fileName)
                    .setMimeType(mimeType)
                    .setParents(folderId == null ? null : Collections.singletonList(folderId));
            Drive.Files.Create create = mDriveService.files().create(metadata, new FileContent(mimeType, localFile));
            create.getMediaHttpUploader().setDirectUploadEnabled(true);
            return new GoogleDriveFileHolder(create.setFields(FILE_FIELDS).execute());
        });
    }

    /** Writes the content of the file fileId to target. */
    public Task<Void> downloadFile(File target, String fileId) {
        return Tasks.call(mExecutor, () -> {
            try (OutputStream out = new FileOutputStream(target)) {
                mDriveService.files().get(fileId).executeMediaAndDownloadTo(out);
            }
            return null;
        });
    }

    public Task<Void> deleteFolderFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            mDriveService.files().delete(fileId).execute();
            return null;
        });
    }

    /** A string for a Drive query's quotes. */
    private static String quote(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
