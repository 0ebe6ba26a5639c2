/*
 * Lists the active alarms of the robot controllers being debugged, one row each: number, code,
 * message and controller. refresh shows a new list and clearResource drops the rows of one
 * controller; both run on the UI thread.
 */
package obbetro.support.karel.ui.view;

import obbetro.support.karel.core.KarelSourceMessage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class KarelActiveErrorView extends ViewPart {
	public static final String ID = "obbetro.support.karel.ui.view.ActErrorView";

	private TableViewer viewer;
	private List<KarelActErrData> errors = new ArrayList<KarelActErrData>();

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		addColumn(KarelSourceMessage.KARELActiveErrorView_1, 50, 0);
		addColumn(KarelSourceMessage.KARELActiveErrorView_2, 120, 1);
		addColumn(KarelSourceMessage.KARELActiveErrorView_3, 400, 2);
		addColumn(KarelSourceMessage.KARELActiveErrorView_4, 200, 3);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(errors);
	}

	private void addColumn(String title, int width, final int index) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				KarelActErrData data = (KarelActErrData) element;
				String[] texts = { data.getNo(), data.getCode(), data.getMessage(), data.getResource() };
				return texts[index];
			}
		});
	}

	/** Shows the given alarms in place of the listed ones. */
	public void refresh(List<KarelActErrData> list) {
		errors = new ArrayList<KarelActErrData>(list);
		viewer.setInput(errors);
	}

	/** Drops the alarms of one controller. */
	public void clearResource(String resource) {
		errors.removeIf(data -> resource.equals(data.getResource()));
		viewer.refresh();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
