/*
 * Checks the KAREL tooling in a running workbench: adding the nature and its builder, and a full
 * build that translates every .kl program into a .pc and .rs pair named after its PROGRAM line. It
 * also covers clean, the build property page whose version the next build uses, two sources
 * declaring one program, and KarelProgramFileManager's scan of program names. Each test starts
 * with auto-building off and an empty console, then reads the translator's messages from that
 * console.
 */
package obbetro.tests;

import static obbetro.tests.Workbench.answer;
import static obbetro.tests.Workbench.console;
import static obbetro.tests.Workbench.consoleShows;
import static obbetro.tests.Workbench.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import obbetro.support.common.CommonApi;
import obbetro.support.karel.core.KarelPlugin;
import obbetro.support.karel.debug.ruler.KarelProgramFileManager;
import obbetro.support.karel.debug.ui.preferences.KarelBuildPropertyPage;
import obbetro.support.karel.debug.ui.preferences.KarelPropertyPage;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** K1 to K4: the KAREL nature, build, clean and property pages, with the translator stand-in. */
public class KarelBuildTest {
	/**
	 * Also used by IhmiTest and KarelDebugTest to make KAREL projects.
	 */
	static final String KAREL_NATURE = "obbetro.support.karel.ProjectConventionNature";

	/**
	 * Program MAIN lives in main.kl, so an output named MAIN.pc shows that outputs follow the
	 * PROGRAM name, not the file name.
	 */
	static final String MAIN = "PROGRAM MAIN -- main program\nVAR\n  count : INTEGER\nBEGIN\n  count = 1\nEND MAIN\n";

	@BeforeEach
	public void setUp() throws Exception {
		Workbench.setAutoBuilding(false);
		CommonApi.getConsole().clearConsole();
	}

