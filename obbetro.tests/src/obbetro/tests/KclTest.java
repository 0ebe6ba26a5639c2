/*
 * Checks the KCL reply parsers and the FTP client against one RobotController and one HTTP
 * connection shared by all tests. loadPrograms compiles the two KARELsources with ktrans in the
 * controller's td: directory, renames dbg.pc to dbg_main.pc, connects, changes to td:\ and loads
 * both programs before setting up the debug environment, and every test relies on that state.
 * Commands go through requestKclCommand with spaces URL-encoded as %20, and each test inspects the
 * parsed KclResponse or KclVariableResp. The task-running tests end with a forced abort, so the
 * task is not left paused for the next test.
 */
package obbetro.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import obbetro.support.karel.debug.KarelFtp;
import obbetro.support.karel.debug.kcl.KarelHttpConnection;
import obbetro.support.karel.debug.kcl.KclCommand.ServerLang;
import obbetro.support.karel.debug.kcl.KclCommand.TaskStatus;
import obbetro.support.karel.debug.kcl.KclResponse;
import obbetro.support.karel.debug.kcl.KclVariableResp;
import obbetro.support.karel.debug.kcl.KclVariableResp.KclVariable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The KCL reply parsers and the FTP client, against the controller stand-in. */
public class KclTest {
	static RobotController robot;
	static KarelHttpConnection http;

	@BeforeAll
	public static void loadPrograms() throws Exception {
		robot = new RobotController();
		// Each controller device is a directory under robot.root named after the device, colon
		// included.
		Path td = robot.root.resolve("td:");
		for (String[] source : new String[][] { { "dbg.kl", KarelDebugTest.MAIN }, { "dbg_util.kl", KarelDebugTest.UTIL } }) {
			Files.writeString(td.resolve(source[0]), source[1]);
			// ktrans.exe must be found on the path and must exit with 0 for each source.
			assertEquals(0, new ProcessBuilder("ktrans.exe", "/ver", "V9.10-1", source[0]).directory(td.toFile()).start().waitFor());
		}
		// The renamed file loads as dbg_main, the program and task name every command here uses.
		Files.move(td.resolve("dbg.pc"), td.resolve("dbg_main.pc"));
		http = new KarelHttpConnection(robot.configuration("kcl", "dbg.kl", "dbg_main", false));
		assertTrue(http.checkServer());
		assertEquals(ServerLang.ENGLISH, http.getLang());
		assertEquals("Current directory is td:\\", http.requestKclCommand("chdir", "td:\\").getMessage());
		for (String program : new String[] { "dbg_main", "dbg_util" }) {
			assertTrue(http.requestKclCommand("load%20program", program).getStatus());
		}
		assertTrue(http.setDebugEnvironment());
	}

	@AfterAll
	public static void stop() throws Exception {
		robot.close();
	}

	/**
	 * show var replies parse as KclVariableResp, hence the cast; a failed reply fails the test
	 * with the controller's error text.
	 */
	static KclVariableResp show(String name) throws Exception {
		KclVariableResp reply = (KclVariableResp) http.requestKclCommand("show%20var", name);
		assertTrue(reply.getStatus(), reply.getErrorMessage());
		return reply;
	}

	static String[] names(List<KclVariable> variables) {
		return variables.stream().map(KclVariable::getName).toArray(String[]::new);
	}

