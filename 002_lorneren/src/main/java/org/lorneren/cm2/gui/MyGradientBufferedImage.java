/*
 * Fixed 200 by 200 image filled with a vertical gradient between two colours. Mode 0 runs from
 * color at y 50 to color2 at y 150, mode 1 the reverse, with solid colour beyond those rows. Any
 * other mode mirrors it: color2 at rows 50 and 150 blends into color along row 100.
 */
package org.lorneren.cm2.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class MyGradientBufferedImage extends BufferedImage{
	
	
	public static final int w = 200;
	public static final int h = 200;
	
	public MyGradientBufferedImage(Color color, Color color2, int mode){
		
		super(w, h, BufferedImage.TYPE_INT_BGR);
		
		Graphics2D g = this.createGraphics();
		GradientPaint gp;
		Rectangle2D rectangle;
				
		if(mode == 0 || mode == 1){
			gp = new GradientPaint(
					0 , h/4, (mode == 0 ? color : color2), 0, 3 * h/4,  (mode == 0 ? color2 : color)

					);
			
			g.setPaint(gp);
						
			rectangle = new Rectangle2D.Double(0, 0, w, h);
			
			g.fill(rectangle);
		}
		else{
			// mirrored gradient: upper and lower half meet in the middle
			gp = new GradientPaint(
					0, h/4,color2,0, h/2, color

					);
			
			g.setPaint(gp);
			
			rectangle = new Rectangle2D.Double(0, 0, w, h/2);
			
			g.fill(rectangle);
			
			gp = new GradientPaint(
					0, 3*h/4,color2,0, h/2, color

					);
			
			g.setPaint(gp);
			
			rectangle = new Rectangle2D.Double(0, h/2, w, h/2);
			
			g.fill(rectangle);
		}		
		g.dispose();

	}

}
