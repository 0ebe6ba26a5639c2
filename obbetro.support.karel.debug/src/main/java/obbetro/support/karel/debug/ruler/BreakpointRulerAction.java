/*
 * Toggles breakpoints from the Karel editor's vertical ruler and keeps the controller's
 * breakpoints in step with Eclipse. update records the markers on the clicked line, and run then
 * either removes all of them or adds one, so update must run first for run to act on the right
 * line. Adding and removing send KCL set/clear commands over the KarelHttpConnection registered
 * for the file's program, and KarelLineManager maps each Eclipse line to a line ID and an actual
 * line. setBreakPoint rebuilds the whole set on the controller for a launch configuration.
 */
package obbetro.support.karel.debug.ruler;

import obbetro.support.karel.debug.KarelHttpManager;
import obbetro.support.karel.debug.KarelLineManager;
import obbetro.support.karel.debug.kcl.KarelHttpConnection;
import obbetro.support.karel.debug.kcl.KclCommand;
import obbetro.support.karel.debug.ui.KarelDebugUI;
import obbetro.support.karel.debug.ui.LaunchKarelMainTab;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Breakpoint setting control class.
 *
 */
public class BreakpointRulerAction extends AbstractBreakpointRulerAction implements KclCommand {
	/**
	 * Markers found on the last clicked ruler line by update; run reads this list.
	 */
	private List<IMarker> markers = new ArrayList<IMarker>();
	private String addLabel;
	private String removeLabel;
	/**
	 * Reassigned from KarelHttpManager in each method before use, so it reflects the last program
	 * touched rather than one fixed connection.
	 */
	private KarelHttpConnection http;
	private List<String> brkfilelist =  new ArrayList<String>();
	/**
	 * Shared singleton that maps a source file name and path to its declared program name; until
	 * KarelProgramFileManager.createProgFileList has filled it, lookups return null.
	 */
	KarelProgramFileManager prgFileManager= KarelProgramFileManager.getInstance();

	/**
	 *
	 * @param editor
	 * @param ruler
	 */
	public BreakpointRulerAction(ITextEditor editor, IVerticalRulerInfo ruler) {
		super();
		setInfo(ruler);
		setTextEditor(editor);
		setText("Breakpoint &Properties...");
		addLabel = "Add Breakpoint";
		removeLabel = "Remove Breakpoint";
	}

	/**
	 * setting break point.
	 * @param config
	 * @param outcons
	 */
	public void setBreakPoint(ILaunchConfiguration config,MessageConsoleStream outcons) {
		brkfilelist.clear();

		try {
			String consoleMessage = "breakpoint setting.";
			// get line manager instance
			KarelLineManager lineInstance = KarelLineManager.getInstance();

			// get http manager instance
			KarelHttpManager httpInstance = KarelHttpManager.getInstance();

			// Sets up the connection from the configuration, whereas the ruler paths look up an
			// existing one by program name.
			http = httpInstance.setHttpInstance(config);

			String programName = config.getAttribute(LaunchKarelMainTab.ATTR_TARGET_PROGRAM, "");

			// Breakpoint batch delete.
			String[] clearParams = { programName, "all" };
			// Clearing all breakpoints of the target program first lets the loop below recreate
			// exactly the set Eclipse holds.
			http.requestKclCommand(KclCommand.KCL_CLEAR_BRK, clearParams);

			// get breakpoint
			IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
			// Every breakpoint in the workspace is visited, not just Karel ones; those whose file
			// has no known program are skipped by the null check below.
			IBreakpoint[] breakpoints = breakpointManager.getBreakpoints();

			// eclipse line number
			Object lineNumber;
			String actualLine = "";
			String fileName = "";

			for (int i = 0; i < breakpoints.length; i++) {
				IMarker marker = breakpoints[i].getMarker();

				fileName = marker.getResource().getName();

				// breakpoint setting
				String[] msgparams = { "", "", "", "PAUSE" };

				// Overwrites programName for each breakpoint so it is sent to the program declared
				// in its own file; getProgName returns null when no scanned file matches both name
				// and path.
				programName = prgFileManager.getProgName(fileName, marker.getResource().getLocation().toString());

	            if (null != programName) {
					// Prints "breakpoint setting." for the first breakpoint and a single "." for
					// each later one, forming a progress line that the println after the loop
					// ends.
					outcons.print(consoleMessage);

		            if (!consoleMessage.equals(".")) {
		                consoleMessage = ".";
		            }

	                msgparams[0] = programName;

					// The file is resolved as the ATTR_PROJECT attribute + SRC_FOLDER + file name.
					IFile prgFile = ResourcesPlugin.getWorkspace().getRoot().getFile(
							new Path(config.getAttribute(LaunchKarelMainTab.ATTR_PROJECT, "") +
							KarelDebugUI.SRC_FOLDER + fileName));

					msgparams[1] = lineInstance.checkLineID();

					Map<String, Object> map = marker.getAttributes();
					lineNumber = map.get(IMarker.LINE_NUMBER);
					// KarelLineBreakpoint stores the lineNumber attribute as an Integer, so the
					// cast holds for breakpoints it created.
					actualLine = lineInstance.getActualLine(
					        prgFile, fileName, (Integer) lineNumber);
					msgparams[2] = actualLine;

		            // Reuses the line ID already mapped to this file and Eclipse line; otherwise
		            // takes a new ID and records the mapping so that a later removal can find it.
		            if (lineInstance.checkBreakExist(fileName, lineNumber.toString())) {
		                msgparams[1] = lineInstance.getLineIdFromEclipseLine(fileName, lineNumber.toString());
		            } else {
		                msgparams[1] = lineInstance.checkLineID();
		                lineInstance.setLineNumber(
		                        fileName, msgparams[1], lineNumber.toString(), msgparams[2]);
		            }

					http.requestKclCommand(KclCommand.KCL_SET_BRK, msgparams);

					IBreakpoint breakpoint = breakpointManager.getBreakpoint(marker);
					String[] msgSttsParams = { programName, msgparams[1] };

					// The breakpoint is set first and then disabled, so one unchecked in Eclipse
					// stays registered on the controller in a disabled state.
					if (breakpoint.isEnabled() == false) {
					    // disable the breakpoint on the controller
                        http.requestKclCommand(KclCommand.KCL_DISABLE_BRK, msgSttsParams);
					}
				}
			}

			// console new line.
			outcons.println("");
		} catch (Exception e) {
		    // Any failure ends the loop, so later breakpoints are not sent; the exception message
		    // is printed to the launch console.
		    outcons.println(e.getMessage());
		}
	}

