/*
 * One frame of a KarelThread, holding its routine name, file name, two line numbers and the
 * variables shown for it. addKarelVariables turns a KCL variable response into KarelVariable
 * trees, sending a further "show var" or "show local var" request for each entry that has
 * children. getVariables returns that list, and for a routine it adds a first node holding the
 * thread's global variables. Run control is passed to the thread; step into and step return are
 * not supported.
 */
package obbetro.support.karel.debug.thread;

import obbetro.support.karel.debug.kcl.KclCommand;
import obbetro.support.karel.debug.kcl.KclVariableResp;
import obbetro.support.karel.debug.kcl.KclVariableResp.KclVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

public class KarelStackFrame extends DebugElement implements IStackFrame , KclCommand {

	private KarelThread thread;
	private String sourceName = "";
	private String fileName = "";
	/**
	 * lineNumber is what the debug framework sees through getLineNumber, while actualLineNumber
	 * only appears in the frame label.
	 */
	private int lineNumber;
	private int actualLineNumber;
	/**
	 * Only clearKarelVariable empties this list, so a caller must clear it before refilling or
	 * entries are duplicated.
	 */
	private List<IVariable> variables = new ArrayList<IVariable>();

	public KarelStackFrame(KarelThread thread, String sourceName , String filename,
			int lineNo , int actualLineNumber) throws Exception {
		super(thread.getDebugTarget());

		this.thread = thread;
		this.sourceName = sourceName;
		this.lineNumber = lineNo;
		this.fileName = filename;
		this.actualLineNumber = actualLineNumber;
	}

	@Override
	public IThread getThread() {
		return this.thread;
	}

	/**
	 * Updates the frame in place; fileName and the variable list are left as they were.
	 */
	public void setStackFrame(KarelThread thread, String sourceName, int lineNo, int actualLineNumber) {
		this.sourceName = sourceName;
		this.lineNumber = lineNo;
		this.thread = thread;
		this.actualLineNumber = actualLineNumber;
	}

	public String getFileName() {
		return this.fileName;
	}

	/**
	 * Entries without children are added straight from the response; each entry with children
	 * costs one extra HTTP request to fetch its full structure.
	 */
	public void addKarelVariables(KclVariableResp varResp) {

		KarelVariable var = null;
		List<KclVariable> respVars = varResp.getValues();
        List<KclVariable> childvars = null;

        try {
	        for( int i = 0; i < respVars.size(); i++ ){
	        	if(respVars.get(i).hasChild){
	        		KclVariableResp childVar = null;
	        		if(this.thread.isMainStack(this.sourceName)){
	        			// In the main program the name is qualified by the program in brackets,
	        			// e.g. variable COUNT in program MAIN is requested as "[MAIN]COUNT".
	        			childVar = (KclVariableResp)this.thread.getHttp().requestKclCommand(KclCommand.KCL_SHOW_VAR,
	    						"[" + this.thread.getPrgName() + "]" + respVars.get(i).getName());
	        		} else {
	        			// For a routine the request parameters are, in order, the variable name,
	        			// IN, the routine name, FROM, then the program name twice.
	        			String[] param = { 	respVars.get(i).getName() ,
	        								"IN" ,
	        			                    this.sourceName ,
	        			                    "FROM" ,
	        			                    this.thread.getPrgName(),
	        			                    this.thread.getPrgName() };

	        			childVar = (KclVariableResp)this.thread.getHttp().requestKclCommand(KclCommand.KCL_SHOW_LOCAL_VAR, param);
	        		}
	        		if(childVar.getStatus()) {

		        		// declared type differs from the actual one: show both
		        		if(!Objects.equals(childVar.getType(),respVars.get(i).getType())) {
		        				// A declared type A with reported type B is shown as "A(B)".
		        				var = new KarelVariable(getDebugTarget(), respVars.get(i).getName(), respVars.get(i).getType() + "(" + childVar.getType() + ")", childVar.getValue());

        					if(childVar.getValues().get(0).hasChild) {
        						// When the first value claims children but has a null child list,
        						// its flag is cleared so the flag matches the data.
        						if(childVar.getValues().get(0).getChild() == null) {
        							childVar.getValues().get(0).hasChild = false;
        						}
        					}
		        		} else {
		        			var = new KarelVariable(getDebugTarget(), childVar.getName(), childVar.getType(), childVar.getValue());
		        		}

		        		// With children, the subtree is built recursively and only its nodes get
		        		// the source name; without children, the node itself gets it.
		        		childvars = childVar.getChild();
		        		if(childvars != null)
			        		var.setChildren(this.addChildVariable(childvars));
		        		else var.setSourceName(this.sourceName);

	        		} else {

	        			// A failed request still adds the variable, with an empty type and the
	        			// error message as its value.
	        			var = new KarelVariable(getDebugTarget(), respVars.get(i).getName() ,"" , childVar.getErrorMessage() );
	        		}

	        	}else{
	        		var = new KarelVariable(getDebugTarget(), respVars.get(i).getName(), respVars.get(i).getType(), respVars.get(i).getValue());
	        		var.setSourceName(this.sourceName);
	        	}
	        	addVariable( var );
	        }
        } catch (Exception e) {
        	// An exception ends the loop early; variables added before it stay in the list.
        	e.printStackTrace();
        }
	}

