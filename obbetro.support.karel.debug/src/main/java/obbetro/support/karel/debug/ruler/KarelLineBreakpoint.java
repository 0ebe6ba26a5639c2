/*
 * Defines the Eclipse line breakpoint used for Karel source. addBreakPointManager builds the
 * marker attributes, creates a marker of type BREAK_POINT_MARKER on the resource, binds it to this
 * object and registers the breakpoint with the global breakpoint manager. BreakpointRulerAction
 * calls it inside a workspace runnable. getModelIdentifier ties the breakpoint to the
 * obbetro.support.karel.debug debug model.
 */
package obbetro.support.karel.debug.ruler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.LineBreakpoint;

@SuppressWarnings("restriction")
public class KarelLineBreakpoint extends LineBreakpoint {
	public static final String BREAK_POINT_MARKER = "obbetro.support.karel.debug.markerType.LineBreakpoint";
	public static final String BREAK_POINT = "obbetro.support.karel.debug.LineBreakpoint";
	public static final String DEBUG_MODEL_IDENTIFIER = "obbetro.support.karel.debug";
	public static final String WATCH_POINT = "obbetro.support.karel.debug.markerType.watchpoint";
	private boolean fdbAppended = false;

	/**
	 * add breakpoint control class.
	 * @param resource
	 * @param lineNumber
	 */
	public void addBreakPointManager(final IResource resource, final int lineNumber) throws CoreException {
		// Capacity 6 matches the six attributes set below.
		Map<String, Object> map = new HashMap<String, Object>(6);

		addLineBreakpointAttributes(map, lineNumber);

		// The attributes are set on the marker before setMarker and addBreakpoint, so the
		// breakpoint is registered with its line number and enabled state already in place.
		IMarker marker = resource.createMarker(BREAK_POINT_MARKER);
		marker.setAttributes(map);
		setMarker(marker);
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		breakpointManager.addBreakpoint(this);
	}

	/**
	 *
	 * @param attributes
	 * @param lineNumber
	 */
	private void addLineBreakpointAttributes(Map<String, Object> attributes, int lineNumber) {
		attributes.put(IMarker.MESSAGE, "KAREL - BREAK POINT");
		attributes.put(IBreakpoint.ID, BREAK_POINT);
		// Stored as an Integer, because BreakpointRulerAction casts this attribute back to Integer
		// or int when syncing or removing.
		attributes.put(IMarker.LINE_NUMBER, Integer.valueOf(lineNumber));
		// Persisted keeps the breakpoint across workbench sessions; registered starts false
		// because addBreakpoint performs the registration.
		attributes.put(IBreakpoint.PERSISTED, Boolean.TRUE);
		attributes.put(IBreakpoint.ENABLED, Boolean.TRUE);
		attributes.put(IBreakpoint.REGISTERED, Boolean.FALSE);
	}

	/**
	 *
	 * @return boolean
	 */
    public boolean isFdbAppended() {
        return fdbAppended;
    }

    /**
     *
     * @param fdbAppended
     */
    public void setFdbAppended(boolean fdbAppended) {
        this.fdbAppended = fdbAppended;
    }

    /**
     *
     * @return String
     */
	public String getModelIdentifier() {
		return DEBUG_MODEL_IDENTIFIER;
	}
}
