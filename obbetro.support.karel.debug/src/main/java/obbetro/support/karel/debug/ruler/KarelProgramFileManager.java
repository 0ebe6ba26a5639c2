/*
 * Scans a workspace folder tree for Karel sources, reads the program name each one declares, and
 * caches file name, program name and path so other classes can map between files and controller
 * programs. createProgFileList fills the cache, checkNotExistsProgFile prunes entries whose file
 * has vanished, and getProgName and getFileName answer lookups. The list is static and shared by
 * every caller through the singleton, so scans accumulate across calls rather than replacing
 * earlier results.
 */
package obbetro.support.karel.debug.ruler;

import obbetro.support.karel.debug.KarelBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Karel program file management class.
 *
 *
 */
public class KarelProgramFileManager {
	/**
	 * Not cleared by this class: scans add entries or update them by path, and
	 * checkNotExistsProgFile removes them.
	 */
	private static List<KarelProgramFile> progFileList = new ArrayList<>();
	/**
	 * A single reader field is reused across the recursive scan, and each file's finally block
	 * closes it.
	 */
	private BufferedReader readFile;

	// singleton static field
	private static final KarelProgramFileManager instance = new KarelProgramFileManager();

	/**
	 * constructor.
	 */
	private KarelProgramFileManager() {
	}

	/**
	 * singleton
	 *
	 * @return KarelProgramFileManager
	 */
	public static KarelProgramFileManager getInstance() {
		return instance;
	}

	/**
	 * Removes entries whose file no longer exists.
	 */
	public void checkNotExistsProgFile() {
		// Uses the iterator's remove so entries can be dropped while looping.
		Iterator<KarelProgramFile> it = progFileList.iterator();
		while (it.hasNext()) {
			File fileObj = new File(it.next().getfilePath());

			if (!fileObj.exists()) {
				it.remove();
			}
		}
	}

	/**
	 * program file list create.
	 *
	 * @param path
	 * @throws CoreException
	 */
	public void createProgFileList(String path) throws CoreException, IOException {
		// get workspace path
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(path));

		// An unknown workspace path leaves the list unchanged.
		if (resource != null) {
			// workspace absolute path
			File dir = resource.getLocation().toFile();

			// karel program file check.
			checkProgFiles(dir.listFiles());
		}
	}

	/**
	 * program file data parse.
	 *
	 * @param list
	 * @throws CoreException
	 * @throws IOException
	 */
	private void checkProgFiles(File[] list) throws CoreException, IOException {
		readFile = null;
		String line;

		// Recurses into subdirectories, so every file under the folder is considered.
		for (int i = 0; i < list.length; i++) {

			if (list[i].isDirectory()) {
				checkProgFiles(list[i].listFiles());
			} else {
				try {
					readFile = new BufferedReader(new FileReader(list[i]));
					line = "";
					String rtn = null;

					// Every file is opened and read, but lines are examined only for names ending
					// in .kl; other files are read to the end and then skipped because rtn stays
					// null.
					while ((line = readFile.readLine()) != null) {
						// extension must be "KL" file.
						if (list[i].getName().toLowerCase().endsWith(KarelBuilder.FILE_EXT)) {
							// line starting with PROGRAM.
							if (line.toUpperCase().trim().indexOf("PROGRAM") == 0) {
								// line revision.
								line = Pattern.compile("PROGRAM", Pattern.CASE_INSENSITIVE).matcher(line).replaceFirst("").trim();
								// The first line that starts with PROGRAM after trimming is taken
								// as the declaration. For example, "PROGRAM myprog -- main"
								// becomes "myprog -- main", is cut before "--" to "myprog ", and
								// then at the first space to "myprog". Without "--" no space cut
								// happens, so "PROGRAM myprog" gives "myprog".
								int terminate = line.indexOf("--");

								if (terminate != -1) {
									line = line.substring(0, terminate);
									terminate = line.indexOf(" ");

									if (terminate != -1) {
										line = line.substring(0, terminate);
									}
								}

								rtn = line;
            					// Only the first declaration in a file counts.
            					break;
							}
						}
					}

					// no program declaration found.
					if (rtn == null) {
						continue;
					}

					// duplicat program name check.
					if (!checkFileExist(list[i].getName(), list[i].getPath(), rtn)) {
						progFileList.add(new KarelProgramFile(list[i].getName(), rtn, list[i].getPath()));
					}
				} finally {
					if (readFile != null) {
    					// Closed in finally so the file is released even when reading throws.
    					readFile.close();
					}
				}
			}
		}
	}

	/**
	 * check program name.
	 *
	 * @param fileName
	 * @param filePath
	 * @return
	 */
	public String getProgName(String fileName, String filePath) {
		// Null arguments give "", whereas no match gives null; BreakpointRulerAction tests for
		// null.
		if((fileName == null) || (filePath == null)){
			return "";
		}

		// Stored paths come from java.io.File, so the path takes the platform's separators before
		// the case-insensitive compare, e.g. C:/ws/src/a.kl becomes C:\ws\src\a.kl on Windows.
		String tempFilePath = new File(filePath).getPath();
		String prgName = null;

		for (int i = 0; i < progFileList.size(); i++) {
			// The file name must match exactly and the path ignoring case; the first matching
			// entry wins.
			if (!Objects.equals(progFileList.get(i).getFileName(), fileName)
				|| (!tempFilePath.equalsIgnoreCase(progFileList.get(i).getfilePath()))) {
				continue;
			}

			// since the program name is found, Terminating the loop .
			prgName = progFileList.get(i).getProgName();
			break;
		}
		return prgName;
	}

	/**
	 * Get file name from program name.
	 *
	 * @param prgName
	 * @return
	 */
	public String getFileName(String prgName) {
		String fileName = null;

		for (int i = 0; i < progFileList.size(); i++) {
			// Program names are compared ignoring case, and null is returned when none matches.
			if (!progFileList.get(i).getProgName().equalsIgnoreCase(prgName)) {
				continue;
			}

			// since the program name is found, Terminating the loop .
			fileName = progFileList.get(i).getFileName();
			break;
		}
		return fileName;
	}

	/**
	 * Program file list get.
	 *
	 * @return progFileList
	 */
	public List<KarelProgramFile> getProgFileList() {
		// Returns the live shared list rather than a copy, so changes made by callers affect all
		// lookups.
		return progFileList;
	}

	/**
	 * Check whether the designated file exists.
	 *
	 * @param fileName
	 * @param filePath
	 * @param prgName
	 * @return
	 */
	private boolean checkFileExist(String fileName,	String filePath, String prgName) {
		// Null arguments report true, which makes checkProgFiles skip adding the entry.
		if((fileName == null) || (filePath == null) || (prgName == null)){
			return true;
		}

		if (progFileList.isEmpty()) {
			return false;
		}

		for (KarelProgramFile listElement : progFileList) {
			// Paths are compared ignoring case. A matching entry is refreshed with the new name
			// and program and counts as existing, so one entry is kept per path.
			if (filePath.equalsIgnoreCase(listElement.getfilePath())) {
				if (Objects.equals(listElement.getFileName(), fileName)
				 && Objects.equals(listElement.getProgName(), prgName)) {
					return true;
				} else {
					listElement.setProgName(prgName);
					listElement.setFileName(fileName);
					return true;
				}
			}
		}

		return false;
	}
}
