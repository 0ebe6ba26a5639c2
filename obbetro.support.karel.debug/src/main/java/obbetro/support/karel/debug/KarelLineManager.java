/*
 * Holds breakpoint records (file, line ID, editor line, actual line) for the whole process in one
 * static list behind a singleton. checkLineID hands out the smallest unused positive ID,
 * setLineNumber stores a record, and the lookups scan the list linearly. Editor and actual line
 * numbers are identical here, because both conversion methods only turn the number into a string.
 */
package obbetro.support.karel.debug;

import obbetro.support.karel.debug.ruler.KarelBreakpointManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class KarelLineManager {

	private static KarelLineManager lineManager = new KarelLineManager();

	private static ArrayList<KarelBreakpointManager> lineList = new ArrayList<KarelBreakpointManager>();

	private KarelLineManager(){
	}

	public static KarelLineManager getInstance(){
		return lineManager;
	}

	public void setLineNumber(String fileName, String lineID, String lineNumber, String actuallineNumber) {
		lineList.add(new KarelBreakpointManager(fileName, lineID , lineNumber, actuallineNumber));
	}

	/**
	 * Returns the ID of the first record matching both file and editor line, or "" if none
	 * matches.
	 */
	public String getLineIdFromEclipseLine(String fileName, String lineNumber){
		for(KarelBreakpointManager brkMng: lineList){
			if(brkMng.getEclipseLineNumber().equals(lineNumber) && brkMng.getFileName().equals(fileName)){
				return brkMng.getLineID();
			}
		}
		return "";
	}

	/**
	 * Removes only the first record with this ID.
	 */
	public void deleteLineNumber(String lineID) {
		Iterator<KarelBreakpointManager> it = lineList.iterator();
		while (it.hasNext()) {
			KarelBreakpointManager brkMng = it.next();
			if(brkMng.getLineID().equals(lineID)){
				it.remove();
				break;
			}
		}
	}

	/**
	 * With stored IDs "1", "2" and "4" this returns "3", and with none it returns "1". An ID is
	 * not reserved until setLineNumber stores it.
	 */
	public String checkLineID(){
		List<String> chkIdList = new ArrayList<String>();
		for(Iterator<KarelBreakpointManager> it = lineList.iterator();it.hasNext();){
			KarelBreakpointManager brkMng = it.next();
			chkIdList.add(brkMng.getLineID());
		}
		int j = 1;
		for( ; ; j++){
			if(!chkIdList.contains(String.valueOf(j))){
				break;
			}
		}
		return String.valueOf(j);
	}

	/**
	 * The file arguments are not used; for example, 12 becomes "12".
	 */
	public String getActualLine(IFile file, String fileName, int lineNumber)throws IOException, CoreException{
		return String.valueOf(lineNumber);
	}

	public String getEclipseLine(IFile file, String fileName, int lineNumber)throws IOException, CoreException{
		return String.valueOf(lineNumber);
	}

	/**
	 * Objects.equals lets null file names or line numbers match stored nulls without throwing.
	 */
	public boolean checkBreakExist(String fileName, String lineNumber){
		Iterator<KarelBreakpointManager> itr = lineList.iterator();
		while(itr.hasNext()){
			KarelBreakpointManager brkMngInstance = itr.next();

			if(Objects.equals(brkMngInstance.getFileName(),fileName)
					&& Objects.equals(brkMngInstance.getEclipseLineNumber(),lineNumber)){
				return true;
			}
		}
		return false;
	}

}
