/*
 * Side panel for a JFileChooser that previews the selected file. It listens to the chooser's
 * property changes. On each selection change it reads a few fields with the reader for its mode,
 * stores them as parallel label and value arrays, and repaints. paintComponent draws the header
 * strip, the labels with wrapped values, and the file size in a footer.
 */
package org.lorneren.cm2.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.lorneren.cm2.io.DatabaseIO;
import org.lorneren.cm2.io.MembraneMetaInfo;
import org.lorneren.cm2.io.MembraneXmlReader;
import org.lorneren.cm2.io.PdbReader_3D;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jdom.JDOMException;

/**
 * Mode 0 previews membrane XML files, 1 database files and 2 PDB files; any other mode shows only
 * the file size. str1 holds labels and str2 the values at the same index.
 */
public class MyFCAccessory extends JPanel implements PropertyChangeListener{

	 private final int mode;
	 private String[] str1;
	 private String[] str2;
	 private final String header;
	 Color originalbackground;
	 private String size;
	 private final JFileChooser chooser;

    public MyFCAccessory(JFileChooser fc, int mode, String header) {

    	this.mode = mode;
    	this.header = header;
    	this.chooser = fc;

    	fc.addPropertyChangeListener(this);

        this.setPreferredSize(new Dimension(180, 350));

        originalbackground = this.getBackground();




    }

	public void propertyChange(PropertyChangeEvent evt) {

		if (JFileChooser.SELECTED_FILES_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
			// With several files selected, the preview shows only their count and the summed size;
			// the return skips the single-file handling.
			if(chooser.getSelectedFiles().length > 1){
				File selection[] = null;
				selection = chooser.getSelectedFiles();
				str1 = new String[] {selection.length + " files selected"};
				str2 = new String[] {""};
				long size = 0;
				for(int i = 0; i < selection.length; i++){
					size += selection[i].length();
				}
				this.size = Cm2_Toolkit.convertFileSizeToString(size);
				repaint();
				return;
			}
		}

		// Any other property change, including a multi-selection change of at most one file, ends
		// here without touching the display.
		if(!JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName())){
			return;
		}

		File selectedFile = (File) evt.getNewValue();

		// A cleared selection blanks the whole preview, since paintComponent stops drawing once
		// size is null.
		if(selectedFile == null){
			str1 = null;
			str2 = null;
			size = null;
			repaint();
			return;
		}

		this.size =Cm2_Toolkit.convertFileSizeToString(selectedFile.length());

		Vector<String> vstr1 = new Vector<String>();
		Vector<String> vstr2 = new Vector<String>();

		// PDB file
		if(mode == 2){


			try {
				PdbReader_3D rd = new PdbReader_3D();
				PdbReader_3D.PdbAttributes p = rd.readAttributes(selectedFile);

				// Each field sits in its own try, so a missing or failing field is left out
				// without dropping the others; a null value is turned into an exception to reuse
				// that skip.
				try{
					if(p.getHeader() == null)
						throw new Exception();

					vstr2.add(p.getHeader());
					vstr1.add("Header");
				}
				catch (Exception e) {}

				try{
					if(p.getCode() == null)
						throw new Exception();

					vstr2.add(p.getCode());
					vstr1.add("Code");
				}
				catch (Exception e) {}

				try{
					if(p.getTitles() == null)
						throw new Exception();

					vstr2.add(p.getTitles());
					vstr1.add("Title");
				}
				catch (Exception e) {}


				try{
					if(p.getSpecies() == null)
						throw new Exception();

					vstr2.add(p.getSpecies());
					vstr1.add("Species");
				}
				catch (Exception e) {}


			} catch (IOException e) {
			}

		}



		// membrane XML file
		if(mode == 0){
			try {

				MembraneMetaInfo info = MembraneXmlReader.readPreview(selectedFile);

				try{
					if(info.header == null)
						throw new Exception();

					if(info.header.length() < 1)
						throw new Exception();

					vstr2.add(info.header);
					vstr1.add("Header");
				}
				catch (Exception e) {}

				try{
					if(info.code == null)
						throw new Exception();

					if(info.code.length() < 1)
						throw new Exception();

					vstr2.add(info.code);
					vstr1.add("Code");
				}
				catch (Exception e) {}

				try{
					vstr2.add(info.size_x + " X " + info.size_y);
					vstr1.add("Size");
				}
				catch (Exception e) {}


				try{
					// The four counts go into one value joined by newlines, which paintComponent
					// splits back into separate lines.
					int total = info.ProtCount + info.LipCountExtra + info.LipCountIntra;


					vstr2.add("Total: " + total
							+ "\n" + "Proteins: " + info.ProtCount
							+  "\n" + "Lipids Extra: " +  info.LipCountExtra
							+  "\n" + "Lipids Intra: " +  info.LipCountIntra);
					vstr1.add("Molecule Counts");
				}
				catch (Exception e) {}



				try{
					if(info.author == null)
						throw new Exception();

					if(info.author.length() < 1)
						throw new Exception();

					vstr2.add(info.author);
					vstr1.add("Author");
				}
				catch (Exception e) {}


				try{
					if(info.date == null)
						throw new Exception();

					if(info.date.length() < 1)
						throw new Exception();

					vstr2.add(info.date);
					vstr1.add("Created");
				}
				catch (Exception e) {}


			} catch (IOException e) {
			} catch (JDOMException e) {
			}

		}


