package org.lorneren.cm2.io;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.gui.MyFCAccessory;
import org.lorneren.cm2.gui.MylFCAccessoryForGenerating;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.lorneren.cm2.misc.ConfigParser;
import org.jdom.JDOMException;

/**
 * This class serves to make the IO of Files, for example the Membranes, easier.
 * It can interact with the user over the JFileChooser and the JOptionPane.<br>
 * 
 *  Last opened and saved directories are remembered and reused.<br>
 * 
 * This class makes it easy to check wether a file to be written already exists and if it has to be overwritten.<br>
 * 
 * @see MyFCAccessory 
 */
public class FileIOHandler {
	/**
	 * The component where a JOptionPane has to be shown.
	 */
	Component componentforoptionpane;
	/**
	 * Used as a parameter for the method {@link #requestUsertoChooseFile(int) requestUsertoChooseFile}<br>
	 * @see #requestUsertoChooseFile(int)
	 */
	public final int LOADMEMBRANE=0;
	/**
	 * Used as a parameter for the method {@link #requestUsertoChooseFile(int) requestUsertoChooseFile}<br>
	 * @see #requestUsertoChooseFile(int)
	 */
	public final int SAVEMEMBRANE=1;
	/**
	 * Used as a parameter for the method {@link #requestUsertoChooseFile(int) requestUsertoChooseFile}<br>
	 * @see #requestUsertoChooseFile(int)
	 */
	public final int SAVEIMAGE=2;
	/**
	 * Used as a parameter for the method {@link #requestUsertoChooseFile(int) requestUsertoChooseFile}<br>
	 * @see #requestUsertoChooseFile(int)
	 */
	public final int LOADDATABASE=3;
	/**
	 * Used as a parameter for the method {@link #requestUsertoChooseFile(int) requestUsertoChooseFile}<br>
	 * @see #requestUsertoChooseFile(int)
	 */
	public final int NEWDATABASE=4;
	/**
	 * Used as a parameter for the method {@link #requestUsertoChooseFile(int) requestUsertoChooseFile}<br>
	 * @see #requestUsertoChooseFile(int)
	 */
        public final int SAVEPROTOCOL = 5;
	/**
	 * The home directory path, used as prefix for the temporary algorithm jar.
	 * @see #getTempJar()
	 */
	public static String home;
	
	
	/**
	 * Create a new FileIOHandler without a component for the dialog boxes.
	 */
	public FileIOHandler(){
		// With no component, the dialogs of this handler are shown without a parent.
		componentforoptionpane=null;
	}

	/**
	 * Create a new FileIOHandler.
	 * @param c the Component where the Dialog boxes should be shown
	 */
	public FileIOHandler(Component c){
		componentforoptionpane=c;
		
		
		
	}
	
	
	
