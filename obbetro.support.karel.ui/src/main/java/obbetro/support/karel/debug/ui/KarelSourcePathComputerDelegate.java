/*
 * Computes where the debugger looks for source files of a Karel launch. The project name saved by
 * the main tab is joined with KarelDebugUI.SRC_FOLDER and looked up in the workspace. A matching
 * project or folder becomes the first container, and the whole workspace is always added last. A
 * second overload builds the same list straight from an IProject. Source lookup searches
 * containers in array order, so project-specific hits win over workspace-wide ones.
 */
package obbetro.support.karel.debug.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.debug.core.sourcelookup.containers.FolderSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.ProjectSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.WorkspaceSourceContainer;

/**
 * The source path computer for Karel launch configurations. It returns the source
 * folder of the configured project, if present, followed by the whole workspace.
 * See ISourcePathComputerDelegate
 */
public class KarelSourcePathComputerDelegate implements
		ISourcePathComputerDelegate {

	public ISourceContainer[] computeSourceContainers(
		ILaunchConfiguration configuration,
		IProgressMonitor monitor) throws CoreException {

		// Reads the same key that LaunchKarelMainTab.performApply writes, which holds the trimmed
		// project name; an unset attribute yields the empty string.
		String path = configuration.getAttribute(LaunchKarelMainTab.ATTR_PROJECT, "");
		
		List<ISourceContainer> containers = new ArrayList<ISourceContainer>();
		// An empty name still reaches the lookup below, where it leaves only SRC_FOLDER as the
		// path.
		if (path != null) {
			// findMember returns null when nothing exists at that path, and then only the
			// workspace container is added.
			IResource memberSrcFolder = ResourcesPlugin.getWorkspace().getRoot().findMember(
				new Path(path + KarelDebugUI.SRC_FOLDER));
			if (memberSrcFolder != null) {
				// A path that resolves to a project gets a project container, and a folder gets a
				// folder container. Any other resource type, such as a file, adds nothing. The
				// false argument keeps referenced projects or subfolders out of the search.
				if (memberSrcFolder.getType() == IResource.PROJECT)
					containers.add(new ProjectSourceContainer((IProject)memberSrcFolder, false));
				else if (memberSrcFolder.getType() == IResource.FOLDER)
					containers.add(new FolderSourceContainer((IContainer)memberSrcFolder, false));
			}
		}
		// Added unconditionally and last, so lookup always has a fallback even when the project or
		// folder is missing.
		containers.add(new WorkspaceSourceContainer());
		
		return containers.toArray(new ISourceContainer[containers.size()]);
	}
	
	/**
	 * Same ordering as the launch-configuration overload: the project is searched first when
	 * given, then the workspace; a null project leaves only the workspace.
	 */
	public ISourceContainer[] computeSourceContainers(IProject project) {
		
		List<ISourceContainer> containers = new ArrayList<ISourceContainer>();
		if (project != null)
			containers.add(new ProjectSourceContainer(project, false));
		containers.add(new WorkspaceSourceContainer());
		return containers.toArray(new ISourceContainer[containers.size()]);
	}

}
