/*
 * Starts the robot controller stand-in for a test, on free ports of this machine, with a fresh
 * root folder, and keeps its log of KCL and FTP commands.
 */
package obbetro.tests;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import obbetro.support.karel.debug.ui.LaunchKarelMainTab;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class RobotController implements AutoCloseable {
	public final int kclPort = freePort();
	public final int ftpPort = freePort();
	public final Path root;
	public final StringBuffer log = new StringBuffer();
	private final Process process;

	public RobotController() throws Exception {
		root = Files.createTempDirectory("robot");
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
				System.getProperty("controller.jar"), "--kcl", String.valueOf(kclPort), "--ftp", String.valueOf(ftpPort),
				"--root", root.toString()).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					log.append(line).append('\n');
				}
			} catch (Exception e) {
				log.append(e).append('\n');
			}
		});
		reader.setDaemon(true);
		reader.start();
		Workbench.waitUntil("the controller stand-in", 20000, () -> log.indexOf("controller ready") >= 0);
	}

	/** Waits a few seconds for the line in the stand-in's log; fails if it does not come. */
	public void awaitLine(String line) {
		Workbench.waitUntil("the log line " + line, 5000, () -> log.indexOf(line) >= 0);
	}

	static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A saved KAREL launch configuration for this controller. */
	public ILaunchConfiguration configuration(String project, String mainFile, String program, boolean firstStep)
			throws CoreException {
		ILaunchConfigurationWorkingCopy copy = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("obbetro.support.karel.debug.launchType").newInstance(null, project + "-" + kclPort);
		copy.setAttribute(LaunchKarelMainTab.ATTR_PROJECT, project);
		copy.setAttribute(LaunchKarelMainTab.ATTR_MAIN_FILE, mainFile);
		copy.setAttribute(LaunchKarelMainTab.ATTR_TARGET_PROGRAM, program);
		copy.setAttribute(LaunchKarelMainTab.ATTR_CONNECT_IP, "localhost");
		copy.setAttribute(LaunchKarelMainTab.ATTR_CONNECT_PORT, String.valueOf(kclPort));
		copy.setAttribute(LaunchKarelMainTab.ATTR_FTP_PORT, String.valueOf(ftpPort));
		copy.setAttribute(LaunchKarelMainTab.ATTR_FTP_USER, "robot");
		copy.setAttribute(LaunchKarelMainTab.ATTR_FTP_PASS, "secret");
		copy.setAttribute(LaunchKarelMainTab.ATTR_FIRST_STEP, String.valueOf(firstStep));
		return copy.doSave();
	}

	/** Stops the controller once the debugger's task polling (every second) has seen the end. */
	@Override
	public void close() throws Exception {
		Thread.sleep(2000);
		process.destroy();
		process.waitFor();
	}
}
