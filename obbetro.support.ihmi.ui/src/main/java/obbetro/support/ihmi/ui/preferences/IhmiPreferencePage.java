/*
 * Registers the iHMI category page in the Preferences dialog. Its content comes entirely from
 * ObbetroCategoryPage and it keeps no values, so restoring defaults does nothing.
 */
package obbetro.support.ihmi.ui.preferences;

import obbetro.support.common.ui.ObbetroCategoryPage;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Category preference page for iHMI that is contributed to the Preferences
 * dialog.
 */

public class IhmiPreferencePage extends ObbetroCategoryPage implements IWorkbenchPreferencePage {

	public IhmiPreferencePage() {
	}

	public void init(IWorkbench workbench) {

	}

	@Override
	protected Control createContents(Composite parent) {
		return super.createContents(parent);
	}

	@Override
	protected void performDefaults() {

	}

	@Override
	public boolean performOk() {
		// Always accepts, since there is nothing to save.
		return true;
	}
}
