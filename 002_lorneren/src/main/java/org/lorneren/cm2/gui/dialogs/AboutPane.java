/*
 * Builds and immediately shows a fixed-size, always-on-top information dialog. The logo and the
 * homepage button sit on the left, and four read-only text blocks plus a help button sit on the
 * right. The homepage button opens the project page in the system browser and then closes the
 * dialog.
 */
package org.lorneren.cm2.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.lorneren.cm2.gui.HelpBtn;
import org.lorneren.cm2.io.FileIOHandler;
import org.lorneren.cm2.misc.Cm2_Toolkit;

public class AboutPane extends JDialog {

	private static final long	serialVersionUID	= 1L;

	public AboutPane() {
		JPanel left = new JPanel();
		JPanel right = new JPanel();
		JPanel picpanel = new JPanel();
		JPanel btnpanel = new JPanel();

		// The logo is read from the cm2images folder under FileIOHandler.home. The ImageIcon built
		// from the image waits for it to load, so the icon's width and height are known on the
		// next line.
		ImageIcon image = new ImageIcon(getToolkit().createImage(FileIOHandler.home + "cm2images" + File.separator + "Cm2_Logo_Medium.JPG")); //$NON-NLS-1$
		JLabel piclabel = new JLabel(image);
		piclabel.setPreferredSize(new Dimension(image.getIconWidth(), image.getIconHeight()));
		JTextArea ta1 = new JTextArea();
		JTextArea ta2 = new JTextArea();
		JTextArea ta3 = new JTextArea();
		JTextArea ta4 = new JTextArea();
		final JButton b1 = new JButton(" Cm2 Homepage "); //$NON-NLS-1$

		// A JDialog content pane uses BorderLayout by default, so the two columns take its WEST
		// and EAST regions.
		getContentPane().add(left, BorderLayout.WEST);
		getContentPane().add(right, BorderLayout.EAST);
		btnpanel.add(b1);
		picpanel.add(piclabel);
		left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
		right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
		left.add(picpanel);
		// Empty JPanels act as vertical spacers between the components stacked by each BoxLayout
		// column.
		left.add(new JPanel());
		left.add(new JPanel());
		left.add(btnpanel);
		right.add(new JPanel());
		right.add(ta1);
		right.add(new JPanel());
		right.add(ta2);
		right.add(new JPanel());
		right.add(ta3);
		right.add(new JPanel());
		right.add(new HelpBtn(this));
		right.add(new JPanel());
		right.add(ta4);
		right.add(new JPanel());

		ta1.setEditable(false);
		ta2.setEditable(false);
		ta3.setEditable(false);
		ta4.setEditable(false);
		// Non-opaque text areas show the dialog background, so the text reads like labels rather
		// than input fields.
		ta1.setOpaque(false);
		ta2.setOpaque(false);
		ta3.setOpaque(false);
		ta4.setOpaque(false);

		// The suffix shows whether Cm2_Toolkit reports that the program was launched through
		// Webstart.
		ta1.setText("LorneRen MembraneEditor  \nVersion 2.2.2_3beta02 Developer " + (Cm2_Toolkit.amIRunningOnWebstart()?"(Webstart)":"(Standalone)")); //$NON-NLS-1$
		ta2.setText("Copyright (C) 2005-2020 The LorneRen 2 Development Team\nAlex Example, Sam Sample et al.,\n" + //$NON-NLS-1$
									"Royal College of Art, University of Konstanz, Monash University, Bielefeld University\n" + //$NON-NLS-1$
									"Released under GNU GENERAL PUBLIC LICENSE 3 (GPL3)"); //$NON-NLS-1$
		ta3.setText("Includes some external source code and packages from other projects.\nFor a detailed list and/or the complete GPL3 license just click the button below."); //$NON-NLS-1$
		ta4.setText("http://membrane-editor.example");//$NON-NLS-1$

		// Each font is derived from the panel's current font, so only style and size change.
		ta1.setFont(right.getFont().deriveFont(Font.BOLD, 15f));
		ta2.setFont(right.getFont().deriveFont(Font.PLAIN, 13f));
		ta3.setFont(right.getFont().deriveFont(Font.PLAIN, 10f));
		ta4.setFont(right.getFont().deriveFont(Font.ITALIC, 13f));

		// A zero-thickness line border leaves the button with no visible border.
		b1.setBorder(BorderFactory.createLineBorder(Color.white, 0));
		setTitle("About"); //$NON-NLS-1$
		// The dialog is packed before centering, because getWidth and getHeight are zero until
		// then. For example, a 1920x1080 screen and a 600x300 dialog give a location of (660,
		// 390).
		pack();
		setResizable(false);
		setAlwaysOnTop(true);
		Dimension dim = getToolkit().getScreenSize();
		setLocation(dim.width / 2 - getWidth() / 2, dim.height / 2 - getHeight() / 2);

		b1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Cm2_Toolkit.openWebPageOnSystemBrowser("http://membrane-editor.example"); //$NON-NLS-1$
				dispose();
			}
		});
		// No modality is set, so the constructor returns right after showing the dialog.
		setVisible(true);
	}
}