	@Override
	public void update() {
		markers = getMarkersFromCurrentFile();
		// The label shows whether run will remove the existing markers or add a new one.
		setText(markers.isEmpty() ? this.addLabel : this.removeLabel);
	}

	@Override
	public void run() {
		// Every marker on the clicked line is removed and nothing is added, so a second click
		// toggles the breakpoint off.
		if (!this.markers.isEmpty()) {
			Iterator<IMarker> e = this.markers.iterator();

			while (e.hasNext())
				removeMarker(e.next());

			return;
		}

		addMarker();
	}

	protected List<IMarker> getMarkersFromCurrentFile() {
		return getMarkersFromEditorResource(getResourceForDebugMarkers(), this.getDocument(),
				getTextEditor().getEditorInput(), this.getInfo(), true);
	}

	protected void addMarker() {
		try {
			int rulerLine = this.getInfo().getLineOfLastMouseButtonActivity();

			final int lineNumber = rulerLine + 1;

            // No recorded ruler activity gives line -1, and no breakpoint.
            if (0 > rulerLine) {
                return;
            }

			final IResource resource = getResourceForDebugMarkers();
			IEditorInput editorInput = getTextEditor().getEditorInput();

			// Without an editor input there is no file to break in, so nothing is done.
			if ((editorInput == null) && (resource instanceof IWorkspaceRoot)) {
				return;
			}

			// Marker creation is deferred to a workspace runnable that runs at the end, after the
			// controller request.
			IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
				public void run(IProgressMonitor monitor) throws CoreException {
					KarelLineBreakpoint breakpoint = new KarelLineBreakpoint();
					breakpoint.addBreakPointManager(resource, lineNumber);
				}
			};

			KarelHttpManager httpInstance = KarelHttpManager.getInstance();

			// Setting http Instance
			http = httpInstance.getHttpInstance(prgFileManager.getProgName(resource.getName(), resource.getLocation().toString()));

			if (null != http) {
				String actualLine;
				KarelLineManager lineInstance = KarelLineManager.getInstance();
				String lineID = lineInstance.checkLineID();

				// Only file-backed editors reach the controller, because the actual line is read
				// from the IFile.
				if ((editorInput instanceof IFileEditorInput)) {
					IFileEditorInput fileInput = (IFileEditorInput) editorInput;
					IFile file = fileInput.getAdapter(IFile.class);
					actualLine = lineInstance.getActualLine(
					        file, resource.getLocation().toFile().getName(), lineNumber);
					// Association cache creation.
					lineInstance.setLineNumber(
					        resource.getLocation().toFile().getName(), lineID, String.valueOf(lineNumber), actualLine);
					String[] msgparams = { prgFileManager.getProgName(resource.getName(), resource.getLocation().toString()), lineID,
					        actualLine, "PAUSE" };

					http.requestKclCommand(KclCommand.KCL_SET_BRK, msgparams);
				}
			}

			// Runs even when the controller request was skipped; if anything above threw, the
			// breakpoint is not created.
			resource.getWorkspace().run(runnable, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * breakpoint delete control.
	 * @param marker
	 */
	public void removeMarker(IMarker marker) {
		// Stale markers are skipped before any breakpoint or controller lookup.
		if (!marker.exists()) {
			return;
		}

		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		KarelHttpManager httpInstance = KarelHttpManager.getInstance();
		KarelLineManager lineInstance = KarelLineManager.getInstance();

		IBreakpoint breakpoint = breakpointManager.getBreakpoint(marker);

		try {
			// The Eclipse breakpoint and its marker are removed before the controller is told, so
			// a failed KCL request still leaves the breakpoint gone locally.
			breakpointManager.removeBreakpoint(breakpoint, true);

            // Setting http Instance.
		    http =
                httpInstance.getHttpInstance(
                        prgFileManager.getProgName(marker.getResource().getName(), marker.getResource().getLocation().toString()));

			if (null != http) {
			    int lineNumber;
		        String[] msgparams = {
		            prgFileManager.getProgName(
		                    marker.getResource().getName(), marker.getResource().getLocation().toString()), "" };
				Map<String, Object> lineMap = marker.getAttributes();

				lineNumber = (int)lineMap.get(IMarker.LINE_NUMBER);

				// Looks up the line ID stored when the breakpoint was set, keyed by the resource
				// name and the one-based Eclipse line.
				msgparams[1] =
				        lineInstance.getLineIdFromEclipseLine(marker.getResource().getName(), String.valueOf(lineNumber));

				http.requestKclCommand(KclCommand.KCL_CLEAR_BRK, msgparams);

				// The line ID mapping is dropped only after the clear request, so the ID is still
				// known when it is sent.
				lineInstance.deleteLineNumber(msgparams[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
