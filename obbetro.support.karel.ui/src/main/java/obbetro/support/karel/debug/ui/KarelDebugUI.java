/*
 * Names the folders of a KAREL project: callers join them between the project name and a file
 * name, as in project + SRC_FOLDER + "main.kl".
 */
package obbetro.support.karel.debug.ui;

public class KarelDebugUI {

	/** The sources. */
	public static final String SRC_FOLDER = "/src/";

	/** The translated programs. */
	public static final String OUT_FOLDER = "/output/";
}
