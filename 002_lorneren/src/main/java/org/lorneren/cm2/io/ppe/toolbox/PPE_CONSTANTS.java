package org.lorneren.cm2.io.ppe.toolbox;

import java.io.File;

import org.lorneren.cm2.io.FileIOHandler;

/**
 * All constants needed in the PPE are defined here.
 * <p>
 * The constants consists of several thematical classes.
 */
public class PPE_CONSTANTS{
    
    /** Database basic information (here: number ids of the databases). */
    public static class DB {
        
        /** PDBTM constant.
         * <p>Normal value: 0*/
        public static int PDBTM = 0;
        
        /** OPM constant.
         * <p>Normal value: 1*/
        public static int OPM  = 1;
    }
    
    /** Basic Input/output information. */
    public static class IO {
        
        /** Directory constant for the settings files of the PPE files.
         * <p>Normal value: cm2settings/ */
        public static final File SETTINGS_DIR = new File(FileIOHandler.home+"cm2settings"+File.separator);
        
        /** Config file name constant.
         * <p>Normal value: ppe.conf */
        public static final String CONF_FILENAME="ppe.conf";
        
        /** MIF file name constant
         * <p>Normal value: pdbtm.mif*/
        public static final String MIF_FILENAME_PDBTM="pdbtm.mif";
        
        /** MIF file OPM database name constant.
         * <p>Value: opm.mif */
        public static final String MIF_FILENAME_OPM="opm.mif";
        
        /** XML file PDBTM database name constant.
         * <p>Value: pdbtmall.xml */
        public static final String XML_FILENAME_PDBTM="pdbtmall.xml";
        
        /** Update file name constant.<br>
         * This file contains the database size information used when the MIF files were created.
         * <p>Value: update.txt*/
        public static final String UPDATE_FILENAME="update.txt";
        
        /** Backup file name appendix for a file to backup.
         * <p>Value: _backup*/
        public static final String BACKUP_FILENAME_ADDON="_backup";
    }
    
    /** Parser configuration constants.<br>
     * shows the tokens and subtokens which are necessary for parsing a configuration file. */
    public static class CONF_PARSER {
        
        /** PDBTM token constant.
         * <p>Value: &_PDBTM*/
        public static final String PDBTM_KEY="&_PDBTM";
        
        /** OPM token constant.
         * <p>Value: &_OPM*/
        public static final String OPM_KEY="&_OPM";
        
        /** The port subtoken constant for modifying the port configuration.
         * <p>Value: &_PORT_CONFIG */
        public static final String PORT_SUBKEY="&_PORT_CONFIG";
        
        /** The XML subtoken constant can be used for modifying the XML parses (PDBTM or OPM). 
         * <p>Value: &_XML_CONFIG */
        public static final String XML_SUBKEY="&_XML_CONFIG";
        
        /** Start token constant for initializing a complete new block.
         * <p>Value: ----------&gt;*/
        public static final String START_TOKEN="---------->";
        
        /** Subtoken constant for initializing a subblock.
         * <p>Value: ----&gt;*/
        public static final String SUB_TOKEN="---->";
        
        /** End token constant.<br>
         * For finishing the existing subblock/block.
         * <p>Value: /---------&gt; */
        public static final String END_TOKEN="/--------->";
    }
    
    /** MIF file information. */
    public static class MIFILE {
        
        /** XML document root name.
         * <p>Value: PPE */
        public static final String START_ELEMENT="PPE";
        
        /** New entry element.<br>
         * Shows the start of an entry.
         * <p>Value: ENTRY */
        public static final String NEW_ENTRY="ENTRY";
        
        /** PDBTM entry element name constant.
         * <p>Value: pdbtm */
        public static final String PDBTM_ENTRY="pdbtm";
        
        /** OPM entry element name constant.
         * <p>Value: opm */
        public static final String OPM_ENTRY="opm";
        
        /** Normal axis position depth element.
         * <p>Value: NORMAL */
        public static final String NORMAL_ENTRY="NORMAL";		
        
        /** X-axis position depth element.
         * <p>Value: ROWX */
        public static final String ROWX_ENTRY="ROWX";
        
        /** Y-axis position depth element.
         * <p>Value: ROWY */
        public static final String ROWY_ENTRY="ROWY";
        
        /** Z-axis position depth element.
         * <p>Value: ROWZ */
        public static final String ROWZ_ENTRY="ROWZ";
    }
    
    /** Connection constants for connections to websites (PDBTM,OPM). 
    */
    public static class CONNECTION {
        
        /** Pdb all count subdirectory.<br>
         * Pdb database subdir of all proteins count
         * <p>Value: count_all.txt*/
        public static final String SUBDIR_PDB_ALL="count_all.txt";
        
        /** PDBTM all proteins count subdir.
         * <p>Value: count_tm.txt*/
        public static final String SUBDIR_PDBTM_ALL="count_tm.txt";
        
        /** PDBTM alpha proteins count subdir.
         * <p>Value: count_tma.txt */
        public static final String SUBDIR_PDBTM_ALPHA="count_tma.txt";
        
        /** PDBTM beta proteins count subdir.
         * <p>Value: count_tmb.txt */
        public static final String SUBDIR_PDBTM_BETA="count_tmb.txt";
        
        /** PDBTM XML file subdir.
         * <p>Value: pdbtmall */
        public static final String SUBDIR_PDBTM_XMLFILE="pdbtmall";		
        
        /** Request key for authorization.
         * <p>Value: Authorization */
        public static final String REQUEST_KEY_AUTHORIZATION="Authorization";
    }
    
    /** Constants which are defining some settings to the PDB Update Window. 
    */
    public static class PPE_UPDATER{
        
        /** PDBTM String constant.
         * <p>Value: pdbtm */
        public static final String PDBTM="pdbtm";
        
        /** OPM String constant.
         * <p>Value: opm */
        public static final String OPM="opm";
    }
}
