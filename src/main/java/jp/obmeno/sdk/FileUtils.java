/*
 * Wraps file-system tasks: the external storage path, reading a file's last line, appending UTF-8
 * text, existence checks and recursive deletion. Most methods report failure through a false or
 * empty return, while appendToFile passes IOException on.
 */
package jp.obmeno.sdk;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * class used to access local file system
 */
public class FileUtils {

	public static String getExternalStoragePath() {
		StringBuilder builder = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getPath()));
		builder.append("/");
		return builder.toString();
	}

	/**
	 * Reads every line and keeps the last; an empty file, a missing file or a read error all give
	 * "".
	 */
	public static String readLastLine(File file) {
		String lastLine = "";

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

			String line;
			while((line = reader.readLine()) != null) {
				lastLine = line;
			}

			reader.close();
		} catch (Exception e) {
			lastLine = "";
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}

		return lastLine;
	}

	public static boolean appendToFile(File file, String content) throws IOException {
		// Append mode writes at the end and creates the file if absent; the method returns true or
		// throws.
		FileOutputStream fos = new FileOutputStream(file, true);
		OutputStreamWriter fouw = new OutputStreamWriter(fos, "UTF-8");
		BufferedWriter bw = new BufferedWriter(fouw);
		bw.write(content);
		bw.flush();
		bw.close();
		return true;
	}

	public static boolean existsAt(String path, String fileName) {
		if(AttributionHelper.isEmpty(path)) {
			return false;
		} else {
			File dir = new File(path);
			if(!dir.exists()) {
				return false;
			} else if(AttributionHelper.isEmpty(fileName)) {
				return true;
			} else {
				File file = new File(path, fileName);
				return file.exists();
			}
		}
	}

	public static boolean deleteRecursively(File file) {
		if(!file.exists()) {
			return false;
		} else {
			try {
				if(file.isFile()) {
					file.delete();
				}

				if(file.isDirectory()) {
					// Children go first because a directory must be empty before delete can remove
					// it; a null listing throws inside the try and yields false.
					File[] fileArr = file.listFiles();
					File[] children = fileArr;
					int count = fileArr.length;

					for(int index = 0; index < count; ++index) {
						File child = children[index];
						deleteRecursively(child);
					}
				}

				// a directory is removed once its children are gone
				if(!file.exists()) {
					return true;
				} else {
					// True means deletion was attempted, since the result of delete is not
					// checked.
					file.delete();
					return true;
				}
			} catch (Exception e) {
				return false;
			}
		}
	}

	public static boolean deleteAt(String dirPath, String childName) {
		if(AttributionHelper.isEmpty(dirPath)) {
			return false;
		} else if(AttributionHelper.isEmpty(childName)) {
			return false;
		} else if(!existsAt(dirPath, childName)) {
			return false;
		} else {
			try {
				File file = new File(dirPath, childName);
				return deleteRecursively(file);
			} catch (Exception e) {
				return false;
			}
		}
	}
}
