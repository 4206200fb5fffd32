/*
 * Launches the editor from command-line arguments. It prints usage, optionally deletes the stored
 * config and layout, loads the config, picks the look and feel, and then either shows help and
 * stops or shows a random splash screen while an Engine is built on a new thread. The static
 * engine field is the only state shared between that thread and callers of getLastLaunchedEngine.
 */
package org.lorneren.cm2.engine;

import java.awt.Toolkit;
import java.io.File;
import java.util.Locale;
import java.util.Random;

import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.gui.MainGui;
import org.lorneren.cm2.gui.dialogs.HelpDialog;
import org.lorneren.cm2.gui.dialogs.StatusDialog;
import org.lorneren.cm2.io.Installer;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.lorneren.cm2.misc.ConfigParser;

/**
 *  Starts the CELL<b>microcosmos</b> MembraneEditor depending on the received parameters
 */
public class StartMain {
	/**
	 * Written by the startup thread and read from other threads, which is why it is volatile. It
	 * stays null until the Engine constructor returns.
	 */
	private static volatile Engine engine = null;

	/** Starts the MembraneEditor and gets the parameters from the commandline */
	public static void startMain(String[] args) {
		// Cleared so a repeated launch reports no engine until the new one is finished.
		engine = null;
		Locale l = Locale.ENGLISH;
		Locale.setDefault(l);
		File f = null;
		// Stays the string "null" unless some argument is neither a readable path nor a known
		// option.
		String tempName = "null"; // memory value for a Cm1TempName to edit
		System.out.println("LorneRen MembraneEditor Version 2.2.2_3beta02" + "\n\n");
		System.out.println("[Parameters]");
		System.out.println("-filepath of an existing membrane");
		System.out.println("[Options]");
		System.out.println("-help       |  starts the program's user manual");
		System.out.println("-reset      |  start with default settings     ");
		System.out.println("-system_L&F |  use the platform Look & Feel    ");
		System.out.println("                                               ");
		System.out.println("Memory Check:  max. " + Runtime.getRuntime().maxMemory() + " bytes for Java heap space reserved");
		System.out.println("                                               ");
		fixLinuxJavaLibraryBug();
		System.out.println("                                               ");
		System.out.print("please wait .");
		// initialize
		Installer.init();
		Installer.installImages();
		System.out.print(".");
		// The -reset option deletes the files before they are read. The read then fails and is
		// ignored, and startup goes on.
		for (int i = 0; i < args.length; i++)
			if (args[i].trim().equalsIgnoreCase("-reset")) {
				CM2_CONSTANTS.IO.CONFIG_FILE.delete();
				CM2_CONSTANTS.IO.LAYOUT_FILE.delete();
			}
		ConfigParser.setConfigFile(CM2_CONSTANTS.IO.CONFIG_FILE);
		try {
			ConfigParser.readDataFromDisc();
		} catch (Exception e) {
			;
		}
		// A readable path is tested first, so a file named like an option counts as a file. When
		// several arguments match, the last one wins. For example, {"a.xml","foo"} with a.xml
		// readable gives f = a.xml and tempName = "foo".
		for (int i = 0; i < args.length; i++) {
			if (new File(args[i].trim()).canRead())
				f = new File(args[i].trim());
			else if (args[i].trim().equalsIgnoreCase("-system_L&F"))
				DataPool.useSystemLookandFeel = true;
			else if (!args[i].trim().equalsIgnoreCase("-help") && !args[i].trim().equalsIgnoreCase("-reset"))
				tempName = args[i].trim();
		}
		final File file2open = f;
		final String cm1TempName2Edit = tempName;
		DataPool.J3DSettings.restoreSettings();
		if (!DataPool.useSystemLookandFeel) {
			if (DataPool.J3DSettings.bright_appearance)
				MainGui.setBrightLookAndFeel();
			else
				MainGui.setDarkLookAndFeel();
		}
		else {
			// If the system look and feel cannot be set, the current one is kept.
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception cnfe) {
			}
		}
		// The -help option is checked after the look and feel is set, so the help dialog uses it.
		// The method returns without building an Engine, and engine stays null.
		for (int i = 0; i < args.length; i++) {
			if (args[i].trim().equalsIgnoreCase("-help")) {
				Installer.installHelpfiles();
				Cm2_IconDepot.readIcons();
				new HelpDialog().popupHelp();
				return;
			}
		}
		// set tooltip properties
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		ToolTipManager.sharedInstance().setInitialDelay(100);
		ToolTipManager.sharedInstance().setDismissDelay(10000);

		// One index picks both the image and its text color, so the foreground array needs at
		// least as many entries as the image array.
		int random = new Random().nextInt(CM2_CONSTANTS.IMAGES_AND_ICONS.STARTUP_IMAGES.length);
		final StatusDialog welcomescreen = new StatusDialog(CM2_CONSTANTS.IMAGES_AND_ICONS.STARTUP_IMAGES[random], true,
				CM2_CONSTANTS.IMAGES_AND_ICONS.STARTUP_DIALOG_TEXT_FOREGROUND[random]);
		Thread runCm2 = new Thread() {
			public void run() {
				engine = new Engine(welcomescreen, file2open, cm1TempName2Edit);
				welcomescreen.dispose();
			}
		};
		// startMain returns right after starting the thread, so getLastLaunchedEngine may still
		// return null.
		runCm2.start();
	}

	public static void main(String[] args) {
		startMain(args);
	}

	public static void startMain() {
		// The single "null" argument becomes tempName, unless a readable file named null exists.
		String[] args = { "null" };
		startMain(args);
	}

	/**
	 * Fixes a bug of the Linux libjawt.so file which is sometimes not found by Linux Java libraries
	 */
	public static void fixLinuxJavaLibraryBug() {
		try {
			// Runs only on Linux. An os.arch of amd64 or x86_64 selects the amd64 directory, and
			// any other value selects i386.
			if (System.getProperty("os.name").equals("Linux")) {
				System.out.println("Relocating 'libjawt.so' ...");
				String osArch = System.getProperty("os.arch");
				Toolkit.getDefaultToolkit();
				if ("amd64".equals(osArch) || "x86_64".equals(osArch))
					System.load(System.getProperty("java.home") + "/lib/amd64/libjawt.so");
				else
					System.load(System.getProperty("java.home") + "/lib/i386/libjawt.so");
				System.out.println("... done! Found at: " + System.getProperty("java.home") + "/lib/amd64/libjawt.so");
			}
		} catch (Exception | UnsatisfiedLinkError ex) {
			System.out.println("... failed! Not found at: " + System.getProperty("java.home") + "/lib/amd64/libjawt.so" + "\n"
					+ "    Only if the program fails now to run, 'libawt.so' might not be linked correctly on your system.\n"
					+ "    This is a known bug of new versions of OpenJava and Oracle Java.\n"
					+ "    1) Please locate '/lib/amd64/libjawt.so' manually in your Java installation directory.\n"
					+ "    2) Type the following line into your console:\n"
					+ "        export LD_LIBRARY_PATH=/opt/java/jre/lib/amd64\n"
					+ "       where amd64 is the directory where the libjawt.so file is found\n" + "    3) Then start the JNLP file from the same console with\n"
					+ "        javaws startCm2.jnlp\n");
		}
	}

	public static Engine getLastLaunchedEngine() {
		return engine;
	}
}
