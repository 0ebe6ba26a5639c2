/*
 * Bundle activator that publishes itself as the static shared instance between start and stop, so
 * getDefault returns null outside that window. Logging and nature setup go through inherited
 * ObbetroPlugin helpers, tagging messages with PLUGIN_ID and excluding the Karel nature when the
 * iHMI one is added.
 */
package obbetro.support.ihmi.core;

import obbetro.support.common.core.ObbetroPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.osgi.framework.BundleContext;

public class IhmiPlugin extends ObbetroPlugin 
{
	static final public String PLUGIN_ID = "obbetro.support.ihmi.core.plugin";
	public static final String BUILDER_ID =
			  "ihmi.build.IHMIBuilder";
	// The shared instance
	private static IhmiPlugin plugin;	
	
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception 
	{
		super.start(context);
		// Published only after super.start has completed.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception 
	{
		// Cleared before super.stop, so getDefault no longer returns an instance that is being
		// stopped.
		plugin = null;
		super.stop(context);
	}	

	/**
	 * Returns the shared instance.
	 * @return the shared instance
	 */
	public static IhmiPlugin getDefault() 
	{
		return plugin;
	}
	
	
	public void logOutput (int logtype, String msg)
	{
		logOutput(logtype, PLUGIN_ID, msg); 
	}	

	
	/**
     * Adds the iHMI nature, excluding the Karel nature.
     */
    public void addNature(IProject project)
            throws CoreException
    {
    	String excludeId = "obbetro.support.karel.ProjectConventionNature";
    	addNature(project, "ihmi.ProjectConventionNature", excludeId);		
    }
}