		// database file
		if(mode == 1){

			try {

				// The first two ints are shown as protein and lipid entry counts; if the array is
				// shorter, the inner catch drops the missing pair.
				int ints[] = DatabaseIO.readPreview(selectedFile);

				try{

					vstr2.add(ints[0]+ "");
					vstr1.add("Protein Entries");

					vstr2.add(ints[1] + "");
					vstr1.add("Lipid Entries");

				}
				catch (Exception e) {}


			} catch (Exception e) {
			}
		}

		// Labels and values are always added in pairs, so both arrays keep the same length that
		// paintComponent indexes by.
		this.str1= vstr1.toArray(new String[0]);
		this.str2= vstr2.toArray(new String[0]);

		repaint();

	}




    @Override
	public void paintComponent(Graphics g) {
        super.paintComponent(g);

        Font totalBCFont = new Font("Arial", Font.BOLD, 11);
        Font smallBCFont = new Font("Arial", Font.PLAIN, 9);
        Font headerfont = new Font("Arial", Font.PLAIN, 12);

        // Draws a lighter fill, a darker rounded strip at the top for the header text, a plain bar
        // down the left edge and a footer band above the file-size line.
        g.setColor(originalbackground.brighter());
        g.fillRect(0,0,this.getWidth(),this.getHeight());

        g.setColor(originalbackground.darker());


        	g.fillRoundRect(8, 3, this.getWidth() - 3, 20, 15, 15);



		g.setColor(originalbackground);
		g.fillRect(0,0,5,this.getHeight());
		g.setColor(originalbackground.darker().darker());
		g.drawLine(this.getWidth() - 1,0,this.getWidth() - 1,this.getHeight());

		g.drawLine(5,this.getHeight() - 1,this.getWidth() ,this.getHeight() - 1);

		g.setColor(originalbackground);
		g.fillRect(0,this.getHeight() - 20,this.getWidth(),5);

		g.setColor(originalbackground.darker().darker());
		g.drawLine(5,this.getHeight() - 21,this.getWidth() ,this.getHeight() - 21);



		g.setColor(originalbackground.brighter());

		g.setFont(headerfont);

		g.drawString(this.header, 15, 17);


		g.setColor(Color.black);


		g.setFont(totalBCFont);

		// Nothing past the header is drawn until a file has been selected.
		if( size == null){
			return;
		}

		g.drawString("File Size:   " + size, 15, this.getHeight() - 5);


		if(str1 == null){
			return;
		}




		// progress is the baseline of the next line. Each entry moves it 20 down before its label
		// and 15 after, and each further value line adds 12.
		int progress = 25;

		for(int i = 0; i < str1.length; i++){

			String s1 = str1[i];
			String s2 = str2[i];

			int counter = 0;

			// wrap long values into several lines
			for(int k = 0; k < s2.length(); k++){

				// A newline resets the count; with no newlines, a 30-character value gets a break
				// after its 22nd character.
				if(s2.charAt(k) == '\n'){

					counter = 0;
				}

				if(counter > 20){

					s2 = s2.substring(0, k + 1) + "\n" + s2.substring(k + 1);

					counter = 0;
				}
				counter++;
			}

			String[] s2cut = s2.split("\n");




			progress += 20;


			if(progress > this.getHeight() - 20){
				return;
			}

			g.setFont(totalBCFont);

			g.drawString(s1, 15, progress);

			progress += 15;

			g.setFont(smallBCFont);

			for(int j = 0; j < s2cut.length; j++){

				// Blank pieces are skipped without moving down, but they still count toward the
				// index j.
				if(s2cut[j].replaceAll(" ", "").length() < 1){
					continue;
				}

				if(j > 0){
					progress += 12;
				}

				// Pieces from index 5 on are replaced by one ellipsis, capping each value at five
				// lines.
				if(j > 4){
					g.drawString("...", 25, progress);
					break;
				}
				else{

					if(progress > this.getHeight() - 20){
						break;
					}

					g.drawString(s2cut[j], 25, progress);
				}


			}

		}

    }




}
