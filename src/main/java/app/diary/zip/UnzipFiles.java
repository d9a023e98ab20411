package app.diary.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive into one directory. Entries land there by their file name alone, the way
 * ZipFiles writes them; folder entries are skipped.
 */
public class UnzipFiles {

	private static final int BUFFER = 2048;
	private String mZipFile;
	private String mLocation;

	public UnzipFiles(String zip, String dir) {
		mZipFile = zip;
		mLocation = dir;
	}

	public void unzip() throws IOException {
		File dir = new File(mLocation);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		ZipInputStream in = new ZipInputStream(new FileInputStream(mZipFile));
		try {
			byte[] data = new byte[BUFFER];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				File file = new File(dir, new File(entry.getName()).getName());
				FileOutputStream out = new FileOutputStream(file);
				try {
					int count;
					while ((count = in.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					out.close();
				}
				in.closeEntry();
			}
		} finally {
			in.close();
		}
	}
}
