/*
 * Drives the ij_ed2 bar through ImageJ against a real jedit process that shares a temporary
 * user.home. A jEdit instance is started once and kept alive across tests, and each test opens a
 * bar, presses its buttons by name, and checks the images, commands, properties or error messages
 * that result. The edit helper writes a file, opens it in jEdit, and polls through the bar's own
 * notify call until jEdit reports that file as its loaded buffer. After each test the bar is
 * closed, so the next open starts from no bar.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.MacroInstaller;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the bar as ImageJ does and presses its buttons against a real jEdit, started by the
	tests on the same display with user.home in a temporary folder.
 */
public class IjEd2Test {

	/**
	 * Shared by every test: the temporary home, its plugins folder, jEdit's server file, and the
	 * running jEdit process.
	 */
	static File home, plugins, server;
	static Process jedit;

	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("ijed").toFile();
		// user.home and plugins.dir are set before ImageJ starts, so the bar and the compiled
		// plugins use the temporary folders.
		System.setProperty("user.home", home.getPath());
		server = new File(home, ".jedit/server");
		plugins = new File(home, "plugins");
		plugins.mkdirs();
		System.setProperty("plugins.dir", plugins.getPath());
		new ImageJ(ImageJ.NO_SHOW);
	}

	@AfterClass
	public static void tearDown() {
		jedit.destroy();
	}

	@After
	public void closeBar() {
		Frame bar = WindowManager.getFrame("IJ Ed2");
		if (bar != null)
			((ij_ed2)bar).close();
	}

	static Process jedit(String arg) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("jedit", "-reuseview", arg).inheritIO();
		// Gives jEdit the same home, so its server file appears where open() waits for it.
		pb.environment().put("JAVA_ARGS", "-Duser.home=" + home);
		return pb.start();
	}

	/** Opens the bar, starting jEdit first when it isn't running. */
	static ij_ed2 open() throws Exception {
		if (jedit == null || !jedit.isAlive()) {
			// Removes any stale server file, so the wait below only succeeds on the new one.
			server.delete();
			jedit = jedit("-nosplash");
			// Polls every 100 ms for up to 30 s until the server file exists with at least three
			// lines.
			for (int i = 0; i < 300 && (!server.exists() || Files.readAllLines(server.toPath()).size() < 3); i++)
				Thread.sleep(100);
		}
		return bar();
	}

	static ij_ed2 bar() {
		IJ.redirectErrorMessages(true);
		return (ij_ed2)IJ.runPlugIn("ij_ed2", "");
	}

	/** Makes FILE jEdit's current buffer and waits until it has loaded. */
	static void edit(ij_ed2 bar, File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes());
		jedit(file.getPath()).waitFor();
		File seen = new File(home, "seen");
		for (int i = 0; i < 100; i++) {
			IJ.redirectErrorMessages(true);
			bar.checkForEditServer();
			// The script writes the active buffer's path to seen only once that buffer is loaded,
			// so a match proves that FILE is ready.
			bar.jeditNotify("b=jEdit.getActiveView().getBuffer(); if (b.isLoaded()) { fos = new FileOutputStream(\""
				+ seen + "\"); fos.write(b.getPath().getBytes()); fos.close(); }");
			if (seen.exists() && new String(Files.readAllBytes(seen.toPath())).equals(file.getPath()))
				return;
		}
		fail("jEdit did not open " + file);
	}

	static void press(ij_ed2 bar, String label) {
		for (java.awt.Component c : bar.getComponents())
			if (label.equals(c.getName())) {
				IJ.redirectErrorMessages(true);
				IJ.getErrorMessage();
				// Buttons are matched by component name rather than by label text, and the event
				// goes straight to that button.
				c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
				return;
			}
		fail("no button " + label);
	}

	static void await(BooleanSupplier done) throws Exception {
		// Waits up to 300 × 100 ms, i.e. 30 s, then asserts once more so a timeout fails the test.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	static ImagePlus image(String title) throws Exception {
		await(() -> WindowManager.getImage(title) != null);
		return WindowManager.getImage(title);
	}

	@Test
	public void opensOneBarThatKeepsItsPlace() throws Exception {
		ij_ed2 bar = open();
		assertTrue(bar.isShowing());
		assertEquals(3, bar.getComponentCount());
		// While a bar is already open, a second open returns a bar that is not shown.
		assertFalse(open().isShowing());
		bar.setLocation(123, 145);
		Thread.sleep(500);
		bar.close();
		// A bar reopened after close appears at the last position, here (123, 145).
		assertEquals(new Point(123, 145), open().getLocation());
	}

	@Test
	public void runMacroRunsTheBuffer() throws Exception {
		ij_ed2 bar = open();
		edit(bar, new File(home, "make.ijm"), "newImage(\"Ran\", \"8-bit black\", 40, 30, 1); setPixel(3, 4, 77);");
		press(bar, "Run macro");
		ImagePlus img = image("Ran");
		assertEquals(40, img.getWidth());
		// The macro set pixel (3, 4) to 77 in a 40 × 30 image.
		assertEquals(77, img.getPixel(3, 4)[0]);
	}

	@Test
	public void installMacroInstallsBothMacros() throws Exception {
		ij_ed2 bar = open();
		edit(bar, new File(home, "two.ijm"), "macro \"Make One\" { newImage(\"One\", \"8-bit\", 5, 5, 1); }\n"
			+ "macro \"Make Two\" { newImage(\"Two\", \"8-bit\", 7, 7, 1); }\n");
		press(bar, "Install macro");
		assertTrue(MacroInstaller.isMacroCommand("Make One"));
		// Running the second macro as an ImageJ command shows that both macros were installed, not
		// just the first.
		IJ.run("Make Two");
		assertEquals(7, image("Two").getWidth());
	}

	@Test
	public void compileJavaRunsThePlugin() throws Exception {
		ij_ed2 bar = open();
		// The source goes into the plugins folder, and the plugin signals that it ran through a
		// system property.
		edit(bar, new File(plugins, "Ran_Java.java"), "public class Ran_Java implements ij.plugin.PlugIn {\n"
			+ "public void run(String arg) { System.setProperty(\"ran.java\", \"yes\"); } }\n");
		press(bar, "Compile java");
		await(() -> System.getProperty("ran.java") != null);
	}

	@Test
	public void errorsSayWhatIsWrong() throws Exception {
		ij_ed2 bar = open();
		// Makes jEdit exit and waits for the process, so the bar's existing connection is left
		// pointing at nothing.
		bar.jeditNotify("jEdit.exit(jEdit.getActiveView(), false);");
		jedit.waitFor();
		press(bar, "Run macro");
		assertEquals("Please restart jEdit", IJ.getErrorMessage());
		bar.close();

		bar();
		assertEquals("jEdit not started", IJ.getErrorMessage());
		assertNull(WindowManager.getFrame("IJ Ed2"));

		// Port 0 picks a free port, and closing the socket leaves nothing listening on the port
		// written to the server file.
		ServerSocket free = new ServerSocket(0);
		Files.write(server.toPath(), ("b\n" + free.getLocalPort() + "\n1\n").getBytes());
		free.close();
		bar = bar();
		press(bar, "Install macro");
		assertEquals("jEdit server not started", IJ.getErrorMessage());
	}
}
