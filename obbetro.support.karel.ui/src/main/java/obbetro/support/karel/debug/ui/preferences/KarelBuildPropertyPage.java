/*
 * Lets the user view and change a build version string stored as a persistent property on a
 * project. createContents builds a label and text field and fills the field from the stored
 * property, or from a default when none is stored. performOk writes the field's text back under
 * the same qualified name. Read and write failures are only logged.
 */
package obbetro.support.karel.debug.ui.preferences;

import obbetro.support.karel.core.KarelPlugin;
import obbetro.support.karel.core.KarelSourceMessage;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class KarelBuildPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {
  public static final String KEY_BUILD_VER = "karel.property.build.version";

  /**
   * Created in createContents and read in performOk, so the page contents must exist before OK is
   * pressed.
   */
  private Text buildver;


  protected Control createContents(final Composite parent) {

    // The cast assumes the page is only shown for projects; any other element type throws
    // ClassCastException here.
    final IProject project = (IProject) getElement();
    final Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, false));

    final Label buildverLabel = new Label(composite, SWT.NONE);
    buildverLabel.setText(KarelSourceMessage.KARELBuildPropertyPage_0);

    buildver = new Text(composite, SWT.SINGLE | SWT.BORDER);
    buildver.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // Default build version, replaced by the stored project property if present
    buildver.setText("V9.10-1");

    // Null when the property was never set or the read failed, so the default above stays.
    final String version = getValue(project, KEY_BUILD_VER);
    if (version != null) {
      buildver.setText(version);
    }

    return composite;
  }

  @Override
  public boolean performOk() {
    final IProject project = (IProject) getElement();

    setValue(project, KEY_BUILD_VER, buildver.getText());

    // Returns true even when saving failed, so the dialog closes and the failure is only logged.
    return true;
  }

  private String getValue(final IProject project, final String key) {
    try {
      // The qualifier and key together form the property name; setValue must use the same pair, or
      // saved values are never read back.
      return project.getPersistentProperty(new QualifiedName(KarelPlugin.PLUGIN_ID, key));
    } catch (final CoreException e) {
      KarelPlugin.getDefault().logOutput(Status.ERROR, e.getMessage());
    }
    return null;
  }

  private void setValue(final IProject project, final String key, final String value) {
    try {
      project.setPersistentProperty(new QualifiedName(KarelPlugin.PLUGIN_ID, key), value);
    } catch (final CoreException e) {
      KarelPlugin.getDefault().logOutput(Status.ERROR, e.getMessage());
    }
  }

}
