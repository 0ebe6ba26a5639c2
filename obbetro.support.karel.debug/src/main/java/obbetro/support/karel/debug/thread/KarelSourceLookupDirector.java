/*
 * Connects Karel debug sources to editors. It registers the single shared participant for lookup,
 * picks the editor for a found file and builds that editor's input from the file's filesystem
 * location. Only files ending in ".kl", in any case, get the Karel editor id; others get an empty
 * id.
 */
package obbetro.support.karel.debug.thread;

import obbetro.support.karel.debug.KarelBuilder;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;
import org.eclipse.debug.ui.ISourcePresentation;
import org.eclipse.ui.IEditorInput;

public class KarelSourceLookupDirector extends AbstractSourceLookupDirector implements ISourcePresentation{

	public KarelSourceLookupDirector() {}

	public void initializeParticipants() {
		addParticipants(new ISourceLookupParticipant[] {KarelSourceLookupParticipant.getInstance()});
	}

	@Override
	public String getEditorId(IEditorInput input, Object file) {
		
		IFile ifile = input.getAdapter(IFile.class);
		// The adapter may give null for input that is not a workspace file; lowercasing lets ".KL"
		// match as well.
		if(ifile != null && ifile.getName().toLowerCase().endsWith(KarelBuilder.FILE_EXT))
			return "obbetro.support.karel.editor.KARELEditor";
		else
			return "";
	}

	@Override
	public IEditorInput getEditorInput(Object element) {
		IPath filePath = null;

		if (element instanceof IFile) {
			IFile file = (IFile) element;
			// getLocation gives the local filesystem path, which is passed on as an OS string;
			// elements that are not IFile get no editor input.
			filePath = file.getLocation();
			return ResourceUtil.createEditorInput(filePath.toOSString());
		}

	    return null;
	}
}
