package org.lorneren.cm2.gui.dialogs;

import org.apache.xerces.parsers.DOMParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.io.FileIOHandler;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.lorneren.cm2.misc.ConfigParser;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * This Class provides Facitilties to open a helpframe to read the info's in
 * the cm2help/ -Subfolder.
 */
public class HelpDialog
{
  /** Stores the home path */
  String home =  FileIOHandler.home;
  /** Stores the Path to the toc-xml-file */
  public File   toc_file      =  new File(home + "cm2help/table_of_contents_dev.xml");
  
  /** Main Frame */
  private JFrame frame;
  /** Divides left (treepanel) side with the right (editorpanel) side of the frame */
  private JSplitPane    splitpane;
  /** Stores the Tree, where the Links to the Documents are Set */
  private JTree         tree;
  /** Shows the Content of the File selected */
  private JEditorPane   editorpane;
  /** Stores the root-node of the tree */
  private DefaultMutableTreeNode rootNode;
  /** On click => decrease the position */
  private JButton       btn1;
  /** On click => increase the position */
  private JButton       btn2;
  /** On click => close frame */
  private JButton       btn3;
  /** On click => history_back   */
  private JButton       btn4;
  /** Container for Buttons */
  private JPanel        panel;
  /** Stores the Position => skip through the tree in 1 step on click */
  private int position;
  
  /** Stores the links assoziated with a tree-path: Hashtable(<treepath> [e.g. Root, Subnode1, Subnode3], <filename>) */
  private Hashtable<String,String> references;
  /** Stores the filenames for e.g. popups which have a certain caller */
  private Hashtable<String,String> quickhelp;
  /** Stores the pages visitied */
  private final Vector<URL> history = new Vector<URL>();
  /** Stores the href's from left to right top to bottom */
  private final Vector<String> orderedlist = new Vector<String>();
  
  /** Solves Problems regarding Paths in Linux */
  private String addLinuxSeparator = "";
  
  /** Check if Class successfully initialized */
  boolean init = false;
  
  
  /**
  *  Builds the help index from the table of contents file
  */
  public HelpDialog()
  {
    // If reading or parsing the table of contents fails, init stays false and every popupHelp call
    // returns without opening a window.
    try
    {
      buildIndexfromFile();
      init=true;
    }
    catch(Exception e) 
    {
      System.err.println("HelpDialog: IOException occured while reading "+toc_file.getPath());
      e.printStackTrace();
    }
  }
  
  /**
  *  popup the helpscreen
  */
	public void popupHelp()
	{
		if(!init)return;
		popupHelp(0);
	}
  
