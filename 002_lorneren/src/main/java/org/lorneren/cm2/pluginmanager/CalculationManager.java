package org.lorneren.cm2.pluginmanager;

import java.awt.Font;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.gui.elements.MembraneView;
import org.lorneren.cm2.gui.elements.PropertiesView;
import org.lorneren.cm2.gui.elements.StatisticsView;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.jogamp.java3d.utils.universe.SimpleUniverse;

/**
 * This class takes care of starting and stopping algorithms through a
 * CalculationThread. It also prepares the membrane for calculation and
 * returns the program into a sane state after have taken the membrane
 * into possession. Further it shows the statistics provided by the
 * StatisticsView and PropertiesView.
 */
public class CalculationManager
{
  /**
   * Static, so every instance and every caller of getAlgo() sees the algorithm passed to the most
   * recently constructed manager.
   */
  private static MembranePackingAlgorithm algo;

  // references to other major classes
  private final Engine.MembraneOperations membraneOperations;
  private final MembraneView membraneview;
  private final Engine.BasicOperations basicoperations;
  private final Engine.DatabaseOperations databaseoperations;
  private final PropertiesView propertiesview;
  private final StatisticsView statisticsview;

  // is termination requested
  private boolean stopRequested = false;

  // beginning time of algorithm
  private long startingTime = 0;
  
  // time statistics for generation of xvg
  private Vector<String> timeStatistic = new Vector<String>(); 

  // the various buttons for runtime setup, control, etc. to be shown
  final JCheckBox showStats = new JCheckBox();

  /**
   * Replaced by a new thread on each call to start(), so the algorithm runs outside the thread
   * that called start().
   */
  public CalculationThread T;

  /**
   * Constructor
   * @param membraneOperations
   * @param memb
   * @param membraneview
   * @param basicOperations
   * @param databaseOperations
   * @param stats
   * @param props
   */
  public CalculationManager(Engine.MembraneOperations membraneOperations,
      MembranePackingAlgorithm memb, MembraneView membraneview,
      Engine.BasicOperations basicOperations,
      Engine.DatabaseOperations databaseOperations, StatisticsView stats,
      PropertiesView props)
  {
    // Overwrites the algorithm shared by all instances, not just this one.
    algo = memb;
    this.membraneOperations = membraneOperations;
    this.membraneview = membraneview;
    this.basicoperations = basicOperations;
    this.databaseoperations = databaseOperations;
    statisticsview = stats;
    propertiesview = props;
  }

  /**
   * This method checks the current membrane model for the requirements of
   * the algorithm.
   * @return      true when lipids can be applied, otherwise false
   */
  public boolean performLipidCheck()
  {
      // no microdomain support and no lipids in default area?
    if (!getAlgo().supportsMicrodomains()
        && !(DataPool.getMembraneModel().getAllExampleLipidsExtraInDomain(0, 0).length > 0)
        && !(DataPool.getMembraneModel().getAllExampleLipidsIntraInDomain(0, 0).length > 0))
    { // no lipids in default area
      // Reached only when the algorithm cannot use microdomains and neither the extra nor the
      // intra leaflet of domain 0, layer 0 holds an example lipid. One leaflet with lipids is
      // enough to pass.
      JOptionPane.showMessageDialog(
              null,
              "This Algorithm requires some lipids added to the default area!",
              "Missing Lipids", JOptionPane.ERROR_MESSAGE);
      return false; // --> terminate!
    }
    else
      if (getAlgo().overrideExistingLipids()
              && ((DataPool.getMembraneModel().getAllLipidsExtraInDomain(
                          -1, DataPool.getCurrentLayerID()).length > 0) || (DataPool.getMembraneModel().getAllLipidsIntraInDomain(
                          -1, DataPool.getCurrentLayerID()).length > 0)))
    { // current membrane contains lipids => ask for removal
      // Asked only when the algorithm overrides existing lipids and the current layer holds lipids
      // in either leaflet, counted with domain argument -1. The lipids are not removed here;
      // CalculationThread.run clears them once the run starts.
      int val = JOptionPane.showOptionDialog(
               membraneview,
               "This Algorithm will have to remove all existing Lipids first!\n\n",
               "Remove Lipids?", JOptionPane.YES_NO_OPTION,
               JOptionPane.QUESTION_MESSAGE, null, new String[]
               {"Clear Lipids & Continue", "Abort Algorithm"}, null);

      // The dialog returns the index of the chosen option. "Clear Lipids & Continue" is index 0,
      // which equals OK_OPTION. "Abort Algorithm" (1) and closing the dialog (-1) both abort.
      if (val != JOptionPane.OK_OPTION)
        return false;
    }
    else 
    if ((DataPool.getMembraneModel().getAllLipidsExtraInDomain(-1, DataPool.getCurrentLayerID()).length > 0) 
        || (DataPool.getMembraneModel().getAllLipidsIntraInDomain(-1, DataPool.getCurrentLayerID()).length > 0) )
    {
      // currently not needed
    }

    // Also reached when the algorithm keeps existing lipids, whether or not the layer holds any.
    return true;
  }

