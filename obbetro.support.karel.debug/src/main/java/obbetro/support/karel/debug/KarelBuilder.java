/*
 * Translates every program source in the project's source folder into binaries in the output
 * folder, acting as an Eclipse incremental builder. build checks the source folder, opens two
 * console streams (errors shown in red), wipes the output folder and calls execBuild. execBuild
 * picks an optional .ini config, runs the translator once per program into a fresh temporary
 * directory through execKarel, and echoes the process output to the console. It then uses
 * renameProgramFile to move each .pc/.rs result into the output folder under its program name. The
 * temporary directory is removed in a finally block, and build refreshes the workspace so Eclipse
 * sees the new files.
 */
package obbetro.support.karel.debug;

import obbetro.support.common.CommonApi;
import obbetro.support.karel.core.KarelPlugin;
import obbetro.support.karel.debug.ruler.KarelProgramFileManager;
import obbetro.support.karel.debug.ui.KarelDebugUI;
import obbetro.support.karel.debug.ui.preferences.KarelBuildPropertyPage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class KarelBuilder
extends IncrementalProjectBuilder {

	/**
	 * Matched case-insensitively at the end of a source name to strip it, giving the base name the
	 * translator uses for its output files.
	 */
	public final static String FILE_EXT = ".kl";
	public final static String BUILD_EXT = ".pc";
	public static final String RTNSTK_EXT = ".rs";
	public static final String VAR_EXT = ".vr";

	/**
	 * Given as a bare name in the first argument, so the operating system locates the executable.
	 */
	private final static String BUILD_EXE = "ktrans.exe";
	private final static String INI_EXT = ".ini";


	@Override
	protected IProject[] build(int pKind, Map<String, String> pArgs, IProgressMonitor pMonitor)
			throws CoreException {

		// pKind and pArgs are ignored, so every build kind does a full rebuild; returning null
		// means no other project's deltas are requested.
		IProject project = this.getProject();
        IFolder srcFolder = project.getFolder(KarelDebugUI.SRC_FOLDER);
        // A missing or empty source folder aborts before the console or output folder is touched,
        // so earlier output is left in place.
        if(!srcFolder.exists()){
            KarelPlugin.getDefault().logOutput(IStatus.ERROR,srcFolder.getFullPath().toString() + "is not exists.");
            return null;
        }else if(srcFolder.members().length == 0){
            KarelPlugin.getDefault().logOutput(IStatus.ERROR,srcFolder.getFullPath().toString() + "is no files.");
            return null;
        }

        MessageConsole cons = CommonApi.getConsole();
        final MessageConsoleStream outcs = cons.newMessageStream();
        final MessageConsoleStream errcs = cons.newMessageStream();
        final Display display = Display.getDefault();
        // SWT colors may only be set on the UI thread; syncExec blocks the builder thread until
        // the error stream is red.
        display.syncExec(new Runnable(){
            @Override
            public void run() {
                errcs.setColor(display.getSystemColor(SWT.COLOR_RED));
            }
        });

        IFolder outFolder = project.getFolder(KarelDebugUI.OUT_FOLDER);
        // Deleting first ensures binaries from removed sources do not survive; execBuild recreates
        // the folder.
        if(outFolder.exists()) outFolder.delete(true,null);

		// Failures are logged, not rethrown, so the refresh below still runs and Eclipse does not
		// see the build as failed.
		try {
			execBuild(project, srcFolder, outFolder, outcs, errcs, true);
		} catch (Exception e) {
			KarelPlugin.getDefault().logOutput(IStatus.ERROR,e.getMessage());
		}

		project.refreshLocal(IResource.DEPTH_INFINITE, null);

		return null;
	}


	@Override
	protected void clean(IProgressMonitor pMonitor) throws CoreException {
		IProject project = this.getProject();
        IFolder folder = project.getFolder("output");
        if(folder.exists()) folder.delete(true,null);

		super.clean(pMonitor);
	}


	/**
	 * Static and public so it can run outside a builder with its own folders and streams; isRS
	 * only decides whether -r is passed to the translator.
	 */
	public static void execBuild(IProject project, IFolder srcfdr, IFolder outfdr, MessageConsoleStream outcs, MessageConsoleStream errcs, boolean isRS )throws Exception{

		File inifile = null;
		// Only the top level of the source folder is searched, and the first file ending in .ini
		// in any letter case wins; listing order is not specified.
		File[] files = srcfdr.getLocation().toFile().listFiles();
		if(files != null){
			for(File f : files){
				if(f.isFile() && f.getName().toLowerCase().endsWith(INI_EXT)){
					inifile = f;
					break;
				}
			}
		}

		KarelProgramFileManager prgFileManager = KarelProgramFileManager.getInstance();
		File[] fileList = CommonApi.getFileList( srcfdr.getLocation().toFile() );

        // getProgName later returns null for files that are not programs, and those are skipped
        // without any console output.
        prgFileManager.createProgFileList(srcfdr.getFullPath().toString());
        prgFileManager.checkNotExistsProgFile();

        String version =
        		project.getPersistentProperty(new QualifiedName(KarelPlugin.PLUGIN_ID, KarelBuildPropertyPage.KEY_BUILD_VER));
        // The project property overrides the translator version; when it is absent, "V9.10-1" is
        // used.
        version = version == null ? "V9.10-1" : version;

        File outchk = new File( outfdr.getLocation().toString() );
        // The folder is created unless a directory already exists at its location.
        if(!outchk.exists() || outchk.exists() && !outchk.isDirectory()){
        	outfdr.create(false, true, null);
        }

        File tmpfdr = null;
		try{

	        String tmpProperty = System.getProperty("java.io.tmpdir");
	        // A unique "karel_" directory per run serves as the translator's working directory, so
	        // its outputs land there and cannot mix with other runs.
	        Path tmpPath = Files.createTempDirectory( Paths.get(tmpProperty), "karel_");
	        tmpfdr = new File(tmpPath.toAbsolutePath().toString());

			// Keyed by base filename and kept in insertion order for the report; the value is the
			// program name on success or "" on failure, and a repeated base name overwrites the
			// earlier entry.
			Map<String,String> chkRenames = new LinkedHashMap<>();

	        for(int i=0; i < fileList.length; i++){
	            String prgname = prgFileManager.getProgName(fileList[i].getName(), fileList[i].getPath());
	            if(prgname != null){
	            	outcs.println("*=*=*=*= Translate " + fileList[i].getName() + " version=" + version + " =*=*=*=*");
					// For example, "pick.KL" becomes "pick".
					String filename = Pattern.compile(
							FILE_EXT + "$", Pattern.CASE_INSENSITIVE).matcher(fileList[i].getName()).replaceAll("");
					if (execKarel( fileList[i].getPath(), tmpfdr, version, outcs, errcs, isRS, inifile )) {
						chkRenames.put(filename, prgname);
	                }else{
	                	chkRenames.put(filename, "");
	                }
	            }
	        }

			// Runs only after every source has been translated; failures are reported and their
			// outputs are not moved.
			for(String filename : chkRenames.keySet()){
				if( chkRenames.get(filename).isEmpty() ){
					errcs.println( "The file '" + filename + "' could not be translated. "
							+ "Please check the log above." );
					continue;
				}
				outcs.println( "Translated the binary file '" + chkRenames.get(filename)
						+ "' from the file '" + filename + "'." );
				// A false result means an output file with that program name already existed and
				// was replaced, for example when two sources declare the same program; the last
				// one moved wins.
				try{
					if(!renameProgramFile( filename, chkRenames.get(filename), outfdr, tmpfdr )){
						errcs.println( "The program '" + chkRenames.get(filename)
								+ "' is duplicated, so overwrite it." );
					}
				}catch(IOException e){
					errcs.println( "The binary file '" + chkRenames.get(filename)
							+ "' could not be moved into the output folder: " + e );
				}
			}

		}finally{
			if(tmpfdr != null && tmpfdr.exists()) CommonApi.deleteFolder(tmpfdr);
		}

	}


	/**
	 * Builds the argument list [BUILD_EXE, /ver, version, optional /config ini, optional -r,
	 * source path], runs it in outfdr and returns true only for exit code 0. For example:
	 * ktrans.exe /ver V9.10-1 /config C:\src\k.ini -r C:\src\pick.kl.
	 */
	private static boolean execKarel(
			String filepath, File outfdr,
			String version, MessageConsoleStream outcs, MessageConsoleStream errcs, boolean isRS, File inifile )throws CoreException{

		List<String> exeprm = new ArrayList<>(Arrays.asList(new String[] {BUILD_EXE,"/ver",version}));
		if(inifile != null){
			exeprm.add("/config");
			exeprm.add(inifile.getAbsolutePath());
		}
		if(isRS) exeprm.add("-r");
		exeprm.add(filepath);
		String[] exearg = exeprm.toArray(new String[exeprm.size()]);

		Process rawProc = DebugPlugin.exec(exearg,new File( outfdr.getAbsolutePath()) );
    	// Wrapping the raw process as an IProcess provides the stream monitors used to forward its
    	// output to the console streams.
    	IProcess proc = DebugPlugin.newProcess(new Launch(null, ILaunchManager.RUN_MODE, null), rawProc, null);

	    proc.getStreamsProxy().getOutputStreamMonitor().addListener(new IStreamListener() {
	    	@Override
	    	public void streamAppended(String text, IStreamMonitor monitor) {
	            outcs.print(text);
	    	}
	    });
	    proc.getStreamsProxy().getErrorStreamMonitor().addListener(new IStreamListener() {
	    	@Override
	    	public void streamAppended(String text, IStreamMonitor monitor) {
	            errcs.print(text);
	    	}
	    });

	    // Polls every 50 ms until the process ends; an interrupt is logged and stops the wait.
	    while (!proc.isTerminated()){
	        try{
	            Thread.sleep(50);
	        }
	        catch (InterruptedException e){
	        	KarelPlugin.getDefault().logOutput(IStatus.ERROR, e.getMessage());
	        	break;
	        }
	    }

	    // Leaves blank lines between the logs of successive translations.
	    outcs.println("\n");

	    if(proc.getExitValue() == 0) return true;
		return false;
	}


	/**
	 * Moves <filename>.pc and <filename>.rs from tmpfdr into outfdr as <prgname>.pc/.rs, and
	 * returns false if either target already existed and was deleted first. A missing source file
	 * is skipped. For example, tmp/pick.pc becomes output/PICKUP.pc. A move that fails, for example
	 * when the target cannot be deleted, throws an IOException.
	 */
	public static boolean renameProgramFile( String filename, String prgname, IFolder outfdr, File tmpfdr ) throws IOException{

		boolean rtn = true;

		File pcfile = new File( tmpfdr, filename + BUILD_EXT);
		if( pcfile.exists() ){
			File prgpc =
				new File( outfdr.getFile( prgname + BUILD_EXT ).getLocation().toString() );
			if( prgpc.exists() ){
				rtn = false;
				prgpc.delete();
			}
			Files.move( pcfile.toPath(), prgpc.toPath() );
		}

		File rsfile = new File( tmpfdr, filename + RTNSTK_EXT);
		if( rsfile.exists() ){
			File prgrs =
				new File( outfdr.getFile( prgname + RTNSTK_EXT ).getLocation().toString() );
			if( prgrs.exists() ){
				rtn = false;
				prgrs.delete();
			}
			Files.move( rsfile.toPath(), prgrs.toPath() );
		}

		return rtn;
	}

}
