/*
 * The KAREL editor's color page: one row per color key, with bold and italic where the key has a
 * style. Every change goes into the KAREL UI preference store at once, so open editors recolor;
 * OK keeps the changes, Cancel puts the shown values back and Restore Defaults sets the defaults.
 */
package obbetro.support.karel.preferences;

import obbetro.support.common.ui.ObbetroCategoryPage;
import obbetro.support.karel.core.KarelSourceMessage;
import obbetro.support.karel.ui.KarelUI;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class KarelEditorColorPreferencePage extends ObbetroCategoryPage implements PreferenceConst {

	public KarelEditorColorPreferencePage() {
		super(KarelUI.getDefault().getPreferenceStore(), "KAREL Editor");
	}

	@Override
	protected Control createContents(Composite parent) {
		createContentsIndex(parent);
		addItem(KarelSourceMessage.KARELEditorColorPreferencePage_0, KAREL_DEFAULT_COLOR, "");
		addItem(KarelSourceMessage.KARELEditorColorPreferencePage_1, KAREL_RESERVED_COLOR, KAREL_RESERVED_STYLE);
		addItem(KarelSourceMessage.KARELEditorColorPreferencePage_2, KAREL_STRING_COLOR, "");
		addItem(KarelSourceMessage.KARELEditorColorPreferencePage_3, KAREL_ENV_COLOR, "");
		addItem(KarelSourceMessage.KARELEditorColorPreferencePage_4, KAREL_CONST_ID_COLOR, KAREL_CONST_ID_STYLE);
		addItem(KarelSourceMessage.KARELEditorColorPreferencePage_5, KAREL_CONST_IOFILE_COLOR, KAREL_CONST_IOFILE_STYLE);
		addItem(KarelSourceMessage.KARELEditorColorPreferencePage_6, KAREL_BUILT_IN_COLOR, KAREL_BUILT_IN_STYLE);
		addItem(KarelSourceMessage.KARELEditorColorPreferencePage_7, KAREL_COMMENT_COLOR, KAREL_COMMENT_STYLE);
		return super.createContents(parent);
	}

	@Override
	protected void performDefaults() {
		for (SetItem item : items) {
			item.performDefault();
		}
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		for (SetItem item : items) {
			item.performApply();
		}
		return true;
	}

	@Override
	public boolean performCancel() {
		for (SetItem item : items) {
			item.performCancel();
		}
		return true;
	}
}
