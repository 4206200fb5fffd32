/*
 * Radio button drawn entirely by hand. It shows a mode-specific picture and a lamp that is lit
 * while selected, greys both when disabled, and adds a darker outline while the mouse is over it.
 * The mode picks the picture, tooltip and drawing offsets, and a mouse listener on the button
 * itself tracks hover.
 */
package org.lorneren.cm2.gui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JRadioButton;

import org.lorneren.cm2.misc.Cm2_IconDepot;

public class MyJRadioButton extends JRadioButton implements MouseListener{




	private final int mode;


	private boolean isRollingOver = false;



	Image img;



	// mode: -1 free look, 0 extracellular, 1 intracellular, 3 camera, 4 align
	public MyJRadioButton(int mode){
		super();

		this.mode = mode;

	      this.setRolloverEnabled(true);

          this.addMouseListener(this);

        // The blank icon is never painted, since paintComponent does not call super; its size sets
        // the room the button asks for: 35 by 16 for free look, 35 by 22 for camera and align, 28
        // by 6 otherwise.
        BufferedImage im;

        if(mode == -1){
        	im = new BufferedImage(35,16,BufferedImage.TYPE_3BYTE_BGR) ;
        }

        else if(mode == 3
        		|| mode == 4){
        	im = new BufferedImage(35,22,BufferedImage.TYPE_3BYTE_BGR) ;
        }

        else{
        	im = new BufferedImage(28,6,BufferedImage.TYPE_3BYTE_BGR) ;
        }

        this.setIcon(new ImageIcon(im));

        // Free look and camera share one picture and differ only in size, tooltip and offsets.
        if(mode == -1){
        	this.setToolTipText("Go into Free Look Mode");
        	img = Cm2_IconDepot.getSpecifiedIcon("MV_FREEBtn").getImage();
        }


        if(mode == 0){
        	 this.setToolTipText("Change to a fixed Position viewing down the Y-Axis");
    		img = Cm2_IconDepot.getSpecifiedIcon("MV_ECBtn").getImage();
        }

        if(mode == 1){
        	this.setToolTipText("Change to a fixed Position viewing up the Y-Axis");
    		img = Cm2_IconDepot.getSpecifiedIcon("MV_ICBtn").getImage();
        }

        if(mode == 3){
        	 this.setToolTipText("Change the camera");
        	 img = Cm2_IconDepot.getSpecifiedIcon("MV_FREEBtn").getImage();
        }

        if(mode == 4){
        	 this.setToolTipText("Switch to Align Mode");
         	 img = Cm2_IconDepot.getSpecifiedIcon("MV_AlignSingle").getImage();
        }

	}


	 @Override
	public void paintComponent(Graphics g){

           // Covers the whole area with the background, since no default painting happens
           // underneath.
           int w = this.getWidth();

           int h = this.getHeight();

           g.setColor(this.getBackground());

           g.fillRect(0,0,w, h);


           // The picture starts 3 pixels in for modes 0 and 1, 7 for free look, 11 for camera and
           // 15 for align, which also sits 3 pixels lower.
           int x_imgoffset = 3;
           int y_imgoffset = 0;


           if(mode == -1)
				x_imgoffset = 7;

           if(mode == 3)
				x_imgoffset = 11;

           if(mode == 4)
				x_imgoffset = 15;

           if(mode == 4)
				y_imgoffset = 3;



		   if(this.isEnabled()){

			   g.drawImage(img, x_imgoffset, y_imgoffset,null);
		   }
		   else{
			   g.drawImage(GrayFilter.createDisabledImage(img), x_imgoffset, y_imgoffset,null);
		   }


           // The lamp sits at x 1, with y 8 for free look, camera and align, 3 for mode 1 and 1
           // for mode 0.
           int x_lampoffset = 1;
           int y_lampoffset = 1;

           if(mode == -1)
				y_lampoffset = 8;

           if(mode == 1)
				y_lampoffset = 3;

           if(mode == 4 || mode == 3)
				y_lampoffset = 8;


           if(this.isEnabled()){
           	 if(this.isSelected()){
                    g.drawImage(Cm2_IconDepot.getSpecifiedIcon("MV_LampOn").getImage() , x_lampoffset,y_lampoffset ,null);
           	 }

           	 else{
           		 g.drawImage(Cm2_IconDepot.getSpecifiedIcon("MV_LampOff").getImage() , x_lampoffset,y_lampoffset ,null);
           	 }

           	// The hover outline only appears while the button is enabled; mouseEntered and
           	// mouseExited set isRollingOver.
           	if(isRollingOver){

  					g.setColor(this.getBackground().darker());
  					g.drawRoundRect(0,0, w, h,3,3);
           	}
           }
           else{

           	  g.drawImage(GrayFilter.createDisabledImage(Cm2_IconDepot.getSpecifiedIcon("MV_LampOff").getImage()) , x_lampoffset, y_lampoffset ,null);
           }

         }


	public void mouseClicked(MouseEvent mouseevent) {}




	public void mouseEntered(MouseEvent mouseevent) {

		isRollingOver = true;

	}




	public void mouseExited(MouseEvent mouseevent) {

		isRollingOver = false;

	}




	public void mousePressed(MouseEvent mouseevent) {}




	public void mouseReleased(MouseEvent mouseevent) {}

}
