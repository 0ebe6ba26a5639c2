/*
 * The project context-menu command that gives the selected project the KAREL nature through
 * KarelPlugin.addNature.
 */
package obbetro.support.karel.ui;

import obbetro.support.karel.core.KarelPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddNatureHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Only the first selected element is used; other selected projects get no nature.
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		// Adapters.adapt gives null when the element cannot be adapted to a project, and that null
		// is passed on to addNature.
		IProject project = Adapters.adapt(selection.getFirstElement(), IProject.class);
		try {
			KarelPlugin.getDefault().addNature(project);
		} catch (CoreException e) {
			// A CoreException is rewrapped so the command framework reports it, with the original
			// kept as the cause.
			throw new ExecutionException(e.getMessage(), e);
		}
		return null;
	}
}
