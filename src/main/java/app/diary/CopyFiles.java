/*
 * Streams the bytes of one file into another through a 2 KB buffer, creating or replacing the
 * target; I/O errors are only logged, and each stream is closed in its own try so a failing input
 * close still closes the output.
 */
package app.diary;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one file to another place. A failed copy is only logged.
 */
public class CopyFiles {

	private static final String TAG = "CopyFiles";
	private File mFrom;
	private File mTo;

	public CopyFiles(File from, File to) {
		mFrom = from;
		mTo = to;
	}

	public void copy() {
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {
			myInput = new FileInputStream(mFrom);
			myOutput = new FileOutputStream(mTo);

			byte[] buffer = new byte[2048];
			int length;
			// read returns -1 at end of file, which stops the loop; a 5000-byte file is written as
			// 2048, 2048 and 904 bytes.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} catch (IOException e) {
			// copy returns normally even here, so callers cannot tell a failed copy from a
			// finished one.
			Log.e(TAG, "Copy " + mFrom + " to " + mTo + " failed: " + e.getMessage());
		} finally {
			try {
				if (myInput != null) myInput.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
			try {
				if (myOutput != null) myOutput.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
}
