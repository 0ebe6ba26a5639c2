/*
 * Drives KARELdebug sessions against a RobotController through the Eclipse debug model and UI,
 * checking both what the IDE shows and the KCL command lines the controller logs. Most tests
 * create a project with the KarelDebugTest helpers, upload and launch a configuration, and wait in
 * pausedThread until the thread has paused with its frames built. They then act as a user would
 * (ruler clicks, steps, resume, variable edits, source lookup) and wait for the matching line in
 * robot.log. tearDown runs KarelDebugTest's cleanup and then removes every breakpoint, because the
 * breakpoint manager is shared across the whole workspace. The last test exercises the
 * KarelLineManager singleton's line ID bookkeeping with no controller at all.
 */
package obbetro.tests;

import static obbetro.tests.KarelDebugTest.awaitEvent;
import static obbetro.tests.KarelDebugTest.debugProject;
import static obbetro.tests.KarelDebugTest.launch;
import static obbetro.tests.KarelDebugTest.upload;
import static obbetro.tests.KarelDebugTest.variable;
import static obbetro.tests.Workbench.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obbetro.support.karel.debug.KarelLineManager;
import obbetro.support.karel.debug.kcl.KarelHttpConnection;
import obbetro.support.karel.debug.ruler.KarelLineBreakpoint;
import obbetro.support.karel.debug.thread.KarelDebugTarget;
import obbetro.support.karel.ui.view.KarelActiveErrorView;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** K9 to K13: breakpoints, run control, variable edits, active errors and source lookup. */
public class KarelSessionTest {
	/**
	 * Workspace-wide manager, so a breakpoint added by one test stays registered until tearDown
	 * removes it.
	 */
	final IBreakpointManager breakpoints = DebugPlugin.getDefault().getBreakpointManager();

