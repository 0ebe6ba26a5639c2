/*
 * Implements the Eclipse debug target for a KAREL program that runs on a robot controller, using
 * an HTTP KCL connection for commands and FTP for file transfer. The constructor reads the launch
 * configuration and checks the server and the local main source file. It then compares the
 * compiled .pc and .rs files under the project's output folder with the controller's copies and
 * uploads any that differ. Only after that does it open the editor, apply ruler breakpoints, show
 * the Debug view and create the single KarelThread. Later calls to resume, suspend, terminate,
 * breakpoint changes and variable edits become KCL commands sent through the shared http
 * connection, keyed by prgname.
 */
package obbetro.support.karel.debug.thread;

import obbetro.support.common.CommonApi;
import obbetro.support.karel.core.KarelPlugin;
import obbetro.support.karel.core.KarelSourceMessage;
import obbetro.support.karel.debug.KarelBuilder;
import obbetro.support.karel.debug.KarelFtp;
import obbetro.support.karel.debug.KarelHttpManager;
import obbetro.support.karel.debug.KarelLineManager;
import obbetro.support.karel.debug.kcl.KarelHttpConnection;
import obbetro.support.karel.debug.kcl.KclCommand;
import obbetro.support.karel.debug.kcl.KclResponse;
import obbetro.support.karel.debug.kcl.KclVariableResp;
import obbetro.support.karel.debug.ruler.BreakpointRulerAction;
import obbetro.support.karel.debug.ruler.KarelProgramFileManager;
import obbetro.support.karel.debug.ui.KarelDebugUI;
import obbetro.support.karel.debug.ui.LaunchKarelMainTab;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * DebugTarget for KAREL Plugin
 */
public class KarelDebugTarget extends DebugElement implements IDebugTarget, KclCommand {

	/**
	 * The id of the standard Eclipse Debug view, which setActivateDebugView brings forward.
	 */
	public final static String DEBUG_VIEW_ID = "org.eclipse.debug.ui.DebugView";
	/**
	 * getPrgType returns these constants themselves, so the constructor can match its result by
	 * reference with ==.
	 */
	public static final String PRGTYPE_KAREL = "PC";
	public static final String PRGTYPE_TP = "TP";
	
	/**
	 * Controller drive prefixes: md: holds the copies compared against local files, td: receives
	 * programs before "load program", and rd: receives the .rs files.
	 */
	protected static final String DRV_MD = "md:";
	private static final String DRV_TD = "td:";
	private static final String DRV_RD = "rd:";

	private ILaunch launch;
	private IFile mainfile;
	
	protected String prgname;
	
	private String filename;
	private KarelThread klThread;
	private IThread threads[];

	/**
	 * The code treats paused as true while the program is running: canSuspend returns it,
	 * isSuspended returns its negation, and resume sets it to true.
	 */
	private boolean paused = false;
	private boolean terminated = false;
	private boolean resumed = false;

	private String modelID;
	/**
	 * Read from ATTR_FIRST_STEP; only the exact string "true" enables it.
	 */
	private boolean isFirstStep = false;
	
	protected KarelHttpConnection http;
	protected MessageConsoleStream outcons;
	protected ILaunchConfiguration config;
	protected String project;
	
	IWorkbenchWindow window;
	private IWorkbenchPage workbenchpage;
	private IEditorPart editor;
	private ITextEditor textEditor;
	private IVerticalRulerInfo rulerInfo;

