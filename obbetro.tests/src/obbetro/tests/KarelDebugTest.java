/*
 * Exercises KAREL launching: the launch dialog's main tab saving and restoring its fields, and
 * debug launches against RobotController, whose root folder shows the files a launch stores under
 * md: and rd:. A debug launch is made twice: the first only uploads the built programs and ends
 * after a dialog. The second starts a session that pauses in the main program, opens its source
 * and lists its frames and variables. Debug events can be gathered by a static listener into a
 * shared list; tearDown removes that listener, terminates any launch still running and closes
 * editors, so the next test starts idle.
 */
package obbetro.tests;

import static obbetro.tests.Workbench.answer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obbetro.support.karel.debug.thread.KarelDebugTarget;
import obbetro.support.karel.debug.ui.KarelRoboguideTabGroup;
import obbetro.support.karel.debug.ui.LaunchKarelMainTab;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** K7 and K8: the KAREL launch configuration and the debug launch against the controller stand-in. */
public class KarelDebugTest {
	/**
	 * Declares one variable of each kind the debugger must show: a scalar, a string, one- and
	 * two-dimensional arrays, POSITION, JOINTPOS, a structure and an array of structures. It also
	 * has a routine imported from dbg_util and a local one. Counting PROGRAM as the first source
	 * line, the 26th is name = 'robot', where the session is expected to pause.
	 */
	static final String MAIN = String.join("\n", "PROGRAM dbg_main -- debugged", "TYPE", "  pair_t = STRUCTURE",
			"    a : INTEGER", "    b : STRING[8]", "  ENDSTRUCTURE", "VAR", "  count : INTEGER", "  name : STRING[12]",
			"  list : ARRAY[3] OF INTEGER", "  grid : ARRAY[2,2] OF REAL", "  pose : POSITION", "  axes : JOINTPOS",
			"  pair : pair_t", "  pairs : ARRAY[2] OF pair_t", "ROUTINE twice(n : INTEGER) FROM dbg_util",
			"ROUTINE bump(amount : INTEGER)", "VAR", "  total : INTEGER", "BEGIN", "  total = count + amount",
			"  count = total", "END bump", "BEGIN", "  count = 1", "  name = 'robot'", "  bump(2)", "  twice(3)",
			"  DELAY 3000", "  POST_ERR(12, 'gripper open', 0, 2)", "  name = 'done'", "END dbg_main", "");
	/**
	 * Defines twice, the routine that MAIN imports FROM dbg_util, so dbg_util.pc must be uploaded
	 * too.
	 */
	static final String UTIL = String.join("\n", "PROGRAM dbg_util", "ROUTINE twice(n : INTEGER)", "VAR",
			"  doubled : INTEGER", "BEGIN", "  doubled = n * 2", "END twice", "BEGIN", "END dbg_util", "");

	/** The debug events fired since the test began. */
	static final List<DebugEvent> events = new ArrayList<>();
	/**
	 * The list is filled on the debug event thread and read by the polling in awaitEvent, so every
	 * access synchronizes on it; keeping the listener in one field lets tearDown remove the same
	 * instance that awaitEvent added.
	 */
	static final IDebugEventSetListener listener = set -> {
		synchronized (events) {
			events.addAll(Arrays.asList(set));
		}
	};

	@AfterEach
	public void tearDown() throws Exception {
		DebugPlugin.getDefault().removeDebugEventListener(listener);
		// Tests may end with or without terminating their own launches, so any launch still
		// running is terminated here.
		for (org.eclipse.debug.core.ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			if (!launch.isTerminated()) {
				launch.terminate();
			}
		}
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
	}

	/**
	 * Builds at once with auto-building off, so the .pc and .rs files exist before any launch.
	 */
	static IProject debugProject(String name) throws Exception {
		Workbench.setAutoBuilding(false);
		IProject project = Workbench.project(name, new String[] { KarelBuildTest.KAREL_NATURE }, "src/dbg.kl", MAIN,
				"src/dbg_util.kl", UTIL);
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		return project;
	}