	@AfterEach
	public void tearDown() throws Exception {
		// Reuses KarelDebugTest's cleanup on a fresh instance; the breakpoints go after it, and
		// the true argument also deletes their markers.
		new KarelDebugTest().tearDown();
		breakpoints.removeBreakpoints(breakpoints.getBreakpoints(), true);
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Double-clicks the editor's vertical ruler beside the line, as the user does. */
	static void doubleClickRuler(ITextEditor editor, int line) {
		IVerticalRulerInfo ruler = editor.getAdapter(IVerticalRulerInfo.class);
		// The ruler's first child control is taken as the column that reacts to clicks, and the
		// events are sent to it rather than to the ruler composite.
		Control column = ((Composite) ruler.getControl()).getChildren()[0];
		Event click = new Event();
		click.button = 1;
		click.x = 2;
		click.y = ((ITextViewer) editor.getAdapter(ITextOperationTarget.class)).getTextWidget().getLinePixel(line - 1) + 3;
		click.count = 1;
		// A full press and release with count 1 comes before the double-click event with count 2,
		// the order in which SWT reports a real double click.
		column.notifyListeners(SWT.MouseDown, click);
		column.notifyListeners(SWT.MouseUp, click);
		click.count = 2;
		column.notifyListeners(SWT.MouseDoubleClick, click);
	}

	static int[] markerLines(IProject project) throws Exception {
		// Sorted lines of every KARELbreakpoint marker in the project, with -1 for a marker that
		// has no line attribute; the tests read index 0 as the lowest line and the length as the
		// breakpoint count.
		return java.util.Arrays.stream(project.findMarkers(KarelLineBreakpoint.BREAK_POINT_MARKER, true, IResource.DEPTH_INFINITE))
				.mapToInt(m -> m.getAttribute(IMarker.LINE_NUMBER, -1)).sorted().toArray();
	}

	/**
	 * Waits for the SUSPEND event after the CHANGE that the thread fires once a pause has built its
	 * frames; a SUSPEND event alone also comes while the program still runs to its breakpoint.
	 */
	static IThread pausedThread(KarelDebugTarget target) throws Exception {
		// Only the target's first thread is watched.
		IThread thread = target.getThreads()[0];
		awaitEvent(thread, DebugEvent.CHANGE);
		Workbench.waitUntil("the pause", 5000, () -> {
			synchronized (KarelDebugTest.events) {
				// dropWhile skips every event before the first CHANGE from any source, so only a
				// SUSPEND from this thread logged after it counts; the shared list is locked
				// because debug events are added from other threads.
				return KarelDebugTest.events.stream().dropWhile(e -> e.getKind() != DebugEvent.CHANGE)
						.anyMatch(e -> e.getSource() == thread && e.getKind() == DebugEvent.SUSPEND);
			}
		});
		return thread;
	}

	@Test
	public void rulerBreakpointsReachTheControllerAndFollowTheirState() throws Exception {
		IProject project = debugProject("k9");
		try (RobotController robot = new RobotController()) {
			ILaunchConfiguration configuration = robot.configuration("k9", "dbg.kl", "dbg_main", false);
			upload(configuration);
			ITextEditor editor = (ITextEditor) IDE.openEditor(page(), project.getFile("src/dbg.kl"));
			// The breakpoint is set before the launch, so the session must send it to the
			// controller when it starts.
			doubleClickRuler(editor, 26);
			assertEquals(26, markerLines(project)[0]);

			KarelDebugTarget target = launch(configuration);
			IThread thread = pausedThread(target);
			assertEquals(26, thread.getTopStackFrame().getLineNumber());
			// The controller knows breakpoints only by the line ID the manager assigned, so the
			// expected KCL line is built from that ID.
			String id = KarelLineManager.getInstance().getLineIdFromEclipseLine("dbg.kl", "26");
			robot.awaitLine("KCL set break program dbg_main " + id + " 26 PAUSE");

			editor = (ITextEditor) page().getActiveEditor();
			doubleClickRuler(editor, 28);
			assertEquals(2, markerLines(project).length);
			String second = KarelLineManager.getInstance().getLineIdFromEclipseLine("dbg.kl", "28");
			robot.awaitLine("KCL set break program dbg_main " + second + " 28 PAUSE");
			// Log offset taken after the second breakpoint was set, so the clear check below only
			// sees output from the removal onward.
			int removed = robot.log.length();
			doubleClickRuler(editor, 28);
			assertEquals(1, markerLines(project).length);

			IBreakpoint breakpoint = breakpoints.getBreakpoints()[0];
			breakpoint.setEnabled(false);
			Workbench.waitUntil("disable", 5000, () -> robot.log.indexOf("KCL disable break program dbg_main " + id) >= 0);
			// exactly one clear, with the line ID
			String[] clears = robot.log.substring(removed).split("KCL clear break program dbg_main ");
			// Splitting on the clear prefix yields exactly two parts when one clear was sent: the
			// text before it and the text after it.
			assertEquals(2, clears.length, robot.log.substring(removed));
			// The text after the prefix must begin with the ID and a newline, so a longer ID that
			// merely starts with the same digits does not pass.
			assertTrue(clears[1].startsWith(second + "\n"));
			breakpoint.setEnabled(true);
			Workbench.waitUntil("enable", 5000, () -> robot.log.indexOf("KCL enable break program dbg_main " + id) >= 0);
			target.terminate();
		}
	}

	@Test
	public void suspendResumeStepOverAndTerminateDriveTheProgram() throws Exception {
		IProject project = debugProject("k10");
		try (RobotController robot = new RobotController()) {
			ILaunchConfiguration configuration = robot.configuration("k10", "dbg.kl", "dbg_main", true);
			upload(configuration);
			KarelDebugTarget target = launch(configuration);
			IThread thread = pausedThread(target);
			assertTrue(thread.isSuspended() && thread.canStepOver());
			assertEquals(26, thread.getTopStackFrame().getLineNumber());

			thread.stepOver();
			awaitEvent(thread, DebugEvent.SUSPEND);
			// The SUSPEND can arrive before the frames are rebuilt, so the frame line is polled
			// until it reads 27.
			Workbench.waitUntil("the step", 5000, () -> frameLine(thread) == 27);

			target.setFirstStep(false);
			IDE.openEditor(page(), project.getFile("src/dbg.kl"));
			// Log offset taken before the resume, so the wait below only matches a show-task
			// command sent after it.
			int resumed = robot.log.length();
			thread.resume();
			assertFalse(thread.isSuspended());
			Workbench.waitUntil("the delay", 10000, () -> robot.log.indexOf("KCL show task dbg_main", resumed) >= 0);
			thread.suspend();
			assertTrue(thread.isSuspended());
			// Where the suspend lands depends on timing, so only a lower bound is checked.
			assertTrue(frameLine(thread) >= 28);

			thread.terminate();
			// Terminating the thread must also end the target and send the controller a forced
			// abort.
			assertTrue(target.isTerminated() && thread.isTerminated());
			robot.awaitLine("KCL abort dbg_main force");
		}
	}

	/**
	 * Reads the line of the last frame in the array; any failure, including an empty array while
	 * the thread runs, returns -1, so the polling waits keep going instead of throwing.
	 */
	static int frameLine(IThread thread) {
		try {
			IStackFrame[] frames = thread.getStackFrames();
			return frames[frames.length - 1].getLineNumber();
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void variablesEditedInTheViewAreSetAndReadBack() throws Exception {
		IProject project = debugProject("k11");
		try (RobotController robot = new RobotController()) {
			ILaunchConfiguration configuration = robot.configuration("k11", "dbg.kl", "dbg_main", false);
			upload(configuration);
			ITextEditor editor = (ITextEditor) IDE.openEditor(page(), project.getFile("src/dbg.kl"));
			doubleClickRuler(editor, 22);
			KarelDebugTarget target = launch(configuration);
			IThread thread = pausedThread(target);
			IStackFrame[] frames = thread.getStackFrames();
			// Frame 0 is the routine at the breakpoint; frame 1 is its caller, whose variables
			// hold the program globals edited below.
			assertEquals("Routine::BUMP[line:22]", frames[0].getName());

			IVariable[] locals = frames[0].getVariables();
			assertEquals("GlobalVariables", locals[0].getName());
			variable(locals, "TOTAL").setValue("40");
			assertEquals("40", variable(locals, "TOTAL").getValue().getValueString());
			// A local edit is sent with the routine and task names, while the global edits below
			// use the bracketed program prefix.
			robot.awaitLine("KCL set local var TOTAL IN BUMP FROM dbg_main dbg_main =40");

			IVariable[] globals = frames[1].getVariables();
			variable(globals, "NAME").setValue("new name");
			assertEquals("new name", variable(globals, "NAME").getValue().getValueString());
			robot.awaitLine("KCL set var [dbg_main]NAME='new name'");
			IVariable[] grid = variable(globals, "GRID").getValue().getVariables();
			// grid[1] is the second row and its first element is that row's first cell;
			// KARELindices start at 1, so the command names GRID[2,1].
			IVariable cell = grid[1].getValue().getVariables()[0];
			cell.setValue("2.5");
			// The REAL reads back with three decimals, in the same format the controller shows.
			assertEquals("2.500", cell.getValue().getValueString());
			robot.awaitLine("KCL set var [dbg_main]GRID[2,1]=2.5");
			IVariable field = variable(variable(globals, "PAIRS").getValue().getVariables()[1].getValue().getVariables(), "B");
			field.setValue("tag");
			robot.awaitLine("KCL set var [dbg_main]PAIRS[2].B='tag'");
			IVariable[] axes = variable(globals, "AXES").getValue().getVariables();
			// The view names the axis with its unit, while the command sent uses the bare field
			// name J2.
			variable(axes, "J2(deg)").setValue("45");
			assertEquals("45.000", variable(axes, "J2(deg)").getValue().getValueString());
			robot.awaitLine("KCL set var [dbg_main]AXES.J2=45");

			String[] error = new String[1];
			// A rejected value shows up only in an error dialog, so the dialog's reply is arranged
			// before the edit and its text is captured in error[0].
			answer("Error", "OK", error);
			variable(globals, "COUNT").setValue("many");
			assertTrue(error[0].contains("'many' is not a value of type INTEGER"));
			target.terminate();
		}
	}

	@Test
	public void activeAlarmsAreListedOnAPauseAndClearedOnTerminate() throws Exception {
		debugProject("k12");
		try (RobotController robot = new RobotController()) {
			ILaunchConfiguration configuration = robot.configuration("k12", "dbg.kl", "dbg_main", false);
			upload(configuration);
			KarelDebugTarget target = launch(configuration);
			// The alarm table is found by its shape: four columns with Code as the second.
			Table table = Workbench.find(page().getWorkbenchWindow().getShell(), Table.class,
					t -> t.getColumnCount() == 4 && t.getColumn(1).getText().equals("Code"));
			// The pause at POST_ERR fills the list; bringing the view forward afterwards needs
			// KarelPlugin.getDefault(), which stays null behind the license check.
			Workbench.waitUntil("the alarm", 15000, () -> table.getItemCount() == 1);
			assertEquals("USER-12", table.getItem(0).getText(1));
			assertEquals("gripper open", table.getItem(0).getText(2));
			// The resource column holds the URL of the controller that raised the alarm.
			assertEquals("http://localhost:" + robot.kclPort, table.getItem(0).getText(3));
			assertTrue(page().findView(KarelActiveErrorView.ID) != null);

			target.terminate();
			// Checked with no wait, so the list must already be empty when terminate returns.
			assertEquals(0, table.getItemCount());
		}
	}

	@Test
	public void stackFramesOpenTheirSourceAtTheirLine() throws Exception {
		IProject project = debugProject("k13");
		try (RobotController robot = new RobotController()) {
			ILaunchConfiguration configuration = robot.configuration("k13", "dbg.kl", "dbg_main", false);
			upload(configuration);
			ITextEditor editor = (ITextEditor) IDE.openEditor(page(), project.getFile("src/dbg_util.kl"));
			// The breakpoint sits in the utility file; all editors are then closed, so the source
			// lookup below has to open each file itself.
			doubleClickRuler(editor, 6);
			page().closeAllEditors(false);
			KarelDebugTarget target = launch(configuration);
			IThread thread = pausedThread(target);
			IStackFrame[] frames = thread.getStackFrames();
			assertEquals("Routine::TWICE[line:6]", frames[0].getName());

			for (Object[] expected : new Object[][] { { frames[0], "dbg_util.kl", 6 }, { frames[1], "dbg.kl", 28 } }) {
				DebugUITools.displaySource(DebugUITools.lookupSource(expected[0], target.getLaunch().getSourceLocator()), page());
				ITextEditor shown = (ITextEditor) page().getActiveEditor();
				assertEquals(expected[1], shown.getEditorInput().getName());
				ITextSelection selection = (ITextSelection) shown.getSelectionProvider().getSelection();
				// The selection's start line is 0-based, hence the minus one.
				assertEquals((int) expected[2] - 1, selection.getStartLine());
				assertEquals("obbetro.support.karel.editor.KARELEditor", shown.getSite().getId());
			}
			target.terminate();
		}
	}

	@Test
	public void controllerErrorsToRunPauseAndShowTaskAreReported() throws Exception {
		debugProject("kerr");
		try (RobotController robot = new RobotController()) {
			ILaunchConfiguration configuration = robot.configuration("kerr", "dbg.kl", "dbg_main", true);
			upload(configuration);
			// A separate HTTP connection writes controller variables that make chosen commands
			// fail during the session.
			KarelHttpConnection http = new KarelHttpConnection(configuration);
			String[] dialog = new String[1];

			KarelDebugTarget target = launch(configuration);
			IThread thread = pausedThread(target);
			// With 'RUN' in [HTTPKCL]CMDS[1], the assertions below expect the next RUN to fail.
			http.requestKclCommand("set%20var", "[HTTPKCL]CMDS[1]='RUN'");
			answer("Error", "OK", dialog);
			thread.stepOver();
			assertTrue(dialog[0].contains("The command RUN failed"));
			// A failed RUN must leave the thread suspended and the session alive.
			assertTrue(thread.isSuspended() && !target.isTerminated());

			answer("Error", "OK", dialog);
			thread.suspend();
			assertTrue(dialog[0].contains("The command PAUSE failed: ^ ERROR\nThe task is not running"));
			// A failed PAUSE, by contrast, ends the session.
			assertTrue(target.isTerminated());

			// Clearing the entry restores normal replies before the relaunch.
			http.requestKclCommand("set%20var", "[HTTPKCL]CMDS[1]=''");
			target = launch(configuration);
			thread = pausedThread(target);
			http.requestKclCommand("set%20var", "[HTTPKCL]CMDS[1]='SHOW'");
			answer("Error", "OK", dialog);
			thread.stepOver();
			// The SHOW TASK error comes in asynchronously after the step, so the dialog text is
			// polled.
			Workbench.waitUntil("the show task error", 10000, () -> dialog[0] != null && dialog[0].contains("SHOW TASK"));
			Workbench.waitUntil("the end", 5000, target::isTerminated);

			// a step that cannot reach the controller leaves the thread paused
			http.requestKclCommand("set%20var", "[HTTPKCL]CMDS[1]=''");
			target = launch(configuration);
			thread = pausedThread(target);
			// Closing the controller makes the step's request fail.
			robot.close();
			// behind the license check the logging of the error fails (KarelPlugin.getDefault() is null)
			assertThrows(NullPointerException.class, thread::stepOver);
			assertTrue(thread.isSuspended() && thread.canStepOver());
		}
	}

	@Test
	public void lineIdsAreTheSmallestFreeAndFreedOnRemoval() {
		KarelLineManager lines = KarelLineManager.getInstance();
		// checkLineID only proposes a free ID; the ID is taken once setLineNumber records it, so
		// the second call returns a different one.
		String first = lines.checkLineID();
		lines.setLineNumber("ids.kl", first, "3", "3");
		String second = lines.checkLineID();
		assertNotEquals(first, second);
		lines.setLineNumber("ids.kl", second, "9", "9");
		assertEquals(second, lines.getLineIdFromEclipseLine("ids.kl", "9"));
		// An unknown file gives an empty string, not null.
		assertEquals("", lines.getLineIdFromEclipseLine("other.kl", "9"));
		assertTrue(lines.checkBreakExist("ids.kl", "3"));

		lines.deleteLineNumber(first);
		assertFalse(lines.checkBreakExist("ids.kl", "3"));
		// The freed ID is the smallest free one again, so it is proposed again.
		assertEquals(first, lines.checkLineID());
		// The second ID is released too, so the singleton keeps no entry from this test.
		lines.deleteLineNumber(second);
	}
}
