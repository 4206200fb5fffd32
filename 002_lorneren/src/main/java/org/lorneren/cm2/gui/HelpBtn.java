/*
 * Small 13 by 13 pixel button showing the quick-help icon. Each click builds a new HelpDialog and
 * calls popupHelp with the object given to the constructor, so the help shown can depend on that
 * parent.
 */
package org.lorneren.cm2.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.lorneren.cm2.gui.dialogs.HelpDialog;
import org.lorneren.cm2.misc.Cm2_IconDepot;

public class HelpBtn extends JButton{

	private static final long serialVersionUID = -300989520639122338L;


	final Dimension DIRECTHELPBUTTONSIZE = new Dimension(13,13);




    public HelpBtn(final Object parent){


	    	this.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent e) {

					HelpDialog dlg = new HelpDialog();
					dlg.popupHelp(parent);

				}

			});

	    	this.setPreferredSize(DIRECTHELPBUTTONSIZE);
    	    this.setToolTipText("Help");
     	   this.setIcon(Cm2_IconDepot.getSpecifiedIcon("Quickhelp"));
    }

}