	/**
	 * Each check that fails (server, main source file, server programs, debug environment) ends
	 * construction early after calling terminate or showing a dialog, so the listener registration
	 * and creation event below are never reached.
	 */
	public KarelDebugTarget(String modelID, ILaunch launch, ILaunchConfiguration config, KarelHttpConnection http, MessageConsoleStream outs) throws Exception
	{
		super(null);	//This Target does not have a parent.
		
		this.modelID = modelID;
		
		this.launch = launch;
		this.http = http;
		
		this.outcons = outs;
		
		this.config = config;
		// The project name, main file name and target program all default to empty strings when
		// the attribute is missing.
		project = config.getAttribute(LaunchKarelMainTab.ATTR_PROJECT, "");
		filename = config.getAttribute(LaunchKarelMainTab.ATTR_MAIN_FILE, "");
		
		// The workspace path is project + SRC_FOLDER + filename, so SRC_FOLDER must supply the
		// separators between them.
		String path = project + KarelDebugUI.SRC_FOLDER + filename;
		IWorkspaceRoot  root = ResourcesPlugin.getWorkspace().getRoot();
		mainfile = root.getFile(new Path(path));
		
		prgname = config.getAttribute(LaunchKarelMainTab.ATTR_TARGET_PROGRAM, "");
		
		String enable = config.getAttribute(LaunchKarelMainTab.ATTR_FIRST_STEP, "false");
		isFirstStep = enable.equals("true");
		
		this.http.setConsole(outcons);
		// The console must be attached before checkServer so that the check can report to it.
		if(!this.http.checkServer()){
			terminate();
			return;
		}
		
		outcons.setActivateOnWrite(true);
		outs.println("server language = "+this.http.getLang().toString());
		
		// check Karel Program file
		if(!checkMainFileExists()) return;
		
		// check server program
		String mainPrgType = getPrgType(filename, false);

		// The program type is computed before this call but used only after it; this call may
		// upload files and can end the session.
		if(!checkServerProgramExists()){
			terminate();
			return;
		}
		
		// getPrgType(filename, false) returns PRGTYPE_KAREL only for a ".kl" file name and ""
		// otherwise, so for any other file klThread and threads stay null.
		if ((mainPrgType == PRGTYPE_KAREL) ||
				(mainPrgType == PRGTYPE_TP)) {
			if (!http.setDebugEnvironment()){
				CommonApi.openErrMsgDialogNoShell("Error", KarelSourceMessage.ErrorMessage_3);
				terminate();
				return;
			}
			
			// Must run before BreakpointRulerAction is created, because it fills textEditor and
			// rulerInfo on the UI thread.
			this.getEditorParts();
			
			BreakpointRulerAction brkRulerAct = new BreakpointRulerAction(textEditor,rulerInfo);
			brkRulerAct.setBreakPoint(config,outcons);

			setActivateDebugView();

			// The thread needs this target, the file name and the project; getThreads returns this
			// one-element array until terminate replaces it.
			klThread = new KarelThread(this,filename,project);
			threads = new IThread[] {klThread};
		}

		// The target is registered for breakpoint events only after every check has passed;
		// terminate removes it again.
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
		
		fireCreationEvent();

	}

	/**
	 * Builds a target with no launch, connection, file or thread; only the null parent is set and
	 * every field keeps its default.
	 */
	public KarelDebugTarget(){
		super(null);
	}
	
	  /**
	   * Returns true only when the main .pc file exists in the output folder, every .pc file is
	   * either identical on the controller or loaded without needing the main program, and the .rs
	   * files check passes; the FTP session is always closed.
	   */
	  protected boolean checkServerProgramExists() throws Exception {
		    IResource outRes = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(project+KarelDebugUI.OUT_FOLDER));
		    if (outRes == null) {
			      CommonApi.openErrMsgDialogNoShell("Error", KarelSourceMessage.ErrorMessage_1.replace("000", prgname +KarelBuilder.BUILD_EXT));
			      return false;
		    } 
		    // The output folder's file-system location is used because the files are listed and
		    // read with java.io rather than through workspace resources.
		    File outFdr = new File(outRes.getLocation().toString());
		      
