/*
 * Downloads one Dropbox file on a background thread into the same relative path under external
 * storage, then reports on the UI thread. doInBackground builds the local file, prepares its
 * folder and streams the remote content into it, recording failures in mException. onPostExecute
 * passes that exception to Callback.onError, or else the file to onDownloadComplete.
 */
package app.diary.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DownloadTask extends AsyncTask<String, Void, File> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
	/**
	 * Written on the background thread and read in onPostExecute; when it is non-null, the
	 * callback gets the error instead of a file.
	 */
	private Exception mException;

    public interface Callback {
        void onDownloadComplete(File result);
        void onError(Exception e);
    }

    public DownloadTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    public File doInBackground(String... params) {

        // The path should lack a leading slash, because "/" is prepended for the remote calls:
        // "notes/a.txt" becomes notes/a.txt under external storage and the remote path
        // "/notes/a.txt".
        String remotePath = params[0];
        File file = null;

        try {
        	File downloads = Environment.getExternalStorageDirectory();
            file = new File(downloads, remotePath);

         // Make sure the file's folder, and any folder above it, exists.
            File folder = file.getParentFile();
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    mException = new RuntimeException("Unable to create directory: " + folder);
                }
            } else if (!folder.isDirectory()) {
	                // An existing entry that is not a folder cannot hold the file, so the download
	                // is skipped.
	                mException = new IllegalStateException("Download path is not a directory: " + folder);
	                return null;
	            }

            // Get metadata
            mDbxClient.files().getMetadata("/" + remotePath);

            // Download the file.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                mDbxClient.files().download("/" + remotePath).download(outputStream);
            }
        } catch (DbxException | IOException e) {
            mException = e;
            file = null;
        }

        return file;
    }

    @Override
    public void onPostExecute(File result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }
}
