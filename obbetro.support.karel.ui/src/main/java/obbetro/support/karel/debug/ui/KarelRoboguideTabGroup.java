/*
 * Supplies the launch configuration dialog with three tabs in a fixed order: the Karel main tab
 * first, then the standard environment and common tabs, all installed through setTabs.
 */
package obbetro.support.karel.debug.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class KarelRoboguideTabGroup extends AbstractLaunchConfigurationTabGroup {

	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[3];
		tabs[0] = new LaunchKarelMainTab(mode);
		tabs[1] = new EnvironmentTab();
		tabs[2] = new CommonTab();
		
		setTabs(tabs);
		
	}
}