  /**
   * Prepares the Algorithm for application in the GUI. Also calls
   * the build and show dialog method of the algorithm.
   * @return      whether algorithm is ready to be started by user
   */
  public boolean prepare()
  {
    // The algorithm receives its operations and this manager before the membrane model is prepared
    // for it and before its setup dialog is shown.
    getAlgo().setListenerAndPrepare(membraneOperations, basicoperations,
            databaseoperations, this);

    DataPool.getMembraneModel().prepare(getAlgo());

    // call algorithm method showing ui to user
    boolean returnvalue = getAlgo().buildAndShowGui();

    return returnvalue;
  }

  /**
   * Starts the algorithm as calculation thread.
   * All User-Dialogs such as "Stop" and "Dock Screen" are shown.
   * Algorithm is automatically started after setup.
   */
  public void start()
  {
    // the various buttons for runtime setup, control, etc. to be shown
    final JButton stop = new JButton(" STOP ");
    stop.setFont(stop.getFont().deriveFont(Font.BOLD, 12.0f));
    stop.setToolTipText("Request algorithm to stop");

    final JCheckBox dockscreen = new JCheckBox();
    dockscreen.setToolTipText("Run in Background (affects performance)");
    dockscreen.setIcon(Cm2_IconDepot.getSpecifiedIcon("Screen_Docked"));
    dockscreen.setSelected(true);

    // showStats is a field rather than a local like the other controls, because updateMembraneInfo
    // reads its state on every update. Each call to start() reconfigures the same box.
    showStats.setToolTipText("Activate / Deactivate Statistics (affects performance)");
    showStats.setIcon(Cm2_IconDepot.getSpecifiedIcon("Stats_Off"));
    showStats.setSelectedIcon(Cm2_IconDepot.getSpecifiedIcon("Stats_On"));
    showStats.setSelected(true);

    stop.addMouseListener(new MouseListener()
    {
      public void mouseClicked(MouseEvent arg0)
      {
      }

      public void mouseEntered(MouseEvent e)
      {
      }

      public void mouseExited(MouseEvent e)
      {
      }

      public void mousePressed(MouseEvent e)
      {
        // Set before the algorithm is told to stop, so the protocol built after fillWithLipids
        // reports "stopped" instead of "completed".
        stopRequested = true;

        getAlgo().stopAlgorithm();
      }

      public void mouseReleased(MouseEvent arg0)
      {
      }

    });

    dockscreen.addMouseListener(new MouseListener()
    {
      public void mouseClicked(MouseEvent arg0)
      {
      }

      public void mouseEntered(MouseEvent e)
      {
      }

      public void mouseExited(MouseEvent e)
      {
      }

      public void mousePressed(MouseEvent e)
      {
      }

      public void mouseReleased(MouseEvent arg0)
      {
        if (!dockscreen.isSelected())
        {
          // This listener only sends the window to the tray. Returning it is left to
          // returnFromSystemTray or to the protocol dialog.
          membraneview.toSystemTray();
          DataPool.J3DSettings.isInSystemTray = true;
        }
      }
    });

    showStats.addMouseListener(new MouseListener()
    {
      public void mouseClicked(MouseEvent e)
      {
      }

      public void mouseEntered(MouseEvent e)
      {
      }

      public void mouseExited(MouseEvent e)
      {
      }

      public void mousePressed(MouseEvent e)
      {
      }

      public void mouseReleased(MouseEvent e)
      {
        // true bypasses the 3-second throttle so the toggle takes effect at once.
        updateMembraneInfo(true);
      }
    });

    // is runtime control? ->
    // create Run Time Settings Panel
    if (getAlgo().getRuntimeControlPanel() != null)
    {
      final JButton runtimeControls = new JButton();
      runtimeControls.setIcon(Cm2_IconDepot.getSpecifiedIcon("CV_Settings"));
      runtimeControls.setToolTipText("Show Control Panel");

      runtimeControls.addMouseListener(new MouseListener()
      {
        public void mouseClicked(MouseEvent arg0)
        {
        }

        public void mouseEntered(MouseEvent e)
        {
        }

        public void mouseExited(MouseEvent e)
        {
        }

        public void mousePressed(MouseEvent arg0)
        {
          membraneview.showRuntimeControls();
        }

        public void mouseReleased(MouseEvent arg0)
        {
        }
      });

      // dock calculation window
      membraneview.setInAlgorithmMode(stop, dockscreen, showStats,
              runtimeControls, getAlgo().getRuntimeControlPanel());
    }
    else
    { // dock calculation window without control panel
      membraneview.setInAlgorithmMode(stop, dockscreen, showStats, null, null);
    }

    T = new CalculationThread();
    T.setPriority(Thread.NORM_PRIORITY);
    T.start();
  }