  /**
  *	popup the helpscreen with a starting position. location tells to skip through the tree
  * in x steps => selects a another document to appear in the right screen
  *	@param	location	specifies how much to jump through the tree
  */
  public void popupHelp(int location)
  {
		// Each call builds a new frame around the same tree. A location at or beyond the row count
		// leaves no row selected.
		if(!init)return;
    //By default User on Windows
    if(File.separator.matches("/"))addLinuxSeparator="/";
    
    /* Reset Counter */ position=0;
    
    /* Frame initialization */
    frame = new JFrame("Cm2 Helper");
    splitpane = new JSplitPane();
    editorpane = new JEditorPane()
    {
      // To make a scrollable JEditorPane
      private static final long serialVersionUID = 7151985071156827687L;
      // Scrolling moves by fixed steps of 9 pixels per unit and 10 per block.
      public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	    {  return 9;  }
	    public int getScrollableBlockIncrement(Rectangle visibleRect,int orientation, int direction)
	    { return 10; }
    };
    panel = new JPanel();
    btn1  = new JButton();
    btn2  = new JButton();
    btn3  = new JButton("Close");
    btn4  = new JButton();
    btn1.setToolTipText("Ascend one page in the tree");
		btn2.setToolTipText("Descent one page in the tree");
    btn4.setVisible(false);
    btn1.setIcon(Cm2_IconDepot.getSpecifiedIcon("up"));
    btn2.setIcon(Cm2_IconDepot.getSpecifiedIcon("down"));
    btn4.setIcon(Cm2_IconDepot.getSpecifiedIcon("CV_left"));
    
    Dimension screensize = frame.getToolkit().getScreenSize();
    // Width is 85% of the screen plus a sixteenth of it, height 85%: 1920x1080 gives 1752x918.
    frame.setSize((int)(screensize.width*0.85+(screensize.width/16)),(int)(screensize.height*0.85));
    // Centres the frame; for the example above the position is 84, 81.
    frame.setLocation(screensize.width/2-frame.getWidth()/2,screensize.height/2-frame.getHeight()/2);
    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    frame.setIconImage(Cm2_IconDepot.getSpecifiedIcon("Toolbar_Help").getImage());
    
    // Fill in the eye-balling aspect
    splitpane.setLeftComponent(new JScrollPane(tree));
    splitpane.setRightComponent(new JScrollPane(editorpane));
    
    //Fill in the Frame
    frame.getContentPane().add(splitpane, BorderLayout.CENTER);
    
    // Build the buttonpanel, situated at the SOUTH of the BorderLayout
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.add(Box.createHorizontalGlue());
    panel.add(btn4);
    panel.add(Box.createHorizontalStrut(25));
    panel.add(btn1);
    panel.add(Box.createHorizontalStrut(5));
    panel.add(btn2);
    panel.add(Box.createHorizontalGlue());
    panel.add(btn3);
    panel.add(Box.createHorizontalStrut(5));
    frame.getContentPane().add(panel, BorderLayout.SOUTH);
    btn1.setPreferredSize(new Dimension(150,30));
    btn2.setPreferredSize(new Dimension(150,30));
    btn4.setPreferredSize(new Dimension(40 ,30));
    
    /* Set Icons for the tree */
    DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
    renderer.setOpenIcon   (Cm2_IconDepot.getSpecifiedIcon("Help_Node_opened"));
    renderer.setClosedIcon (Cm2_IconDepot.getSpecifiedIcon("Help_Node_closed"));
    renderer.setLeafIcon   (Cm2_IconDepot.getSpecifiedIcon("Help_Leaf"));
    tree.setCellRenderer(renderer);
    
    /* Tree- & Panel- attributes and methods */
    tree.setBorder(BorderFactory.createRaisedBevelBorder());
    //No head-node => the root node stays hidden
    tree.setRootVisible         (false);
    tree.setEditable            (false);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setShowsRootHandles    (false); 
    editorpane.setEditable      (false);
    editorpane.setEditorKit     (new HTMLEditorKit());
    editorpane.setMargin        (new Insets(10,10,10,10));
    splitpane.setOneTouchExpandable(true);
    splitpane.setContinuousLayout (true);
    
    /* Add EventListener */
    editorpane.addHyperlinkListener(new HyperlinkListener()
    {
      public void hyperlinkUpdate(HyperlinkEvent event)
      {
        hyperlinkClicked(event);
      }
    });
    
		// Expanding the row can insert child rows below it; when the count changes, position is
		// moved by the number of rows added plus one.
		btn1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				position--;
				if(position>0)
				{
					// Not pretty, but effective
					int oldcount=tree.getRowCount();
	        tree.expandRow(position);
	        int newcount=tree.getRowCount();
          if(oldcount!=newcount)position+=newcount-oldcount+1;
				}
				else position=tree.getRowCount()-1;
        tree.setSelectionRow(position);
			}
		});
		
		// Moves to the next row and expands it; past the last row it wraps to row 1.
		btn2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) 
      {
				position++;
				if(position < tree.getRowCount()) tree.expandRow(position);
        else position = 1;
        //Select not expand!
        tree.setSelectionRow(position);
			}
		});
		
		btn4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) 
      {
				// Only works while more than the tree-selected entry is stored; the button is
				// hidden again once just that entry is left.
				if(history.size()>1)
				{
          jumpToPage( (URL)history.lastElement() );
					history.removeElementAt(history.size()-1);
					if(history.size()==1) btn4.setVisible(false);
				}
			}
		});
		
		/* Clean quit by clicking the Btn */
    btn3.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent event)
      {
          frame.dispose();
      }
    });
    
    /* Make it visible */
    frame.setVisible(true);
    
    /* Register a clickable Treeview */
    tree.addTreeSelectionListener(new TreeSelectionListener()
    {
      // Registered before the first row is selected at the end of this method, so the first page
      // is loaded through this listener.
      public void valueChanged(TreeSelectionEvent event)
      {
        treeClicked(event);
        // When the selection is cleared getSelectionRows() returns null, and the exception falls
        // back to the default background.
        try
        {
          //First row selected => black background
          if(tree.getSelectionRows()[0]==0)editorpane.setBackground(Color.black);
          //Every other node aligned most pleasent color
          else editorpane.setBackground(  (DataPool.J3DSettings.bright_appearance) ? null : Color.GRAY );
        }
        catch(Exception e){editorpane.setBackground(null);}
      }
    });
		
		//Select a First row to be shown
		if(tree.getRowCount() > location)tree.setSelectionRow(location);
  }
  
  private void buildIndexfromFile() throws Exception
  {
    references = new Hashtable<String,String>();
    quickhelp = new Hashtable<String,String>();
    tree = new JTree();
    
    DOMParser parser = new DOMParser();
    // Do not resolve external entities
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    if(File.separator.matches("/"))addLinuxSeparator="/";
    parser.parse("file:/"+addLinuxSeparator+toc_file.getPath()); 
    rootNode = new DefaultMutableTreeNode();
    
    //Call fileprocessor.
    fillTree(parser.getDocument().getDocumentElement(), rootNode);
    
    DefaultTreeModel model = new DefaultTreeModel(rootNode);
    tree.setModel(model);
    
    //Compensate the missing "virtual" rootnote
    for(int i=0;i<tree.getRowCount();i++)tree.expandRow(i);
  }
  
  /**
  * Loads a specific Page (file) and places it in the right pane
  * @param filename path to file content must be loaded
  */
  private void jumpToPage(String filename)
  {
    URL url;
    
    try
    {
      url = new URL("file:/"+addLinuxSeparator+new File(home+"cm2help").getAbsoluteFile().getParentFile().getAbsolutePath()+File.separator+filename);
    }
    catch (MalformedURLException e1)
    {
      e1.printStackTrace();
      return;
	  }
  
    ( (JComponent)splitpane.getRightComponent() ).setBorder(BorderFactory.createTitledBorder(new File(filename).getName()));
    // Only run() of this object is used; it executes on the event dispatch thread, after the title
    // border has been set.
    SwingUtilities.invokeLater(new Thread()
    {
      public void run()
      { 
        try
        {
          // Plain text pages get a fixed white background and black text; every other page resets
          // both colours to the defaults.
          if(url.toString().endsWith(".txt"))
          {
            editorpane.setBackground(Color.white);
            editorpane.setForeground(Color.black);
          }
          else
          {
            editorpane.setBackground(null);
            editorpane.setForeground(null);
          }
          editorpane.setPage(url);
        }
        catch(IOException e)
        {
          JOptionPane.showMessageDialog(
          frame,
                                        "The requested Page\n"+(new File(url.getFile()).getName())+"\ncannot be displayed!\n\nReason:\n"+e.toString(),
                                        "Error", JOptionPane.WARNING_MESSAGE
          );
        }
      }
    });
  }
  
  private void jumpToPage(URL url)
  {
    ( (JComponent)splitpane.getRightComponent() ).setBorder(BorderFactory.createTitledBorder(new File(url.getFile()).getName()));
    SwingUtilities.invokeLater(new Thread()
    {
      public void run()
      {
        try
        {
          if(url.toString().endsWith(".txt"))
          {
            editorpane.setBackground(Color.white);
            editorpane.setForeground(Color.black);
          }
          else
          {
            editorpane.setBackground(null);
            editorpane.setForeground(null);
          }
          editorpane.setPage(url);
        }
        catch(IOException e)
        {
          JOptionPane.showMessageDialog(
                                        frame,
                                        "The requested Page\n"+(new File(url.getFile()).getName())+"\ncannot be displayed!\n\nReason:\n"+e.toString(),
                                        "Error", JOptionPane.WARNING_MESSAGE
                                       );
        }
      }
    });
  }
  
  private void fillTree(Node node, DefaultMutableTreeNode currentNode)
  {
    String title=null, filepath=null;
    
    if(node.getNodeType()==Node.ELEMENT_NODE)
    {
      //build the graph
      NamedNodeMap attrs=null;
      
      attrs = node.getAttributes();
      if(attrs!=null)
      {
        if( attrs.getNamedItem("name") != null ) {
          title = (attrs.getNamedItem("name")).getNodeValue();
          if( attrs.getNamedItem("file") != null )
            filepath = ( attrs.getNamedItem("file") ).getNodeValue();
        }
        
        //Store the pop-up reference call
        if (attrs.getNamedItem("caller") != null && attrs.getNamedItem("file") != null) {
          // Maps a caller's simple class name to a file, so popupHelp(Object) can open help for
          // that caller.
          quickhelp.put( ( attrs.getNamedItem("caller") ).getNodeValue(),
                         ( attrs.getNamedItem("file") ).getNodeValue());
        }
        
        // The node is built even when the element has no name, but it is only attached when
        // titled, so the subtree of a nameless element is never shown in the tree.
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(title);
        if( title != null )
          currentNode.add(newNode);
        
        //Store the tree-path reference
        if (title != null && filepath != null) {
          //set it up
          String pathstring = "";
          // Builds the key as the titles on the node's path joined by ", ", which is the form of
          // TreePath.toString() without its brackets, so treeClicked can find the file again from
          // the selected path.
          for (int i=0; i<newNode.getPath().length; i++) {
            pathstring += (newNode.getPath()[i]).toString();
            if ( i<newNode.getPath().length-1 )
              pathstring += ", ";
          }
          references.put(pathstring, filepath);
          orderedlist.addElement(filepath);
        }
        NodeList children;
        //BEGIN RECURSIVE core
        children = node.getChildNodes();
        if(children != null)
        {
         for(int i=0; i<children.getLength(); i++)
         fillTree(children.item(i),newNode);
        }
        //END RECURSIVE core
      }
    }
  }
  
  /**
  * Shows the page assigned to the selected tree node and resets the history
  */
  public void treeClicked(TreeSelectionEvent event)
  {
    // Ignores events with nothing selected.
    if(tree.getSelectionRows()!= null &&
       splitpane.getLeftComponent()!= null )
    {
      btn1.setEnabled(true);
      btn2.setEnabled(true);
      position = tree.getSelectionRows()[0];
      // Strips the surrounding "[" and "]" so the key matches the form stored in fillTree.
      String key = event.getNewLeadSelectionPath().toString();
      //Strip the "[" and "]" brackets
      key = key.substring(1, key.length()-1);
      String filepath  = references.get(key);
      if(filepath!=null) jumpToPage(filepath);
      
      // Selecting in the tree starts a new history, which then holds only this selection.
      history.clear();
      btn4.setVisible(false);
      
      //Generate the URL needed to work with the JEditorPane
      URL url;
      try
      {
        url = new URL("file:/"+addLinuxSeparator+new File(home+"cm2help").getAbsoluteFile().getParentFile().getAbsolutePath()+File.separator+filepath);
      }
      catch(MalformedURLException e1)
      {
        e1.printStackTrace();
        return;
      }
      
      //Store the selection in the history
      history.addElement(url);
    }
  }
  
  /** JEditorPane => HyperLink clicked (href="...") --> Show the page clicked*/
  public void hyperlinkClicked(HyperlinkEvent event)
  {
    // Hover events are ignored. Links whose text starts with "http" open in the system browser;
    // all others load in this pane.
    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
    {
      // Files (References from other documents)
      if(!event.getDescription().startsWith("http"))
      {
        try
        {
          // The current page is pushed before the new one loads, so the last history entry is
          // always the page to go back to; entry 0 stays the page chosen in the tree.
          history.addElement(editorpane.getPage());
          editorpane.setPage(event.getURL());
          ( (JComponent)splitpane.getRightComponent() ).setBorder(BorderFactory.createTitledBorder(new File(event.getURL().getFile()).getName()));
          btn4.setVisible(true);
        }
        catch (Exception e)
        {
          JOptionPane.showMessageDialog(frame,"The requested Page\n"+event.getURL()+"\ncannot be displayed!\n\nReason:\n"+e.toString(),"Error", JOptionPane.WARNING_MESSAGE);
        }
      }
      //Webpages
      else Cm2_Toolkit.openWebPageOnSystemBrowser(event.getDescription());
    }
  }
  
  /** Check for a configuration file entry to show the help on the first run */
  public static void popUpHelpIfItsApplicationsFirstRun()
  {
    // Any exception here is taken to mean the entry is missing, which marks the first run.
    try { ConfigParser.getValue("Show_Help_At_First_Run"); }
    catch (Exception e) {
      HelpDialog h = new HelpDialog();
      h.popupHelp();
      // Old entries are removed first, so exactly one "Done" entry is left and help does not open
      // again.
      ConfigParser.deleteAllAt("Show_Help_At_First_Run");
      ConfigParser.addValue("Show_Help_At_First_Run","Done");
    }
  }
  
  public void popupHelp(Object parent)
  {
    int pos=0;
    // Nothing opens when the caller's class has no quickhelp entry. When its file is not in
    // orderedlist, the help starts at position 0.
    if( quickhelp.get(parent.getClass().getSimpleName()) != null ) {
      String s = quickhelp.get(parent.getClass().getSimpleName());
      for (int i=0; i<orderedlist.size(); i++)
        if ( ((String)orderedlist.get(i)).equalsIgnoreCase(s) )
        { pos = i; break; }
      popupHelp(pos);
    }
  }
}
