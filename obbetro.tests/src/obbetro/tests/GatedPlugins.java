/*
 * Activator of the test plug-in: stops the plug-ins whose activators run the start checks before
 * any of their classes load, so the tests run behind the checks with those activators never run.
 */
package obbetro.tests;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class GatedPlugins implements BundleActivator {
	static final String[] IDS = { "obbetro.support.ihmi.core.plugin", "obbetro.support.karel.core.plugin" };

	public void start(BundleContext context) throws Exception {
		for (String id : IDS) {
			Platform.getBundle(id).stop();
		}
	}

	public void stop(BundleContext context) {
	}
}