  /**
   * Milliseconds timestamp of the last shown update. Starting at 0, the first throttled call
   * always updates.
   */
  long lastUpdated = 0;

  /**
   * this method makes the statistics appear and disapear on
   * user request, when the algorithm is performed.
   * @param immediateUpdate updated even when time is too small to perform update
   */
  public void updateMembraneInfo(boolean immediateUpdate)
  {
    // show or hide statistics
    statisticsview.setVisible(showStats.isSelected());
    propertiesview.setVisible(showStats.isSelected());

    // only update view when time since last update is > 3 sec.
    if (!immediateUpdate && (System.currentTimeMillis() - lastUpdated) < 3000)
      return;

    // statistics not turned off
    if (showStats.isSelected())
    { // -> record time statistic ...
      // Elapsed time counts from the algorithm's own start time when it reports one (not -1),
      // otherwise from the thread's start. Each sample is "millis count", where count is the
      // number of lipids in leaflets 0 and 1, e.g. "4200 830". These rows make up the saved time
      // protocol.
      final long elapsedTimeMillis = System.currentTimeMillis()
              - (getAlgo().getStartingTime() != -1 ? getAlgo().getStartingTime()
                      : startingTime);

      timeStatistic.add(elapsedTimeMillis + " " + (getAlgo().getAllLipids(0).size() + getAlgo().getAllLipids(1).size()));

      // ... and update all statistic elements
      statisticsview.updateMembraneStatistics(DataPool.getMembraneModel(), -1);
      propertiesview.showMembraneInfo();

      // Moves only while statistics are shown. With statistics hidden the throttle stays open, so
      // the next call after they are turned back on updates immediately.
      lastUpdated = System.currentTimeMillis();
    }
  }