	/**
	 * Open the JFileChooser to provide the user the possibility to pick out a file for the opening or saving.
	 * The type of theses files are defined by the parameter <tt>typeoffile</tt> which is an int value.<br>
	 * 
	 * @param typeoffile {@link #LOADMEMBRANE LOADMEMBRANE},{@link #SAVEMEMBRANE SAVEMEMBRANE} or {@link #SAVEIMAGE SAVEIMAGE} or {@link #LOADDATABASE LOADDATABASE} or {@link #NEWDATABASE NEWDATABASE} or {@link #SAVEPROTOCOL SAVEPROTOCOL}<br>
	 * The types other than these will lead to unexpected behaviour!!<br>
	 * 
	 * @return the file the user choosed to open. If the chooser was canceld, <i>null</i> will be returned!
	 * @see #setFileChooserSelection(JFileChooser,int)
	 */
	public File requestUsertoChooseFile(final int typeoffile){
		JFileChooser fc=new JFileChooser();
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setAcceptAllFileFilterUsed(false);
		//the filter for the file chooser
		FileFilter filter=new FileFilter(){
			@Override
			public boolean accept(File f){
				
				// Directories are always accepted so the user can still move through the file
				// system. A type not listed below accepts every file.
				if (f.isDirectory())return true;
				
				if((typeoffile==LOADMEMBRANE || typeoffile==SAVEMEMBRANE) && ! f.getName().toLowerCase().endsWith(".cm2"))return false;
				if((typeoffile==LOADDATABASE || typeoffile==NEWDATABASE) && ! f.getName().toLowerCase().endsWith(".xml"))return false;
				if((typeoffile==SAVEPROTOCOL) && ! f.getName().toLowerCase().endsWith(".xvg"))return false;
				if((typeoffile==SAVEIMAGE) && ! f.getName().toLowerCase().endsWith(".jpg"))return false;
				return true;
				
			}
			@Override
			public String getDescription(){
				if(typeoffile==LOADMEMBRANE || typeoffile==SAVEMEMBRANE )return "Membrane Description (.Cm2)";
				if(typeoffile==LOADDATABASE || typeoffile==NEWDATABASE )return "Database Description (.xml)";
				if(typeoffile==SAVEPROTOCOL)return "Grace Protocol (.xvg)";
				if(typeoffile==SAVEIMAGE)return "JPEG (.jpg)";
				// Only reached for a type not listed above.
				return ".xml";
			}
		};
				
		fc.setFileFilter(filter);
		FileView fv=new FileView(){
			@Override
			public Icon getIcon(File f){
				// Returning null for a directory lets the chooser use the look and feel's own
				// folder icon.
				if(f.isDirectory())return null;
				if (typeoffile==LOADMEMBRANE || typeoffile==SAVEMEMBRANE)return Cm2_IconDepot.getSpecifiedIcon("FC_Membrane");
				if (typeoffile==LOADDATABASE || typeoffile==NEWDATABASE)return Cm2_IconDepot.getSpecifiedIcon("FC_Database");
				if (typeoffile==SAVEIMAGE)return Cm2_IconDepot.getSpecifiedIcon("FC_Image");
				
				
				// SAVEPROTOCOL and unknown types reach this fallback lookup.
				return Cm2_IconDepot.getSpecifiedIcon("");
				
			}
		};
		fc.setFileView(fv);
		
		// Only the two loading dialogs get a preview accessory, and the saving dialogs show none.
		if(typeoffile==LOADMEMBRANE){
			//membrane preview
			MyFCAccessory hop=new MyFCAccessory(fc,0,"Membrane Info");
			fc.setAccessory(hop);
		}
		if(typeoffile==LOADDATABASE){
			//database preview
			MyFCAccessory hop=new MyFCAccessory(fc,1,"Database Info");
			fc.setAccessory(hop);
		}
		
		
		/*setting the standard current directory to the one the user last used,
		 * and the standard current selected file.
		 */
		try {
			// Membrane, image and protocol dialogs start in the remembered membrane directory,
			// while the database types start in the remembered database directory.
			File filepath=null;
			if(typeoffile==LOADMEMBRANE || typeoffile==SAVEMEMBRANE|| typeoffile==SAVEIMAGE  || typeoffile==SAVEPROTOCOL) filepath=new File (ConfigParser.getValue("last_membrane_directory")[0]);
			else filepath=new File(ConfigParser.getValue("last_database_directory")[0]);
			// Throwing here sends control to the catch block below, which falls back to the
			// default directories. Any other failure in this block, such as a missing remembered
			// value, ends up there too.
			if(!filepath.exists() || !filepath.isDirectory())throw new Exception();
			fc.setCurrentDirectory(filepath);
			if(DataPool.getCurrentMembraneFile()!=null && (typeoffile==LOADMEMBRANE || typeoffile==SAVEMEMBRANE || typeoffile==SAVEPROTOCOL)){
				// For a protocol the current membrane file name is reused with its extension
				// swapped, for example membrane.cm2 becomes membrane.xvg. Only the extension of
				// the file name is changed.
				if(typeoffile!=SAVEPROTOCOL)fc.setSelectedFile(DataPool.getCurrentMembraneFile());
				else fc.setSelectedFile(new File(DataPool.getCurrentMembraneFile().getParentFile(),DataPool.getCurrentMembraneFile().getName().replaceAll("(?i)\\.cm2$",".xvg")));
			}
			else setFileChooserSelection(fc,typeoffile);
		} catch (Exception e) {
			/*no remembered filepath avaliable, try to use a default filepath*/
			if((typeoffile==LOADMEMBRANE || typeoffile==SAVEMEMBRANE|| typeoffile==SAVEIMAGE || typeoffile==SAVEPROTOCOL) && DataPool.IO.DEFAULTMEMBRANEDIRECTORY.exists())
				fc.setCurrentDirectory(DataPool.IO.DEFAULTMEMBRANEDIRECTORY);
			else if((typeoffile==LOADDATABASE || typeoffile==NEWDATABASE) && DataPool.IO.DEFAULTDBDIRECTORY.exists())
				fc.setCurrentDirectory(DataPool.IO.DEFAULTDBDIRECTORY);
			// This runs even when no default directory exists, and then the chooser's own start
			// directory is searched for a free name.
			setFileChooserSelection(fc,typeoffile);
			
		}
				
		//do the work!!!
		switch(typeoffile){
		case LOADMEMBRANE:
			fc.setDialogTitle("Open Membrane");
			if(fc.showOpenDialog(componentforoptionpane) == JFileChooser.APPROVE_OPTION) {
				// The key is cleared before the new directory is added, so it holds exactly one
				// value and the [0] lookup on the next call reads the directory chosen here.
				// Membrane, image and protocol dialogs share this key, while database dialogs use
				// their own.
				ConfigParser.deleteAllAt("last_membrane_directory");
				ConfigParser.addValue("last_membrane_directory",(new File(fc.getSelectedFile().getParent())).getPath());
				return (File)fc.getSelectedFile();
			}
			break;
		case SAVEMEMBRANE:
			fc.setDialogTitle("Save Membrane As...");
			if(fc.showSaveDialog(componentforoptionpane) == JFileChooser.APPROVE_OPTION) {
				ConfigParser.deleteAllAt("last_membrane_directory");
				ConfigParser.addValue("last_membrane_directory",(new File(fc.getSelectedFile().getParent())).getPath());
				File temp=(File)fc.getSelectedFile();
				// The suffix check ignores case, so "Foo.CM2" is kept as it is and "foo" becomes
				// "foo.cm2". The remembered directory was stored first, and adding the suffix does
				// not change the parent.
				if(! temp.getAbsolutePath().toLowerCase().endsWith(".cm2"))temp=new File(temp.getPath()+".cm2");
				return temp;
			}
			break;
		case SAVEIMAGE:
			fc.setDialogTitle("Save Image As...");
			if(fc.showSaveDialog(componentforoptionpane) == JFileChooser.APPROVE_OPTION) {
				ConfigParser.deleteAllAt("last_membrane_directory");
				ConfigParser.addValue("last_membrane_directory",(new File(fc.getSelectedFile().getParent())).getPath());
				File temp=(File)fc.getSelectedFile();
				if(! temp.getAbsolutePath().toLowerCase().endsWith(".jpg"))temp=new File(temp.getPath()+".jpg");
				return temp;
			}
			break;
		case LOADDATABASE:
			fc.setDialogTitle("Open Database");
			if(fc.showOpenDialog(componentforoptionpane) == JFileChooser.APPROVE_OPTION) {
				ConfigParser.deleteAllAt("last_database_directory");
				ConfigParser.addValue("last_database_directory",(new File(fc.getSelectedFile().getParent())).getPath());
				return (File)fc.getSelectedFile();
			}
			break;
		case NEWDATABASE:
			fc.setDialogTitle("Create New Database");
			if(fc.showSaveDialog(componentforoptionpane) == JFileChooser.APPROVE_OPTION) {
				ConfigParser.deleteAllAt("last_database_directory");
				ConfigParser.addValue("last_database_directory",(new File(fc.getSelectedFile().getParent())).getPath());
				File temp=(File)fc.getSelectedFile();
				if(! temp.getAbsolutePath().toLowerCase().endsWith(".xml"))temp=new File(temp.getPath()+".xml");
				return temp;
			}
			break;
		case SAVEPROTOCOL:
			fc.setDialogTitle("Save Time Protocol As...");
			if(fc.showSaveDialog(componentforoptionpane) == JFileChooser.APPROVE_OPTION) {
				ConfigParser.deleteAllAt("last_membrane_directory");
				ConfigParser.addValue("last_membrane_directory",(new File(fc.getSelectedFile().getParent())).getPath());
				File temp=(File)fc.getSelectedFile();
				if(! temp.getAbsolutePath().toLowerCase().endsWith(".xvg"))temp=new File(temp.getPath()+".xvg");
				return temp;
			}
			break;
		}
		return null;
	}
	