		    KarelFtp ftp = null;
		    try {
		    	ftp = new KarelFtp(config);
				ftp.setCons(outcons);
				ftp.connect(http.encoding);
 
				// The three-argument overload returns null when prgname + ".pc" is missing, and
				// checkLoadPrograms treats a null list as failure.
				List<LoadFile> lfList = getPrgFileList(outFdr,KarelBuilder.BUILD_EXT,prgname);
				if (!checkLoadPrograms(ftp,lfList)) return false;
			      
				// The .rs list comes from the two-argument overload, so no particular .rs file is
				// required to exist.
				List<LoadFile> rsList = getPrgFileList(outFdr,KarelBuilder.RTNSTK_EXT);
				if(loadRsFile(ftp,rsList))return true;
		    }
		    finally {
		    	if( ftp != null) ftp.close();
		    }
		    return false;
	}

	/**
	 * Matches the main program name against the folder listing without regard to case, for example
	 * "main.PC" matches prgname "MAIN" with ".pc". It shows an error and returns null if there is
	 * no match, and otherwise returns every file with the extension.
	 */
	private List<LoadFile> getPrgFileList(File outFdr,String extension, String mainPrg) {
		CommonApi.ExtFilter flt = new CommonApi.ExtFilter(extension);
		
		boolean existsMain = false;
		
		for(String outfile : outFdr.list(flt)) {
			if(outfile.equalsIgnoreCase(mainPrg+extension)) {
				existsMain = true;
				break;
			}
		}
		if(!existsMain) {
	          CommonApi.openErrMsgDialogNoShell("Error", KarelSourceMessage.ErrorMessage_1.replace("000", mainPrg + extension));
	          return null;
		}

		return getPrgFileList(outFdr,extension);
	}
	
	/**
	 * Wraps each matching file in a LoadFile, which reads its bytes straight away; any exception
	 * yields null instead of a partial list.
	 */
	private List<LoadFile> getPrgFileList(File outFdr,String extension) {
		List<LoadFile> filedata = new ArrayList<LoadFile>();
		CommonApi.ExtFilter flt = new CommonApi.ExtFilter(extension);
   	    String[] strList = outFdr.list(flt);
	    try {
			for(String prg : strList) {
				File file = new File(outFdr, prg);
				filedata.add(new LoadFile(file,extension));
			}
	    	return filedata;
	    }
	    catch(Exception e) {
			e.printStackTrace();
			return null;
	    }
	}

	
	/**
	 * Runs synchronously on the UI thread so that the Debug view is visible before the thread is
	 * created.
	 */
	private void setActivateDebugView() {
	    Display.getDefault().syncExec(new Runnable() {
	    	public void run(){
	    		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	    		IWorkbenchPage actpage = window.getActivePage();
	    		try {
	    			actpage.showView(DEBUG_VIEW_ID, null, IWorkbenchPage.VIEW_VISIBLE);
	    		} catch (PartInitException e) {
	    			actpage.findView(DEBUG_VIEW_ID);
	    		}
	    	}
	    });
	}

	/**
	 * Shows an error naming the missing file and terminates the target; the caller must stop when
	 * this returns false.
	 */
	protected boolean checkMainFileExists() throws Exception {
	    if (!mainfile.exists()) {
	    	CommonApi.openErrMsgDialogNoShell("Error", KarelSourceMessage.ErrorMessage_0.replace("000", mainfile.getName()));
		    terminate();
		    return false;
	    } 
	    return true;

	}

	/**
	 * The extension that marks the main program in checkLoadPrograms and loadRsFile; it is
	 * protected so that it can be overridden.
	 */
	protected String getMainProgramExtension() {
		return KarelBuilder.BUILD_EXT;
	}
	
	public IFile getMainFile() {
		return mainfile;
	}
	
	public String getTargetFile() {
		return mainfile.getName();
	}
	
	public String getPrgName()
	{
		return this.prgname;
	}

	protected KarelHttpConnection getHttp()
	{
		return this.http;
	}
	
	public boolean isFirstStep()
	{
		return this.isFirstStep;
	}

	public void setFirstStep(boolean isFirstStep)
	{
		this.isFirstStep = isFirstStep;
	}

	
	public String getModelIdentifier() {
		return this.modelID;
	}

	public String getName() throws DebugException {
		return "KAREL Debugger";
	}

	public ILaunch getLaunch() {
		return launch;
	}

	public IDebugTarget getDebugTarget() {
		return this;
	}
	
	public ILaunchConfiguration getConfiguration() {
		return config;
	}

	/**
	 * Set externally; canResume reports this flag, and terminate clears it.
	 */
	public void setResumed(boolean resumed) {
		this.resumed = resumed;
	}
	
	public boolean canResume() {
		return resumed;
	}

	/**
	 * Sends "step off" through the thread so the program runs freely, then marks the target as
	 * running by setting paused and fires RESUME.
	 */
	public void resume() throws DebugException {
		paused = true;
		klThread.requestRunCommand(KclCommand.KCL_STEP_OFF);
		fireEvent(new DebugEvent(this, DebugEvent.RESUME));
	}

	public void setSuspend(boolean paused) {
		this.paused = paused;
	}

	public boolean canSuspend() {
		return paused;
	}

	public boolean isSuspended() {
		return !paused;
	}

	public void suspend() throws DebugException {
		klThread.suspend();
	}

	public boolean canTerminate() {
		return !terminated;
	}

	public boolean isTerminated() {
		return terminated;
	}

	/**
	 * Also called from the constructor before klThread exists, so the null check protects the
	 * clear step.
	 */
	public void terminate() throws DebugException {

		if(klThread != null) {
			klThread.clearActiveErrorInfo(http.getUrl());
		}
		
		try {
			// Forces an abort of prgname on the controller; if the request throws, the breakpoint
			// listener is removed at once and the message is logged, and teardown still continues.
			http.requestKclCommand(KclCommand.KCL_ABORT,new String[] {prgname,"force"});
		}
		catch(Exception e) {
			DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
			KarelPlugin.getDefault().logOutput(IStatus.ERROR, e.getMessage());
		}
		
		// Teardown fires the terminate event, resets all flags, empties the thread array, tells
		// KarelHttpManager, then fires a TERMINATE DebugEvent and removes the breakpoint listener.
		fireTerminateEvent();		

		terminated = true;
		resumed = false;
		klThread = null;
		paused = false;
		threads = new IThread[0];
		
		KarelHttpManager.getInstance().terminateProgram(http,prgname);

		fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
		
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
	}

	/**
	 * Returning false means the breakpoint manager never routes breakpoints to this target for
	 * installation; breakpointRemoved and breakpointChanged still receive events as a listener.
	 */
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return false;
	}

	public void breakpointAdded(IBreakpoint breakpoint) {}
	
	/**
	 * Removes the breakpoint's marker through a BreakpointRulerAction bound to the editor captured
	 * at startup.
	 */
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		BreakpointRulerAction brkRulerAct = new BreakpointRulerAction(textEditor,rulerInfo);
		brkRulerAct.removeMarker(breakpoint.getMarker());				
	}

	/**
	 * Compares the breakpoint's current enabled state with the marker delta's stored value and
	 * sends an enable or disable KCL command only when that state has actually flipped.
	 */
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta)
	{
		try {
			KarelLineManager karelLineManager = KarelLineManager.getInstance();
			KarelProgramFileManager prgKarelFile = KarelProgramFileManager.getInstance();
			
			String fileName = breakpoint.getMarker().getResource().getName();
			// The line number is read from the delta, which is then mapped to the controller's
			// line ID for this file through KarelLineManager.
			int lineNumber = delta.getAttribute(IMarker.LINE_NUMBER,0);
			String lineID = karelLineManager.getLineIdFromEclipseLine(fileName,Integer.toString(lineNumber));
			String prgName = prgKarelFile.getProgName(fileName, delta.getResource().getLocation().toString());
			String[] msgParams={prgName,lineID};
			if (breakpoint.isEnabled())	{
				// Enabled now, and the delta's stored value (defaulting to true) is false, so the
				// breakpoint was just enabled.
				if(!delta.getAttribute(IBreakpoint.ENABLED,true))
					http.requestKclCommand(KclCommand.KCL_ENABLE_BRK,msgParams);
			}
			else {
				// Disabled now, and the delta's stored value is true, so the breakpoint was just
				// disabled.
				if(delta.getAttribute(IBreakpoint.ENABLED,true))
					http.requestKclCommand(KclCommand.KCL_DISABLE_BRK,msgParams);
			}
		}
		catch(Exception e ) {
			e.printStackTrace();
		}
	}

	public boolean canDisconnect() {
		return false;
	}

	public void disconnect() throws DebugException {	}

	public boolean isDisconnected() {
		return false;
	}

	public IThread[] getThreads() throws DebugException {
		return threads;
	}

	/**
	 * Reports true even after terminate has emptied the thread array.
	 */
	public boolean hasThreads() throws DebugException {
		return true;
	}
	
	/**
	 * Set the stepOver flag of the thread to true/false
	 */
	public void setStepOver(boolean isStepOver) {
		// Delegates to klThread, so it requires a thread created by the constructor.
		klThread.setStepOver(isStepOver);
	}
	
	public boolean supportsStorageRetrieval()
	{
		return false;
	}

	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return null;
	}

	public IProcess getProcess() {
		return null;
	}
	
	/*
	 * Generate a new StackFrame for a Task/Exception
	 */
	public void createStackFrame(String routineName, int currentLine, String pausedprg, int breakline) throws Exception {
		// The breakline argument is accepted but not passed on; only the routine, current line and
		// paused program go to the thread.
		klThread.createStackFrame(routineName, currentLine, pausedprg);
	}

	
	// return program type from program extension
	protected String getPrgType(String filename, boolean isTranslate) {
		// check extension
		if(filename != null) {
			// With isTranslate true, a ".pc" name counts as KAREL; otherwise ".kl" does. Either
			// test ignores case, and any other name yields "".
			if (isTranslate) {
				if (filename.toLowerCase().endsWith(KarelBuilder.BUILD_EXT)){
					return PRGTYPE_KAREL;
				}
			}else {
				if (filename.toLowerCase().endsWith(KarelBuilder.FILE_EXT)){
					return PRGTYPE_KAREL;
				}
		    }
		}
		
		return "";
	}
	
	/**
	 * First marks each .pc file as loaded if an identical copy exists on md:, then uploads and
	 * loads the rest through td:. It returns false if the main program's data is missing or if the
	 * main program had to be uploaded, which ends the session after an info dialog.
	 */
	protected Boolean checkLoadPrograms(KarelFtp ftp,List<LoadFile> lfList) throws Exception {

		if(lfList == null) return false;
		
		boolean needLoad = false;
		
		//server check
		outcons.print("server check");
		
		// The server's program names come from "show programs"; a local file is compared on disk
		// only when its name appears there, ignoring case.
		String[] serverPrgList = getServerProgramList();
		ftp.setdrive(DRV_MD);
		
		for(LoadFile lf : lfList) {
			if(lf.bytdata == null) {
					CommonApi.openErrMsgDialogNoShell("Error", KarelSourceMessage.ErrorMessage_1.replace("000", lf.file.getName()));
					// A missing non-main file is reported and skipped; a missing main .pc stops
					// the check at once.
					if(lf.prgname.equalsIgnoreCase(prgname) && lf.extension.equals(getMainProgramExtension())) return false;
					else continue;
			}
			outcons.print(".");
			lf.loaded = false;
			for(String sevprg : serverPrgList) {
				  if(sevprg.equalsIgnoreCase(lf.prgname)) {
					  lf.loaded = serverCheck(ftp,lf);
					  break;
				  }
			}
			// One file that is missing or different is enough to start the upload pass below.
			if(!lf.loaded) needLoad = true;
		}
		outcons.println("");
		
		if(needLoad) {
			boolean isMainLoad = false;
			ftp.setdrive(DRV_TD);
			// The KCL working directory is switched to td: so that "load program" finds the file
			// just uploaded there.
			http.requestKclCommand(KclCommand.KCL_CHDIR,DRV_TD+"\\");
			for(LoadFile lf : lfList) {
				if(!lf.loaded) {
					loadProgram(ftp,lf);
					outcons.print("...");
					outcons.println(KarelSourceMessage.KARELDebugTarget_0.replace("000", lf.file.getName()));
					if(lf.prgname.equalsIgnoreCase(prgname) && lf.extension.equals(getMainProgramExtension())) isMainLoad = true;
				}
			}
			// Uploading the main program ends this debug attempt; the dialog asks the user to
			// proceed from there.
			if(isMainLoad) {
				CommonApi.openInfoMsgDialogNoShell("PROGRAM UPLOAD",KarelSourceMessage.KARELDebugTarget_1);
				return false;
			}
		}
		return true;
	}	
	

	/**
	 * Collects the NAME parameter of each entry in the "show programs" response; an empty response
	 * yields an empty array, so every file is then uploaded.
	 */
	private String[] getServerProgramList() {
		KclResponse prgList = http.requestKclCommand(KclCommand.KCL_SHOW_PRGS);
		List<String> list = new ArrayList<String>();
		if(prgList.getParamCount() == 0) return new String[0];
		for (int i = 0; i < prgList.getParamCount(); i++) {
			String prgname = (String) prgList.getParameter(ProgsData.NAME.toString(), i);
			list.add(prgname);
		}
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Returns true only when the file is listed on the current FTP drive and its downloaded bytes
	 * equal the local bytes. On a mismatch it deletes the md: copy, plus the matching .vr file for
	 * a .pc, so that the later load starts fresh.
	 */
	private boolean serverCheck(KarelFtp ftp, LoadFile lf) throws Exception{
		
		if(ftp.list(lf.file.getName())){
			byte[] rcvdata = ftp.download(lf.file.getName());
			if (rcvdata != null){
				if (Arrays.equals(lf.bytdata, rcvdata)) return true;
				http.requestKclCommand(KclCommand.KCL_DELETE_FILE, DRV_MD +lf.file.getName());

				if(lf.extension.equals(KarelBuilder.BUILD_EXT)) {
					http.requestKclCommand(KclCommand.KCL_DELETE_FILE, DRV_MD + lf.prgname +KarelBuilder.VAR_EXT);
				}
			}
		}		
		return false;
	}
	
	/**
	 * Uploads the file to the current FTP drive and, for .pc files only, issues "load program";
	 * any other extension returns false even after a successful upload. A failed load shows the
	 * controller's error message.
	 */
	private boolean loadProgram(KarelFtp ftp, LoadFile lf) throws Exception {
		if(ftp.upload(lf.file.getName(), lf.bytdata)) {
			KclResponse rspPrg = null;

			if(lf.extension.equals(KarelBuilder.BUILD_EXT)) {
				rspPrg = http.requestKclCommand(KclCommand.KCL_LOAD_PRG,lf.prgname);
			}
			if(rspPrg != null){
				if(rspPrg.getStatus()) return true;
				CommonApi.openErrMsgDialogNoShell("Error",rspPrg.getErrorMessage());
			}
		}
		return false;
	}
	
	/**
	 * Works like checkLoadPrograms for .rs files on rd:, but with no KCL load step: each file
	 * differing from the server copy is uploaded, and only a failure on the main program's file
	 * returns false.
	 */
	private Boolean loadRsFile(KarelFtp ftp,List<LoadFile> rsList) throws Exception {
		if(rsList == null) return false;
		
		ftp.setdrive(DRV_RD);
		boolean needLoad = false;
		
		outcons.print("debug environment check");
		for(LoadFile lf : rsList) {
			outcons.print(".");
			if(lf.bytdata == null) {
					CommonApi.openErrMsgDialogNoShell("Error", KarelSourceMessage.ErrorMessage_1.replace("000", lf.file.getName()));
					// For a file other than the main one, missing data is reported and the loop
					// goes on to compare and upload it anyway.
					if(lf.prgname.equalsIgnoreCase(prgname) && getMainProgramExtension().equals(KarelBuilder.BUILD_EXT)) return false;
			}
			if(ftp.list(lf.file.getName())) {
				byte[] rcvdata = ftp.download(lf.file.getName());
				// loaded stays false when the file is not listed or the download returns null, so
				// the file is queued for upload.
				if (rcvdata != null) lf.loaded = Arrays.equals(lf.bytdata, rcvdata);
			}
			if(!lf.loaded) needLoad = true;
		}
		outcons.println("");
		if(needLoad) {
			for(LoadFile lf : rsList) {
				if(!lf.loaded) {
					if(ftp.upload(lf.file.getName(), lf.bytdata)) {
						outcons.print("...");
						outcons.println(KarelSourceMessage.KARELDebugTarget_2.replace("000", lf.file.getName()));
					}
					else if(lf.prgname.equalsIgnoreCase(prgname) && getMainProgramExtension().equals(KarelBuilder.BUILD_EXT)) return false;
				}
			}
		}
		return true;
	}	
	

	/**
	 * Converts an edit from the variables view into a KCL "set var" or "set local var" command. It
	 * then reads the value back with the matching "show" command and writes the returned value
	 * into the KarelValue tree. It returns true only when both requests succeed.
	 */
	public boolean updateVariableValue(KarelVariable karelVariable, String expression, String sourceName) {
		KclVariableResp rspVar = null;
		boolean rtnStatus = false;
		boolean isJposVar = false;

		if("".equals(sourceName)) return rtnStatus;
		
		
		try {
			// An enclosing type such as "ARRAY(STRING[20])" is reduced to the text between the
			// parentheses, "STRING[20]", before the pattern checks below.
			String varType = karelVariable.getReferenceTypeName();
			if(varType.indexOf("(") != -1) {
				varType = varType.substring(varType.indexOf("(")+1);
				varType = varType.substring(0,varType.indexOf(")"));
			}
			
			// String-like and CONFIG values must be single-line and are sent wrapped in single
			// quotes; a line break in either the new expression or the current value rejects the
			// edit.
			if (varType.matches("(STRING|\uff93\uff7c\uff9e\uff9a\uff82|\u6587\u5b57\u5217|\u5b57\u7b26\u4e32)\\[[0-9]{1,}\\]|CONFIG")) {
				if (expression.indexOf("\r") != (-1) || expression.indexOf("\n") != (-1)) return false;
				String baseValue = karelVariable.getValue().getValueString();
				if (baseValue.indexOf("\r") != (-1) || baseValue.indexOf("\n") != (-1)) return false;

				//append quotations
				expression = "\'" + expression + "\'";
			}		
			
			String varName = karelVariable.getName();
			// A child variable's handling depends on its parent's type, and its KCL name is
			// rebuilt from the whole parent chain.
			if(karelVariable.hasParent()) {
				varType = karelVariable.getParent().getReferenceTypeName();
				if(varType != null) {
					if(varType.indexOf("(") != -1) {
						varType = varType.substring(varType.indexOf("(")+1);
						varType = varType.substring(0,varType.indexOf(")"));
					}
					// For position-like parents, a child whose name matches the first pattern
					// cannot be edited, and the child matching the second is addressed as field
					// "C" with a quoted value.
					if(varType.matches("POSITION|XYZWPR|XYZWPREXT|VECTOR|(POSITION|XYZWPR|XYZWPREXT) IN GROUP\\[[0-9]\\]")){
						if(varName.matches("Group|\uff78\uff9e\uff99\uff70\uff8c\uff9f|\u914d\u7f6e")) return false;
						if(varName.matches("Config|\uff7a\uff9d\uff8c\uff68\uff78\uff9e|\u914d\u7f6e")) {
							varName = "C";
							//append quotations
							expression = "\'" + expression + "\'";
						}
					}
					else if(varType.matches("JOINTPOS(|[1-9])|JOINTPOS(|[1-9]) IN GROUP\\[[0-9]\\]")) {
						// A JOINTPOS child whose name contains "(" is trimmed to the part before
						// it, and isJposVar makes the read-back refresh every sibling.
						if(varName.indexOf("(") != -1){
							varName = varName.substring(0, varName.indexOf("("));
							isJposVar = true;
						}
					}
				}
				KarelVariable parentVar = karelVariable;
				while(parentVar.hasParent()) {
					parentVar = parentVar.getParent();
					// Dots join names, except before an index: "X" under "[2]" under "ARR" becomes
					// "[2].X" and then "ARR[2].X".
					varName = parentVar.getName() + (varName.substring(0,1).equals("[") ? "" : ".") + varName;
				}
				
				// When the variable belongs to the target program, everything up to and including
				// the first dot is dropped from the qualified name.
				if(Objects.equals(prgname,karelVariable.getSourceName())) varName = varName.substring(varName.indexOf(".") + 1);
				
				// Adjacent indices are merged into KCL form, so "A[1][2]" becomes "A[1,2]".
				varName = varName.replace("][", ",");
			}
			
			KclResponse rspData;
			// A variable of the main program is addressed as "[prgname]name". Any other source
			// uses the local-variable form, "name IN source FROM prgname prgname".
			if (Objects.equals(prgname,sourceName)) {
				rspData = http.requestKclCommand(KclCommand.KCL_SET_VAR, "[" + prgname + "]" + varName + "=" + expression);
				if(rspData.getStatus()) {
					rspVar = (KclVariableResp) http.requestKclCommand(KclCommand.KCL_SHOW_VAR, "[" + prgname + "]" + varName);
					rtnStatus = rspVar.getStatus();
				}
			} else {
				String[] param ={varName, "IN", sourceName, "FROM", prgname, prgname , "="+ expression};
				rspData = http.requestKclCommand(KclCommand.KCL_SET_LOCAL_VAR,param);
				if(rspData.getStatus()) {
					String[] respp ={varName, "IN", sourceName, "FROM", prgname, prgname};
					rspVar = (KclVariableResp) http.requestKclCommand(KclCommand.KCL_SHOW_LOCAL_VAR,respp);
					rtnStatus = rspVar.getStatus();
				}
			}
		
			// The read-back reply is applied at one of three depths: all JOINTPOS siblings by
			// name, the innermost first child of a nested reply, or the top-level value.
			if (rtnStatus) {
				if(rspVar.getChild() != null) {
					
					if(isJposVar) {
						KarelVariable parentVar = karelVariable.getParent();
						for(KarelVariable variable : (KarelVariable[]) parentVar.getChildren()) {
							for(KclVariableResp.KclVariable val : rspVar.getChild()) {
								if(val.getName().equals(variable.getName())) {
									((KarelValue)variable.getValue()).setValue(val.getValue());
									break;
								}
							}
						}
						return rtnStatus;
					}
					
					// descend to the innermost child value
					KclVariableResp.KclVariable childvar = rspVar.getChild().get(0);
					while(childvar.getChild() != null) childvar = childvar.getChild().get(0);
					((KarelValue)karelVariable.getValue()).setValue(childvar.getValue());
					return rtnStatus;
				} 
				((KarelValue)karelVariable.getValue()).setValue(rspVar.getValue());
			}
			else CommonApi.openErrMsgDialogNoShell("Error", rspData.getErrorMessage() + ":" + varName + "=" + expression);
		} catch (Exception e) {
			KarelPlugin.getDefault().logOutput(IStatus.ERROR, e.getMessage());
		}
		return rtnStatus;
	}
	
	/**
	 * Runs on the UI thread and stores the window, page, editor, text editor and ruler info in
	 * fields for the breakpoint ruler actions.
	 */
	private void getEditorParts() {
		Display.getDefault().syncExec(new Runnable() {
			public void run(){
				
				window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				workbenchpage = window.getActivePage();
				
				try {
					editor = IDE.openEditor(workbenchpage,mainfile);
					} catch (PartInitException e) {
						e.printStackTrace();
					}
					// The editor for the main file is cast to ITextEditor, and its
					// IVerticalRulerInfo is obtained through getAdapter.
					textEditor = (ITextEditor) editor;
					rulerInfo = editor.getAdapter(IVerticalRulerInfo.class);
				}
		});
	}

	/**
	 * Holds one local output file: its program name, extension, full contents read at construction
	 * time, and whether the controller already has an identical copy.
	 */
	private class LoadFile {
		boolean loaded = false;
		String prgname = "";
		String extension = "";
		File file = null;
		byte[] bytdata = null;
		
		public LoadFile(File file, String extension) {
			this.file = file;
			this.extension = extension;
			// Every occurrence of the extension is removed, so "MAIN.pc" with ".pc" gives program
			// name "MAIN".
			prgname = file.getName().replace(this.extension, "");
			bytdata = getBytePrgData(file);
		}		
		
		private byte[] getBytePrgData(File file) {
			
			InputStream is = null;
			ByteArrayOutputStream bao = null;
			int blen;
			
			// A missing file yields null data, which the load checks report as an error dialog.
			if(!file.exists()) return null;
			
			try {
				try {
					is = new FileInputStream(file);
					bao = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					// Copies the file in 1024-byte chunks until read returns a count of zero or
					// less.
					while ( (blen = is.read(buf)) > 0)
					{
						bao.write(buf,0,blen);
					}
					return bao.toByteArray();
				}finally {
					if(bao != null) bao.close();
					if(is != null) is.close();
				}
			}catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}		
	}

}
