/*
 * Builds a Swing panel of twelve JFreeChart 3D bar charts that summarise a membrane model by
 * molecule type, split by measure (lipid count or atomic mass, each as a percentage and as an
 * absolute value) and by side (extracellular, intracellular or both). The constructor creates the
 * datasets and then the charts through the createBarChart methods, which store each chart and plot
 * in fields. The item-label setup, updateColors and later updates all read those fields, so they
 * must run after the charts are built. updateMembraneStatistics refills the datasets side by side
 * through updateDatasetNew, which takes proteins per side from getWantedProteins and takes lipids
 * and type names from the model for the current layer. changeLayer moves the selected inner tab
 * between the both-sides and extracellular charts.
 */
package org.lorneren.cm2.gui.elements;

import java.awt.Font;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.TextAnchor;
import org.jogamp.vecmath.Point3f;

/**
 * This class provides the gui - instance showing the statistics panel. It
 * regards the extracellular and the intracellular side.
 * 
 * 
 */
public class StatisticsView extends JPanel {
    /**
     * Holds the three atomic-mass percentage charts in the tab order EC+IC (index 0), EC (index
     * 1), IC (index 2); changeLayer depends on this order.
     */
    private final JTabbedPane massTabPane = new JTabbedPane();

    /**
     * Same three-tab order as massTabPane, holding the absolute atomic-mass charts.
     */
    private final JTabbedPane massAbsTabPane = new JTabbedPane();

    /**
     * Lipid count percentage charts, in the same EC+IC, EC, IC tab order that changeLayer relies
     * on.
     */
    private final JTabbedPane numberTabPane = new JTabbedPane();

    /**
     * Absolute lipid count charts, in the same tab order.
     */
    private final JTabbedPane numberAbsTabPane = new JTabbedPane();

    /**
     * Outer pane and the only child added to this view; each of its four tabs wraps one inner tab
     * pane. It stays hidden until the first update with a non-empty model.
     */
    JTabbedPane tab = new JTabbedPane();

    // data for Bar Charts
    private final DefaultCategoryDataset barDatasetICMass;

    /**
     * Each dataset uses the molecule type name as row key and has one column, "Ratio" in the
     * percentage datasets and "Absolute" in the others. updateDatasetNew adds, overwrites and
     * removes these rows.
     */
    private final DefaultCategoryDataset barDatasetECMass;

    private final DefaultCategoryDataset barDatasetICMassAbs;

    private final DefaultCategoryDataset barDatasetECMassAbs;

    private final DefaultCategoryDataset barDatasetICNumb;

    private final DefaultCategoryDataset barDatasetECNumb;

    private final DefaultCategoryDataset barDatasetICNumbAbs;

    private final DefaultCategoryDataset barDatasetECNumbAbs;

    private DefaultCategoryDataset barDatasetAllMass;

    private DefaultCategoryDataset barDatasetAllMassAbs;

    private DefaultCategoryDataset barDatasetAllNumb;

    private DefaultCategoryDataset barDatasetAllNumbAbs;

    // Bar Chart related members
    private CategoryPlot bPlotInMass;

    /**
     * Plots are kept so updates can set their datasets again and read each BarRenderer to set item
     * labels and series colours.
     */
    private CategoryPlot bPlotExMass;

    private CategoryPlot bPlotAllMass;

    private CategoryPlot bPlotInMassAbs;

    private CategoryPlot bPlotExMassAbs;

    private CategoryPlot bPlotAllMassAbs;

    private CategoryPlot bPlotInNumb;

    private CategoryPlot bPlotExNumb;

    private CategoryPlot bPlotAllNumb;

    private CategoryPlot bPlotInNumbAbs;

    private CategoryPlot bPlotExNumbAbs;

    private CategoryPlot bPlotAllNumbAbs;

    /**
     * Charts are kept so updateColors can clear their background paint after construction.
     */
    private JFreeChart bChartInMass;

    private JFreeChart bChartExMass;

    private JFreeChart bChartAllMass;

    private JFreeChart bChartInMassAbs;

    private JFreeChart bChartExMassAbs;

    private JFreeChart bChartAllMassAbs;

    private JFreeChart bChartInNumb;

    private JFreeChart bChartExNumb;

    private JFreeChart bChartAllNumb;

    private JFreeChart bChartInNumbAbs;

    private JFreeChart bChartExNumbAbs;

    private JFreeChart bChartAllNumbAbs;

