/*
 * Shows an iHMI property page whose body is an empty composite with no fields or stored values.
 */
package obbetro.support.ihmi.ui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

public class IhmiPropertyPage extends PropertyPage {

	public IhmiPropertyPage() {
		super();
	}

	protected Control createContents(Composite parent) {

		return new Composite(parent, SWT.NONE);
	}

}
