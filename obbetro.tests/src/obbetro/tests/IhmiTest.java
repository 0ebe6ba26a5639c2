/*
 * Drives the iHMI plugin inside a running workbench: the new-project wizard with its nature
 * replacing the KAREL one, a full build, clean, and the preference and property pages. The build
 * turns each page into one localized file per language suffix and packs the output into a .ipl
 * archive named after the project. The last two tests call the converters directly,
 * EmbedUifComponents for templates and LocalizeHtm for dictionaries, on files that write puts in a
 * JUnit temporary folder. Before each test, auto-building is switched off so that a build runs
 * only when a test asks for one, and the shared console is cleared so console checks start from an
 * empty console.
 */
package obbetro.tests;

import static obbetro.tests.Workbench.consoleShows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import obbetro.support.common.CommonApi;
import obbetro.support.ihmi.core.IhmiPlugin;
import obbetro.support.ihmi.debug.EmbedUifComponents;
import obbetro.support.ihmi.debug.LocalizeHtm;
import obbetro.support.ihmi.ui.IhmiNewProjectWizard;
import obbetro.support.ihmi.ui.preferences.IhmiBuildPropertyPage;
import obbetro.support.ihmi.ui.preferences.IhmiPreferencePage;
import obbetro.support.ihmi.ui.preferences.IhmiPropertyPage;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** I1 to I4: the iHMI wizard, build, clean and pages, and the rules of the page conversion. */
public class IhmiTest {
	/**
	 * Compared exactly after addNature, and passed to Workbench.project so that project builds run
	 * the iHMI builder that prints the "ihmi build finished" line.
	 */
	static final String IHMI_NATURE = "ihmi.ProjectConventionNature";
	static final String TOP = String.join("\n", "<html>", "<head><title>{{menu.title}}</title></head>", "<body>",
			"<!-- a note for the page's authors -->", "<!--#if expr=\"$mode = 1\" -->",
			"<ihmi type=\"panel\" id=\"p1\" class=\"wide\">", "  <ihmi type=\"button\" id=\"b1\" label=\"Go\">{{menu.ok}}</ihmi>",
			"</ihmi>", "<!--#else -->", "<ihmi type=\"button\" id=\"b2\">Stop</ihmi>", "<!--#endif -->",
			"<p>@@VERSION@@</p>", "</body>", "</html>", "");

	/**
	 * JUnit makes a new folder for each test and deletes it afterwards; write and convert put all
	 * their files here, and the converters are given its path as the folder they read templates,
	 * dictionaries and the version file from.
	 */
	@TempDir
	File dir;

	@BeforeEach
	public void setUp() throws Exception {
		// The wizard test turns auto-building back on only so that addNature asks its AutoBuild
		// question.
		Workbench.setAutoBuilding(false);
		CommonApi.getConsole().clearConsole();
	}

	@Test
	public void wizardMakesTheProjectAndTheNatureReplacesKarel() throws Exception {
		// Looks the wizard up by its registered id and creates it as the New wizard dialog would,
		// so the real set of pages is used.
		IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("obbetro.support.ihmi.ui.newProject");
		IhmiNewProjectWizard wizard = (IhmiNewProjectWizard) descriptor.createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
		// create builds the page controls; until then getControl on the first page gives nothing
		// to search for the name field.
		dialog.create();
		// The first Text on the first page takes the project name.
		Workbench.find(wizard.getPages()[0].getControl(), Text.class, t -> true).setText("i1");
		// behind the license check IhmiPlugin.getDefault() is null, so the wizard stops before the nature
		assertThrows(NullPointerException.class, wizard::performFinish);
		dialog.close();
		// The project is checked after the failed finish, so creating the project and its src
		// folder happens before the step that throws.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("i1");
		assertTrue(project.isOpen() && project.getFolder("src").exists());

		IProjectDescription description = project.getDescription();
		// Giving the project only the KAREL nature first lets the checks below show that addNature
		// replaces it rather than adding beside it.
		description.setNatureIds(new String[] { KarelBuildTest.KAREL_NATURE });
		project.setDescription(description, null);
		Workbench.setAutoBuilding(true);
		// Set up before addNature, which asks its question while auto-building is on; null means
		// the message is not kept.
		Workbench.answer("AutoBuild", "Yes", null);
		new IhmiPlugin().addNature(project);
		// Exactly one nature and one build command remain, and the command is
		// IhmiPlugin.BUILDER_ID.
		assertArrayEquals(new String[] { IHMI_NATURE }, project.getDescription().getNatureIds());
		assertEquals(IhmiPlugin.BUILDER_ID, project.getDescription().getBuildSpec()[0].getBuilderName());
		assertEquals(1, project.getDescription().getBuildSpec().length);
	}