    /**
     * Builds a new gui Statistics. Creates a categoryDataset, a JChart and the
     * Panel.
     * 
     */
    public StatisticsView() {
        // Every pane starts hidden; updateMembraneStatistics shows them once the model holds any
        // protein or lipid.
        this.numberTabPane.setVisible(false);
        this.numberAbsTabPane.setVisible(false);
        this.massTabPane.setVisible(false);
        this.massAbsTabPane.setVisible(false);
        this.tab.setVisible(false);
        // Stacks children vertically; the outer tab pane added below is the only one.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // charts
        this.barDatasetICMass = new DefaultCategoryDataset();
        this.barDatasetECMass = new DefaultCategoryDataset();
        this.barDatasetAllMass = new DefaultCategoryDataset();

        this.barDatasetICMassAbs = new DefaultCategoryDataset();
        this.barDatasetECMassAbs = new DefaultCategoryDataset();
        this.barDatasetAllMassAbs = new DefaultCategoryDataset();

        this.barDatasetICNumb = new DefaultCategoryDataset();
        this.barDatasetECNumb = new DefaultCategoryDataset();
        this.barDatasetAllNumb = new DefaultCategoryDataset();

        this.barDatasetICNumbAbs = new DefaultCategoryDataset();
        this.barDatasetECNumbAbs = new DefaultCategoryDataset();
        this.barDatasetAllNumbAbs = new DefaultCategoryDataset();

        // Each createBarChart call needs its dataset created above and stores its chart and plot
        // in fields. The label loop below reads those plot fields, so it must come after these
        // calls.
        this.massTabPane.addTab("EC+IC Molecules", createBarChartAllMass());
        this.massTabPane.addTab("EC Molecules", createBarChartExMass());
        this.massTabPane.addTab("IC Molecules", createBarChartInMass());

        this.massAbsTabPane.addTab("EC+IC Molecules", createBarChartAllMassAbs());
        this.massAbsTabPane.addTab("EC Molecules", createBarChartExMassAbs());
        this.massAbsTabPane.addTab("IC Molecules", createBarChartInMassAbs());

        this.numberTabPane.addTab("EC+IC Lipids", createBarChartAllNumb());
        this.numberTabPane.addTab("EC Lipids", createBarChartExNumb());
        this.numberTabPane.addTab("IC Lipids", createBarChartInNumb());

        this.numberAbsTabPane.addTab("EC+IC Lipids", createBarChartAllNumbAbs());
        this.numberAbsTabPane.addTab("EC Lipids", createBarChartExNumbAbs());
        this.numberAbsTabPane.addTab("IC Lipids", createBarChartInNumbAbs());
        // item labels for the bars of all twelve charts
        BarRenderer rendererNumb = null;
        // Visits the twelve plots by index, one case each, and gives each bar renderer visible
        // item labels from StandardCategoryItemLabelGenerator, placed outside the positive bars.
        for (int i = 0; i < 12; i++) {
            switch (i) {
            case 0:
                rendererNumb = (BarRenderer) this.bPlotExMass.getRenderer();
                break;
            case 1:
                rendererNumb = (BarRenderer) this.bPlotInMass.getRenderer();
                break;
            case 2:
                rendererNumb = (BarRenderer) this.bPlotAllMass.getRenderer();
                break;
            case 3:
                rendererNumb = (BarRenderer) this.bPlotExMassAbs.getRenderer();
                break;
            case 4:
                rendererNumb = (BarRenderer) this.bPlotInMassAbs.getRenderer();
                break;
            case 5:
                rendererNumb = (BarRenderer) this.bPlotAllMassAbs.getRenderer();
                break;
            case 6:
                rendererNumb = (BarRenderer) this.bPlotExNumb.getRenderer();
                break;
            case 7:
                rendererNumb = (BarRenderer) this.bPlotInNumb.getRenderer();
                break;
            case 8:
                rendererNumb = (BarRenderer) this.bPlotAllNumb.getRenderer();
                break;
            case 9:
                rendererNumb = (BarRenderer) this.bPlotExNumbAbs.getRenderer();
                break;
            case 10:
                rendererNumb = (BarRenderer) this.bPlotInNumbAbs.getRenderer();
                break;
            case 11:
                rendererNumb = (BarRenderer) this.bPlotAllNumbAbs.getRenderer();
                break;
            default:
                break;
            }

            // createBarChart3D supplies a BarRenderer3D, which is a BarRenderer subclass, so the
            // cast above holds for every plot.
            rendererNumb.setBaseItemLabelsVisible(true);
            rendererNumb.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
            rendererNumb.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE1,
                    TextAnchor.BASELINE_RIGHT));

        }
        add(this.tab);

        // Tabs sit on the left and scroll instead of wrapping into several rows when space is
        // short; the bold font is derived from the pane's current font.
        this.tab.setTabPlacement(JTabbedPane.LEFT);
        this.tab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        this.tab.setFont(this.tab.getFont().deriveFont(Font.BOLD));

        // A plain JPanel uses FlowLayout, which would give the inner tab pane only its own
        // preferred size. Setting that preferred size to the wrapper's current size before laying
        // out makes the charts fill the wrapper. p2 to p4 repeat the pattern.
        JPanel p1 = new JPanel() {
            @Override
            public void doLayout() {
                StatisticsView.this.numberTabPane.setPreferredSize(getSize());
                super.doLayout();
            }
        };
        p1.add(this.numberTabPane);
        // Tab titles map as follows: # holds lipid count percentages, |#| absolute counts, u mass
        // percentages and |u| absolute masses.
        this.tab.addTab("#", p1);

        JPanel p2 = new JPanel() {
            @Override
            public void doLayout() {
                StatisticsView.this.numberAbsTabPane.setPreferredSize(getSize());
                super.doLayout();
            }
        };
        p2.add(this.numberAbsTabPane);
        this.tab.addTab("|#|", p2);

        JPanel p3 = new JPanel() {
            @Override
            public void doLayout() {
                StatisticsView.this.massTabPane.setPreferredSize(getSize());
                super.doLayout();
            }
        };
        p3.add(this.massTabPane);
        this.tab.addTab("u", p3);

        JPanel p4 = new JPanel() {
            @Override
            public void doLayout() {
                StatisticsView.this.massAbsTabPane.setPreferredSize(getSize());
                super.doLayout();
            }
        };
        p4.add(this.massAbsTabPane);
        this.tab.addTab("|u|", p4);

        // Reads all twelve chart fields, so it must follow the createBarChart calls.
        updateColors();
        this.tab.validate();
    }// constructor

    /**
     * It's the BarChart of the molecules of IC side of MembraneModel.
     * 
     * @return The ChartPanel of the IC molecules BarChart.
     */
    private ChartPanel createBarChartInMass() {

        // createBarChart3D takes the title, the category and value axis labels, the dataset and
        // the orientation, then flags for legend, tooltips and URLs. Both axis labels are left
        // empty here.
        this.bChartInMass = ChartFactory.createBarChart3D("Atomic Mass (u) IC Ratio", "", "", this.barDatasetICMass,
                PlotOrientation.VERTICAL, true, true, false);
        this.bPlotInMass = this.bChartInMass.getCategoryPlot();
        this.bPlotInMass.setNoDataMessage("!!!No Data!!!");
        this.bPlotInMass.setRangeGridlinesVisible(false);
        // A new NumberAxis replaces the range axis and carries the percentage label; by default it
        // sets its range automatically from the dataset.
        ValueAxis values = new NumberAxis("Molecule u%");
        this.bPlotInMass.setRangeAxis(values);

        ChartPanel pChart = new ChartPanel(this.bChartInMass);

        // Alpha 0 makes the plot background fully transparent; updateColors separately removes the
        // chart-level background paint.
        this.bPlotInMass.setBackgroundAlpha(0);

        return pChart;
    }// BarChart

    /**
     * It's the BarChart of the molecules of IC side of MembraneModel.
     * 
     * @return The ChartPanel of the IC molecules BarChart.
     */
    private ChartPanel createBarChartInMassAbs() {

        // Built like createBarChartInMass, but on the absolute-mass dataset and with a unit label
        // that has no percent sign.
        this.bChartInMassAbs = ChartFactory.createBarChart3D("Atomic Mass (u) IC Absolute", "", "",
                this.barDatasetICMassAbs, PlotOrientation.VERTICAL, true, true, false);
        this.bPlotInMassAbs = this.bChartInMassAbs.getCategoryPlot();
        this.bPlotInMassAbs.setNoDataMessage("!!!No Data!!!");
        this.bPlotInMassAbs.setRangeGridlinesVisible(false);
        ValueAxis values = new NumberAxis("Molecule u");
        this.bPlotInMassAbs.setRangeAxis(values);

        ChartPanel pChart = new ChartPanel(this.bChartInMassAbs);

        this.bPlotInMassAbs.setBackgroundAlpha(0);

        return pChart;
    }// BarChart

    /**
     * It's the BarChart of the lipids of IC side of MembraneModel.
     * 
     * @return The ChartPanel of the IC lipids BarChart.
     */
    private ChartPanel createBarChartInNumb() {

        // Lipid count percentages for the intracellular side, built like the mass charts.
        this.bChartInNumb = ChartFactory.createBarChart3D("Number of IC Lipids Ratio", "", "", this.barDatasetICNumb,
                PlotOrientation.VERTICAL, true, true, false);
        this.bPlotInNumb = this.bChartInNumb.getCategoryPlot();
        this.bPlotInNumb.setNoDataMessage("!!!No Data!!!");
        this.bPlotInNumb.setRangeGridlinesVisible(false);
        ValueAxis values = new NumberAxis("Overall Lipid %");
        this.bPlotInNumb.setRangeAxis(values);

        ChartPanel pChart = new ChartPanel(this.bChartInNumb);

        this.bPlotInNumb.setBackgroundAlpha(0);

        return pChart;
    }// BarChart

    /**
     * It's the BarChart of the lipids of IC side of MembraneModel.
     * 
     * @return The ChartPanel of the IC lipids BarChart.
     */
    private ChartPanel createBarChartInNumbAbs() {

        // Absolute lipid counts for the intracellular side, built the same way as the other
        // charts.
        this.bChartInNumbAbs = ChartFactory.createBarChart3D("Number of IC Lipids Absolute", "", "",
                this.barDatasetICNumbAbs, PlotOrientation.VERTICAL, true, true, false);
        this.bPlotInNumbAbs = this.bChartInNumbAbs.getCategoryPlot();
        this.bPlotInNumbAbs.setNoDataMessage("!!!No Data!!!");
        this.bPlotInNumbAbs.setRangeGridlinesVisible(false);
        ValueAxis values = new NumberAxis("Overall Lipid %");
        this.bPlotInNumbAbs.setRangeAxis(values);

        ChartPanel pChart = new ChartPanel(this.bChartInNumbAbs);

        this.bPlotInNumbAbs.setBackgroundAlpha(0);

        return pChart;
    }// BarChart

    /**
     * It's the BarChart of the molecules of EC side of MembraneModel.
     * 
     * @return The ChartPanel of the EC molecules BarChart.
     */
    private ChartPanel createBarChartExMass() {

        // Extracellular counterpart of createBarChartInMass; it differs only in title and dataset.
        this.bChartExMass = ChartFactory.createBarChart3D("Atomic Mass (u) EC Ratio", "", "", this.barDatasetECMass,
                PlotOrientation.VERTICAL, true, true, false);
        this.bPlotExMass = this.bChartExMass.getCategoryPlot();
        this.bPlotExMass.setNoDataMessage("!!!No Data!!!");
        this.bPlotExMass.setRangeGridlinesVisible(false);
        ValueAxis values = new NumberAxis("Molecule u%");
        this.bPlotExMass.setRangeAxis(values);

        ChartPanel pChart = new ChartPanel(this.bChartExMass);

        this.bPlotExMass.setBackgroundAlpha(0);

        return pChart;
    }// BarChart

    /**
     * It's the BarChart of the molecules of EC side of MembraneModel.
     * 
     * @return The ChartPanel of the EC molecules BarChart.
     */
    private ChartPanel createBarChartExMassAbs() {

        this.bChartExMassAbs = ChartFactory.createBarChart3D("Atomic Mass (u) EC Absolute", "", "",
                this.barDatasetECMassAbs, PlotOrientation.VERTICAL, true, true, false);
        this.bPlotExMassAbs = this.bChartExMassAbs.getCategoryPlot();
        this.bPlotExMassAbs.setNoDataMessage("!!!No Data!!!");
        this.bPlotExMassAbs.setRangeGridlinesVisible(false);
        ValueAxis values = new NumberAxis("Molecule u");
        this.bPlotExMassAbs.setRangeAxis(values);

        ChartPanel pChart = new ChartPanel(this.bChartExMassAbs);

        this.bPlotExMassAbs.setBackgroundAlpha(0);

        return pChart;
    }// BarChart

    /**
     * It's the BarChart of the lipids of EC side of MembraneModel.
     * 
     * @return The ChartPanel of the EC lipids BarChart.
     */
    private ChartPanel createBarChartExNumb() {

        // Extracellular lipid count percentages; the NumberAxis set below decides the axis label
        // that is shown.
        this.bChartExNumb = ChartFactory.createBarChart3D("Number of EC Lipids Ratio", "", "Number of Lipids (%)",
                this.barDatasetECNumb, PlotOrientation.VERTICAL, true, true, false);
        this.bPlotExNumb = this.bChartExNumb.getCategoryPlot();
        this.bPlotExNumb.setNoDataMessage("!!!No Data!!!");
        this.bPlotExNumb.setRangeGridlinesVisible(false);
        ValueAxis values = new NumberAxis("Overall Lipid %");
        this.bPlotExNumb.setRangeAxis(values);

        ChartPanel pChart = new ChartPanel(this.bChartExNumb);

        this.bPlotExNumb.setBackgroundAlpha(0);

        return pChart;
    }// BarChart

    /**
     * It's the BarChart of the lipids of EC side of MembraneModel.
     * 
     * @return The ChartPanel of the EC lipids BarChart.
     */
    private ChartPanel createBarChartExNumbAbs() {

        this.bChartExNumbAbs = ChartFactory.createBarChart3D("Number of EC Lipids Absolute", "", "Number of Lipids",
                this.barDatasetECNumbAbs, PlotOrientation.VERTICAL, true, true, false);
        this.bPlotExNumbAbs = this.bChartExNumbAbs.getCategoryPlot();
        this.bPlotExNumbAbs.setNoDataMessage("!!!No Data!!!");
        this.bPlotExNumbAbs.setRangeGridlinesVisible(false);
        ValueAxis values = new NumberAxis("Overall Lipid #");
        this.bPlotExNumbAbs.setRangeAxis(values);

        ChartPanel pChart = new ChartPanel(this.bChartExNumbAbs);

        this.bPlotExNumbAbs.setBackgroundAlpha(0);

        return pChart;
    }// BarChart

    /**
     * It's the BarChart of the molecules of IC and EC side of MembraneModel.
     * 
     * @return The ChartPanel of the IC+EC molecules BarChart.
     */
    private ChartPanel createBarChartAllMass() {

        // Both-sides mass percentages; the dataset combines extracellular and intracellular
        // molecules as computed for side 2.
        this.bChartAllMass = ChartFactory.createBarChart3D("Atomic Mass (u) EC+IC Ratio", "", "",
                this.barDatasetAllMass, PlotOrientation.VERTICAL, true, true, false);
        this.bPlotAllMass = this.bChartAllMass.getCategoryPlot();
        this.bPlotAllMass.setNoDataMessage("!!!No Data!!!");
        this.bPlotAllMass.setRangeGridlinesVisible(false);
        ValueAxis values = new NumberAxis("Molecule u%");
        this.bPlotAllMass.setRangeAxis(values);

        ChartPanel pChart = new ChartPanel(this.bChartAllMass);

        this.bPlotAllMass.setBackgroundAlpha(0);

        return pChart;
    }// BarChart

    /**
     * It's the BarChart of the molecules of IC and EC side of MembraneModel.
     * 
     * @return The ChartPanel of the IC+EC molecules BarChart.
     */
    private ChartPanel createBarChartAllMassAbs() {

        this.bChartAllMassAbs = ChartFactory.createBarChart3D("Atomic Mass (u) EC+IC Absolute", "", "",
                this.barDatasetAllMassAbs, PlotOrientation.VERTICAL, true, true, false);
        this.bPlotAllMassAbs = this.bChartAllMassAbs.getCategoryPlot();
        this.bPlotAllMassAbs.setNoDataMessage("!!!No Data!!!");
        this.bPlotAllMassAbs.setRangeGridlinesVisible(false);
        ValueAxis values = new NumberAxis("Molecule u");
        this.bPlotAllMassAbs.setRangeAxis(values);

        ChartPanel pChart = new ChartPanel(this.bChartAllMassAbs);

        this.bPlotAllMassAbs.setBackgroundAlpha(0);

        return pChart;
    }// BarChart

    /**
     * It's the BarChart of the lipids of IC and EC side of MembraneModel.
     * 
     * @return The ChartPanel of the IC+EC lipids BarChart.
     */
    private ChartPanel createBarChartAllNumb() {

        // Both-sides lipid count percentages; the original range axis is hidden before a new
        // labelled NumberAxis replaces it.
        this.bChartAllNumb = ChartFactory.createBarChart3D("Number of EC+IC Lipids Ratio", "", "",
                this.barDatasetAllNumb, PlotOrientation.VERTICAL, true, true, false);
        this.bPlotAllNumb = this.bChartAllNumb.getCategoryPlot();
        this.bPlotAllNumb.setNoDataMessage("!!!No Data!!!");
        this.bPlotAllNumb.setRangeGridlinesVisible(false);
        this.bPlotAllNumb.getRangeAxis().setVisible(false);
        ValueAxis values = new NumberAxis("Overall Lipid %");
        this.bPlotAllNumb.setRangeAxis(values);

        ChartPanel pChart = new ChartPanel(this.bChartAllNumb);

        this.bPlotAllNumb.setBackgroundAlpha(0);

        return pChart;
    }// BarChart

    /**
     * It's the BarChart of the lipids of IC and EC side of MembraneModel.
     * 
     * @return The ChartPanel of the IC+EC lipids BarChart.
     */
    private ChartPanel createBarChartAllNumbAbs() {

        // Both-sides absolute lipid counts, set up in the same way as createBarChartAllNumb.
        this.bChartAllNumbAbs = ChartFactory.createBarChart3D("Number of EC+IC Lipids Absolute", "", "",
                this.barDatasetAllNumbAbs, PlotOrientation.VERTICAL, true, true, false);
        this.bPlotAllNumbAbs = this.bChartAllNumbAbs.getCategoryPlot();
        this.bPlotAllNumbAbs.setNoDataMessage("!!!No Data!!!");
        this.bPlotAllNumbAbs.setRangeGridlinesVisible(false);
        this.bPlotAllNumbAbs.getRangeAxis().setVisible(false);
        ValueAxis values = new NumberAxis("Overall Lipid #");
        this.bPlotAllNumbAbs.setRangeAxis(values);

        ChartPanel pChart = new ChartPanel(this.bChartAllNumbAbs);

        this.bPlotAllNumbAbs.setBackgroundAlpha(0);

        return pChart;
    }// BarChart

    /**
     * Here all the shapes of lipids and proteins are displayed in the different
     * (Bar)Charts.
     * 
     * @param model
     *            The actual model to display (needed for lipids).
     * @param domainID
     *            The domain whose molecules are counted.
     */
    public void updateMembraneStatistics(MembraneModel model, int domainID) {
        // A model with no proteins and no lipids on either side hides the four inner panes and
        // returns. The datasets keep the values from the previous update.
        boolean empty = (model.getProteinCount() == 0 && model.getLipidCountExtra() == 0 && model.getLipidCountIntra() == 0);
        if (empty) {
            this.massTabPane.setVisible(false);
            this.massAbsTabPane.setVisible(false);
            this.numberTabPane.setVisible(false);
            this.numberAbsTabPane.setVisible(false);
            return;
        }

        // sides: 0 = EC, 1 = IC, 2 = EC+IC
        updateDatasetNew(0, model, domainID);
        // Sides 0 (EC), 1 (IC) and 2 (both) each refill their own four datasets; no side reads
        // another side's results.
        updateDatasetNew(1, model, domainID);
        updateDatasetNew(2, model, domainID);

        // Each plot gets its dataset set again after the refill, so the plots show the updated
        // rows.
        this.bPlotInMass.setDataset(this.barDatasetICMass);
        this.bPlotExMass.setDataset(this.barDatasetECMass);
        this.bPlotAllMass.setDataset(this.barDatasetAllMass);
        this.bPlotInMassAbs.setDataset(this.barDatasetICMassAbs);
        this.bPlotExMassAbs.setDataset(this.barDatasetECMassAbs);
        this.bPlotAllMassAbs.setDataset(this.barDatasetAllMassAbs);
        this.bPlotInNumb.setDataset(this.barDatasetICNumb);
        this.bPlotExNumb.setDataset(this.barDatasetECNumb);
        this.bPlotAllNumb.setDataset(this.barDatasetAllNumb);
        this.bPlotInNumbAbs.setDataset(this.barDatasetICNumbAbs);
        this.bPlotExNumbAbs.setDataset(this.barDatasetECNumbAbs);
        this.bPlotAllNumbAbs.setDataset(this.barDatasetAllNumbAbs);

        // The outer pane is shown here, so the view first becomes visible on a non-empty update.
        this.massTabPane.setVisible(true);
        this.massAbsTabPane.setVisible(true);
        this.numberTabPane.setVisible(true);
        this.numberAbsTabPane.setVisible(true);
        this.tab.setVisible(true);
    }

    /**
     * Recomputes the four datasets of one side (0 EC, 1 IC, 2 both) for the given domain in
     * DataPool's current layer. Mass percentages divide each type's summed atomic mass by the
     * summed mass of all listed protein and lipid types on that side. Count percentages divide
     * each lipid type's count by the number of lipids on that side. Afterwards it drops rows of
     * types with no molecule on that side and colours each remaining series.
     */
    private void updateDatasetNew(int side, MembraneModel model, int domainID) {
        // Maps each type name that has at least one matching molecule on this side to one such
        // molecule. The map decides which rows survive and which colour each series gets.
        Hashtable<String, Molecule_3D> currenttypes = new Hashtable<String, Molecule_3D>();
        int layerID = DataPool.getCurrentLayerID();
        String[] pTypes = null;
        // Protein types come from the whole domain, not from one side. A type with no protein on
        // this side still gets a zero row below, which is removed later because currenttypes lacks
        // it.
        pTypes = model.getAllProteinTypesInDomain(domainID, layerID);

        // Proteins are chosen by position in getWantedProteins, which takes the model from
        // DataPool rather than from the model parameter.
        Vector<Protein_3D> vProt = getWantedProteins(side, domainID, layerID);
        Lipid_3D[] allLipids = null;
        switch (side) {
        case 0:
            allLipids = model.getAllLipidsExtraInDomain(domainID, layerID);
            break;
        case 1:
            allLipids = model.getAllLipidsIntraInDomain(domainID, layerID);
            break;
        // For both sides, the extracellular lipids come first and the intracellular ones follow in
        // one array. For example, 3 extracellular and 5 intracellular lipids give an array of 8,
        // with the intracellular ones at indexes 3 to 7.
        case 2:
            Lipid_3D[] allLipidsExtra = model.getAllLipidsExtraInDomain(domainID, layerID);
            Lipid_3D[] allLipidsIntra = model.getAllLipidsIntraInDomain(domainID, layerID);
            allLipids = new Lipid_3D[allLipidsExtra.length + allLipidsIntra.length];
            for (int i = 0; i < allLipidsExtra.length; i++) {
                allLipids[i] = allLipidsExtra[i];
            }
            for (int i = 0; i < allLipidsIntra.length; i++) {
                allLipids[(allLipidsExtra.length + i)] = allLipidsIntra[i];
            }
        }

        String[] lTypes = null;
        switch (side) {
        case 0:
            lTypes = model.getAllLipidTypesExtraInDomain(domainID, layerID);
            break;
        case 1:
            lTypes = model.getAllLipidTypesIntraInDomain(domainID, layerID);
            break;
        // The union passes through a HashSet, so a type present on both sides appears once; the
        // array takes the set's iteration order.
        case 2:
            String[] lTypesExtra = model.getAllLipidTypesExtraInDomain(domainID, layerID);
            String[] lTypesIntra = model.getAllLipidTypesIntraInDomain(domainID, layerID);
            HashSet<String> lTypesHash = new HashSet<String>();
            for (int i = 0; i < lTypesExtra.length; i++) {
                lTypesHash.add(lTypesExtra[i]);
            }
            for (int i = 0; i < lTypesIntra.length; i++) {
                lTypesHash.add(lTypesIntra[i]);
            }
            lTypes = new String[lTypesHash.size()];
            lTypesHash.toArray(lTypes);
        }

        // <<<<<<<<<<<<<<<<<< Ratios >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        BarRenderer rendererMass = null;
        // Renderers and datasets are picked by the same side mapping in every switch: 0 EC, 1 IC,
        // 2 both.
        switch (side) {
        case 0:
            rendererMass = (BarRenderer) this.bPlotExMass.getRenderer();
            break;
        case 1:
            rendererMass = (BarRenderer) this.bPlotInMass.getRenderer();
            break;
        case 2:
            rendererMass = (BarRenderer) this.bPlotAllMass.getRenderer();
        }

        BarRenderer rendererMassAbs = null;
        switch (side) {
        case 0:
            rendererMassAbs = (BarRenderer) this.bPlotExMassAbs.getRenderer();
            break;
        case 1:
            rendererMassAbs = (BarRenderer) this.bPlotInMassAbs.getRenderer();
            break;
        case 2:
            rendererMassAbs = (BarRenderer) this.bPlotAllMassAbs.getRenderer();
        }

        BarRenderer rendererNumb = null;
        switch (side) {
        case 0:
            rendererNumb = (BarRenderer) this.bPlotExNumb.getRenderer();
            break;
        case 1:
            rendererNumb = (BarRenderer) this.bPlotInNumb.getRenderer();
            break;
        case 2:
            rendererNumb = (BarRenderer) this.bPlotAllNumb.getRenderer();
        }

        BarRenderer rendererNumbAbs = null;
        switch (side) {
        case 0:
            rendererNumbAbs = (BarRenderer) this.bPlotExNumbAbs.getRenderer();
            break;
        case 1:
            rendererNumbAbs = (BarRenderer) this.bPlotInNumbAbs.getRenderer();
            break;
        case 2:
            rendererNumbAbs = (BarRenderer) this.bPlotAllNumbAbs.getRenderer();
        }

        DefaultCategoryDataset categoryDataSetMass = null;
        switch (side) {
        case 0:
            categoryDataSetMass = this.barDatasetECMass;
            break;
        case 1:
            categoryDataSetMass = this.barDatasetICMass;
            break;
        case 2:
            categoryDataSetMass = this.barDatasetAllMass;
        }
        DefaultCategoryDataset categoryDataSetMassAbs = null;
        switch (side) {
        case 0:
            categoryDataSetMassAbs = this.barDatasetECMassAbs;
            break;
        case 1:
            categoryDataSetMassAbs = this.barDatasetICMassAbs;
            break;
        case 2:
            categoryDataSetMassAbs = this.barDatasetAllMassAbs;
        }
        /* overall lipid+protein for ratio */
        double overallLipidAndProteinMass = 0d;
        // Sums the mass of every protein and lipid whose type is listed. For example, proteins of
        // 300 u and lipids of 700 u give 1000 u, so that protein type's ratio below becomes 30.
        for (int i = 0; i < pTypes.length; i++) {
            for (int j = 0; j < vProt.size(); j++) {
                Protein_3D p = vProt.get(j);
                // Types match only when the PDB code strings are equal.
                if (p.getPDBcode().equals(pTypes[i])) {
                    overallLipidAndProteinMass += vProt.get(j).getAtomicMass();
                }
            }
        }
        for (int i = 0; i < lTypes.length; i++) {
            for (int j = 0; j < allLipids.length; j++) {
                if (allLipids[j].getPDBcode().equals(lTypes[i])) {
                    overallLipidAndProteinMass += allLipids[j].getAtomicMass();
                }
            }
        }
        // >> mass of proteins per type

        for (int i = 0; i < pTypes.length; i++) {

            // Totals the atomic mass of one protein type on this side, starting at zero for each
            // type.
            double pSize = 0;

            for (int j = 0; j < vProt.size(); j++) {
                Protein_3D p = vProt.get(j);
                if (p.getPDBcode().equals(pTypes[i])) {
                    pSize += vProt.get(j).getAtomicMass();
                    // The last matching protein stays as the type's entry and later supplies its
                    // series colour.
                    currenttypes.put(pTypes[i], p);
                }
            }
            // setValue overwrites the earlier value for this row and column, so repeated updates
            // do not pile up rows for the same type.
            categoryDataSetMass.setValue(pSize / overallLipidAndProteinMass * 100d, pTypes[i], "Ratio");
            categoryDataSetMassAbs.setValue(pSize, pTypes[i], "Absolute");

        }// for
        // >> mass and number of lipids per type
        float overallLipidNumber = allLipids.length;

        DefaultCategoryDataset categoryDataSetNumb = null;
        switch (side) {
        case 0:
            categoryDataSetNumb = this.barDatasetECNumb;
            break;
        case 1:
            categoryDataSetNumb = this.barDatasetICNumb;
            break;
        case 2:
            categoryDataSetNumb = this.barDatasetAllNumb;
        }
        DefaultCategoryDataset categoryDataSetNumbAbs = null;
        switch (side) {
        case 0:
            categoryDataSetNumbAbs = this.barDatasetECNumbAbs;
            break;
        case 1:
            categoryDataSetNumbAbs = this.barDatasetICNumbAbs;
            break;
        case 2:
            categoryDataSetNumbAbs = this.barDatasetAllNumbAbs;
        }

        // Lipids go into the mass datasets as well as the count datasets, so the mass charts show
        // proteins and lipids while the count charts show only lipids. The count ratio divides by
        // all lipids on the side; for example, 4 of 10 lipids of one type give 40.
        for (int i = 0; i < lTypes.length; i++) {
            double lSize = 0;
            float lNumberOutput = 0;
            for (int j = 0; j < allLipids.length; j++) {
                if (allLipids[j].getPDBcode().equals(lTypes[i])) {
                    lSize += allLipids[j].getAtomicMass();
                    currenttypes.put(lTypes[i], allLipids[j]);
                    // Counted as a float so the division in the ratio below is not integer
                    // division.
                    lNumberOutput++;
                }
            }// lipids
            categoryDataSetMass.setValue(lSize / overallLipidAndProteinMass * 100d, lTypes[i], "Ratio");
            categoryDataSetMassAbs.setValue(lSize, lTypes[i], "Absolute");

            categoryDataSetNumb.setValue(lNumberOutput / overallLipidNumber * 100f, lTypes[i], "Ratio");
            categoryDataSetNumbAbs.setValue(lNumberOutput, lTypes[i], "Absolute");
        }// for

        // Remove rows of types that are no longer present.
        for (int k = categoryDataSetMass.getRowCount() - 1; k > -1; k--) {
            // Walks rows from last to first because removeRow shifts the later indexes down. A
            // type kept from an earlier update but with no molecule now is removed here.
            if (!currenttypes.containsKey(categoryDataSetMass.getRowKey(k))) {
                categoryDataSetMass.removeRow(k);
            }
        }
        for (int k = categoryDataSetMassAbs.getRowCount() - 1; k > -1; k--) {
            if (!currenttypes.containsKey(categoryDataSetMassAbs.getRowKey(k))) {
                categoryDataSetMassAbs.removeRow(k);
            }
        }
        for (int k = categoryDataSetNumb.getRowCount() - 1; k > -1; k--) {
            if (!currenttypes.containsKey(categoryDataSetNumb.getRowKey(k))) {
                categoryDataSetNumb.removeRow(k);
            }
        }
        for (int k = categoryDataSetNumbAbs.getRowCount() - 1; k > -1; k--) {
            if (!currenttypes.containsKey(categoryDataSetNumbAbs.getRowKey(k))) {
                categoryDataSetNumbAbs.removeRow(k);
            }
        }

        // The series index is the type's row index in each dataset, looked up after the removals
        // so it matches the current rows. Protein types colour only the mass charts because they
        // have no rows in the count datasets.
        Enumeration<String> en = currenttypes.keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            rendererMass.setSeriesPaint(categoryDataSetMass.getRowIndex(key), currenttypes.get(key).getColor());
            rendererMassAbs.setSeriesPaint(categoryDataSetMassAbs.getRowIndex(key), currenttypes.get(key).getColor());
            if (currenttypes.get(key) instanceof Lipid_3D) {
                rendererNumb.setSeriesPaint(categoryDataSetNumb.getRowIndex(key), currenttypes.get(key).getColor());
                rendererNumbAbs.setSeriesPaint(categoryDataSetNumb.getRowIndex(key), currenttypes.get(key).getColor());
            }
        }
    }

    /* Get the proteins of the wanted membran side. */
    private Vector<Protein_3D> getWantedProteins(int side, int domainID, int layerID) {
        // Side 0 keeps proteins whose upper point has y above 0, side 1 keeps those whose lower
        // point has y below 0, and side 2 keeps all of them. A protein with upper y 2 and lower y
        // -3 is in both sides. Any other side value returns an empty vector.
        Vector<Protein_3D> out = new Vector<Protein_3D>();
        MembraneModel model = DataPool.getMembraneModel();
        Protein_3D[] prots = model.getAllProteinsInDomain(domainID, layerID);
        Point3f upper;
        Point3f lower;
        if (side == 0) { // get proteins on extracellular side
            for (int i = 0; i < prots.length; i++) {
                Protein_3D prot = prots[i];
                upper = prot.getUpper(false);
                if (upper.y > 0.0f) {
                    out.addElement(prot);
                }
            }
            return out;
        } else if (side == 1) { // get proteins on intracellular side
            for (int i = 0; i < prots.length; i++) {
                Protein_3D prot = prots[i];
                lower = prot.getLower(false);
                if (lower.y < 0.0f) {
                    out.addElement(prot);
                }
            }
            return out;
        } else if (side == 2) { // get proteins on both sides
            for (int i = 0; i < prots.length; i++) {
                Protein_3D prot = prots[i];
                out.addElement(prot);
            }
            return out;
        } else {
            return out;
        }
    }

    /**
     * Applies one rule to each of the four inner tab panes in turn. Mode 0 moves the selection
     * from the EC tab (index 1) to the EC+IC tab (index 0), and mode 1 moves it from EC+IC to EC.
     * An IC selection, or any other mode, keeps the current tab.
     */
    public void changeLayer(int mode) {
        int massPrevindex = this.massTabPane.getSelectedIndex();
        int massNewindex = massPrevindex;
        if (mode == 0) {
            if (massPrevindex == 1) {
                massNewindex = massPrevindex - 1;
            }
        } else if (mode == 1) {
            if (massPrevindex == 0) {
                massNewindex = massPrevindex + 1;
            }
        }
        this.massTabPane.setSelectedIndex(massNewindex);
        // Same rule as for massTabPane, applied to the absolute-mass pane's own selection.
        int massAbsPrevindex = this.massAbsTabPane.getSelectedIndex();
        int massAbsNewindex = massAbsPrevindex;
        if (mode == 0) {
            if (massAbsPrevindex == 1) {
                massAbsNewindex = massAbsPrevindex - 1;
            }
        } else if (mode == 1) {
            if (massAbsPrevindex == 0) {
                massAbsNewindex = massAbsPrevindex + 1;
            }
        }
        this.massAbsTabPane.setSelectedIndex(massAbsNewindex);
        // Same rule for the lipid count percentage pane.
        int numbPrevindex = this.numberTabPane.getSelectedIndex();
        int numbNewindex = numbPrevindex;
        if (mode == 0) {
            if (numbPrevindex == 1) {
                numbNewindex = numbPrevindex - 1;
            }
        } else if (mode == 1) {
            if (numbPrevindex == 0) {
                numbNewindex = numbPrevindex + 1;
            }
        }
        this.numberTabPane.setSelectedIndex(numbNewindex);
        // Same rule for the absolute lipid count pane.
        int numbAbsPrevindex = this.numberAbsTabPane.getSelectedIndex();
        int numbAbsNewindex = numbAbsPrevindex;
        if (mode == 0) {
            if (numbAbsPrevindex == 1) {
                numbAbsNewindex = numbAbsPrevindex - 1;
            }
        } else if (mode == 1) {
            if (numbAbsPrevindex == 0) {
                numbAbsNewindex = numbAbsPrevindex + 1;
            }
        }
        this.numberAbsTabPane.setSelectedIndex(numbAbsNewindex);
    }

    /**
     Clears the background paint of all charts.
     */
    public void updateColors() {
        // With a null background paint, JFreeChart does not fill the chart background. This needs
        // every chart field set, so it is only valid after construction has built all twelve
        // charts.
        this.bChartInMass.setBackgroundPaint(null);
        this.bChartExMass.setBackgroundPaint(null);
        this.bChartAllMass.setBackgroundPaint(null);
        this.bChartInMassAbs.setBackgroundPaint(null);
        this.bChartExMassAbs.setBackgroundPaint(null);
        this.bChartAllMassAbs.setBackgroundPaint(null);
        this.bChartInNumb.setBackgroundPaint(null);
        this.bChartExNumb.setBackgroundPaint(null);
        this.bChartAllNumb.setBackgroundPaint(null);
        this.bChartInNumbAbs.setBackgroundPaint(null);
        this.bChartExNumbAbs.setBackgroundPaint(null);
        this.bChartAllNumbAbs.setBackgroundPaint(null);
    }
}// class
