package org.lorneren.cm2.misc;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.lorneren.cm2.constants.CM2_CONSTANTS;

public class Cm2_IconDepot {

	/**icons read from the icon folder, stored in a hashtable by their simple file name for easy access*/
	private static Hashtable<String, ImageIcon> icons = new Hashtable<String, ImageIcon>();
	
	public static Cursor DNDCursor, PAINT1Cursor, PAINT2Cursor, PAINT3Cursor;
	
	/**
	 * <pre>
	 *  initiates the image - Depot
	 *  the method reads all the icons found in the icon folder
	 * </pre>
	 */
	public static void readIcons(){
		//check if icons exist in folder else grab them from cm2
		File[] icon = CM2_CONSTANTS.IMAGES_AND_ICONS.ICONS_PARENT.listFiles();
		// listFiles gives null when the folder is missing or not readable.
		if(icon == null){//then try to take it from where it should be
			icon = CM2_CONSTANTS.IMAGES_AND_ICONS.ICONS_PARENT_CM2_1.listFiles();
		}
		
		for (int i = 0; i < icon.length; i++) {
			try {
				// The image is only read as a check and the result is discarded; a read error
				// throws and the file is skipped.
				ImageIO.read(icon[i]);
				// Keys are simple file names, which the cursor names below refer to; a repeated
				// name keeps the last file.
				icons.put(Cm2_Toolkit.getSimpleName(icon[i]), new ImageIcon(Toolkit.getDefaultToolkit().getImage(icon[i].getAbsolutePath())));
			} catch (Exception e) {
				//Shouldn't be a problem
			}
		}
		// If an icon lookup yields null, getImage throws. Cursors set before it keep their value
		// and the rest stay null.
		try{
			//attach special cursors if possible
			DNDCursor = (new JLabel()).getToolkit().createCustomCursor(getSpecifiedIcon("DnD_Cursor").getImage(), new Point(0,0), "");
			PAINT1Cursor = (new JLabel()).getToolkit().createCustomCursor(getSpecifiedIcon("Paint_Rect_Cursor").getImage(), new Point(0,0), "");
			PAINT2Cursor = (new JLabel()).getToolkit().createCustomCursor(getSpecifiedIcon("Paint_Ellipse_Cursor").getImage(), new Point(0,0), "");
			PAINT3Cursor = (new JLabel()).getToolkit().createCustomCursor(getSpecifiedIcon("Paint_Polygon_Cursor").getImage(), new Point(0,0), "");
		}catch(Exception e){
			System.err.println("There was an error initializing the icons.");
			e.printStackTrace();
		}
	}
	
	/**
	 * <pre>
	 *  returns an icon of the defined String idetifier or the missing icon if the icon wasent found
	 * </pre>
	 * @param whichone The String that identifies the Icon
	 * @return the ImageIcon found (Or the missing icon)
	 */
	public static ImageIcon getSpecifiedIcon(String whichone) {
		try {
			// Hashtable rejects a null key with an exception, which also ends in the missing icon.
			if(icons.get(whichone) == null){
				throw new Exception();
			}
			return icons.get(whichone);
		} catch (Exception e) {
			try {//we try to send the user the missing icon if we can't make it show the desired icon
				// Returns null when no Missing_Icon was loaded.
				return icons.get("Missing_Icon");
			} catch (Exception e1) {
				return new ImageIcon();
			}
		}
	}
}