	/**
	 * Asks the user to specify the location and the name of a generated membrane's pdb file.<br>
	 * 
	 * @return the models .pdb file or null if the user abort the file choosing.
	 * @see #setFileChooserSelection(JFileChooser,int)
	 */
	public File requestUsertoChooseFileForGeneratingMembrane(){
		JFileChooser fc=new JFileChooser();
		MylFCAccessoryForGenerating insertedValues=new MylFCAccessoryForGenerating();
				
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setAcceptAllFileFilterUsed(false);
		//the filter for the file chooser
		FileFilter filter=new FileFilter(){
			@Override
			public boolean accept(File f){
				
				if (f.getName().toLowerCase().endsWith(".pdb") || f.isDirectory()){return true;}
				return false;
			}
			@Override
			public String getDescription(){
				return ".pdb";
			}
		};
		fc.setFileFilter(filter);
		FileView fv=new FileView(){
			@Override
			public Icon getIcon(File f){
				if(f.isDirectory())return null;
				return Cm2_IconDepot.getSpecifiedIcon("FC_Pdb_Ok");
				
			}
		};
		fc.setFileView(fv);
		
		fc.setAccessory(insertedValues);
		
		/*setting the standard current directory to the one the user last used*/
		try {
			File filepath=null;
			// The directory of the last generated file takes priority over the remembered output
			// directory. If neither exists, the chooser keeps its own start directory.
			if(DataPool.getMembraneModel().getLastGeneratedMembraneFile()!=null && DataPool.getMembraneModel().getLastGeneratedMembraneFile().getParentFile().exists())filepath=DataPool.getMembraneModel().getLastGeneratedMembraneFile().getParentFile();
			if(filepath==null){
				filepath=new File (ConfigParser.getValue("last_finished_membrane_output_directory")[0]);
				if(!filepath.exists() || !filepath.isDirectory()) throw new Exception();
			}
			
			fc.setCurrentDirectory(filepath);
		}catch (Exception e) {
			//never mind ....
			
		}
		
		//the standard current selected file
		if(DataPool.getMembraneModel().getLastGeneratedMembraneFile()!=null)fc.setSelectedFile(DataPool.getMembraneModel().getLastGeneratedMembraneFile());
		else if(DataPool.getMembraneModel().getCode()!=null && DataPool.getMembraneModel().getCode().length()>0)fc.setSelectedFile(new File(DataPool.getMembraneModel().getCode()));
		else setFileChooserSelection(fc,-1);
		
		fc.setDialogTitle("Generate Membrane As...");
		// The remembered output directory is updated only on approval. Cancelling leaves it
		// unchanged and returns null.
		if(fc.showSaveDialog(componentforoptionpane) == JFileChooser.APPROVE_OPTION ){
			ConfigParser.deleteAllAt("last_finished_membrane_output_directory");
			ConfigParser.addValue("last_finished_membrane_output_directory",(new File(fc.getSelectedFile().getParent())).getPath());
			File temp=(File)fc.getSelectedFile();
			// The suffix is added before the comparison below, so "foo" and "foo.pdb" are treated
			// as the same target.
			if(! temp.getAbsolutePath().toLowerCase().endsWith(".pdb"))temp=new File(temp.getPath()+".pdb");
			// Only a changed output path marks the membrane as edited again, so regenerating into
			// the same file does not make authorizeDiscargingOfCurrentMembrane ask for
			// confirmation.
			if(! temp.equals(DataPool.getMembraneModel().getLastGeneratedMembraneFile())){
				DataPool.getMembraneModel().setLastGeneratedMembraneFile(temp);
				DataPool.setMembraneHasBeenEditedAgain(true);
			}
			return temp;
		}
				
		return null;
	}
	/**
	 * Sets the nameof the selected file automaticly to a good one if the user forgets it.<br>
	 * The first name not yet used in the current directory is picked, called <b>newName + _number + suffix</b>.
	 */
	private void setFileChooserSelection(JFileChooser fc,int typeoffile){
		String newname;
		String thefilesuffix;
				
		switch(typeoffile){
		case SAVEMEMBRANE:newname="New_Membrane";thefilesuffix=".Cm2";break;
		case LOADMEMBRANE:newname="New_Membrane";thefilesuffix=".pdb";break;
		case SAVEIMAGE:newname="New_Image";thefilesuffix=".jpg";break;
		case LOADDATABASE:newname="New_Membrane";thefilesuffix=".pdb";break;
		case NEWDATABASE:newname="New_Database";thefilesuffix=".xml";break;
		case SAVEPROTOCOL:newname="New_Protocol";thefilesuffix=".xvg";break;
		// LOADMEMBRANE, LOADDATABASE and any unlisted type all produce the same membrane .pdb
		// name.
		default:newname="New_Membrane";thefilesuffix=".pdb";break;
		}
		String next;
		File d=fc.getCurrentDirectory();
		File f;
		boolean free;
		// The first candidate has no number and numbering continues at 2, for example
		// New_Image.jpg, then New_Image_2.jpg, then New_Image_3.jpg. The loop stops at the first
		// free name, and the directory holds only finitely many files.
		for(int i=1;;i++){
			if(i==1)next=newname+thefilesuffix;
			else next=newname+"_"+i+thefilesuffix;
			// The directory is listed again for every candidate, so each test uses its current
			// content.
			File[] content=d.listFiles();
			free=true;
			for(int inner=0;inner<content.length;inner++){
				// Names are compared case-insensitively, and only plain files count. A
				// subdirectory with the candidate's name does not block that name.
				if(! content[inner].isDirectory() && content[inner].getName().equalsIgnoreCase(next)){
					free=false;
					break;
				}
			}
			if (free){
				f=new File(next);
				fc.setSelectedFile(f);
				return;
			}
		}
		
	}
	