	@Test
	public void variablesOfEveryKindAreParsed() throws Exception {
		assertTrue(http.requestKclCommand("set%20var", "[dbg_main]NAME='two words'").getStatus());
		KclVariableResp name = show("[dbg_main]NAME");
		assertEquals("NAME", name.getName());
		// The type keeps the declared string length.
		assertEquals("STRING[12]", name.getType());
		assertEquals("two words", name.getValue());
		assertEquals("1", show("$RMT_MASTER").getValue());

		assertTrue(http.requestKclCommand("set%20var", "[dbg_main]GRID[2,1]=1.5").getStatus());
		KclVariableResp grid = show("[dbg_main]GRID");
		assertEquals("ARRAY[2,2] OF REAL", grid.getType());
		// Index 1 is the second row, named "[2]", and its children are that row's cells.
		KclVariable row = grid.getChild().get(1);
		assertEquals("[2]", row.getName());
		assertArrayEquals(new String[] { "[1]", "[2]" }, names(row.getChild()));
		assertEquals("1.500", row.getChild().get(0).getValue());

		assertTrue(http.requestKclCommand("set%20var", "[dbg_main]POSE.Y=-20").getStatus());
		List<KclVariable> pose = show("[dbg_main]POSE").getChild();
		assertArrayEquals(new String[] { "X", "Y", "Z", "W", "P", "R", "Config" }, names(pose));
		assertEquals("-20.000", pose.get(1).getValue());
		// Config is the seventh field, and its whole value stays one string, commas included.
		assertEquals("N U T, 0, 0, 0", pose.get(6).getValue());

		assertTrue(http.requestKclCommand("set%20var", "[dbg_main]AXES.J5=90").getStatus());
		// Asking for one field still yields all the AXES children; the one at index 5 carries the
		// unit in its name.
		List<KclVariable> axes = show("[dbg_main]AXES.J5").getChild();
		assertEquals("J5(deg)", axes.get(5).getName());
		assertEquals("90.000", axes.get(5).getValue());

		List<KclVariable> pair = show("[dbg_main]PAIR").getChild();
		assertArrayEquals(new String[] { "A", "B" }, names(pair));
		assertEquals("RW", pair.get(0).getAccess());
		assertEquals("STRING[8]", pair.get(1).getType());
		List<KclVariable> pairs = show("[dbg_main]PAIRS").getChild();
		assertArrayEquals(new String[] { "[1]", "[2]" }, names(pairs));
		assertArrayEquals(new String[] { "A", "B" }, names(pairs.get(1).getChild()));

		// an extended position in a motion group has its axes; a string with no closing quote keeps its text
		KclVariableResp extended = new KclVariableResp();
		// convertVarsResponseData parses raw reply lines directly: the echoed command, a header
		// with storage, access and type, then the value lines.
		extended.convertVarsResponseData(Arrays.asList("show var",
				"[dbg_main]EP Storage: DRAM Access: RW Type: XYZWPREXT IN GROUP[1] =", "  X: 1.000  Y: 2.000  Z: 3.000"));
		assertArrayEquals(new String[] { "X", "Y", "Z" }, names(extended.getChild()));
		KclVariableResp unclosed = new KclVariableResp();
		unclosed.convertVarsResponseData(Arrays.asList("show var", "[dbg_main]NAME Storage: DRAM Access: RW Type: STRING[12] =", "  'two"));
		// Without a closing quote, the value is the text after the opening quote.
		assertEquals("two", unclosed.getValue());

		KclVariableResp all = (KclVariableResp) http.requestKclCommand("show%20vars", "dbg_main");
		// show vars for the program lists 8 variables, and the third of them has children.
		assertEquals(8, all.length());
		assertEquals("DRAM", all.getValues().get(0).getStorage());
		assertTrue(all.getValues().get(2).hasChild);
	}

	@Test
	public void tasksHistoryAndProgramsAreParsed() throws Exception {
		KclResponse programs = http.requestKclCommand("show%20programs");
		// Three programs are listed, and DBG_MAIN is at index 1.
		assertEquals(3, programs.getParamCount());
		assertEquals("DBG_MAIN", programs.getParameter("NAME", 1));
		assertEquals("PC", programs.getParameter("TYPE", 1));

		assertTrue(http.requestKclCommand("step%20on", "dbg_main").getStatus());
		for (int i = 0; i < 6; i++) {
			assertTrue(http.requestKclCommand("run", "dbg_main").getStatus());
			// Each run must reach PAUSED before the next one is sent.
			Workbench.waitUntil("pause", 5000, () -> task().getParameter("TaskStatus") == TaskStatus.PAUSED);
		}
		KclResponse task = task();
		assertEquals("TWICE", task.getParameter("RouineName"));
		// CurrentLine is compared as an int here, while the history's PausedLine below is compared
		// as a string.
		assertEquals(6, task.getParameter("CurrentLine"));

		KclResponse history = http.requestKclCommand("show%20history", "dbg_main");
		assertEquals(2, history.getParamCount());
		assertEquals("TWICE", history.getParameter("RoutineName", 0));
		assertEquals("6", history.getParameter("PausedLine", 0));
		assertEquals("DBG_UTIL", history.getParameter("ProgramName", 0));
		assertEquals("28", history.getParameter("PausedLine", 1));
		assertEquals("PC", history.getParameter("ProgramType", 1));
		KclVariableResp locals = (KclVariableResp) http.requestKclCommand("show%20local%20vars",
				new String[] { "IN", "TWICE", "FROM", "dbg_main", "dbg_main" });
		assertArrayEquals(new String[] { "N", "DOUBLED" }, names(locals.getValues()));
		assertEquals("3", locals.getValues().get(0).getValue());

		assertTrue(http.requestKclCommand("abort", new String[] { "dbg_main", "force" }).getStatus());
		assertEquals(TaskStatus.ABORTED, task().getParameter("TaskStatus"));
		// Stepping is switched off again so later runs go straight through.
		assertTrue(http.requestKclCommand("step%20off").getStatus());
	}

