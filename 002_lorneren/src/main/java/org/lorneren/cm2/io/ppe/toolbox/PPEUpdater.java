package org.lorneren.cm2.io.ppe.toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.gui.dialogs.StatusDialog;
import org.lorneren.cm2.io.ppe.network.http.OPMConnection;
import org.lorneren.cm2.io.ppe.network.http.PdbTMConnection;
import org.lorneren.cm2.io.ppe.toolbox.PPE_CONSTANTS.PPE_UPDATER;
import org.lorneren.cm2.io.ppe.transform.xml.SAXCustomizer;
import org.lorneren.cm2.io.ppe.transform.xml.XMLCustomizer;
import org.lorneren.cm2.misc.Cm2_Toolkit;

/**
 * The PPEUpdater holds the functions to check and update the mif-files
 * of both databases in the PPE (PDBTM and OPM).
 * <p>
 * The data is fetched from the connection classes
 * <code>{@link PdbTMConnection}</code> or <code>{@link OPMConnection}</code>.
 */
public class PPEUpdater {
    
    /**
     * These fields are shared between the worker thread and the cancel listener. Each makeUpdate
     * call overwrites them, and the listener reads whatever the latest call stored.
     */
    private static PrintWriter pwriter = null;

    private static XMLCustomizer customizer = null;

    private static OPMConnection opmCon = null;

    private static PdbTMConnection pdbtmCon = null;

    private static boolean updateOPM=true;

    /**
     * Method looks up for updates on the two databases, depending
     * on the database parameter (from <code>PPE_CONSTANTS.DB.PDBTM</code> 
     * or <code>PPE_CONSTANTS.DB.OPM</code>).
     * For PDBTM, looking up means comparing the count stored in the
     * update.txt with the current count of the database. If they are
     * equal, no update is needed.
     * 
     * @param database 
     *          possible 'database' values are PPE_CONSTANTS.DB.PDBTM
     *          or PPE_CONSTANTS.DB.OPM
     * @return true-> an update is recommended<br>
     *         false-> there are no updates or an IO error occurred<br>
     */
    public static boolean lookUpForUpdates(int database){
        try {
            if (database==PPE_CONSTANTS.DB.PDBTM){
                System.out.println("lookUpForUpdates "+PPE_CONSTANTS.IO.SETTINGS_DIR+" "+PPE_CONSTANTS.IO.MIF_FILENAME_PDBTM);
                // A missing pdbtm.mif or a missing update.txt means there is nothing to compare
                // against, so an update is always recommended.
                if (!new File(PPE_CONSTANTS.IO.SETTINGS_DIR, PPE_CONSTANTS.IO.MIF_FILENAME_PDBTM).exists()) {
                    //mif-file doesn't exist -> update
                    return true;
                }
                File updatefile=new File(PPE_CONSTANTS.IO.SETTINGS_DIR, PPE_CONSTANTS.IO.UPDATE_FILENAME);
                if (!updatefile.exists()){//no update.txt
                    return true;
                }
                BufferedReader breader= new BufferedReader(new FileReader(updatefile));
                try{
                PdbTMConnection con=new PdbTMConnection();
                boolean lookForUpdates=true;
                //browse through update.txt
                String temp=null;
                // Any pdbtm line whose count equals the current remote count clears the flag. For
                // example, "pdbtm 1234" with a remote count of 1234 means no update.
                while ((temp=breader.readLine())!=null){
                    StringTokenizer tokenizer=new StringTokenizer(temp);
                    System.out.println("temp line "+temp);
                    System.out.println("con.getCountOfPdbTM()) "+con.getCountOfPdbTM());
                    if (tokenizer.nextToken().equals(PPE_UPDATER.PDBTM)){
                        int counttemp=Integer.parseInt(tokenizer.nextToken());
                        if (counttemp==Integer.parseInt(con.getCountOfPdbTM())){
                            lookForUpdates=false;
                        }
                    }
                }
                return lookForUpdates;
                }finally{
                    breader.close();
                }

            }else if (database==PPE_CONSTANTS.DB.OPM){
                // The OPM check does no comparison. updateOPM is never changed in this class, so
                // this returns true.
                return updateOPM;
            }
            // A database id matching neither constant gets false.
            return false;
        }catch (FileNotFoundException e){
            System.out.println(">> FileNotFoundException at lookUpForUpdates(): ");
            System.out.println(e);
            return false;
        }catch (IOException | NumberFormatException e){
            // a count that could not be fetched (null) is an IO error, too
            System.out.println(">> IOException at lookUpForUpdates(): ");
            System.out.println(e);
            return false;
        }
    }