	static KarelDebugTarget launch(ILaunchConfiguration configuration) throws Exception {
		// The debug target is returned even when the launch ends at once, so callers can check
		// isTerminated.
		return (KarelDebugTarget) configuration.launch(ILaunchManager.DEBUG_MODE, null).getDebugTarget();
	}

	/** Launches once to upload the programs, answering the upload dialog. */
	static void upload(ILaunchConfiguration configuration) throws Exception {
		// Set up before launching, since the upload dialog opens during the launch; seen[0] then
		// holds its message.
		String[] seen = new String[1];
		answer("PROGRAM UPLOAD", "OK", seen);
		assertTrue(launch(configuration).isTerminated());
		assertTrue(seen[0].contains("Launch the debugger again"));
	}

	/** Waits until the thread fires the event of the kind, from now on. */
	static void awaitEvent(Object source, int kind) {
		// The list is cleared before the listener is registered, so only events from now on count.
		// Polling lasts up to 30 s for an event whose source is the very object given, compared by
		// identity.
		synchronized (events) {
			events.clear();
		}
		DebugPlugin.getDefault().addDebugEventListener(listener);
		Workbench.waitUntil("debug event " + kind, 30000, () -> {
			synchronized (events) {
				return events.stream().anyMatch(e -> e.getSource() == source && e.getKind() == kind);
			}
		});
	}

	static String[] names(IVariable[] variables) throws Exception {
		// Keeps the given order, so assertArrayEquals also checks the order in which the debugger
		// lists variables.
		String[] names = new String[variables.length];
		for (int i = 0; i < variables.length; i++) {
			names[i] = variables[i].getName();
		}
		return names;
	}

	static IVariable variable(IVariable[] variables, String name) throws Exception {
		// Returns the first variable with exactly this name, case-sensitive; the error lists the
		// names that are present.
		for (IVariable variable : variables) {
			if (variable.getName().equals(name)) {
				return variable;
			}
		}
		throw new AssertionError("no variable " + name + " in " + Arrays.toString(names(variables)));
	}

	@Test
	public void mainTabSavesAndRestoresEveryFieldAndReadsTheProgramName() throws Exception {
		debugProject("k7");
		KarelRoboguideTabGroup group = new KarelRoboguideTabGroup();
		group.createTabs(null, ILaunchManager.DEBUG_MODE);
		// The main tab is the group's first tab.
		LaunchKarelMainTab tab = (LaunchKarelMainTab) group.getTabs()[0];
		Shell shell = new Shell(Display.getCurrent());
		tab.createControl(shell);
		// A working copy of the KAREL launch type in no container, saved only by doSave below.
		ILaunchConfigurationWorkingCopy copy = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("obbetro.support.karel.debug.launchType").newInstance(null, "k7");
		tab.initializeFrom(copy);
		List<Text> texts = new ArrayList<>();
		// add always returns true, so the predicate is always false and find visits every Text,
		// collecting them in order; as the checks below show, index 3 is the host, 5 the FTP port
		// and 7 the password.
		Workbench.find(shell, Text.class, t -> !texts.add(t));
		// The defaults are host localhost and FTP port 21.
		assertEquals("localhost", texts.get(3).getText());
		assertEquals("21", texts.get(5).getText());
		// The project is named before the main file is browsed.
		texts.get(0).setText("k7");

		// the main file's browse button reads the program name from the chosen file
		chooseInTree("Main File", "src", "dbg.kl");
		// chooseInTree was armed first because this press opens a dialog that blocks until closed.
		// Of the two Browse buttons, the one for the main file is the one not beside the project
		// field.
		Workbench.find(shell, Button.class, b -> b.getText().equals("Browse...") && b.getParent() != texts.get(0).getParent())
				.notifyListeners(SWT.Selection, null);
		assertEquals("dbg.kl", texts.get(1).getText());
		// The program name is read from the PROGRAM line of dbg.kl.
		assertEquals("dbg_main", texts.get(2).getText());

		// The project value has spaces around it, and it is saved as k7.
		String[] values = { " k7 ", "dbg.kl", "dbg_main", "10.0.0.5", "60008", "2121", "robot", "secret" };
		for (int i = 0; i < values.length; i++) {
			texts.get(i).setText(values[i]);
		}
		// The first check box found is the first-step option, stored as the string true.
		Button firstStep = Workbench.find(shell, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0);
		firstStep.setSelection(true);
		// performApply copies the fields into the working copy; doSave writes it and returns the
		// saved configuration.
		tab.performApply(copy);
		ILaunchConfiguration saved = copy.doSave();
		assertEquals("k7", saved.getAttribute(LaunchKarelMainTab.ATTR_PROJECT, ""));
		assertEquals("true", saved.getAttribute(LaunchKarelMainTab.ATTR_FIRST_STEP, ""));
		assertEquals("2121", saved.getAttribute(LaunchKarelMainTab.ATTR_FTP_PORT, ""));
		// the password is masked and kept in the secure storage, not in the configuration
		assertTrue((texts.get(7).getStyle() & SWT.PASSWORD) != 0);
		// The default comes back, so the attribute is absent from the configuration.
		assertEquals("none", saved.getAttribute(LaunchKarelMainTab.ATTR_FTP_PASS, "none"));
		shell.dispose();

		shell = new Shell(Display.getCurrent());
		tab = new LaunchKarelMainTab(ILaunchManager.DEBUG_MODE);
		tab.createControl(shell);
		// A fresh tab restores all eight fields, the password included, and the check box from the
		// saved configuration.
		tab.initializeFrom(saved);
		List<String> restored = new ArrayList<>();
		Workbench.find(shell, Text.class, t -> !restored.add(t.getText()));
		assertEquals(Arrays.asList("k7", "dbg.kl", "dbg_main", "10.0.0.5", "60008", "2121", "robot", "secret"), restored);
		assertTrue(Workbench.find(shell, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0).getSelection());
		shell.dispose();
	}

