import ij.IJ;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GUI;
import ij.macro.MacroRunner;
import ij.plugin.MacroInstaller;
import ij.plugin.frame.PlugInFrame;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

/** ImageJ plugin that communicates with the jEdit server and itself acts as a button-bar-like
	interface to run or install the current jEdit buffer as a macro, or compile it as a Java plugin.
 */

public class ij_ed2 extends PlugInFrame implements ActionListener {

	public static final String LOC_KEY = "ijedit.loc";

	private static final long serialVersionUID = 1L;
	private static Frame instance;
	String jeditUserPrefs;
	String ijTempDir;
	String tempFileName;
	String [] portSettings = new String[3];

	public ij_ed2() {
		super("IJ Ed2");

		// Paths below are pasted directly into BeanShell and macro string literals, so the temp
		// dir must end in a separator and use forward slashes.
		ijTempDir = IJ.getDirectory("temp");

		// Temporary file used to pass buffers and paths between jEdit and ImageJ
		tempFileName = "tmpMacro.ijm";

		// jEdit user preferences directory (User Directory in jEdit)
		jeditUserPrefs = ".jedit" + File.separator;

		// Set platform-specific file locations
		if (IJ.isMacOSX()) {
			// This path is relative to the home directory, the same as the default .jedit path.
			jeditUserPrefs = "Library/jEdit/";
		}
		else if (IJ.isWindows()) {
			// replace backslashes with forward slashes
			ijTempDir = ijTempDir.replace("\\", "/");
		}
		// Check for jEdit server
		if (!checkForEditServer()) {
			IJ.error("jEdit not started");
			return;
		}

		// The server check runs first, so without jEdit no frame is registered even when one is
		// already open. A second frame built here is never shown.
		if (instance!=null) {
			WindowManager.toFront(instance);
			return;
		}
		WindowManager.addWindow(this);
		instance = this;
		setLayout(new FlowLayout());
		setBackground(new Color(204, 255, 204));

		addButton("Run macro");
		addButton("Install macro");
		addButton("Compile java");
		pack();
		Point loc = Prefs.getLocation(LOC_KEY);
		if (loc!=null)
			setLocation(loc);
		else
			GUI.center(this);
		show();
	}

	void addButton(String label) {
		Button button = new Button(label);
		button.addActionListener(this);
		// actionPerformed dispatches on this name, so each label must match the strings compared
		// there.
		button.setName(label);
		add(button);
	}

	/**  Ensure jEdit server is up and running
	 */
	boolean checkForEditServer() {

		// Assume the server file is in the user-preference dir
		String portFile = IJ.runMacro(new StringBuilder("f=getDirectory('home')+'").append(jeditUserPrefs).append("server'; ")
					.append("if (File.exists(f)) { return File.openAsString(f);} else return '0';").toString());
		// If no port file exists we expect a "0" return value, hence return false
		if (portFile.equals("0"))
		{
			return false;
		}
		// server file has three pieces of info
		portSettings = portFile.split("\n");
		return true;
	}

	boolean jeditNotify(String s) {
		try  {
			// The second line of the server file is parsed as the port, and the third is sent as
			// an int ahead of the UTF script. A short or non-numeric file ends up in the catch
			// below.
			Socket socket = new Socket(InetAddress.getByName("localhost"), Integer.parseInt(portSettings[1]));
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt (Integer.parseInt(portSettings[2]));
			out.writeUTF (s);
			out.close();
			socket.close();
		}
		catch (Exception e) {
			IJ.error("jEdit server not started");
			return false;
		}
		// Give the BeanShell script time to run
		IJ.wait(200);
		return true;
	}

	public void actionPerformed(ActionEvent evt) {
		String script = "";
		Button b = (Button)evt.getSource();

		// Remind user to restart jEdit (if it has been shutdown) then edit/execute
		if (! checkForEditServer())
		{
			IJ.error("Please restart jEdit");
		}
		else if (b.getName() == "Run macro") {
			// Save current buffer to temp file
			script = new StringBuilder("jEdit.getActiveView().getBuffer().save(jEdit.getActiveView(),\"")
							.append(ijTempDir).append(tempFileName).append("\",false);").toString();
			if (!jeditNotify(script))
				return;
			// Run macro
			try {
				// Building the runner is what starts the macro. The buffer must already be saved
				// by jeditNotify.
				new MacroRunner(new File(ijTempDir + tempFileName));
			}
			catch (Exception fe) {
				IJ.error("Error in macro command");
			}
		}
		else if (b.getName() == "Install macro") {
			// Save current buffer to temp file
			script = new StringBuilder("jEdit.getActiveView().getBuffer().save(jEdit.getActiveView(),\"")
							.append(ijTempDir).append(tempFileName).append("\",false);").toString();
			if (!jeditNotify(script))
				return;
			// Install macro
			new MacroInstaller().installFile(ijTempDir + tempFileName);
		}
		else if (b.getName() == "Compile java") {
			// Extract file path of current buffer, and write to temporary file
			// The script runs in jEdit's BeanShell interpreter
			script = new StringBuilder("fos = new FileOutputStream(\"")
							.append(ijTempDir).append(tempFileName)
							.append("\");fos.write(jEdit.getActiveView().getBuffer().getPath().getBytes());fos.close();").toString();
			if (!jeditNotify(script))
				return;

			// Retrieve path from temporary file
			String path = IJ.runMacro("return File.openAsString(\"" + ijTempDir + tempFileName + "\");");

			// Compile and run Java plugin
			IJ.run("Compile and Run...", "compile=[" + path.trim() + "]");
		}
	}

	public void close() {
		super.close();
		instance = null;
		// Read back in the constructor to restore the frame position.
		Prefs.saveLocation(LOC_KEY, getLocation());
	}
}
