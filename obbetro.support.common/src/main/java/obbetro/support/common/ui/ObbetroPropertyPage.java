/*
 * Base property page whose contents are one empty composite with no layout; subclasses override
 * createContents to add their own controls.
 */
package obbetro.support.common.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

/** 
 * プロパティページの基底クラスです。
 */
public class ObbetroPropertyPage extends PropertyPage implements IWorkbenchPropertyPage
{
    protected Control createContents(Composite parent)
    {
        return new Composite(parent, SWT.NONE);
    }
}
