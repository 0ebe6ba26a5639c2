/*
 * Immutable record linking one breakpoint's file name and line ID to its Eclipse editor line and
 * its lsLineNumber, all kept as strings. The constructor fixes every value, and there are no
 * setters.
 */
package obbetro.support.karel.debug.ruler;

/**
 * Breakpoint information management class.
 */
public class KarelBreakpointManager {

	private String fileName = "";
	private String lineID = "";
	private String eclipseLineNumber = "";
	private String lsLineNumber = "";

	/**
	 * The empty-string defaults are always overwritten here, and null arguments are stored as
	 * given.
	 */
	public KarelBreakpointManager(String fileName, String lineID,
			String eclipseLineNumber, String lsLineNumber) {
		this.fileName = fileName;
		this.lineID = lineID;
		this.eclipseLineNumber = eclipseLineNumber;
		this.lsLineNumber = lsLineNumber;
	}

	public String getFileName() {
		return fileName;
	}

	public String getLineID() {
		return lineID;
	}

	public String getEclipseLineNumber() {
		return eclipseLineNumber;
	}

	public String getLsLineNumber() {
		return lsLineNumber;
	}

}
