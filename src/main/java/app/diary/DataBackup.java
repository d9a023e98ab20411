package app.diary;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import app.diary.db.dbinterface;
import app.diary.zip.ZipFiles;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * The automatic backup, run when main is destroyed. Like the manual backup in Preferences it
 * copies the database to PrivateDiary/PrivateDiaryBackup.db, packs that copy and the .DIARY files
 * of PrivateDiary/Media into PrivateDiaryBackup.zip at the storage root, and deletes the copy.
 * The outcome is only logged. The given dbinterface is closed when the task ends.
 */
public class DataBackup extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "DataBackup";
	private static final String buckupfilename = "PrivateDiaryBackup.db";
	private static final String archivefilename = "PrivateDiaryBackup.zip";

	private Context mContext;
	private dbinterface dba;

	public DataBackup(Context context, dbinterface dbinterface) {
		mContext = context.getApplicationContext();
		dba = dbinterface;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			File sd = Environment.getExternalStorageDirectory();

			if (sd.canWrite()) {

				String sdcardlocation = sd + "/PrivateDiary";
				File sdcardlocation_dir = new File(sdcardlocation);
				if (!sdcardlocation_dir.exists())
				{
					sdcardlocation_dir.mkdir();
				}

				File backupDB = new File(sdcardlocation, buckupfilename);

				File currentDB = mContext.getDatabasePath("private_diary.db");
				if (currentDB.exists()) //if database file really exists
				{
					new CopyFiles(currentDB, backupDB).copy();
				}

				//get files from directory
				File mediaDirectory = new File(sd + "/PrivateDiary/Media");

				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File f, String name) {
						return name.contains(".DIARY");
					}
				};

				File[] selectedFiles = mediaDirectory.listFiles(filter);
				//no media directory yet, back up the database only
				if (selectedFiles == null)
				{
					selectedFiles = new File[0];
				}

				String[] files = new String[selectedFiles.length + 1];
				files[0] = sdcardlocation + "/" + buckupfilename;
				for(int i = 0; i < selectedFiles.length;i++)
				{
					files[i + 1] = selectedFiles[i].getAbsolutePath();
				}

				String zip = sd + "/" + archivefilename;
				ZipFiles createArchive = new ZipFiles(files,zip);
				createArchive.zip();

				backupDB.delete(); //delete backupdb file

				Log.v(TAG, "Data saved: " + zip);
			}
		} catch (IOException e) {
			Log.e(TAG, "Backup failed: " + e.getMessage());
		} finally {
			dba.close();
		}
		return null;
	}
}