	/**
	 * Wraps checked exceptions so the method can be called inside the polling lambdas.
	 */
	static KclResponse task() {
		try {
			KclResponse task = http.requestKclCommand("show%20task", "dbg_main");
			assertTrue(task.getStatus(), task.getErrorMessage());
			return task;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void errorsAndAlarmsAreParsed() throws Exception {
		KclVariableResp unknown = (KclVariableResp) http.requestKclCommand("show%20var", "[dbg_main]NOTHING");
		assertFalse(unknown.getStatus());
		assertEquals("Unknown variable NOTHING", unknown.getErrorMessage());
		KclResponse badValue = http.requestKclCommand("set%20var", "[dbg_main]COUNT=many");
		assertFalse(badValue.getStatus());
		assertEquals("'many' is not a value of type INTEGER", badValue.getErrorMessage());
		KclResponse noTask = http.requestKclCommand("show%20task", "nowhere");
		assertFalse(noTask.getStatus());
		KclResponse noHistory = http.requestKclCommand("show%20history", "dbg_main");
		assertFalse(noHistory.getStatus());
		assertEquals("The task dbg_main is not paused", noHistory.getErrorMessage());
		// The controller puts "^ ERROR" and a newline before the message, so that prefix is
		// stripped before comparing.
		assertEquals("The task is not running", http.requestKclCommand("pause", "dbg_main%20FORCE").getErrorMessage()
				.replace("^ ERROR\n", ""));

		// Before any alarm is raised, reading the alarm list fails.
		assertFalse(http.requestKclCommand("type%20md:erract.ls").getStatus());
		assertTrue(http.requestKclCommand("run", "dbg_main").getStatus());
		// With stepping off, the run pauses on its own once the alarm is raised.
		Workbench.waitUntil("the alarm pause", 10000, () -> task().getParameter("TaskStatus") == TaskStatus.PAUSED);
		KclResponse alarms = http.requestKclCommand("type%20md:erract.ls");
		assertEquals(1, alarms.getParamCount());
		assertEquals("1", alarms.getParameter("ActErrNo", 0));
		assertEquals("USER-12", alarms.getParameter("ActErrCode", 0));
		assertEquals("gripper open", alarms.getParameter("ActErrMessage", 0));
		assertEquals("http://localhost:" + robot.kclPort, alarms.getParameter("ActErrResource", 0));
		http.requestKclCommand("abort", new String[] { "dbg_main", "force" });
		// The forced abort also clears the active alarm list.
		assertEquals(0, http.requestKclCommand("type%20md:erract.ls").getParamCount());
	}

	@Test
	public void ftpListsDownloadsAndUploadsFilesOnTheDevices() throws Exception {
		// The file and program names are empty because the FTP client only needs the connection
		// settings.
		KarelFtp ftp = new KarelFtp(robot.configuration("ftp", "", "", false));
		ftp.setCons(Workbench.consoleStream());
		assertTrue(ftp.connect("utf-8").endsWith("230 User logged in, proceed."));
		ftp.setdrive("md:");
		// The upper-case name is found even though the file on disk is dbg_main.pc.
		assertTrue(ftp.list("DBG_MAIN.pc"));
		assertFalse(ftp.list("missing.pc"));
		assertArrayEquals(Files.readAllBytes(robot.root.resolve("md:/dbg_main.pc")), ftp.download("dbg_main.pc"));
		ftp.setdrive("rd:");
		assertTrue(ftp.upload("dbg_main.rs", "routines".getBytes()));
		// rd: holds only the file just uploaded.
		assertEquals(1, ftp.getlist("").length);
		String[] seen = new String[1];
		Workbench.answer("Error", "OK", seen);
		// A failed download returns null and reports the server's 550 reply in an error dialog.
		assertNull(ftp.download("missing.rs"));
		assertTrue(seen[0].contains("[FTP]550"));
		ftp.close();
		// Checks on disk that the uploaded bytes reached rd:.
		assertEquals("routines", Files.readString(new File(robot.root.toFile(), "rd:/dbg_main.rs").toPath()));

		// a reply of several lines is read to its end, and a code out of place needs no console
		KarelFtp quiet = new KarelFtp(robot.configuration("ftp", "", "", false));
		quiet.connect("utf-8");
		// FEAT's reply spans several lines and must be read to its end, so that NOOP then gets its
		// own 200 rather than lines left over from FEAT.
		assertTrue(quiet.sendcmd("FEAT").startsWith("211 "));
		assertTrue(quiet.sendcmd("NOOP").startsWith("200"));
		quiet.close();
	}
}