	static List<String> names(File folder) {
		// Sorted in natural String order so the comparison does not depend on file-system order;
		// for a missing folder list() gives null and Arrays.asList throws.
		List<String> names = new ArrayList<>(Arrays.asList(folder.list()));
		names.sort(null);
		return names;
	}

	@Test
	public void buildLocalizesEveryPageAndPacksTheOutputAndCleanRemovesIt() throws Exception {
		// Covers each input kind: a .ishtm and a .ihtml page, an .lxml message file, the ch
		// dictionary menuch.utx, a KAREL program and a plain text file.
		IProject project = Workbench.project("i2", new String[] { IHMI_NATURE },
				"src/top.ishtm", TOP,
				"src/page.ihtml", "<body>\n<vuif type=\"button\" id=\"v1\">{{menu.help}}</vuif>\n</body>\n",
				"src/words.lxml", "<msg>{{menu.title}}</msg>\n",
				"src/menuch.utx", "$1, title \"Main\"\n$2, ok \"Yes\"\n$3, help \"Help\"\n",
				"src/main.kl", "PROGRAM ihmi_main\nBEGIN\nEND ihmi_main\n",
				"src/notes.txt", "plain\n");

		project.build(IncrementalProjectBuilder.FULL_BUILD, null);

		consoleShows("*** ihmi build finished. ***");
		File output = project.getFolder("output").getLocation().toFile();
		// Each page gives one file per suffix ch, eg and kn, with .ishtm becoming .stm, .ihtml
		// becoming .htm and .lxml becoming .xml, so top.ishtm gives topch.stm, topeg.stm and
		// topkn.stm. main.kl becomes ihmi_main.pc after its PROGRAM name, notes.txt is copied, and
		// menuch.utx leaves no file of its own.
		List<String> expected = Arrays.asList("ihmi_main.pc", "notes.txt", "pagech.htm", "pageeg.htm", "pagekn.htm",
				"topch.stm", "topeg.stm", "topkn.stm", "wordsch.xml", "wordseg.xml", "wordskn.xml");
		assertEquals(expected, names(output));
		// The archive sits at the project root and holds exactly the output files as flat entry
		// names.
		try (ZipFile ipl = new ZipFile(project.getFile("i2.ipl").getLocation().toFile())) {
			assertEquals(expected, ipl.stream().map(e -> e.getName()).sorted().collect(Collectors.toList()));
		}
		String top = Files.readString(new File(output, "topeg.stm").toPath());
		assertTrue(top.contains("<title>Main menu</title>"));
		// The label attribute becomes a span, and the button's body {{menu.ok}} is replaced on the
		// next line.
		assertTrue(top.contains("<span class=\"label\">Go</span>\nOK"));
		assertTrue(top.contains("<p>V9.10-1</p>"));
		// The authors' HTML comment is removed while the SSI directives survive; b2's init call is
		// placed just before #endif.
		assertFalse(top.contains("note for the page"));
		assertTrue(top.contains("init(doc, 'button', 'b2', {});\n<!--#endif -->"));
		// The kn file is written in Shift_JIS, so its bytes are decoded with that charset before
		// the title is compared.
		String kana = new String(Files.readAllBytes(new File(output, "topkn.stm").toPath()), Charset.forName("Shift_JIS"));
		assertTrue(kana.contains("<title>\uff92\uff86\uff6d\uff70</title>"));
		// wordsch.xml takes its text from the project's own menuch.utx, where title is "Main".
		assertTrue(Files.readString(new File(output, "wordsch.xml").toPath()).contains("<msg>Main</msg>"));
		assertTrue(Files.readString(new File(output, "pageeg.htm").toPath()).contains("Press a button to go on."));

		// Clean removes both the output folder and the archive.
		project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
		assertFalse(project.getFolder("output").exists());
		assertFalse(project.getFile("i2.ipl").exists());

		// an undefined template stops the build before the translation and the packing
		Workbench.write(project.getFile("src/bad.ishtm"), "<body>\n<ihmi type=\"none\"></ihmi>\n</body>\n");
		// behind the license check the builder's logging of the error fails (IhmiPlugin.getDefault() is null)
		assertThrows(CoreException.class, () -> project.build(IncrementalProjectBuilder.FULL_BUILD, null));
		// Only the undefined template in bad.ishtm is counted.
		consoleShows("1 erros are found.");
		// The output was deleted by the clean above, so finding neither ihmi_main.pc nor the
		// archive shows that neither the KAREL translation nor the packing ran after the page
		// error.
		assertFalse(new File(output, "ihmi_main.pc").exists());
		assertFalse(project.getFile("i2.ipl").getLocation().toFile().exists());
	}

