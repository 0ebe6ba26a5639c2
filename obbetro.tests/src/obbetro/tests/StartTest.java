/*
 * Checks, inside the running test platform, that the core plug-in contributes exactly one
 * early-startup entry pointing at its own activator, that the bundle is nevertheless left resolved
 * and not started, and that the license check says no.
 */
package obbetro.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import obbetro.support.common.core.LicenseCheck;
import obbetro.support.ihmi.core.IhmiPlugin;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** S1: the start checks, followed as far as the test runtime runs behind them. */
public class StartTest {

	@Test
	public void earlyStartupRunsTheGatedActivatorAndTheLicenseIsRefused() {
		IConfigurationElement[] startups = Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.ui.startup");
		Bundle core = Platform.getBundle(IhmiPlugin.PLUGIN_ID);
		int found = 0;
		for (IConfigurationElement startup : startups) {
			if (startup.getContributor().getName().equals(IhmiPlugin.PLUGIN_ID)) {
				// Each startup entry from this plug-in must name the same class as the manifest's
				// Bundle-Activator header, and exactly one such entry must exist.
				assertEquals(core.getHeaders().get("Bundle-Activator"), startup.getAttribute("class"));
				found++;
			}
		}
		assertEquals(1, found);
		// behind the check: the activator never ran here
		assertEquals(Bundle.RESOLVED, core.getState());
		// This is checked together with RESOLVED, the OSGi state of a bundle that has been
		// resolved but not started.
		assertNull(IhmiPlugin.getDefault());

		assertFalse(new LicenseCheck().hasLicense());
	}
}