	/**
	 * Open a JFileChooser-Dialog and let the user choose a Pdb file from his file system, with a Pdb preview accessory.
	 * @return the file to be loades
	 */
	public File askPDBFileForExternalPreview(){
		JFileChooser fc=new JFileChooser();
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setAcceptAllFileFilterUsed(false);
		//the filter for the file chooser
		FileFilter filter=new FileFilter(){
			@Override
			public boolean accept(File f){
				
				if (f.getName().toLowerCase().endsWith(".pdb") || f.isDirectory()){return true;}
				return false;
			}
			@Override
			public String getDescription(){
				return ".pdb";
			}
		};
		FileView fv=new FileView(){
			@Override
			public Icon getIcon(File f){
				if(f.isDirectory())return null;
				return Cm2_IconDepot.getSpecifiedIcon("FC_Pdb_Ok");
				
			}
		};
		fc.setFileView(fv);
		
		//pdb preview
		MyFCAccessory hppp=new MyFCAccessory(fc,2,"Pdb Info");
		fc.setAccessory(hppp);
		
		
		
		fc.setFileFilter(filter);
		/*setting the standard current directory to the one the user last used.*/
		try {
			// External previews remember their directory under a separate key, so they do not move
			// the membrane or database start directories.
			File filepath=new File (ConfigParser.getValue("last_ExternalPreview_directory")[0]);
			if(!filepath.exists() || !filepath.isDirectory()) throw new Exception();
			fc.setCurrentDirectory(filepath);
			
			
		} catch (Exception e) {
			// never mind ...
			
		}
		
		//do the work!!!
		fc.setDialogTitle("Open a PDB from your File System");
		
		int val = fc.showOpenDialog(componentforoptionpane);
		if(val== JFileChooser.APPROVE_OPTION) {
			File file = (File)fc.getSelectedFile();
			
			ConfigParser.deleteAllAt("last_ExternalPreview_directory");
			// As with the other keys, the old value is cleared first so only the latest directory
			// is kept.
			ConfigParser.addValue("last_ExternalPreview_directory",(new File(file.getParent())).getPath());
			
			return file;
		}else return null;
		
	}
	/**
	 * Inform the user that the file he wants to save already exists, and let him decide if he want to replace it.
	 * This is done over an OptionPane.
	 * @param saveas the abstract path of the file
	 * @return true if the User want's the file to be overwritten, false wether not
	 */
	public boolean authorizeSaving(File saveas){
		// A file that does not exist yet is approved without a dialog. Cancelling or closing the
		// dialog both return false.
		if(saveas.exists()){
			int val=JOptionPane.showConfirmDialog(componentforoptionpane,"The file\n"+saveas.getName()+"\nalready exists.\nDo you wish to overwrite it?","Confirm",JOptionPane.OK_CANCEL_OPTION);
			if(val==JOptionPane.OK_OPTION)return true;
			else return false;
		}else return true;
	}
	