	@Test
	public void preferenceAndPropertyPagesOpen() throws Exception {
		IProject project = Workbench.project("i4", new String[] { IHMI_NATURE });
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Display.getCurrent().getActiveShell(),
				"obbetro.support.ihmi.ui.preferencePage", null, null);
		// Without blocking, open returns at once, so the selected page can be checked and the
		// dialog closed from the same thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		assertTrue(dialog.getSelectedPage() instanceof IhmiPreferencePage);
		dialog.close();
		// Each row pairs a property page id with the class that id must open.
		for (Object[] page : new Object[][] { { "obbetro.support.ihmi.ui.propertyPage", IhmiPropertyPage.class },
				{ "obbetro.support.ihmi.ui.buildPropertyPage", IhmiBuildPropertyPage.class } }) {
			dialog = PreferencesUtil.createPropertyDialogOn(Display.getCurrent().getActiveShell(), project, (String) page[0], null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			assertTrue(((Class<?>) page[1]).isInstance(dialog.getSelectedPage()));
			dialog.close();
		}
	}

	/**
	 * Replaces any earlier file of that name in the temporary folder, written as UTF-8 (the
	 * default of Files.writeString), and returns it so it can be passed to run.
	 */
	File write(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	String convert(String page) throws Exception {
		// The temporary folder is the only folder given, so the .vut files written there are the
		// templates a page can use; messages go to the workbench console.
		EmbedUifComponents embed = new EmbedUifComponents(new String[] { dir.getAbsolutePath() }, Workbench.consoleStream());
		embed.run(write("page.ishtm", page), new File(dir, "page.shtm").getAbsolutePath());
		// checkErrors throws when run reported errors, so convert fails before the output is read.
		embed.checkErrors();
		return Files.readString(new File(dir, "page.shtm").toPath());
	}

	@Test
	public void templatesAreFilledAndTheInitScriptFollowsThePage() throws Exception {
		// The box template prints $(id) and $(body), and prints the h1 only when a title is given.
		write("parts.vut", "// parts\n<% template box %>\n<div id=\"$(id)\"><% if title %><h1>$(title)</h1><% end %>$(body)</div>\n<% end %>\n");
		// Two nested boxes share id a: the outer one has class and title, the inner one an
		// apostrophe in extra. A comment, an SSI #if block and a vuif box outside that block
		// complete the page.
		String page = convert("<body>\n<!-- gone -->\n<!--#if expr=\"1\" -->\n<ihmi type=\"box\" id=\"a\" title=\"T\" class=\"c\">"
				+ "<ihmi type=\"box\" id=\"a\" extra=\"it's\">in</ihmi></ihmi>\n<!--#endif -->\n<vuif type=\"box\" id=\"n\">x</vuif>\n</body>\n");
		// The inner box has no title, so its if block prints nothing, and the outer body holds the
		// inner expansion: outer (id a, title T) around inner (body in) gives <div
		// id="a"><h1>T</h1><div id="a">in</div></div>.
		assertTrue(page.contains("<div id=\"a\"><h1>T</h1><div id=\"a\">in</div></div>"));
		assertTrue(page.contains("<div id=\"n\">x</div>"));
		assertFalse(page.contains("gone"));
		assertTrue(page.contains("var init = top.IHMIComponents.cf.initComponents;"));
		// The init call for a comes right after the #if line, so it stays under the same condition
		// as its element.
		int start = page.indexOf("<!--#if expr=\"1\" -->\ninit(doc, 'box', 'a', {");
		assertTrue(start > 0, page);
		String call = page.substring(start, page.indexOf("\n", page.indexOf("init(doc, 'box', 'a'")));
		// class is passed as 'className' and the apostrophe is escaped, so extra="it's" becomes
		// 'extra':'it\'s'. With the count check below, this shows that the single call for id a
		// carries the outer box's class and title and the inner box's extra.
		assertTrue(call.contains("'className':'c'") && call.contains("'title':'T'") && call.contains("'extra':'it\\'s'"), call);
		// A vuif element with no extra attributes gets an empty options object, written after
		// #endif because it lies outside the block.
		assertTrue(page.contains("<!--#endif -->\ninit(doc, 'box', 'n', {});"));
		assertEquals(1, page.split("init\\(doc, 'box', 'a'").length - 1);

		// With a template used before <body>, the page output begins with its expansion, the link
		// inside it is left untouched, and the init call is still written.
		write("first.vut", "<% template first %><i>$(body)</i><a href=\"http://robot/\">r</a><% end %>\n");
		page = convert("<ihmi type=\"first\" id=\"f\">go</ihmi>\n<body>\n</body>\n");
		assertTrue(page.startsWith("<i>go</i><a href=\"http://robot/\">r</a>\n") && page.contains("init(doc, 'first', 'f', {});"), page);

		// Cleared so that the four errors counted below come from this conversion alone.
		CommonApi.getConsole().clearConsole();
		assertThrows(Exception.class, () -> convert("<body>\n<ihmi type=\"none\" id=\"x\"></ihmi>\n<ihmi id=\"y\"></ihmi>\n<ihmi type=\"box\"></ihmi>\n"));
		consoleShows("'page.ishtm' line 2: error: Template 'none' is not defined");
		consoleShows("'page.ishtm' line 3: error: Property 'type' is not specified");
		consoleShows("error: Property 'id' is not specified");
		consoleShows("There is no </body> tag.");
		consoleShows("4 erros are found.");
	}

	@Test
	public void dictionariesAreReadInTheirLanguagesCharset() throws Exception {
		// Only the first word of the quoted version, V1.2, reaches the page, as the expected
		// output below shows.
		write(LocalizeHtm.VERSION_FILE, "#define VERSION \"V1.2 test\"\n");
		write("texteg.utx", "* a comment\n$1, hello \"Hello\"\n\" world\"\n$2, hello \"Again\"\n$-, nested \"<{{text.hello}}>\"\n");
		// The kn dictionary is stored as Shift_JIS bytes, the charset it is read in.
		Files.write(new File(dir, "textkn.utx").toPath(), "$1, hello \"\uff7a\uff9d\uff86\uff81\uff8a\"\n".getBytes("Shift_JIS"));
		CommonApi.getConsole().clearConsole();
		// Dictionaries are read when LocalizeHtm is constructed, so the duplicate is reported
		// before any run.
		LocalizeHtm localize = new LocalizeHtm(dir.getAbsolutePath(), Workbench.consoleStream());
		consoleShows("'texteg.utx' line 4: error: hello is duplicated.");
		// The page's first line uses a placeholder, an #echo directive and the version; its second
		// line names a missing dictionary and a missing element.
		File page = write("page.shtm", "{{text.hello}} <!-- #echo dict=text ele=nested --> @@VERSION@@\n{{none.x}} {{text.missing}}\n");

		// run returns true despite the errors on the second page line; they are counted and thrown
		// only by checkErrors. Unresolved placeholders become empty, so that line keeps just the
		// space between them.
		assertTrue(localize.run(page, new File(dir, "outeg.stm").getAbsolutePath(), "eg"));
		assertEquals("Hello world <Hello world> V1.2\n \n", Files.readString(new File(dir, "outeg.stm").toPath()));
		assertTrue(localize.run(page, new File(dir, "outkn.stm").getAbsolutePath(), "kn"));
		String kana = new String(Files.readAllBytes(new File(dir, "outkn.stm").toPath()), Charset.forName("Shift_JIS"));
		assertTrue(kana.startsWith("\uff7a\uff9d\uff86\uff81\uff8a "));
		assertThrows(Exception.class, localize::checkErrors);
		consoleShows("'page.shtm' line 2: error: Unable to find dict 'noneeg.utx'.");
		consoleShows("'page.shtm' line 2: error: Underfined element 'missing' in texteg.utx.");
		// Five errors: the duplicate once, plus the missing dictionary and the missing element in
		// each of the two runs, 1 + 2 + 2.
		consoleShows("5 erros are found.");

		// a version alone in its quotes is read; with no version file a tag is an error, not a crash
		write(LocalizeHtm.VERSION_FILE, "#define VERSION \"V1.3\"\n");
		// A new instance rereads the version file just written.
		localize = new LocalizeHtm(dir.getAbsolutePath(), Workbench.consoleStream());
		assertTrue(localize.run(write("v.shtm", "@@VERSION@@"), new File(dir, "v.stm").getAbsolutePath(), "eg"));
		assertEquals("V1.3", Files.readString(new File(dir, "v.stm").toPath()));
		// run still returns true for a folder that does not exist; the errors surface only through
		// checkErrors.
		localize = new LocalizeHtm(new File(dir, "none").getAbsolutePath(), Workbench.consoleStream());
		assertTrue(localize.run(page, new File(dir, "none.stm").getAbsolutePath(), "eg"));
		assertThrows(Exception.class, localize::checkErrors);
	}
}
