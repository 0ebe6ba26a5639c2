/*
 * Checks CommonApi on real files in a JUnit temporary folder: recursive listing, case-insensitive
 * extension matching, deletion by extension and of whole folders, temporary files filled from a
 * stream, and that the console is registered only once however often it is asked for.
 */
package obbetro.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import obbetro.support.common.CommonApi;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.MessageConsole;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CommonApiTest {
	@TempDir
	File dir;

	/**
	 * Each file holds its own relative path as text, and its parent folders are created first so
	 * nested paths such as sub/deeper/c.pc can be written.
	 */
	private File write(String path) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), path);
		return file;
	}

	@Test
	public void filesAreListedDeeplyAndFilteredByExtensionIgnoringCase() throws IOException {
		write("a.kl");
		write("sub/B.KL");
		write("sub/deeper/c.pc");
		// The empty folder shows that getFileList leaves folders out of its list.
		new File(dir, "empty").mkdir();

		// Sorting makes the check independent of listFiles order; "B.KL" comes before "a.kl"
		// because uppercase letters sort before lowercase.
		String[] names = Arrays.stream(CommonApi.getFileList(dir)).map(File::getName).sorted().toArray(String[]::new);
		assertArrayEquals(new String[] { "B.KL", "a.kl", "c.pc" }, names);
		// dir.list looks only at the top folder, so ExtFilter(".KL") matches a.kl but not
		// sub/B.KL, and the folders sub and empty fail the suffix test.
		assertArrayEquals(new String[] { "a.kl" }, dir.list(new CommonApi.ExtFilter(".KL")));

		// Deleting ".kl" removes both a.kl and B.KL, leaving only c.pc.
		CommonApi.deleteSpecificFile(dir, ".kl");
		names = Arrays.stream(CommonApi.getFileList(dir)).map(File::getName).toArray(String[]::new);
		assertArrayEquals(new String[] { "c.pc" }, names);

		// deleteFolder removes the temporary folder itself along with its remaining subfolders.
		CommonApi.deleteFolder(dir);
		assertFalse(dir.exists());
	}

	@Test
	public void tempFileHoldsTheStreamAndCanBeRun() throws IOException {
		File file = CommonApi.createTempFile("tool.exe", new ByteArrayInputStream("#!/bin/sh\n".getBytes()), dir);
		assertTrue(file.getName().endsWith("tool.exe"));
		assertEquals(dir, file.getParentFile());
		assertEquals("#!/bin/sh\n", Files.readString(file.toPath()));
		assertTrue(file.canExecute());
	}

	@Test
	public void consoleIsRegisteredOnce() {
		MessageConsole console = CommonApi.getConsole();
		assertSame(console, CommonApi.getConsole());
		// Counting this exact instance among all consoles shows that the second call found the
		// first console instead of adding another.
		assertEquals(1, Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
				.filter(c -> c == console).count());
	}
}