	/**
	 * Inform the user that unsaved changes have been made to the current membrane.
	 * Ask him wether he want to discharge them and continue
	 * @return true if the User want to continue without saving the current Membrane , false wether not
	 */
	public boolean authorizeDiscargingOfCurrentMembrane(){
		// An unedited membrane is discarded without asking.
		if(! DataPool.getMembraneHasBeenEditedAgain())return true;
		int val=JOptionPane.showConfirmDialog(componentforoptionpane,"Your current Membrane has been changed.\nDo you wish to proceed anyway?","Confirm",JOptionPane.OK_CANCEL_OPTION);
		// Cancelling or closing the dialog keeps the current membrane.
		if(val==JOptionPane.OK_OPTION)return true;
		else return false;
	}
	/**
	 * Show an OptionPane about the Exception occured during the opening of a Membrane. The type of the exception is used here to decide wich Message will
	 * be send to the user
	 * @param e the occuring Exception
	 */
	public void reportMembraneLoadingException(Exception e){
		if(e instanceof IOException ){
			JOptionPane.showMessageDialog(componentforoptionpane,"Unable to open the Membrane!\n\nReason:\n"+e.toString(),"Error",JOptionPane.ERROR_MESSAGE);
		}else if(e instanceof JDOMException){
			JOptionPane.showMessageDialog(componentforoptionpane,"Unable to open the Membrane!\nThe file format seems to be invalid\n\nReason:\n"+e.toString(),"Error",JOptionPane.ERROR_MESSAGE);
		}else if(e instanceof InvalidEntriesException){
			InvalidEntriesException inve=(InvalidEntriesException)e;
			JOptionPane.showMessageDialog(componentforoptionpane,"Some of the Entries  seem to be invalid\nThe following Entries have been ignored:\n\n"+inve.getMessageString(),"Error",JOptionPane.WARNING_MESSAGE);
		}else System.err.println(e.toString());
		return	;
	}
	/**
	 * Show an OptionPane about the Exception occured during the saving of a Membrane. The type of the exception is used here to decide wich Message will
	 * be send to the user
	 * @param e the occuring Exception
	 */
	public void reportMembraneSavingException(Exception e){
		if(e instanceof IOException ){
			JOptionPane.showMessageDialog(componentforoptionpane,"Unable to save the Membrane!\n\nReason:\n"+e.toString(),"Error",JOptionPane.ERROR_MESSAGE);
		}else System.err.println(e.toString());
		return	;
	}

