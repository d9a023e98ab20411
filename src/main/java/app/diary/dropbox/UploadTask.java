package app.diary.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads one local file on a background thread to the root of the app's Dropbox folder, under
 * its own name; a file of that name there is replaced. The outcome is shown as a toast.
 */
public class UploadTask extends AsyncTask<Void, Void, FileMetadata> {

    private final DbxClientV2 mDbxClient;
    private final File mFile;
    private final Context mContext;
	private Exception mException;

    public UploadTask(DbxClientV2 dbxClient, File file, Context context) {
        mDbxClient = dbxClient;
        mFile = file;
        mContext = context;
    }

    @Override
    protected FileMetadata doInBackground(Void... params) {
        // The same remote path DownloadTask reads: "/" + the file name.
        String remotePath = "/" + mFile.getName();

        try (InputStream inputStream = new FileInputStream(mFile)) {
            return mDbxClient.files().uploadBuilder(remotePath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
        } catch (DbxException | IOException e) {
            mException = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        if (mException != null) {
            Log.e("DropBoxCopyFiles", "Failed to upload file.", mException);
            Toast.makeText(mContext, "Failed to upload file.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, "File uploaded successfully", Toast.LENGTH_SHORT).show();
        }
    }
}
