/*
 * Property page whose contents are an empty composite, so it shows no fields and stores nothing on
 * OK.
 */
package obbetro.support.karel.debug.ui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class KarelPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {

	@Override
	protected Control createContents(final Composite parent) {

		return new Composite(parent, SWT.NONE);
	}
}
