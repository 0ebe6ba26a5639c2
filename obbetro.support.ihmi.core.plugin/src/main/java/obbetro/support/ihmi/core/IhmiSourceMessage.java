/*
 * NLS fills the public static String fields from the srcmsg bundle when the class loads, and the
 * private constructor blocks instances.
 */
package obbetro.support.ihmi.core;

import org.eclipse.osgi.util.NLS;

public class IhmiSourceMessage extends NLS
{

	private IhmiSourceMessage ()
	{
	}
	
	private static final String BUNDLE_NAME = "obbetro.support.ihmi.core.srcmsg"; //$NON-NLS-1$
	
	
	public static String IHMIPreferencePage_0;
	
	static 
	{
	    NLS.initializeMessages(BUNDLE_NAME, IhmiSourceMessage.class);
	}
}