        /**
	 * Show an OptionPane about the Exception occured during the saving of a Screenshot. The type of the exception is used here to decide wich Message will
	 * be send to the user
	 * @param e the occuring Exception
	 */
	public void reportImageSavingException(Exception e){
		if(e instanceof IOException ){
			JOptionPane.showMessageDialog(componentforoptionpane,"Unable to save the Screenshot!\n\nReason:\n"+e.toString(),"Error",JOptionPane.ERROR_MESSAGE);
		}else System.err.println(e.toString());
		return	;
	}
        /**
	 * Show an OptionPane about the Exception occured during the saving of a Protocol. The type of the exception is used here to decide wich Message will
	 * be send to the user
	 * @param e the occuring Exception
	 */
	public void reportProtocolSavingException(Exception e){
		if(e instanceof IOException ){
			JOptionPane.showMessageDialog(componentforoptionpane,"Unable to save the Time Protocol!\n\nReason:\n"+e.toString(),"Error",JOptionPane.ERROR_MESSAGE);
		}else System.err.println(e.toString());
		return	;
	}
	/**
	 * Show an OptionPane about the Exception occured during the opening of a Database. The type of the exception is used here to decide wich Message will
	 * be send to the user
	 * @param e the occuring Exception
	 */
	public void reportDBLoadingException(Exception e){
		if(e instanceof IOException ){
			JOptionPane.showMessageDialog(componentforoptionpane,"Unable to open the Database!\n\nReason:\n"+e.toString(),"Error",JOptionPane.ERROR_MESSAGE);
		}else if(e instanceof JDOMException){
			JOptionPane.showMessageDialog(componentforoptionpane,"Unable to open the Database!\nThe file format seems to be invalid\n\nReason:\n"+e.toString(),"Error",JOptionPane.ERROR_MESSAGE);
		}else System.err.println(e.toString());
		return	;
	}
	/**
	 * Show an OptionPane about the Exception occured during the saving of a Database. The occuring Exception is reported to an OptionPane,
	 * which asks the user wether to proceed.
	 * @param e the occuring Exception
	 * @return the value returned by the confirm dialog
	 */
	public int reportDBSavingException(IOException e){
		
		// The result is JOptionPane.YES_OPTION, NO_OPTION or CLOSED_OPTION, and the caller decides
		// what each one means.
		int val=JOptionPane.showConfirmDialog(componentforoptionpane,"Unable to Save the current Database!\n\n\nReason:\n"+e.toString()+"\n\nProceed?","Error",JOptionPane.YES_NO_OPTION,JOptionPane.ERROR_MESSAGE);
		
		return val;
		
	}	
	/**
	 * Report a critical Exception during the generation of a Membrane.
	 * @param e the occuring Exception
	 */
	public void reportMembraneGeneratingException(Exception e){
		JOptionPane.showMessageDialog(componentforoptionpane,"The Membrane cannot be generated!\n"
					+"\nReason:\n"+e.toString(),"Error",JOptionPane.ERROR_MESSAGE);
		
	}