  /**
   * This thread runs the membrane editing algorithm.
   * On startup it sets up everything for the standard editing view and calls
   * the method to fill the membrane in algorithm specific way.
   * After having finished it calls several methods to immediately initialize
   * the membrane in the editor:
   * - refresh all membrane related views
   * - refresh membrane statistics
   * - refresh the properties view
   * - build the algorithm protocol and display it
   * The protocol contains the string representation of the setup parameters
   * provided by the algorithm and is added to the membrane model.
   */
  public class CalculationThread extends Thread
  {
    @Override
    public void run()
    {
      // Runs on the calculation thread, after the user agreed to removal in performLipidCheck.
      if (getAlgo().overrideExistingLipids())
      { // clear old lipids for all layers
        membraneview.getMembrane3D().clearLipids(-1,
                DataPool.getCurrentLayerID());
      }

      // Controls stay disabled for the whole run. Both the success path and the error path
      // re-enable them.
      basicoperations.setAllEnabled(false);

      // collision detection for algo start
      final Vector<Molecule_3D> invalidones = new Vector<Molecule_3D>();

      // start algorithm within the try-catch block
      try
      {
        { // molecule positions - valid or not
          // Every molecule is marked valid for the run, and the previously invalid ones are
          // remembered. Both exit paths restore their invalid mark afterwards.
          final Molecule_3D mols[] = DataPool.getMembraneModel().getAllMoleculesInMembrane();

          for (int i=0; i<mols.length;i++)
          { // aquire valid positions for all molecules
            if (!mols[i].isPositionInAValidSpace())
            { // mark invalid positions
              invalidones.addElement(mols[i]);
            }
            // positions mark is aquired for duration of algorithm finalization
            mols[i].setPositionIsInAValidSpace(true);
          }
        }

        startingTime = System.currentTimeMillis();

        // Tray docking needs both the global setting and the algorithm's permission. The algorithm
        // is told the option was selected either way.
        if (DataPool.AlgorithmSettings.startInBackground)
        {
          // switch on option to be started in background
          getAlgo().setStartInBackgroundSelected(true);

          if (getAlgo().isStartInBackgroundAllowed())
          { // dock calculation window
            membraneview.toSystemTray();
            DataPool.J3DSettings.isInSystemTray = true;
          }
        }

        // The baseline sample, taken before any lipid is placed.
        final long elapsedTimeMillisToStart = System.currentTimeMillis()
              - (getAlgo().getStartingTime() != -1 ? getAlgo().getStartingTime()
                      : startingTime);
        timeStatistic.add(elapsedTimeMillisToStart + " " + (getAlgo().getAllLipids(0).size() + getAlgo().getAllLipids(1).size()));

        // algorithm work is now launched
        getAlgo().fillWithLipids();

        try
        { // send message on positive algorithm finalization to systray
           // Notifies through the last registered tray icon. Any failure, such as tray support
           // missing or no icon present, is ignored so that finishing continues.
           SystemTray.getSystemTray().getTrayIcons()
              [SystemTray.getSystemTray().getTrayIcons().length-1]
              .displayMessage("Algorithm Completed!","",TrayIcon.MessageType.INFO);
          SystemTray.getSystemTray().getTrayIcons()
              [SystemTray.getSystemTray().getTrayIcons().length-1]
              .setToolTip("Algorithm Completed!");
        }
        catch(Exception e)
        {
          // nothing to do
        }
        
        
        // From here on, the algorithm's own start time also becomes the protocol's Starting Date.
        if (getAlgo().getStartingTime() != -1)
        { // algorithm corrected starting time itself
          startingTime = getAlgo().getStartingTime();
        }

        final long terminationTime = getAlgo().getTerminationTime() != -1 ? getAlgo().getTerminationTime()
                : System.currentTimeMillis();

        final long elapsedTimeMillis = terminationTime - startingTime;

        // Hours and minutes are first computed as totals, and days are removed from the hours
        // last, because minutes and seconds subtract the total hours. For 93,784,000 ms: day 1,
        // hour 26, min 1563-1560=3, sec 93784-180-93600=4, then hour 26-24=2, giving "1d 2h 3m
        // 4s".
        final int elapsedTimeDay = (int) Math.floor(elapsedTimeMillis
                / (1000F * 60 * 60 * 24));
        int elapsedTimeHour = (int) Math.floor(elapsedTimeMillis
                / (1000F * 60 * 60));
        final int elapsedTimeMin = ((int) Math.floor(elapsedTimeMillis
                / (1000F * 60))) - 60 * elapsedTimeHour;
        final int elapsedTimeSec = (int) Math.floor(elapsedTimeMillis / 1000F)
                - 60 * elapsedTimeMin - 60 * 60 * elapsedTimeHour;
        elapsedTimeHour -= 24 * elapsedTimeDay;
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startingTime);
        final Date startingDate = cal.getTime();
        cal.setTimeInMillis(terminationTime);
        final Date finishingDate = cal.getTime();

        // Layer ID i is printed as i + 1, as the layer combo names it. A host name that cannot be
        // resolved is printed as unknown.
        String timeProtocol = "MembraneEditor   : Version 2.2.2_3beta02" + "\n"
                + "Status           : "
                + (stopRequested ? "stopped" : "completed") + "\n"
                + "UniqueRandom     : " + DataPool.AlgorithmSettings.uniqueRandom
                + (DataPool.AlgorithmSettings.uniqueRandom ? " (Seed: "
                        + DataPool.AlgorithmSettings.uniqueRandomSeed + ")\n"
                        : "\n")
                + "Atom-Collision   : "
                + (DataPool.J3DSettings.atomCollisionCheck ? ("Min. Distance: "
                        + DataPool.J3DSettings.minatomdistance
                        + (DataPool.J3DSettings.atomDistanceAbsolute ? " absolute"
                                : "") + " angstrom") : "deactivated") + "\n"
                + "Shape-Collision  : "
                + (DataPool.J3DSettings.shapeCollisionCheck ? (DataPool.J3DSettings.automaticDetailSettings ? "Automatic Details"
                        : ("Precision: Mod. "
                                + DataPool.J3DSettings.precision_modifier
                                + ", Min. " + DataPool.J3DSettings.minprecision
                                + ", Verts. " + DataPool.J3DSettings.numberofvertices))
                        : "deactivated") + "\n" + "Layer ID         : "
                + (DataPool.getCurrentLayerID() + 1)
                + "\n\n" + "Computer         : "
                + getLocalHostName() + " ("
                + System.getProperty("os.name") + ")\n"
                + "Java/J3D Version : "
                + System.getProperty("java.version") + "/"
                + SimpleUniverse.getProperties().get("j3d.version") + "\n"
                + "Starting Date    : " + startingDate + "\n"
                + "Finishing Date   : " + finishingDate + "\n"
                + "Elapsed Time     : " + elapsedTimeDay + "d "
                + elapsedTimeHour + "h " + elapsedTimeMin + "m "
                + elapsedTimeSec + "s " + "[" + elapsedTimeMillis + "ms]\n";

        // reset view to normal
        showStats.setSelected(true);
        basicoperations.setAllEnabled(true);
        membraneview.setNormalMode();
        DataPool.setMembraneHasBeenEditedAgain(true);

       // copy back membrane molecule collision data for all molecules 
        for (int i=0; i<invalidones.size();i++)
        {
          // Previously invalid molecules get their invalid mark back. All others keep the valid
          // mark set before the run.
          invalidones.get(i).setPositionIsInAValidSpace(false);
        }

        // update of visualisation and membrane properties
        membraneOperations.refreshViews(false, true, false, true, true, true,
                true);

        // Re-applies the current axis visibility so the axis display is refreshed after the run.
        membraneview.getMembrane3D().setShowAxis(
                membraneview.getMembrane3D().areAxisVisible()); // update axis,
                                                                // if enabled
                                                                // or disabled

        // build final algorithm report - parameters, information, etc.
        DataPool.getMembraneModel().setAlgorithmdescription(getAlgo().getShortInformation());
        DataPool.getMembraneModel().setAlgorithmname(getAlgo().getName());

        // Falls back to a fixed text when the algorithm gives no setup description. The time
        // protocol is always appended.
        String newAlgoString = (getAlgo().getStringRepresentationOfSetupParameters() != null ? getAlgo().getStringRepresentationOfSetupParameters() : "no algorithm specific information available")
              + "\n\n" + timeProtocol;

        DataPool.getMembraneModel().addAlgorithmStringRepresentation(
              "<b>"+getAlgo().getName() + "</b><br><br>" + newAlgoString);

        showStats.setSelected(true);

        // Immediate, so the final statistics appear regardless of the throttle.
        updateMembraneInfo(true);

        if (DataPool.AlgorithmSettings.showProtocol)
        { // procedure depends on whether main window was transferred into systemtray
          // The dialog variant depends on whether the main window currently sits in the tray.
          if (DataPool.J3DSettings.isInSystemTray)
          { // YES/NO version
            int optionChosen = 1; // by default
            
            do
            { // repeat while save time protocol is being chosen
              // Options by index: 0 "Yes" (equal to OK_OPTION) returns from the tray, 2 saves and
              // shows the dialog again, and 1 "No" or closing (-1) ends the loop, leaving the
              // window in the tray.
              optionChosen = JOptionPane
                    .showOptionDialog(
                            null,
                            "<html><code><b>" + DataPool.getMembraneModel().getAlgorithmName() + " Protocol</b><br><br>"
                                    + newAlgoString.replace("\n", "<br>").replace(" ", "&nbsp;")
                                    + "</code><br><br><b>Return to MembraneEditor?</b></html>",
                            "Protocol | Return to MembraneEditor?",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE, null, new String[]
                            {"Yes", "No", "Save Protocol"}, null);

              // desired activity is now chosen
              if (optionChosen == JOptionPane.OK_OPTION)
              { // dock calculation window
                returnFromSystemTray();
                break;
              }
              else
              if (optionChosen==2) // save showing number
              { // save time protocol
                basicoperations.userChoseSaveTimeProtocol(timeStatistic);
              }
              else
              { // terminate loop
                break;
              }
            }
            while (true);
          }
          else
          { // OK version
            int optionChosen = 1; // by default
            
            do
            { // repeat while save time protocol is being chosen
              // 1 saves and shows the dialog again. "Okay" (0) or closing (-1) ends the loop.
              optionChosen = JOptionPane.showOptionDialog(null,
                    "<html><code><b>" + DataPool.getMembraneModel().getAlgorithmName() + " Protocol</b><br><br>"
                            + newAlgoString.replace("\n", "<br>").replace(" ", "&nbsp;")
                            + "</code></html>", "Protocol",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE, null, new String[]
                    {"Okay", "Save Run Time Protocol (.xvg)"}, null);

              // desired activity is now chosen
              if (optionChosen == 1)
              { // save time protocol
                basicoperations.userChoseSaveTimeProtocol(timeStatistic);
              }
              else
              { // terminate loop
                break;
              }
            }
            while (true);
          }  
        }

        // leave the main window docked 
        membraneview.getMembrane3D().dockScreen(true);
        
        System.gc();
      }
      catch (Exception e)
      {
        // reset view after an error has occurred
        showStats.setSelected(true);
        // Mirrors the success path's reset so the editor is usable again after a failure.
        basicoperations.setAllEnabled(true);
        membraneview.setNormalMode();
        
        // send negative information to systray
        try
        { // send error message to systray
           SystemTray.getSystemTray().getTrayIcons()
              [SystemTray.getSystemTray().getTrayIcons().length-1]
              .displayMessage("ERROR!","",TrayIcon.MessageType.ERROR);
          SystemTray.getSystemTray().getTrayIcons()
              [SystemTray.getSystemTray().getTrayIcons().length-1]
              .setToolTip("Algorithm Aborted!");
        }
        catch(Exception ex)
        {
          // nothing to do
        }

        // generate error message
        final int val = JOptionPane.showOptionDialog(membraneview,
                "An Error occured while performing algorithm!\n\n"
                        + "Error Message:\n" + e.toString(), "ERROR",
                JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                new String[]
                {"Print Stack Trace", "Close"}, null);
        // "Print Stack Trace" is option 0, which equals OK_OPTION.
        if (val == JOptionPane.OK_OPTION)
          e.printStackTrace();

        // cleanup membrane in attempt to allow further editing
        membraneview.getMembrane3D().dockScreen(true);
        // Discards every lipid of the current layer, so partial results of the failed run are not
        // kept.
        membraneview.getMembrane3D().clearLipids(
                -1, DataPool.getCurrentLayerID());
        DataPool.setMembraneHasBeenEditedAgain(true);
        for (int i=0; i<invalidones.size();i++)
        {
          invalidones.get(i).setPositionIsInAValidSpace(false);
        }
        membraneOperations.refreshViews(false, true, false, true, true, true,
                true);
        membraneview.getMembrane3D().setShowAxis(
                membraneview.getMembrane3D().areAxisVisible()); // update axis,
                                                                // if enabled
                                                                // or disabled
        System.gc();
      }

