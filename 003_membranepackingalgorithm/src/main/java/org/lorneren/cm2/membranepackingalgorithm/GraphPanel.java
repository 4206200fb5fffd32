/*
 * Shows named numeric series as a line chart in a Swing panel. The constructor builds a chart over
 * a shared dataset, with one coloured, shape-free series per entry of graphs, in that order.
 * setData later refills those series by position, so series i always receives point2ds[i].
 */
package org.lorneren.cm2.membranepackingalgorithm;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import org.jogamp.vecmath.Point2d;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class GraphPanel extends JPanel {
	public final XYSeriesCollection dataset = new XYSeriesCollection();
	
	public final ChartPanel chartPanel;
	public JFreeChart chart;
	public final XYPlot plot;
	
	public GraphPanel(String title, String Xlabel, String Ylabel, String[] graphs, Color[] colors) {
		super();
	    chart = ChartFactory.createXYLineChart(
	        title,       // chart title
	        Xlabel,               // domain axis label
	        Ylabel,                  // range axis label
	        dataset,                  // data
	        PlotOrientation.VERTICAL, // orientation
	        true,                     // include legend
	        true,                     // tooltips?
	        false                     // URLs?
	    );
	    
	    chartPanel = new ChartPanel(chart);
	    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	    add(chartPanel);
	    
	    plot = chart.getXYPlot();
        plot.setBackgroundPaint(this.getBackground().brighter());
        plot.setRangeGridlinesVisible(false);
        plot.setDomainGridlinesVisible(false);
        plot.setRangeZeroBaselineVisible(true);
        plot.setRangeZeroBaselinePaint(Color.GREEN);
        
	    // Integer tick units keep domain-axis labels at whole numbers, such as step counts.
	    plot.getDomainAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
	    
	    XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
	    plot.setRenderer(renderer);
	    // The chart is created with a legend, but this hides every series entry in it.
	    renderer.setBaseSeriesVisibleInLegend(false);

	    for (int i = 0; i < graphs.length; i++) {
		    // one series per graph
		    XYSeries series = new XYSeries(graphs[i]);
		    dataset.addSeries(series);
		    
		    renderer.setSeriesLinesVisible(i, true);
		    renderer.setSeriesShapesVisible(i, false);
		    // colors is read at the same index as graphs, so it needs at least graphs.length
		    // entries or construction throws.
		    renderer.setSeriesPaint(i, colors[i]);
		    dataset.setAutoWidth(true);
	    }
	}
	
	public void setData(Point2d[][] point2ds){
		List<?> allSeries = dataset.getSeries();
		// Any exception thrown during the refill is swallowed. For example, if point2ds has fewer
		// rows than there are series, the series already refilled keep their new data and the rest
		// are left as they were.
		try {
			for (int i = 0; i < allSeries.size(); i++) {
				XYSeries s = (XYSeries)allSeries.get(i);
				// Clearing first makes each call replace a series' points instead of appending to
				// them.
				s.clear();
				for (int j = 0; j < point2ds[i].length; j++) {
					// A NaN y is stored as a null value, which the line renderer draws as a gap.
					if(Double.isNaN(point2ds[i][j].y)) {
						s.add(new Double(point2ds[i][j].x), null);
					}else {
						s.add(point2ds[i][j].x, point2ds[i][j].y);
					}
				}
			}
		}catch(Throwable e) {
		}
	}
	
	/**
	 * Passing the size on to the chart panel lets the BoxLayout give the chart the requested size.
	 */
	public void setPreferredSize(Dimension dim){
		super.setPreferredSize(dim);
		chartPanel.setPreferredSize(dim);
	}
}
