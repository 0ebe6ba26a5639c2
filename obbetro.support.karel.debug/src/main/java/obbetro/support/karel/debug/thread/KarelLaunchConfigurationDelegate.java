/*
 * Starts a Karel debug session in two steps. First it rebuilds the program file list from the
 * configured plugin's source folder and checks which files are missing. Then it attaches one debug
 * target, built from the configuration, an HTTP connection prepared from it and a new console
 * message stream. IO failures during the scan are only printed, and any exception while creating
 * the target is logged rather than rethrown.
 */
package obbetro.support.karel.debug.thread;

import obbetro.support.common.CommonApi;
import obbetro.support.karel.core.KarelPlugin;
import obbetro.support.karel.debug.KarelHttpManager;
import obbetro.support.karel.debug.ruler.KarelProgramFileManager;
import obbetro.support.karel.debug.ui.KarelDebugUI;
import obbetro.support.karel.debug.ui.LaunchKarelMainTab;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.ui.IWorkbenchWindow;

public class KarelLaunchConfigurationDelegate extends LaunchConfigurationDelegate {

	IWorkbenchWindow window;

	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {

		KarelProgramFileManager prgKarelFile = KarelProgramFileManager.getInstance();

		try {
			// The ATTR_PROJECT attribute defaults to an empty string, in which case the scanned
			// path is SRC_FOLDER on its own.
			prgKarelFile.createProgFileList( configuration.getAttribute( LaunchKarelMainTab.ATTR_PROJECT , "" ) + KarelDebugUI.SRC_FOLDER );
			prgKarelFile.checkNotExistsProgFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			// The HTTP instance is set up from this configuration while the arguments are
			// evaluated, so it is ready before the target's constructor runs.
			launch.addDebugTarget(new KarelDebugTarget("kl_debug",
					launch, configuration,
					KarelHttpManager.getInstance().setHttpInstance(configuration),
					CommonApi.getConsole().newMessageStream() ));
		} catch (Exception e) {
			KarelPlugin.getDefault().logOutput(IStatus.ERROR, e.getMessage());
		}
	}
}
