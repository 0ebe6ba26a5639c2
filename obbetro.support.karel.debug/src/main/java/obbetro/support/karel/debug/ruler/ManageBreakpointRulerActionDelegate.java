/*
 * Ruler action delegate whose createAction hands the Eclipse editor framework a
 * BreakpointRulerAction bound to the editor and its vertical ruler, so ruler clicks add or remove
 * Karel breakpoints through that action.
 */
package obbetro.support.karel.debug.ruler;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

public class ManageBreakpointRulerActionDelegate extends AbstractRulerActionDelegate {

	/*
	 * descriptions Method from class
	 * "AbstractRulerActionDelegate"
	 */
	protected IAction createAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		return new BreakpointRulerAction(editor, rulerInfo);
	}

}
