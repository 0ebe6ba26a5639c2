/*
 * Supplies an iHMI build property page whose body is only an empty composite, so it holds no
 * settings to edit or store.
 */
package obbetro.support.ihmi.ui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class IhmiBuildPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {

	protected Control createContents(Composite parent) {

		return new Composite(parent, SWT.NONE);
	}
}
