/*
 * Base of the ruler actions of the KAREL editor: it holds the ruler and the editor, gives the
 * editor's document and the resource that breakpoint markers go on, and finds the breakpoint
 * markers on the ruler line that was last clicked. Subclasses update their state in update.
 */
package obbetro.support.karel.debug.ruler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;

public abstract class AbstractBreakpointRulerAction extends Action implements IUpdate {

	private IVerticalRulerInfo info;
	private ITextEditor textEditor;

	public IVerticalRulerInfo getInfo() {
		return info;
	}

	public void setInfo(IVerticalRulerInfo info) {
		this.info = info;
	}

	public ITextEditor getTextEditor() {
		return textEditor;
	}

	public void setTextEditor(ITextEditor textEditor) {
		this.textEditor = textEditor;
	}

	protected IDocument getDocument() {
		return textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
	}

	/**
	 * The file edited, or the workspace root when the editor shows no workspace file.
	 */
	protected IResource getResourceForDebugMarkers() {
		IFile file = textEditor.getEditorInput().getAdapter(IFile.class);
		if (file != null) {
			return file;
		}
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	/**
	 * The KAREL breakpoint markers of the resource, only those on the last clicked line when
	 * onlyLastLineActivity is true.
	 */
	protected List<IMarker> getMarkersFromEditorResource(IResource resource, IDocument document,
			IEditorInput input, IVerticalRulerInfo info, boolean onlyLastLineActivity) {
		List<IMarker> markers = new ArrayList<IMarker>();
		int line = info.getLineOfLastMouseButtonActivity() + 1;
		try {
			for (IMarker marker : resource.findMarkers(KarelLineBreakpoint.BREAK_POINT_MARKER, true,
					IResource.DEPTH_ZERO)) {
				if (!onlyLastLineActivity || marker.getAttribute(IMarker.LINE_NUMBER, -1) == line) {
					markers.add(marker);
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return markers;
	}
}
