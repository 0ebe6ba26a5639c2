/*
 * Extracts the iHMI component library, a zip resource beside this class, into a folder.
 */
package obbetro.support.ihmi.internal.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GetComponent {

	/** Writes every entry of the zip resource named zipName under the folder. */
	public void copy(File folder, String zipName) throws IOException {
		InputStream resource = getClass().getResourceAsStream(zipName);
		if (resource == null) {
			throw new IOException(zipName + " is missing");
		}
		try (ZipInputStream zip = new ZipInputStream(resource)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					Files.copy(zip, file.toPath());
				}
			}
		}
	}
}
