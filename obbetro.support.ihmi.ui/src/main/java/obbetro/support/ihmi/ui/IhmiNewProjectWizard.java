/*
 * Offers a new-project wizard with one standard creation page for name and location. On Finish it
 * turns that page's input into a project description, creates and opens the project, makes sure a
 * src folder exists, adds the iHMI nature through IhmiPlugin and refreshes. addPages must run
 * before performFinish, since it sets the page that performFinish reads.
 */
package obbetro.support.ihmi.ui;

import obbetro.support.common.CommonApi;
import obbetro.support.ihmi.core.IhmiPlugin;

import java.net.URI;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class IhmiNewProjectWizard extends Wizard implements INewWizard, IExecutableExtension {
	private static final String DIR_SRC = "src"; //$NON-NLS-1$
	/**
	 * Null until addPages runs; performFinish takes the project name and location from it.
	 */
	private WizardNewProjectCreationPage page1;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// not used
	}

	public IhmiNewProjectWizard() {
		this.setNeedsProgressMonitor(true);
		this.setWindowTitle("New iHMI Project");
	}

	/**
	 * Adding the pages to the wizard.
	 */

	public void addPages() {
		page1 = new WizardNewProjectCreationPage("New IHMI Project");
		addPage(page1);
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. It
	 * creates and opens the project, adds the source folder and the iHMI nature.
	 */
	public boolean performFinish() {
		IProject projectHandle = page1.getProjectHandle();
		// Stays null when defaults are used, which lets the workspace place the project in its
		// default location.
		URI location = null;
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProjectDescription desc = workspace.newProjectDescription(projectHandle.getName());
		if (!page1.useDefaults()) {
			location = page1.getLocationURI();
		}
		desc.setLocationURI(location);
		try {
			// The existence checks here and for the folder let Finish reuse what is already there
			// instead of failing.
			if (!projectHandle.exists()) {
				projectHandle.create(desc, null);
			}
			projectHandle.open(null);
			IFolder folder = projectHandle.getFolder(DIR_SRC);
			if (!folder.exists()) {
				folder.create(false, true, null);
			}
			IhmiPlugin.getDefault().addNature(projectHandle);
			// A deep refresh brings anything already on disk under the project into the workspace
			// tree.
			projectHandle.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			CommonApi.openMsgDialog("Wizard Error", e.getMessage()); //$NON-NLS-1$
			// Returning false after the dialog keeps the wizard open so the input can be changed.
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.IExecutableExtension#
	 * setInitializationData(org.eclipse.core.runtime.IConfigurationElement,
	 * java.lang.String, java.lang.Object)
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
			throws CoreException {
	}
}