    /**
     * The method makeUpdate() makes an updated new mif-File of the PDBTM 
     * or OPM Databases depending on the parameter 'database'.
     * 
     * @param database 
     *          shows the Database the function should update the mif-file for.
     *          <code>database</code> can be <code>PPE_CONSTANTS.DB.PDBTM</code>
     *          or <code>PPE_CONSTANTS.DB.OPM</code>
     */
    public static void makeUpdate(final int database){
        final JButton cancelButton=new JButton("Cancel");
        final StatusDialog dialog=new StatusDialog(cancelButton, true);
        final File updatefile=new File(PPE_CONSTANTS.IO.SETTINGS_DIR, PPE_CONSTANTS.IO.UPDATE_FILENAME);
        final File updatefileBackup=new File(PPE_CONSTANTS.IO.SETTINGS_DIR, PPE_CONSTANTS.IO.UPDATE_FILENAME+PPE_CONSTANTS.IO.BACKUP_FILENAME_ADDON);
        final Thread t=new Thread(){
            public void run(){
                try{

                    if (database==PPE_CONSTANTS.DB.PDBTM){
                        dialog.setProgress("Connecting to PDBTM", 0, true);
                        pdbtmCon=new PdbTMConnection();
                        customizer=new SAXCustomizer(PPE_CONSTANTS.DB.PDBTM,pdbtmCon);

                        Vector<String> databaseNames=new Vector<String>();
                        Vector<Integer> databaseSizes=new Vector<Integer>();
                        // update.txt holds one "name count" line per database. All lines except
                        // pdbtm are kept and written back unchanged, and a fresh pdbtm line is
                        // added at the end, so other entries survive a PDBTM update.
                        if (updatefile.exists()){
                            //Backup update.txt
                            Cm2_Toolkit.copyFile(updatefile, updatefileBackup);
                            String temp=null;
                            BufferedReader breader= new BufferedReader(new FileReader(updatefile));
                            try{
                            //browse through update.txt
                            while ((temp=breader.readLine())!=null){
                                StringTokenizer tokenizer=new StringTokenizer(temp);
                                String actualDatabaseName=tokenizer.nextToken();
                                if (!actualDatabaseName.equals(PPE_UPDATER.PDBTM)){
                                    databaseNames.add(actualDatabaseName);
                                    databaseSizes.add(Integer.parseInt(tokenizer.nextToken()));
                                }
                            }
                            }finally{
                                breader.close();
                            }
                            // The file is recreated empty. The FileWriter below truncates it again
                            // anyway.
                            updatefile.delete();
                            updatefile.createNewFile();
                        }
                        // The pdbtm count is written before the XML is downloaded and parsed.
                        // Until the backup is deleted below, a cancel can still roll this line
                        // back.
                        pwriter=new PrintWriter(new FileWriter(updatefile));
                        for (int i=0; i<databaseNames.size();i++){
                            pwriter.println(databaseNames.get(i)+" "+databaseSizes.get(i));
                        }
                        // a count that could not be fetched (null) fails here and the update is rolled back
                        pwriter.println(PPE_UPDATER.PDBTM+" "+Integer.parseInt(pdbtmCon.getCountOfPdbTM()));

                        pwriter.flush();
                        dialog.setProgress("Downloading and fixing XML file from PDBTM (may take some time...)", 20, true);
                        File correctedPDBTMXMLFile=pdbtmCon.storeXMLOfPdbTM();
                        dialog.setProgress("Parsing PDBTM File", 70, true);
                        // If the download returned null, an error dialog is shown and the update
                        // is rolled back like a cancelled one.
                        if (correctedPDBTMXMLFile!=null){					    
                            customizer.customizeThisFile(correctedPDBTMXMLFile, PPE_CONSTANTS.CONF_PARSER.PDBTM_KEY);
                        }else{
                            JOptionPane.showMessageDialog(null, "PDBTM File could not be downloaded!", "PDBTM Update", JOptionPane.ERROR_MESSAGE);
                            pwriter.close();
                            if (!updatefileBackup.exists())
                                updatefile.delete();
                            throw new IOException("PDBTM File could not be downloaded");
                        }
                        pwriter.close();
                        if (updatefileBackup.exists())
                            updatefileBackup.delete();
                        dialog.setProgress("Finished", 100, true);

                        // The MIF handler is re-initialised so the new pdbtm.mif is loaded.
                        DataPool.initMIFHandler();

                    }else if (database==PPE_CONSTANTS.DB.OPM){
                        dialog.setProgress("Connecting to OPM", 0, true);
                        opmCon=new OPMConnection();
                        customizer=new SAXCustomizer(PPE_CONSTANTS.DB.OPM, opmCon);

                        File updatefile1=new File(PPE_CONSTANTS.IO.SETTINGS_DIR, PPE_CONSTANTS.IO.UPDATE_FILENAME);
                        Vector<String> databaseNames=new Vector<String>();
                        Vector<Integer> databaseSizes=new Vector<Integer>();
                        int databaseNamesIDofOPM=-1;
                        if (updatefile1.exists()){
                            //Backup update.txt
                            Cm2_Toolkit.copyFile(updatefile1, updatefileBackup);
                            String temp=null;
                            BufferedReader breader= new BufferedReader(new FileReader(updatefile1));
                            try{
                            //browse through update.txt
                            while ((temp=breader.readLine())!=null){
                                StringTokenizer tokenizer=new StringTokenizer(temp);
                                String actualDatabaseName=tokenizer.nextToken();
                                databaseNames.add(actualDatabaseName);
                                databaseSizes.add(Integer.parseInt(tokenizer.nextToken()));
                            }
                            }finally{
                                breader.close();
                            }
                            updatefile1.delete();
                            updatefile1.createNewFile();
                        }

                        // OPM is parsed before update.txt is rewritten, whereas PDBTM writes the
                        // count first.
                        customizer.customizeThisFile(opmCon.getInputStreamFromXML(), PPE_CONSTANTS.CONF_PARSER.OPM_KEY);

                        pwriter=new PrintWriter(new FileWriter(updatefile1));
                        for (int i=0; i<databaseNames.size();i++){
                            if (!databaseNames.get(i).equals(PPE_UPDATER.OPM)){
                                pwriter.println(databaseNames.get(i)+" "+databaseSizes.get(i));
                            }else{
                                // This remembers where the old opm line was. If no opm line
                                // exists, the index stays -1.
                                databaseNamesIDofOPM=i;
                            }	
                        }


                        pwriter.println(PPE_UPDATER.OPM+" "+opmCon.getCountOfOPM());

                        pwriter.flush();	
                        pwriter.close();
                        if (updatefileBackup.exists())
                            updatefileBackup.delete();
                        dialog.setProgress("Finished", 100, true);

                        try{
                            // Without an old opm line (index -1) the new mif data is loaded, as
                            // it is after a changed count. An unchanged
                            // count moves the earlier opm.mif_backup back into place and tells the
                            // user no update was needed.
                            if (databaseNamesIDofOPM<0 || Integer.parseInt(opmCon.getCountOfOPM())
                                != databaseSizes.get(databaseNamesIDofOPM)){
                                DataPool.initMIFHandler();
                            }else{
                                // The backup name is opm.mif plus "_backup". It is restored only
                                // when the remote count did not change.
                                File mifileBackup=new File(PPE_CONSTANTS.IO.SETTINGS_DIR, PPE_CONSTANTS.IO.MIF_FILENAME_OPM+PPE_CONSTANTS.IO.BACKUP_FILENAME_ADDON);
                                if (mifileBackup!=null && mifileBackup.exists()){
                                    mifileBackup.renameTo(new File(PPE_CONSTANTS.IO.SETTINGS_DIR, PPE_CONSTANTS.IO.MIF_FILENAME_OPM));
                                }
                                JOptionPane.showMessageDialog(null, "OPM Update is not necessary.", "OPM Update", JOptionPane.PLAIN_MESSAGE);
                            }
                        }catch (ArrayIndexOutOfBoundsException e){
                            System.out.println("There happened an error when updating the opm.mif file. Please redo the OPM Update in the PDB Update Window.");
                            e.printStackTrace();
                        }
                    }
                    dialog.dispose();

                }catch(Exception e){
                    e.printStackTrace();
                    // a failed update ends like a cancelled one: backups restored, dialog closed
                    javax.swing.SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            cancelButton.doClick();
                        }
                    });
                }
            }
        };
        // The work runs off the calling thread so the status dialog and its Cancel button stay
        // responsive.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                // The worker can be halted at any step, so this listener closes the shared writer
                // and moves update.txt_backup back over update.txt. That undoes a partly rewritten
                // update.txt and a count line written before its mif-file was finished.
                t.stop();
                try{
                    if (pwriter!=null){
                        pwriter.flush();
                        pwriter.close();
                    }
                }catch (Exception e){
                    System.err.println("Error closing PrintWriter.");
                }
                //Restoring update.txt and other mif-files
                if (updatefileBackup.exists()){
                    if (updatefile.exists())
                        updatefile.delete();
                    updatefileBackup.renameTo(new File(PPE_CONSTANTS.IO.SETTINGS_DIR, PPE_CONSTANTS.IO.UPDATE_FILENAME));
                }
                String fileName="";
                if (database==PPE_CONSTANTS.DB.PDBTM){
                    fileName=PPE_CONSTANTS.IO.MIF_FILENAME_PDBTM;
                    try{
                        if (pdbtmCon.getInputStreamFromXML()!=null)
                            pdbtmCon.getInputStreamFromXML().close();
                    }catch (IOException e){
                        System.err.println("Error closing PDBTM InputStream.");
                    }
                }else if (database==PPE_CONSTANTS.DB.OPM){
                    fileName=PPE_CONSTANTS.IO.MIF_FILENAME_OPM;
                    try{
                        if (opmCon.getInputStreamFromXML()!=null)
                            opmCon.getInputStreamFromXML().close();
                    }catch (IOException e){
                        System.err.println("Error closing OPM InputStream.");
                    }
                }
                // Closing the parser streams stops a parse that is still reading when the worker
                // is halted.
                if (customizer!=null)
                    ((SAXCustomizer)customizer).closeStreams();
                else
                    System.err.println("Customizer is not initialized.");
                // The mif backup name is the mif name plus "_backup", for example
                // "pdbtm.mif_backup". When it exists, the incomplete mif-file is deleted first,
                // then the backup is renamed into its place.
                File mifileBackup=new File(PPE_CONSTANTS.IO.SETTINGS_DIR, fileName+PPE_CONSTANTS.IO.BACKUP_FILENAME_ADDON);
                if (mifileBackup!=null && mifileBackup.exists()){
                    File mifile=new File(PPE_CONSTANTS.IO.SETTINGS_DIR, fileName);
                    mifile.delete();//remove incomplete mif-File
                    // renameTo reports failure only through its return value, so the user is told
                    // to check the files by hand.
                    if (!mifileBackup.renameTo(new File(PPE_CONSTANTS.IO.SETTINGS_DIR, fileName))){
                        Cm2_Toolkit.complain("There was an error restoring the backup file for\n"+PPE_CONSTANTS.IO.SETTINGS_DIR+File.separator+fileName+"\n"+
                        		"during canceling the operation.\n\n"+
                        		"There might be problems with the Protein Placing Extension (PPE) when restarting CmME.\n\n"+
                        		"Please press the update button again or manually check the file and backup file.", "Problem during Canceling");
                    }
                }
                
                dialog.dispose();	
            }
        });

    }

    /**
     * The method lastModified() returns the last modified date 
     * of the appropriate mif-Files (either for OPM or PDBTM, depending
     * on the database parameter).
     * 
     * @param database 
     *          shows the Database the function should return the 
     *          last modified date of the mif-Files,
     *          the <code>database</code> value can be either 
     *          <code>PPE_CONSTANTS.DB.OPM</code> or
     *          <code>PPE_CONSTANTS.DB.PDBTM</code>
     *          
     * @return last modified date of mif-File, or 0 if it doesn't exist
     */
    public static long lastModified(int database){
        // Any id other than PDBTM is mapped to the OPM file. 0 stands for a missing file.
        File mifile=new File(PPE_CONSTANTS.IO.SETTINGS_DIR,
        database==PPE_CONSTANTS.DB.PDBTM?PPE_CONSTANTS.IO.MIF_FILENAME_PDBTM:PPE_CONSTANTS.IO.MIF_FILENAME_OPM);
        if (mifile.exists()){
            return mifile.lastModified();
        }else{
            return 0;
        }
    }

    /**
     * The method setContentsFile() defines the label <code>l</code>
     * depending on the existance of mif-File of the database.
     * It works for both databases, depending on the
     * <code>database</code> parameter.
     * 
     * @param database 
     *          shows the Database whose mif-File should be shown,
     *          the <code>database</code> value can be either 
     *          <code>PPE_CONSTANTS.DB.OPM</code> or
     *          <code>PPE_CONSTANTS.DB.PDBTM</code>
     * @param l 
     *          a JLabel, which text will be changed depending
     *          on the existance of a mif-File 
     */
    public static void setContentsFile(int database, JLabel l){
        // As in lastModified, every id other than PDBTM refers to opm.mif. A missing file shows
        // "-" and leaves the tooltip unchanged.
        File mifile=new File(PPE_CONSTANTS.IO.SETTINGS_DIR, 
        database==PPE_CONSTANTS.DB.PDBTM?PPE_CONSTANTS.IO.MIF_FILENAME_PDBTM:PPE_CONSTANTS.IO.MIF_FILENAME_OPM);
        if (mifile.exists()){
            l.setText(mifile.getName());
            l.setToolTipText(mifile.getAbsolutePath());
        }else{
            l.setText("-");
        }
    }
}