      // cleanup all possibly temporarily added positioning molecules
      final Molecule_3D mols[] = DataPool.getMembraneModel().getAllMoleculesInMembrane();

      // Runs after both the success and the error path. It clears the temporary molecules from
      // membrane molecules and from the extra and intra example lipids.
      for (int i = 0; i < mols.length; i++)
        mols[i].teporaryMolecule = null;

      Vector<Lipid_3D> v = DataPool.getMembraneModel().getAllExampleLipidsExtra();
      for (int i = 0; i < v.size(); i++)
        v.get(i).teporaryMolecule = null;

      v = DataPool.getMembraneModel().getAllExampleLipidsIntra();
      for (int i = 0; i < v.size(); i++)
        v.get(i).teporaryMolecule = null;
    }
  }
  
  /**
   * Returns null until a manager has been constructed.
   */
  public static MembranePackingAlgorithm getAlgo()
  {
    return algo;
  }

  private static String getLocalHostName()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (Exception e)
    {
      return "unknown";
    }
  }
  
  
  /**
   * return view from system tray - called by algorithm
   */
  public void returnFromSystemTray()
  {
    // Unlike calling the view directly, this keeps DataPool's tray flag in step with the view. The
    // thread reads that flag to choose the protocol dialog variant.
    membraneview.returnFromSystemTray();
    DataPool.J3DSettings.isInSystemTray = false;
  }
  
  /**
   * send view to system tray - called by algorithm
   */
  public void sendToSystemTray()
  {
    // Sets the same tray flag that the background start and the dock box set.
    membraneview.toSystemTray();
    DataPool.J3DSettings.isInSystemTray = true;
  }
}