	@Test
	public void natureIsAddedWithItsBuilderAfterTheAutoBuildQuestion() throws Exception {
		// The project starts with no natures, so addNature is the only source of the nature and
		// the builder.
		IProject project = project("k1", new String[0]);
		Workbench.setAutoBuilding(true);
		String[] question = new String[1];
		// Set up before addNature asks its question; question[0] receives the dialog's message.
		answer("AutoBuild", "Yes", question);

		new KarelPlugin().addNature(project);

		assertTrue(question[0].contains("Automatic building is on"));
		// Answering Yes turns workspace auto-building off.
		assertFalse(ResourcesPlugin.getWorkspace().isAutoBuilding());
		assertTrue(project.hasNature(KAREL_NATURE));
		assertEquals(KarelPlugin.BUILDER_ID, project.getDescription().getBuildSpec()[0].getBuilderName());

		// built off the UI thread, where no window is active, the activator still gives the page
		KarelPlugin background = CompletableFuture.supplyAsync(KarelPlugin::new).get();
		// supplyAsync runs the constructor on a pool thread, and get waits for it.
		assertEquals(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), background.getKlpage());
	}

	@Test
	public void buildTranslatesEveryProgramAndCleanRemovesTheOutput() throws Exception {
		// Mixes sources that must and must not translate: a program in a subfolder written with
		// lower-case program, a file whose END names another program, and two non-KAREL files.
		IProject project = project("k2", new String[] { KAREL_NATURE },
				"src/main.kl", MAIN,
				"src/lib/util.kl", "program util_prg\nBEGIN\nEND util_prg\n",
				"src/bad.kl", "PROGRAM BAD\nBEGIN\nEND OTHER\n",
				"src/notes.txt", "no program here\n",
				"src/robot.ini", "[config]\n");

		project.build(IncrementalProjectBuilder.FULL_BUILD, null);

		IFolder output = project.getFolder("output");
		String[] names = output.getLocation().toFile().list();
		Arrays.sort(names);
		// util.kl from the subfolder lands flat in output as util_prg, while bad, notes.txt and
		// robot.ini produce nothing.
		assertEquals(Arrays.asList("MAIN.pc", "MAIN.rs", "util_prg.pc", "util_prg.rs"), Arrays.asList(names));
		assertTrue(output.getFile("MAIN.pc").exists());
		consoleShows("The file 'bad' could not be translated.");
		String text = console();
		// The header shows the default version, and robot.ini is named as configuration rather
		// than translated.
		assertTrue(text.contains("*=*=*=*= Translate main.kl version=V9.10-1 =*=*=*=*"));
		assertTrue(text.contains("Configuration: robot.ini"));
		assertTrue(text.contains("END OTHER does not close PROGRAM BAD"));
		assertTrue(text.contains("Translated the binary file 'MAIN' from the file 'main'."));

		project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
		// Clean deletes the whole output folder.
		assertFalse(output.exists());
	}

	@Test
	public void propertyPagesOpenAndTheStoredVersionIsUsedByTheNextBuild() throws Exception {
		IProject project = project("k4", new String[] { KAREL_NATURE }, "src/main.kl", MAIN);
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(Display.getCurrent().getActiveShell(),
				project, "obbetro.support.karel.ui.propertyPage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		assertTrue(dialog.getSelectedPage() instanceof KarelPropertyPage);
		dialog.close();

		dialog = PreferencesUtil.createPropertyDialogOn(Display.getCurrent().getActiveShell(), project,
				"obbetro.support.karel.ui.buildPropertyPage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		KarelBuildPropertyPage page = (KarelBuildPropertyPage) dialog.getSelectedPage();
		// The page's first Text holds the translator version, V9.10-1 by default.
		Text version = Workbench.find(page.getControl(), Text.class, t -> true);
		assertEquals("V9.10-1", version.getText());
		version.setText("V8.30-1");
		// Apply and Close stores the edited version before the build below.
		Workbench.find(dialog.getShell(), "Apply and Close").notifyListeners(org.eclipse.swt.SWT.Selection, null);

		project.build(IncrementalProjectBuilder.FULL_BUILD, null);

		// The build uses the stored value: both the console header and the .pc's VERSION line show
		// V8.30-1.
		consoleShows("Translate main.kl version=V8.30-1");
		String pc = Files.readString(new File(project.getFolder("output").getLocation().toFile(), "MAIN.pc").toPath());
		assertTrue(pc.contains("VERSION\tV8.30-1"));
	}

	@Test
	public void twoSourcesOfOneProgramAreReportedAndTheLastWins() throws Exception {
		IProject project = project("k2dup", new String[] { KAREL_NATURE },
				"src/a.kl", "PROGRAM TWICE\nBEGIN\nEND TWICE\n",
				"src/b.kl", "PROGRAM TWICE\nVAR\n  x : INTEGER\nBEGIN\nEND TWICE\n");

		project.build(IncrementalProjectBuilder.FULL_BUILD, null);

		consoleShows("The program 'TWICE' is duplicated, so overwrite it.");
		// Two members means one output pair for TWICE, not one pair per source.
		assertEquals(2, project.getFolder("output").members().length);
	}

	@Test
	public void programNamesAreScannedFromTheFirstProgramLineOfKarelFiles() throws Exception {
		// a.kl has a header comment, then an indented lower-case program line with a trailing
		// comment, then a second PROGRAM line. b.KL lies in a subfolder and has an upper-case
		// extension, c.txt is not a KAREL file, and d.kl declares nothing.
		IProject project = project("scan", new String[0],
				"src/a.kl", "-- header\n  program First -- the first\nPROGRAM second\n",
				"src/deep/b.KL", "PROGRAM Plain\n",
				"src/c.txt", "PROGRAM NOTKAREL\n",
				"src/d.kl", "no declaration\n");
		KarelProgramFileManager files = KarelProgramFileManager.getInstance();
		// The scan takes a workspace path, here the src folder of project scan.
		files.createProgFileList("/scan/src");
		String src = project.getFolder("src").getLocation().toString();

		// Names are looked up by file name plus full path, keep their case, and come from the
		// first program line only.
		assertEquals("First", files.getProgName("a.kl", src + "/a.kl"));
		assertEquals("Plain", files.getProgName("b.KL", src + "/deep/b.KL"));
		assertNull(files.getProgName("c.txt", src + "/c.txt"));
		assertNull(files.getProgName("d.kl", src + "/d.kl"));
		// The same file name at another path is unknown.
		assertNull(files.getProgName("a.kl", src + "/other/a.kl"));
		// Lookup by program name ignores case: PLAIN finds the file that declares Plain.
		assertEquals("b.KL", files.getFileName("PLAIN"));

		Workbench.write(project.getFile("src/a.kl"), "PROGRAM renamed\n");
		// A rescan replaces the name taken from the changed file.
		files.createProgFileList("/scan/src");
		assertEquals("renamed", files.getProgName("a.kl", src + "/a.kl"));

		project.getFile("src/deep/b.KL").delete(true, null);
		// checkNotExistsProgFile drops the entries whose file is gone.
		files.checkNotExistsProgFile();
		assertNull(files.getFileName("PLAIN"));
	}
}