	/** Selects folder/file in the tree of the next dialog with the title, then presses OK. */
	static void chooseInTree(String title, String folder, String file) {
		Display display = Display.getCurrent();
		// Runs on the display thread every 200 ms through timerExec, since the dialog opened next
		// blocks the caller. Once a visible shell with the title and a tree is found, it expands
		// the folder, selects the file and presses OK; otherwise it reschedules itself.
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					Tree tree = shell.isVisible() && title.equals(shell.getText()) ? Workbench.find(shell, Tree.class, t -> true) : null;
					if (tree != null) {
						for (TreeItem item : tree.getItems()) {
							if (item.getText().equals(folder)) {
								Event expand = new Event();
								expand.item = item;
								// The Expand event lets the tree's viewer create the folder's
								// child items that getItems then returns; setExpanded itself sends
								// no event.
								tree.notifyListeners(SWT.Expand, expand);
								item.setExpanded(true);
								for (TreeItem child : item.getItems()) {
									if (child.getText().equals(file)) {
										tree.setSelection(child);
										Event select = new Event();
										select.item = child;
										// setSelection sends no event, so the selection is
										// notified by hand.
										tree.notifyListeners(SWT.Selection, select);
									}
								}
							}
						}
						// OK is pressed whether or not the file was found.
						Workbench.find(shell, "OK").notifyListeners(SWT.Selection, null);
						return;
					}
				}
				// Not found yet, so it tries again in 200 ms and keeps polling for as long as no
				// such dialog appears.
				display.timerExec(200, this);
			}
		});
	}

	@Test
	public void debugLaunchUploadsFirstThenRunsAndShowsFramesWithVariables() throws Exception {
		debugProject("k8");
		try (RobotController robot = new RobotController()) {
			ILaunchConfiguration configuration = robot.configuration("k8", "dbg.kl", "dbg_main", true);
			upload(configuration);
			// The upload put both programs' .pc files in md: under the controller's root; after
			// the second launch the .rs appears in rd:.
			assertTrue(Files.exists(robot.root.resolve("md:").resolve("dbg_main.pc")));
			assertTrue(Files.exists(robot.root.resolve("md:").resolve("dbg_util.pc")));

			KarelDebugTarget target = launch(configuration);
			IThread thread = KarelSessionTest.pausedThread(target);

			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			assertEquals("dbg.kl", page.getActiveEditor().getEditorInput().getName());
			assertTrue(page.findView(KarelDebugTarget.DEBUG_VIEW_ID) != null);
			assertTrue(Files.exists(robot.root.resolve("rd:").resolve("dbg_main.rs")));
			// The controller receives a KCL command that empties [HTTPKCL]CMDS[1].
			robot.awaitLine("KCL set var [HTTPKCL]CMDS[1]=''");

			IStackFrame[] frames = thread.getStackFrames();
			assertEquals(1, frames.length);
			assertEquals("dbg_main[line:26]", frames[0].getName());
			assertEquals(26, frames[0].getLineNumber());
			IVariable[] variables = frames[0].getVariables();
			// Globals appear in declaration order and upper-cased; total, local to bump, is not in
			// this frame.
			assertArrayEquals(new String[] { "COUNT", "NAME", "LIST", "GRID", "POSE", "AXES", "PAIR", "PAIRS" }, names(variables));
			assertEquals("1", variable(variables, "COUNT").getValue().getValueString());
			// NAME is still empty because its assignment is the line the program is paused on.
			assertEquals("", variable(variables, "NAME").getValue().getValueString());
			IVariable[] grid = variable(variables, "GRID").getValue().getVariables();
			// GRID is ARRAY[2,2], so its second row, grid[1], has elements [1] and [2].
			assertArrayEquals(new String[] { "[1]", "[2]" }, names(grid[1].getValue().getVariables()));
			// A POSITION splits into X, Y, Z, W, P, R and a Config string; a JOINTPOS splits into
			// Group and six joint angles.
			assertArrayEquals(new String[] { "X", "Y", "Z", "W", "P", "R", "Config" },
					names(variable(variables, "POSE").getValue().getVariables()));
			assertEquals("N U T, 0, 0, 0", variable(variable(variables, "POSE").getValue().getVariables(), "Config")
					.getValue().getValueString());
			assertArrayEquals(new String[] { "Group", "J1(deg)", "J2(deg)", "J3(deg)", "J4(deg)", "J5(deg)", "J6(deg)" },
					names(variable(variables, "AXES").getValue().getVariables()));
			assertArrayEquals(new String[] { "A", "B" }, names(variable(variables, "PAIR").getValue().getVariables()));
			IVariable[] pairs = variable(variables, "PAIRS").getValue().getVariables();
			// Each element of an array of structures shows that structure's fields.
			assertArrayEquals(new String[] { "A", "B" }, names(pairs[1].getValue().getVariables()));

			target.terminate();
			// Terminating the target ends its thread as well.
			assertTrue(thread.isTerminated());
		}
	}

	@Test
	public void launchEndsWhenTheControllerOrTheMainFilesAreMissing() throws Exception {
		debugProject("k8err");
		String[] seen = new String[1];
		// The instance initializer closes the controller at once, so the configuration names a
		// controller that no longer answers.
		ILaunchConfiguration nowhere = new RobotController() {
			{
				close();
			}
		}.configuration("k8err", "dbg.kl", "dbg_main", false);
		// Set up again before each failing launch, since each launch shows its own Error dialog
		// whose message lands in seen[0].
		answer("Error", "OK", seen);
		assertTrue(launch(nowhere).isTerminated());
		assertTrue(seen[0].contains("does not answer"));

		try (RobotController robot = new RobotController()) {
			answer("Error", "OK", seen);
			// gone.kl is not in the project.
			assertTrue(launch(robot.configuration("k8err", "gone.kl", "gone", false)).isTerminated());
			assertTrue(seen[0].contains("The main file gone.kl does not exist."));

			answer("Error", "OK", seen);
			// dbg.kl exists, but no program is named other, so no other.pc was uploaded.
			assertTrue(launch(robot.configuration("k8err", "dbg.kl", "other", false)).isTerminated());
			assertTrue(seen[0].contains("other.pc was not found"));
		}
	}
}
