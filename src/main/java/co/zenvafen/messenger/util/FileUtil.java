/*
 * Deletes a file, or a directory's plain files and then the directory, returning whether the
 * requested target was removed.
 */
package co.zenvafen.messenger.util;

import java.io.File;

public class FileUtil {

	public static boolean deleteFiles(File directoryToDelete) {
		boolean success = true;
		if (!directoryToDelete.exists()) {
			Log.d(FileUtil.class, "Unable to delete files because " + directoryToDelete + " does not exist.");
			success = false;
		} else if (!directoryToDelete.isDirectory()) {
			success = directoryToDelete.delete();
		} else {
			String[] files = directoryToDelete.list();
			String directory = directoryToDelete.getPath();

			for (String file : files) {
				File fileInDirectory = new File(directory, file);
				if (fileInDirectory.isDirectory()) {
					success = false;
				} else {
					fileInDirectory.delete();
				}
			}
			// Any subdirectory keeps the directory, though its plain files are still deleted;
			// their own delete results are ignored.
			if (success) success = directoryToDelete.delete();
		}


		return success;
	}

}
