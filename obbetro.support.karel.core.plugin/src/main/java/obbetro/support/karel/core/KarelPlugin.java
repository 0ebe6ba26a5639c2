/*
 * Bundle activator for the KAREL support plugin: start publishes the running instance through
 * getDefault and stop clears it, while the logging and nature helpers forward to ObbetroPlugin with
 * this plugin's ID or nature ID. The constructor also captures the workbench page that is active
 * at that moment, if any, and keeps it for getKlpage.
 */
package obbetro.support.karel.core;

import obbetro.support.common.core.ObbetroPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

public class KarelPlugin extends ObbetroPlugin {

	//	 The plugin ID
	public static final String PLUGIN_ID = "obbetro.support.karel.core.plugin";
	//	 Builder ID
	public static final String BUILDER_ID = "obbetro.support.karel.build.KARELBuilder";
	
	public static final String PREF_DESCRIPTOR= "obbetro.support.karel.core.decriptor";
	
	//	 The shared instance
	private static KarelPlugin plugin;

	
	/**
	 * Static, so the page captured by the most recently constructed instance is the one every
	 * caller of getKlpage sees.
	 */
	private static IWorkbenchPage klpage=null;

	/**
	 * The constructor
	 */
	public KarelPlugin() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		// Off the UI thread, or before a window is active, there is no window; getKlpage then
		// takes the page that is active when it is first asked.
		if (window != null) {
			klpage = window.getActivePage();
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault returns null until this runs and again after stop.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static KarelPlugin getDefault() {return plugin;}

	public void logOutput(int logtype, String message) {ObbetroPlugin.logOutput(logtype, PLUGIN_ID, message);}
	public void logException(Throwable ex) {ObbetroPlugin.logException(ex,PLUGIN_ID);}

	public void addNature(IProject project) throws CoreException {
		String excludeId="ihmi.ProjectConventionNature";
		// The excluded nature ID is handed to ObbetroPlugin.addNature along with the KAREL nature
		// ID.
		ObbetroPlugin.addNature(project,"obbetro.support.karel.ProjectConventionNature",excludeId);		
	}

	/**
	 * Returns the page captured at construction, not whichever page is active now; when none was
	 * captured, the active page at the first call on the UI thread.
	 */
	public IWorkbenchPage getKlpage(){
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (klpage == null && window != null) {
			klpage = window.getActivePage();
		}
		return klpage;
	}
}
