/*
 * Default colors and styles of the KAREL editor, so a new workspace already shows the coloring.
 */
package obbetro.support.karel.preferences;

import obbetro.support.karel.ui.KarelUI;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

public class KarelPreferenceInitializer extends AbstractPreferenceInitializer implements PreferenceConst {

	@Override
	public void initializeDefaultPreferences() {
		// Values set here are defaults, not user values: ColorManager gets them through
		// PreferenceConverter.getColor while the user has stored nothing, and Restore Defaults on
		// the color page returns to them.
		IPreferenceStore store = KarelUI.getDefault().getPreferenceStore();
		// The default, string and environment colors get no style default, matching the page rows
		// that pass an empty style key.
		PreferenceConverter.setDefault(store, KAREL_DEFAULT_COLOR, new RGB(0, 0, 0));
		PreferenceConverter.setDefault(store, KAREL_RESERVED_COLOR, new RGB(127, 0, 85));
		// Style keys hold SWT font style bits: SWT.BOLD for reserved words, SWT.ITALIC for
		// comments, and SWT.NORMAL, which is 0 and sets no bit.
		store.setDefault(KAREL_RESERVED_STYLE, SWT.BOLD);
		PreferenceConverter.setDefault(store, KAREL_STRING_COLOR, new RGB(42, 0, 255));
		PreferenceConverter.setDefault(store, KAREL_ENV_COLOR, new RGB(0, 128, 128));
		PreferenceConverter.setDefault(store, KAREL_CONST_ID_COLOR, new RGB(0, 0, 192));
		store.setDefault(KAREL_CONST_ID_STYLE, SWT.NORMAL);
		PreferenceConverter.setDefault(store, KAREL_CONST_IOFILE_COLOR, new RGB(128, 64, 0));
		store.setDefault(KAREL_CONST_IOFILE_STYLE, SWT.NORMAL);
		PreferenceConverter.setDefault(store, KAREL_BUILT_IN_COLOR, new RGB(0, 112, 0));
		store.setDefault(KAREL_BUILT_IN_STYLE, SWT.NORMAL);
		PreferenceConverter.setDefault(store, KAREL_COMMENT_COLOR, new RGB(63, 127, 95));
		store.setDefault(KAREL_COMMENT_STYLE, SWT.ITALIC);
	}
}
