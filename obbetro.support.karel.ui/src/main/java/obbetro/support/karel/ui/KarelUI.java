/*
 * Activator of the KAREL UI plug-in: its preference store holds the editor colors, and it finds
 * the active errors view on the workbench page, creating the view when the page has none. The
 * view getters may be called from any thread.
 */
package obbetro.support.karel.ui;

import obbetro.support.karel.ui.view.KarelActiveErrorView;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class KarelUI extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "obbetro.support.karel.ui";

	private static KarelUI plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static KarelUI getDefault() {
		return plugin;
	}

	/** The active errors view, found or created on the workbench page. */
	public static KarelActiveErrorView getActErrViewer() {
		final KarelActiveErrorView[] view = new KarelActiveErrorView[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				IWorkbench workbench = PlatformUI.getWorkbench();
				IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
				if (window == null) {
					window = workbench.getWorkbenchWindows()[0];
				}
				IWorkbenchPage page = window.getActivePage();
				IViewPart part = page.findView(KarelActiveErrorView.ID);
				try {
					if (part == null) {
						part = page.showView(KarelActiveErrorView.ID, null, IWorkbenchPage.VIEW_CREATE);
					}
				} catch (PartInitException e) {
					throw new IllegalStateException(e);
				}
				view[0] = (KarelActiveErrorView) part;
			}
		});
		return view[0];
	}
}
