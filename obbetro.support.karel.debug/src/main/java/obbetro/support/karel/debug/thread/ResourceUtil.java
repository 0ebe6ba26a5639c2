/*
 * Builds the editor input for a workspace file given by its location in the file system.
 */
package obbetro.support.karel.debug.thread;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class ResourceUtil {

	public static IEditorInput createEditorInput(String path) {
		return new FileEditorInput(ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(path)));
	}
}
