/*
 * Lazily created shared participant that names the source of a debug element. A workspace file
 * gives its name, a Karel stack frame its file name and a string itself. Anything else yields
 * null.
 */
package obbetro.support.karel.debug.thread;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;

public class KarelSourceLookupParticipant extends AbstractSourceLookupParticipant {

	private static KarelSourceLookupParticipant instance = null;

	public static KarelSourceLookupParticipant getInstance() {
		if(instance == null)
			instance = new KarelSourceLookupParticipant();
		return instance;
	}

	public String getSourceName(Object object) {
		if( object instanceof IFile)
			return ((IFile) object).getName();
		else if( object instanceof KarelStackFrame)
			return ((KarelStackFrame)object).getFileName();
		else if(object instanceof String)
			return (String)object;
		else
			return null;
	}


}