	/**
	 * Builds one node per entry and recurses on entries flagged hasChild, so the tree depth
	 * follows the nesting of the response.
	 */
	private KarelVariable[] addChildVariable(List<KclVariable> childvars) {
		KarelVariable[] setvars = new KarelVariable[childvars.size()];
		for(int i = 0 ; i < childvars.size(); i++){
			setvars[i] = new KarelVariable(getDebugTarget(), childvars.get(i).getName(), childvars.get(i).getType(), childvars.get(i).getValue());
			setvars[i].setSourceName(this.sourceName);
			if(childvars.get(i).hasChild)
				setvars[i].setChildren(this.addChildVariable(childvars.get(i).getChild()));
		}
		return setvars;
	}

	public void addKarelVariable(String name) {

		KarelVariable kv = new KarelVariable(getDebugTarget(), name);
		addVariable(kv);
	}

	public void clearKarelVariable(){
		this.variables.clear();
	}

	protected void addVariable(IVariable variable) {
		variables.add(variable);
	}

	@Override
	public IVariable[] getVariables() throws DebugException {

		// A new "GlobalVariables" node is built on every call.
		KarelVariable global = new KarelVariable(getDebugTarget(),"GlobalVariables");

		// In the main program the frame's own variables are returned directly, without a wrapping
		// node.
		if(this.thread.isMainStack(this.sourceName)){
			global.setChildren(this.variables.toArray(new IVariable[variables.size()]));
			return variables.toArray(new IVariable[variables.size()]);
		}
		else {
			global.setChildren(this.thread.getGlobalVariable());
			// Result is the global node followed by the frame's variables, e.g. 3 locals give a
			// 4-element array with the global node at index 0.
			IVariable result[] = new IVariable[variables.size()+1];
			result[0] = global;
			System.arraycopy(variables.toArray(new IVariable[variables.size()]), 0, result, 1, variables.size());
			return result ;
		}
	}

	@Override
	public boolean hasVariables() throws DebugException {
		// This builds a new array through getVariables, and in a routine it is always true because
		// the global node is present.
		if(getVariables().length > 0)
			return true;
		else
			return false;
	}

	@Override
	public String getModelIdentifier() {
		return null;
	}

	@Override
	public boolean canResume() {
		return this.thread.canResume();
	}

	@Override
	public void resume() throws DebugException {
		this.thread.resume();
	}

	@Override
	public boolean canSuspend() {
		return this.thread.canSuspend();
	}

	@Override
	public boolean isSuspended() {
		return this.thread.isSuspended();
	}

	@Override
	public void suspend() throws DebugException {
		this.thread.suspend();
	}

	@Override
	public boolean canTerminate() {
		return this.thread.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return this.thread.isTerminated();
	}

	@Override
	public void terminate() throws DebugException {
		this.thread.terminate();
	}

	@Override
	public boolean canStepInto() {
		// Step into is never offered, and stepInto does nothing.
		return false;
	}

	@Override
	public void stepInto() throws DebugException {
	}

	@Override
	public boolean canStepOver() {
		return this.thread.canStepOver();
	}

	@Override
	public void stepOver() throws DebugException {
		this.thread.stepOver();
	}

	@Override
	public boolean isStepping() {
		// Always false, whatever the thread is doing.
		return false;
	}

	@Override
	public boolean canStepReturn() {
		return false;
	}

	@Override
	public void stepReturn() throws DebugException {
	}

	@Override
	public int getLineNumber() throws DebugException {
		return this.lineNumber;
	}

	@Override
	public int getCharStart() throws DebugException {
		// -1 means no character range, so the frame is placed by its line number alone.
		return -1;
	}

	@Override
	public int getCharEnd() throws DebugException {
		return -1;
	}

	@Override
	public String getName() throws DebugException {
		// Main program frames read "NAME[line:N]" and routine frames "Routine::NAME[line:N]", with
		// N taken from actualLineNumber.
		if(this.thread.isMainStack(this.sourceName))
			return this.sourceName + "[line:" + this.actualLineNumber  + "]";
		else
			return "Routine::" + this.sourceName + "[line:" + this.actualLineNumber  + "]";
	}

	@Override
	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		return null;
	}

	@Override
	public boolean hasRegisterGroups() throws DebugException {
		return false;
	}
}