	/**
	 * Starts a new file chooser for secelcting a workspace-directory
	 * @return the selected workspace directory
	 */
	public static File askForWorkspace() {
		JFileChooser fc=new JFileChooser();
		// Files are selectable while the filter lists only directories, so the user can type the
		// name of a directory that does not exist yet. It is created below.
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fc.setMultiSelectionEnabled(false);
		fc.setDialogTitle("Select your workspace location");
		fc.setAcceptAllFileFilterUsed(false);
		fc.setFileFilter(new FileFilter(){
			@Override
			public boolean accept(File f){
				return f.isDirectory();
			}
			@Override
			public String getDescription(){
				return "Directories";
			}
		});
		fc.setCurrentDirectory(new File(System.getProperty("user.home")));
		// A bare name is preselected, so saving straight away gives "Cm2_Workspace" inside the
		// user's home directory.
		fc.setSelectedFile(new File("Cm2_Workspace"));
				
		// The method is static and has no component, so the dialog is shown without a parent.
		int val = fc.showSaveDialog(null);
		// Only an explicit cancel returns null here.
		if(val== JFileChooser.CANCEL_OPTION) {
			return null;
		}
		File f = fc.getSelectedFile();
		// mkdirs also creates missing parent directories. An existing path is returned as it is,
		// without being created again.
		if(! f.exists() && ! f.mkdirs()){
			JOptionPane.showMessageDialog(null,"Directory cannot be created!","ERROR",JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return f;
	}
	/**
	 * Returns the temporary Algorithm jar
	 * @return the path to the temporary jar
	 */
	public static String getTempJar(){
		// Plain concatenation, so home must already end with a separator. For example, "/opt/cm2/"
		// gives "/opt/cm2/temporaryAlgorithm.jar".
		return home+"temporaryAlgorithm.jar";
	}

        /**
	 * Open a JFileChooser-Dialog and let the user choose a Pdb file from his file system, with a Pdb preview accessory.
	 * @return the file to be loades
	 */
	public File askPDBFileForRestoring(){
		JFileChooser fc=new JFileChooser();
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setAcceptAllFileFilterUsed(false);
		//the filter for the file chooser
		FileFilter filter=new FileFilter(){
			@Override
			public boolean accept(File f){

				if (f.getName().toLowerCase().endsWith(".pdb") || f.isDirectory()){return true;}
				return false;
			}
			@Override
			public String getDescription(){
				return ".pdb";
			}
		};
		FileView fv=new FileView(){
			@Override
			public Icon getIcon(File f){
				if(f.isDirectory())return null;
				return Cm2_IconDepot.getSpecifiedIcon("FC_Pdb_Ok");

			}
		};
		fc.setFileView(fv);

		//pdb preview
		MyFCAccessory hppp=new MyFCAccessory(fc,2,"Pdb Info");
		fc.setAccessory(hppp);



		fc.setFileFilter(filter);
		/*setting the standard current directory to the one the user last used.*/
		try {
			// Restoring starts in the same output directory that generated membranes are written
			// to. Unlike the other dialogs, this one never updates the remembered directory.
			File filepath=new File(ConfigParser.getValue("last_finished_membrane_output_directory")[0]);
			if(!filepath.exists() || !filepath.isDirectory()) throw new Exception();
			fc.setCurrentDirectory(filepath);


		} catch (Exception e) {
			// never mind ...

		}

		//do the work!!!
		fc.setDialogTitle("Restore a membrane from a pdb file");

		int val = fc.showOpenDialog(componentforoptionpane);
		if(val== JFileChooser.APPROVE_OPTION) {
			File file = (File)fc.getSelectedFile();

			return file;
		}else return null;

	}



}
