/*
 * Holds one scanned source file's name, the program name declared inside it, and its path. The
 * path is fixed at construction, while KarelProgramFileManager updates the name and program in
 * place when a rescan finds the same path.
 */
package obbetro.support.karel.debug.ruler;

public class KarelProgramFile {
	private String fileName;
	private String prgName;
	private String filePath;

	public KarelProgramFile(String fileName, String programName, String filePath) {
		this.fileName = fileName;
		this.prgName = programName;
		this.filePath = filePath;
	}

	public String getProgName() {
		return prgName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getfilePath() {
		return filePath;
	}

	public void setProgName(String programName) {
		this.prgName = programName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
