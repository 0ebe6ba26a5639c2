/*
 * What the tests share: projects made through the workspace, the UI event loop run while
 * waiting, dialogs answered by pressing their buttons, and the plug-ins' console.
 */
package obbetro.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import obbetro.support.common.CommonApi;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Workbench {

	public static void setAutoBuilding(boolean on) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		description.setAutoBuilding(on);
		workspace.setDescription(description);
	}

	/** A new project with the natures and files given as path, text, path, text... */
	public static IProject project(String name, String[] natures, String... files) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(natures);
		project.setDescription(description, null);
		for (int i = 0; i < files.length; i += 2) {
			write(project.getFile(files[i]), files[i + 1]);
		}
		return project;
	}

	public static void write(IFile file, String text) throws CoreException {
		IContainer parent = file.getParent();
		if (parent instanceof IFolder && !parent.exists()) {
			((IFolder) parent).create(true, true, null);
		}
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
	}

	/** Runs the UI event loop until the condition holds, failing after the timeout. */
	public static void waitUntil(String what, long millis, BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			if (display == null || !display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	public static org.eclipse.ui.console.MessageConsoleStream consoleStream() {
		return CommonApi.getConsole().newMessageStream();
	}

	public static String console() {
		return CommonApi.getConsole().getDocument().get();
	}

	/** Waits until the console shows the text. */
	public static void consoleShows(String text) {
		waitUntil("console text " + text, 20000, () -> console().contains(text));
	}

	/**
	 * Presses the button with the label on the next dialog with the title, once the dialog is
	 * open; returns at once. The text of the dialog goes into seen[0].
	 */
	public static void answer(String title, String label, String[] seen) {
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			int tries = 300;

			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						Button button = find(shell, label);
						if (button != null) {
							if (seen != null) {
								seen[0] = texts(shell);
							}
							button.notifyListeners(SWT.Selection, null);
							return;
						}
					}
				}
				if (--tries > 0) {
					display.timerExec(100, this);
				}
			}
		});
	}

	static Button find(Control control, String label) {
		return find(control, Button.class, b -> b.getText().replace("&", "").equals(label));
	}

	/** The first control of the type under the control that the test accepts. */
	public static <T extends Control> T find(Control control, Class<T> type, Predicate<T> test) {
		if (type.isInstance(control) && test.test(type.cast(control))) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String texts(Control control) {
		String text = "";
		if (control instanceof org.eclipse.swt.widgets.Label) {
			text = ((org.eclipse.swt.widgets.Label) control).getText() + "\n";
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				text += texts(child);
			}
		}
		return text;
	}
}
