/*
 * Prepares the per-user data directory and the workspace before the application starts working.
 * init must run first, because it sets FileIOHandler.home and every install method builds its
 * paths from it. Each install method compares the number in a directory's version.txt with a
 * constant and unpacks a bundled jar only when they differ. It then writes the new version, so
 * later starts skip the unpacking. initWorkspace picks the workspace, stores it in DataPool and
 * the config, and creates the directories the IO code needs. Most failures show a dialog and end
 * the program.
 */
package org.lorneren.cm2.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.lorneren.cm2.misc.ConfigParser;

public class Installer
{

	public static void init() {
		String userHome = System.getProperty("user.home");		
		// For example, a user.home of /home/a gives /home/a/Cm2/ with a trailing separator, so
		// callers can append names directly. With no user.home the prefix is empty and later paths
		// resolve against the working directory.
		FileIOHandler.home = (userHome!=null?userHome + File.separator + "Cm2" + File.separator:"");
		File home = new File(FileIOHandler.home);
		// mkdir creates only the last level, and its result is not checked.
		home.mkdir();
		new File("extract.jar").deleteOnExit();
	}
	
	
	public static void installImages() {
  	boolean upToDate = isUpToDate(FileIOHandler.home + "cm2images",1216);
  	if(!upToDate)
  	{
    	try
  		{
    		// Images and help are wiped before unpacking, so files from an older version do not
    		// survive. Jmol and settings are unpacked over whatever is already there.
    		Cm2_Toolkit.deleteDir(new File(FileIOHandler.home + "cm2images"),true);
    		Cm2_Toolkit.extractFromJar("cm2images.jar", FileIOHandler.home + "cm2images");
    		// The version is written only after the unpack succeeds, so a failed unpack is retried
    		// on the next start.
    		createVersionFile(FileIOHandler.home + "cm2images",1216);
  		}
  		catch(Exception e) 
  		{
  			e.printStackTrace();
  			JOptionPane.showMessageDialog(null, "Files not found!\n\n" + "Reason:\n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
  			System.exit(0);
  		}
  	}
	}

	public static void installJmol() {
	  	boolean upToDate = isUpToDate(FileIOHandler.home + "jmol",1213);
	  	if(!upToDate)
	  	{
	    	try
	  		{
	    		Cm2_Toolkit.extractFromJar("jmol.jar", FileIOHandler.home + "jmol");
	    		createVersionFile(FileIOHandler.home + "jmol",1213);
	  		}
	  		catch(Exception e) 
	  		{
	  			e.printStackTrace();
	  			JOptionPane.showMessageDialog(null, "Files not found!\n\n" + "Reason:\n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
	  			System.exit(0);
	  		}
	  	}
	}
	
	public static void installHelpfiles() {
		boolean upToDate = isUpToDate(FileIOHandler.home + "cm2help",1219);
	  	if(!upToDate)
	  	{
	    	try
	  		{
	    		Cm2_Toolkit.deleteDir(new File(FileIOHandler.home + "cm2help"),true);
	    		Cm2_Toolkit.extractFromJar("cm2help.jar", FileIOHandler.home + "cm2help");
	    		createVersionFile(FileIOHandler.home + "cm2help",1219);
	  		}
	  		catch(Exception e) 
	  		{
	  			e.printStackTrace();
	  			JOptionPane.showMessageDialog(null, "Files not found!\n\n" + "Reason:\n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
	  			System.exit(0);
	  		}
	  	}
	}
	
	public static void installSettings() {
	  	boolean upToDate = isUpToDate(FileIOHandler.home + "cm2settings",1213);
	  	if(!upToDate)
	  	{
	    	try
	  		{
	    		Cm2_Toolkit.extractFromJar("cm2settings.jar", FileIOHandler.home + "cm2settings");
	    		createVersionFile(FileIOHandler.home + "cm2settings",1213);
	  		}
	  		catch(Exception e) 
	  		{
	  			e.printStackTrace();
	  			JOptionPane.showMessageDialog(null, "Files not found!\n\n" + "Reason:\n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
	  			System.exit(0);
	  		}
	  	}	  
	}

	public static void initWorkspace() {
		new File(File.separator + "extract.jar").delete();		
		
		File root;
		try {
			// An unreadable config value and a path that no longer exists both fall through to
			// asking the user, and a cancelled choice ends the program.
			root = new File(ConfigParser.getValue("workspace")[0]);
			if(!root.exists()) throw new Exception();
		} catch(Exception e) {
			root = FileIOHandler.askForWorkspace();
			if(root==null) System.exit(0);
		}
		
		DataPool.workspace = root;
			
		// DataPool.workspace must be set before initFilePaths, which derives the default
		// directories used below.
		DataPool.IO.initFilePaths();		
		// Replaces the stored workspace entries with the chosen path, so the next start reads it
		// as the first value.
		ConfigParser.deleteAllAt("workspace");
		ConfigParser.addValue("workspace", root.getPath());	

		try
		{
			// A failure here only warns and does not exit, so the directory creation below still
			// runs.
			Cm2_Toolkit.extractFromJar("defaultpdbfiles.jar", DataPool.IO.DEFAULTPDBDIRECTORY.getAbsolutePath());
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(null,"The defined PDB directory does not exist or is no directory.\n\n","Write access denied",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		
		
		File toCreate[] = new File[5];
	
		toCreate[0] = DataPool.IO.DEFAULTMEMBRANEDIRECTORY;
		toCreate[1] = DataPool.IO.DEFAULTPDBDIRECTORY;
		toCreate[2] = DataPool.IO.DEFAULTDBDIRECTORY;
		toCreate[3] = CM2_CONSTANTS.IO.TEMP_DIRECTORY;
		toCreate[4] = DataPool.IO.DEFAULTINCOMINGDIRECTORY;
		
		for(int i=0;i<toCreate.length;i++)
		{
			// Existing directories are skipped. If a plain file holds one of these paths, mkdirs
			// returns false and the program exits.
			if(toCreate[i].isDirectory()) continue;
			
			if(!toCreate[i].mkdirs())
			{
				JOptionPane.showMessageDialog(null,"Needing permission to write\n\n" + toCreate[i].getPath(),"Write access denied",JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
		}
	}
	
	/**
	 * Returns true only when the first line that parses as a long equals currentVersion. Lines
	 * that do not parse are skipped. For the file written by createVersionFile, the header and the
	 * blank line both fail to parse, and "1216" parses and matches. A missing file returns false
	 * without a message, and a file with no number line returns false after logging.
	 */
	private static boolean isUpToDate(String directory, long currentVersion)
	{
		try 
		{
			BufferedReader inStream = new BufferedReader(new FileReader(new File(directory + File.separator + "version.txt")));
			String line;
			while((line = inStream.readLine())!=null)
			{
				try 
				{
					long version = Long.parseLong(line.trim());
					inStream.close();
					
					if(version==currentVersion) return true;
					System.out.println("Updating directory " + directory + " with version " + currentVersion);
					return false;
				}
				catch(Exception e) { }
			}
			
			inStream.close();
			System.out.println("Updating directory " + directory + " with version " + currentVersion);
			return false;
		}
		catch (Exception e)
		{
			return false;
		}			
	}
	/**
	 * IO errors are swallowed, so a directory can stay without a version file, and the next start
	 * then unpacks it again.
	 */
	private static void createVersionFile(String directory, long version)
	{
		try
		{
			BufferedWriter versionFile = new BufferedWriter(new FileWriter(new File(directory + File.separator + "version.txt")));
			// The header line and blank line are harmless, because isUpToDate skips any line that
			// is not a number.
			versionFile.write("This file holds the current version of the directory.");
			versionFile.newLine();
			versionFile.newLine();
			versionFile.write(version + "");
			versionFile.newLine();
			versionFile.close();
		}
		catch (IOException e)
		{
		}
	}
}
