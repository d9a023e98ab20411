package app.diary.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the given files into one zip archive. Each entry is named by the file name alone, so the
 * archive has no folders and UnzipFiles puts every file straight into its target directory.
 */
public class ZipFiles {

	private static final int BUFFER = 2048;
	private String[] mFiles;
	private String mZipFile;

	public ZipFiles(String[] files, String zip) {
		mFiles = files;
		mZipFile = zip;
	}

	public void zip() throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(mZipFile));
		try {
			byte[] data = new byte[BUFFER];
			for (int i = 0; i < mFiles.length; i++) {
				File file = new File(mFiles[i]);
				// a file that is not there (for example no database yet) is left out
				if (!file.exists()) {
					continue;
				}
				FileInputStream in = new FileInputStream(file);
				try {
					out.putNextEntry(new ZipEntry(file.getName()));
					int count;
					while ((count = in.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
					out.closeEntry();
				} finally {
					in.close();
				}
			}
		} finally {
			out.close();
		}
	}
}
