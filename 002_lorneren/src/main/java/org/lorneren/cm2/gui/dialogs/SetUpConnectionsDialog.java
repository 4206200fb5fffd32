/*
 * Modal Swing dialog for editing the proxy settings and the download links and execution paths
 * that live in static DataPool fields. The constructor builds two tabs, fills every field from
 * DataPool and clicks one radio button so the proxy fields start in the matching enabled state.
 * actionPerformed dispatches on the event source. Ok writes every field back to DataPool,
 * refreshes the main GUI and notifies the listener, while Cancel closes the dialog without writing
 * anything. The test button applies the entered proxy values to the JVM system properties and the
 * default Authenticator, probes an HTTP and an FTP address, reports the results and then puts the
 * earlier property values back.
 */
package org.lorneren.cm2.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.gui.HelpBtn;
import org.lorneren.cm2.gui.MainGui;
import org.lorneren.cm2.interfaces.GuiListener;

/**
 * Dialog which defines all properties for the internet access
 */
public class SetUpConnectionsDialog extends JDialog implements ActionListener {

	/**
	 * The constructor puts these two in one ButtonGroup, so only one can be selected. Whether
	 * radio2 is selected decides both the stored proxyuse flag and which branch testIt takes.
	 */
	JRadioButton radio1 = new JRadioButton("Direct connection");
	JRadioButton radio2 = new JRadioButton("Manual proxy configuration");

	JButton okBtn = new JButton("Ok");
	JButton cancelBtn = new JButton("Cancel");
	JButton testBtn = new JButton("Test Configuration");

	/**
	 * Proxy credentials. On Ok and on test they are read as entered, with no trimming or
	 * validation.
	 */
	JTextField tflogin = new JTextField();
	JPasswordField tfpassword = new JPasswordField();

	/**
	 * Ports are kept as plain text and copied into DataPool and the system properties without
	 * parsing, so a non-numeric entry is stored unchanged.
	 */
	JTextField tfhttpport = new JTextField();
	JTextField tfftpport = new JTextField();
	JTextField tfhttp = new JTextField();
	JTextField tfftp = new JTextField();

	JLabel l1 = new JLabel("Username ", SwingConstants.LEADING);
	JLabel l2 = new JLabel("Password ", SwingConstants.LEADING);
	JLabel l3 = new JLabel("HTTP  Proxy ", SwingConstants.LEADING);
	JLabel l4 = new JLabel("FTP    Proxy ", SwingConstants.LEADING);
	JLabel l5 = new JLabel("  Port ");
	JLabel l6 = new JLabel("  Port ");

	JPanel headerpanel = new JPanel();
	JPanel p2 = new JPanel();
	JPanel p3 = new JPanel();
	JPanel btnbar = new JPanel();
	JPanel p21 = new JPanel();
	JPanel p22 = new JPanel();
	JPanel p31 = new JPanel();
	JPanel p32 = new JPanel();
	JPanel p33 = new JPanel();

	JLabel header = new JLabel(" Internet Connection and Jmol Settings", SwingConstants.LEADING);
	JPanel p01 = new JPanel();
	JPanel p02 = new JPanel();

	JPanel main1 = new JPanel();
	JPanel main2 = new JPanel();
	JTabbedPane tab = new JTabbedPane();

	JTextArea ta = new JTextArea();
	JPanel linkp1 = new JPanel();
	JPanel linkp2 = new JPanel();
	JPanel linkp3 = new JPanel();
	JPanel linkp4 = new JPanel();
	JPanel linkp5 = new JPanel();
	JPanel linkp6 = new JPanel();
	JPanel linkp7 = new JPanel();

	JButton defaultBtn = new JButton("Restore Defaults");

	JTextField linktf1 = new JTextField();
	JTextField linktf2 = new JTextField();
	JTextField linktf3 = new JTextField();
	JTextField linktf4 = new JTextField();
	JTextField linktf5 = new JTextField();
	JTextField linktf6 = new JTextField();

	JLabel linkl1 = new JLabel("Download Link", SwingConstants.LEADING);
	JLabel linkl2 = new JLabel("Entries File", SwingConstants.LEADING);
	JLabel linkl3 = new JLabel("Preview Images", SwingConstants.LEADING);
	JLabel linkl4 = new JLabel("Info Page", SwingConstants.LEADING);
	JLabel linkl5 = new JLabel("Jmol Execution", SwingConstants.LEADING);
	JLabel linkl6 = new JLabel("APL@Voro Execution", SwingConstants.LEADING);

	/**
	 * Receives doProxySettings after Ok and after every test. It may be null, and both call sites
	 * check for that.
	 */
	private final GuiListener listener;

	/**
	 * Constructor
	 */
	public SetUpConnectionsDialog(final GuiListener listener) {
		// Builds the layout, registers the listeners, then loads the current DataPool values. The
		// listeners must be registered before the initial doClick, or that click would not set the
		// enabled state.
		super();
		setTitle("Connection Settings");
		this.listener = listener;
		setAlwaysOnTop(true);
		setModal(true);
		this.setLocationByPlatform(true);
		this.setResizable(false);

		// Grouping makes the two radios mutually exclusive, so selecting one deselects the other.
		ButtonGroup bg = new ButtonGroup();
		bg.add(radio1);
		bg.add(radio2);

		this.getContentPane().add(headerpanel, BorderLayout.NORTH);
		this.getContentPane().add(tab, BorderLayout.CENTER);
		this.getContentPane().add(btnbar, BorderLayout.SOUTH);

		tab.addTab("Connection", main1);
		tab.addTab("RCSB, Jmol & APL@Voro Links", main2);

		main1.setLayout(new BoxLayout(main1, BoxLayout.Y_AXIS));
		main2.setLayout(new BoxLayout(main2, BoxLayout.Y_AXIS));

		// The unnamed JPanels added here and below act only as spacers inside the BoxLayouts.
		main1.add(p01);
		main1.add(p02);
		main1.add(new JPanel());
		main1.add(p2);
		main1.add(p3);
		main1.add(new JPanel());
		main1.add(new JPanel());
		main1.add(p33);
		p33.add(testBtn);

		p01.add(radio1);
		p02.add(radio2);
		p01.add(new JPanel());
		p02.add(new JPanel());

		headerpanel.add(header);

		p21.setLayout(new BoxLayout(p21, BoxLayout.X_AXIS));
		p21.add(l1);
		p21.add(tflogin);
		p21.add(new JPanel());

		p22.setLayout(new BoxLayout(p22, BoxLayout.X_AXIS));
		p22.add(l2);
		p22.add(tfpassword);
		p22.add(new JPanel());

		p2.setLayout(new BoxLayout(p2, BoxLayout.Y_AXIS));
		p2.add(p21);
		p2.add(new JPanel());
		p2.add(p22);

		p31.setLayout(new BoxLayout(p31, BoxLayout.X_AXIS));
		p31.add(l3);
		p31.add(tfhttp);
		p31.add(l5);
		p31.add(tfhttpport);

		p32.setLayout(new BoxLayout(p32, BoxLayout.X_AXIS));
		p32.add(l4);
		p32.add(tfftp);
		p32.add(l6);
		p32.add(tfftpport);

		p3.setLayout(new BoxLayout(p3, BoxLayout.Y_AXIS));
		p3.add(p31);
		p3.add(new JPanel());
		p3.add(p32);

		btnbar.setLayout(new BoxLayout(btnbar, BoxLayout.X_AXIS));
		btnbar.add(Box.createHorizontalGlue());
		btnbar.add(okBtn);
		btnbar.add(Box.createHorizontalStrut(10));
		btnbar.add(cancelBtn);
		btnbar.add(Box.createHorizontalGlue());
		btnbar.add(new HelpBtn(this));
		btnbar.add(Box.createHorizontalStrut(5));

		header.setFont(new Font("Serif", Font.PLAIN, 18));
		p2.setBorder(BorderFactory.createTitledBorder("Authentification"));
		p3.setBorder(BorderFactory.createTitledBorder("Address"));

		p01.setLayout(new BoxLayout(p01, BoxLayout.X_AXIS));
		p02.setLayout(new BoxLayout(p02, BoxLayout.X_AXIS));

		// Fixed preferred sizes, together with setResizable(false) and pack(), set the dialog's
		// final size. The labels get equal widths so the text fields line up.
		headerpanel.setPreferredSize(new Dimension(520, 40));
		header.setPreferredSize(new Dimension(520, 30));

		tflogin.setPreferredSize(new Dimension(80, 20));
		tfpassword.setPreferredSize(new Dimension(80, 20));

		tfhttpport.setPreferredSize(new Dimension(50, 20));
		tfftpport.setPreferredSize(new Dimension(50, 20));
		tfhttp.setPreferredSize(new Dimension(120, 20));
		tfftp.setPreferredSize(new Dimension(120, 20));

		p01.setPreferredSize(new Dimension(100, 50));
		p02.setPreferredSize(new Dimension(100, 30));
		l1.setPreferredSize(new Dimension(65, 20));
		l2.setPreferredSize(new Dimension(65, 20));
		l3.setPreferredSize(new Dimension(65, 20));
		l4.setPreferredSize(new Dimension(65, 20));
		l5.setPreferredSize(new Dimension(30, 20));
		l6.setPreferredSize(new Dimension(30, 20));

		radio1.setToolTipText("Use a direct connection to the internet");
		radio2.setToolTipText("Use a proxy to connect to the internet");
		tflogin.setToolTipText("Enter Login name for proxy authentification (only if required)");
		tfpassword.setToolTipText("Enter Password for proxy authentification (only if required)");
		tfhttpport.setToolTipText("Enter Portnumber");
		tfftpport.setToolTipText("Enter Portnumber");
		tfhttp.setToolTipText("Enter Proxy Domain");
		tfftp.setToolTipText("Enter Proxy Domain");

		linkp1.setLayout(new BoxLayout(linkp1, BoxLayout.X_AXIS));
		linkp2.setLayout(new BoxLayout(linkp2, BoxLayout.X_AXIS));
		linkp3.setLayout(new BoxLayout(linkp3, BoxLayout.X_AXIS));
		linkp4.setLayout(new BoxLayout(linkp4, BoxLayout.X_AXIS));
		linkp5.setLayout(new BoxLayout(linkp5, BoxLayout.X_AXIS));
		linkp6.setLayout(new BoxLayout(linkp6, BoxLayout.X_AXIS));
		linkp7.setLayout(new BoxLayout(linkp7, BoxLayout.X_AXIS));

		linkp1.add(linkl1);
		linkp1.add(linktf1);
		linkp2.add(linkl2);
		linkp2.add(linktf2);
		linkp3.add(linkl3);
		linkp3.add(linktf3);
		linkp4.add(linkl4);
		linkp4.add(linktf4);
		linkp5.add(linkl5);
		linkp5.add(linktf5);
		linkp6.add(linkl6);
		linkp6.add(linktf6);
		linkp7.add(defaultBtn);

		main2.add(new JPanel());
		main2.add(ta);
		main2.add(linkp1);
		main2.add(linkp2);
		main2.add(linkp3);
		main2.add(linkp4);
		main2.add(Box.createVerticalStrut(10));
		main2.add(linkp5);
		main2.add(Box.createVerticalStrut(10));
		main2.add(linkp6);
		main2.add(Box.createVerticalStrut(10));
		main2.add(linkp7);
		main2.add(Box.createVerticalStrut(10));

		// The text area is disabled so it works as a read-only notice. Its disabled text color is
		// set to the panel foreground so the text does not appear greyed out.
		ta.setEnabled(false);
		ta.setDisabledTextColor(main1.getForeground());
		ta.setFont(linktf1.getFont());
		ta.setOpaque(false);
		ta.setText("  This section allows to change the links that are used to access the RCSB contents. The default\n"
				+ "  links should work as long as there were no changes made on the RCSB site.\n"
				+ "  If so, you should find out the new proper links and update them here. Otherwise, the\n"
				+ "  certain functions will not be available.\n\n\n" + "  You may insert the keyword #PDBCODE# into the strings. It will be\n"
				+ "  replaced with the pdb code of the selected item when used\n");

		linkl1.setPreferredSize(new Dimension(80, 20));
		linkl2.setPreferredSize(new Dimension(80, 20));
		linkl3.setPreferredSize(new Dimension(80, 20));
		linkl4.setPreferredSize(new Dimension(80, 20));
		linkl5.setPreferredSize(new Dimension(80, 20));
		linkl6.setPreferredSize(new Dimension(80, 20));

		linktf1.setPreferredSize(new Dimension(260, 20));
		linktf2.setPreferredSize(new Dimension(260, 20));
		linktf3.setPreferredSize(new Dimension(260, 20));
		linktf4.setPreferredSize(new Dimension(260, 20));
		linktf5.setPreferredSize(new Dimension(260, 20));
		linktf6.setPreferredSize(new Dimension(260, 20));
		linkp1.setPreferredSize(new Dimension(320, 25));
		linkp2.setPreferredSize(new Dimension(320, 25));
		linkp3.setPreferredSize(new Dimension(320, 25));
		linkp4.setPreferredSize(new Dimension(320, 25));
		linkp5.setPreferredSize(new Dimension(320, 25));
		linkp6.setPreferredSize(new Dimension(320, 25));

		// Called once all components are added, so the window size is computed from their
		// preferred sizes.
		pack();

		radio1.addActionListener(this);
		radio2.addActionListener(this);
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		testBtn.addActionListener(this);
		defaultBtn.addActionListener(this);

		// The borders must be TitledBorders here, because the radio1 handler triggered by doClick
		// below casts them to TitledBorder and copies their title and font.
		p2.setBorder(BorderFactory.createTitledBorder("Authentification"));
		p3.setBorder(BorderFactory.createTitledBorder("Address"));

		testBtn.setFont(testBtn.getFont().deriveFont(Font.BOLD));

		// init
		if (DataPool.InternetSettings.proxyuse) {
			// doClick fires a real action event through actionPerformed, which enables or disables
			// the proxy labels and fields to match the stored proxyuse flag.
			radio2.doClick();
		} else {
			radio1.doClick();
		}
		// The fields are filled after the click, and setText works on disabled fields too. This
		// means the stored proxy values are visible even when a direct connection is selected.
		tflogin.setText(DataPool.InternetSettings.proxyLogin);
		tfpassword.setText(DataPool.InternetSettings.proxyPassword);
		tfhttpport.setText(DataPool.InternetSettings.proxyHTTPport);
		tfftpport.setText(DataPool.InternetSettings.proxyFTPport);
		tfhttp.setText(DataPool.InternetSettings.proxyHTTP);
		tfftp.setText(DataPool.InternetSettings.proxyFTP);
		linktf1.setText(DataPool.InternetSettings.rcsbdownloadLink);
		linktf2.setText(DataPool.InternetSettings.rcsbentriesLink);
		linktf3.setText(DataPool.InternetSettings.rcsbimageLink);
		linktf4.setText(DataPool.InternetSettings.rcsbLink);
		linktf5.setText(DataPool.JmolSettings.jmolExecutionLink);
		linktf6.setText(DataPool.APLVoroSettings.aplVoroExecutionLink);

		linktf1.setToolTipText("The link to the pdb file that should be downloaded");
		linktf2.setToolTipText("The link to the index file of the RCSB database");
		linktf3.setToolTipText("The link to the preview image used for an entry");
		linktf4.setToolTipText("The link to the info site of an entry");
		linktf5.setToolTipText("The java -jar Execution Path for Jmol");
		linktf6.setToolTipText("The Execution Path for APL@Voro");

		// scroll the cursor to index 0 to see the beginning of the string
		linktf1.setCaretPosition(0);
		linktf2.setCaretPosition(0);
		linktf3.setCaretPosition(0);
		linktf4.setCaretPosition(0);
		linktf5.setCaretPosition(0);
		linktf6.setCaretPosition(0);
	}

	/**
	 * Handles the button and radio button events of the dialog
	 */
	public void actionPerformed(final ActionEvent evt) {
		// These checks are separate ifs, not else-ifs. Each source is a distinct component, so one
		// event matches at most one branch.
		if (evt.getSource() == radio1) {
			// direct
			l1.setEnabled(false);
			l2.setEnabled(false);
			l3.setEnabled(false);
			l4.setEnabled(false);
			l5.setEnabled(false);
			l6.setEnabled(false);
			tflogin.setEnabled(false);
			tfpassword.setEnabled(false);
			tfhttpport.setEnabled(false);
			tfftpport.setEnabled(false);
			tfhttp.setEnabled(false);
			tfftp.setEnabled(false);
			// draw the titled border titles in the disabled text color
			TitledBorder b1 = (TitledBorder) p2.getBorder();
			// Rebuilds each border with the same inner border, title, justification, position and
			// font, changing only the title color. The color is taken from a text field's disabled
			// color so the titles match the greyed-out fields.
			p2.setBorder(BorderFactory.createTitledBorder(b1.getBorder(), b1.getTitle(), b1.getTitleJustification(), b1.getTitlePosition(),
					b1.getTitleFont(), tflogin.getDisabledTextColor()));
			TitledBorder b2 = (TitledBorder) p3.getBorder();
			p3.setBorder(BorderFactory.createTitledBorder(b2.getBorder(), b2.getTitle(), b2.getTitleJustification(), b2.getTitlePosition(),
					b2.getTitleFont(), tflogin.getDisabledTextColor()));
		}
		if (evt.getSource() == radio2) {
			// proxy
			l1.setEnabled(true);
			l2.setEnabled(true);
			l3.setEnabled(true);
			l4.setEnabled(true);
			l5.setEnabled(true);
			l6.setEnabled(true);
			tflogin.setEnabled(true);
			tfpassword.setEnabled(true);
			tfhttpport.setEnabled(true);
			tfftpport.setEnabled(true);
			tfhttp.setEnabled(true);
			tfftp.setEnabled(true);
			// restore the default titled borders
			p2.setBorder(BorderFactory.createTitledBorder("Authentification"));
			p3.setBorder(BorderFactory.createTitledBorder("Address"));
		}

		// Nothing is written to DataPool on this path. Because the constructor reloads from
		// DataPool, the next dialog shows the last values saved with Ok.
		if (evt.getSource() == cancelBtn) {
			// discard the changes
			this.dispose();
		}

		// Only the six link fields are reset, and the proxy fields are left alone. The new values
		// are shown but not stored until Ok is pressed.
		if (evt.getSource() == defaultBtn) {
			linktf1.setText("http://www.rcsb.org/pdb/files/#PDBCODE#.pdb");
			linktf2.setText("ftp://ftp.wwpdb.org/pub/pdb/derived_data/index/entries.idx");
			linktf3.setText("http://www.rcsb.org/pdb/images/#PDBCODE#_bio_r_250.jpg");
			linktf4.setText("http://www.rcsb.org/pdb/explore/explore.do?structureId=#PDBCODE#");
			linktf5.setText(CM2_CONSTANTS.IO.DEFAULT_JMOL_EXECUTION_LINK);
			linktf6.setText(CM2_CONSTANTS.IO.DEFAULT_APLVORO_EXECUTION_LINK);
		}

		// Every field is saved, whichever radio is selected. The proxy host, port and login values
		// are therefore kept even when a direct connection is chosen.
		if (evt.getSource() == okBtn) {
			// set proxy
			DataPool.InternetSettings.proxyLogin = tflogin.getText();
			// Builds the password String by appending each character in turn. An empty field gives
			// an empty array and so stores "".
			char[] chars = tfpassword.getPassword();
			String pw = "";
			for (int i = 0; i < chars.length; i++) {
				pw = pw + chars[i];
			}
			DataPool.InternetSettings.proxyPassword = pw;
			DataPool.InternetSettings.proxyHTTPport = tfhttpport.getText();
			DataPool.InternetSettings.proxyFTPport = tfftpport.getText();
			DataPool.InternetSettings.proxyHTTP = tfhttp.getText();
			DataPool.InternetSettings.proxyFTP = tfftp.getText();
			// This flag is read back in the constructor to decide which radio button the next
			// dialog opens with.
			DataPool.InternetSettings.proxyuse = radio2.isSelected();

			DataPool.InternetSettings.rcsbdownloadLink = linktf1.getText();
			DataPool.InternetSettings.rcsbentriesLink = linktf2.getText();
			DataPool.InternetSettings.rcsbimageLink = linktf3.getText();
			DataPool.InternetSettings.rcsbLink = linktf4.getText();

			DataPool.JmolSettings.jmolExecutionLink = linktf5.getText();
			DataPool.APLVoroSettings.aplVoroExecutionLink = linktf6.getText();

			// set the membrane search button state according to the jmol link
			MainGui.setupAnalyzeMembraneButton();

			// Called after DataPool has been updated, so the listener sees the new values.
			if (listener != null) {
				// set the proxy settings
				listener.doProxySettings();
			}
			// The dialog is closed only after the data is stored and the listener has returned.
			this.dispose();
		}

		// testIt runs on the event-dispatch thread, so the dialog stays unresponsive until both
		// connection attempts finish or fail.
		if (evt.getSource() == testBtn) {
			testIt();
		}
	}

	/**
	 * tests the given settings
	 */
	private void testIt() {

		// save original system properties to allow the changes be temporary
		Object[] origs = new Object[6];
		// get returns null for a property that was never set. The restore step at the end uses
		// that null to decide which properties to write back.
		origs[0] = System.getProperties().get("proxySet");
		origs[1] = System.getProperties().get("ftpProxySet");
		origs[2] = System.getProperties().get("proxyPort");
		origs[3] = System.getProperties().get("ftpProxyPort");
		origs[4] = System.getProperties().get("proxyHost");
		origs[5] = System.getProperties().get("ftpProxyHost");

		// Applies the values currently typed in the dialog, not the stored DataPool values, so
		// unsaved edits can be tested before pressing Ok.
		if (radio2.isSelected()) {
			// proxy
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("ftpProxySet", "true");
			String login = tflogin.getText();
			char[] password = tfpassword.getPassword();
			// A null login becomes "" and a null password becomes an empty array, so
			// PasswordAuthentication always receives non-null values.
			if (login == null) {
				login = "";
			}
			if (password == null) {
				password = new char[0];
			}
			// Final copies are needed because the anonymous Authenticator below captures them.
			final String s1 = login;
			final char[] s2 = password;

			// setDefault is process-wide. This authenticator answers every later authentication
			// request in the JVM, not only the two test connections.
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(s1, s2);
				}
			});

			// Host and port strings are written exactly as typed. An empty field gives an empty
			// property value.
			System.getProperties().put("proxyPort", tfhttpport.getText());
			System.getProperties().put("ftpProxyPort", tfftpport.getText());
			System.getProperties().put("proxyHost", tfhttp.getText());
			System.getProperties().put("ftpProxyHost", tfftp.getText());

		} else {
			// reset to defaults
			System.getProperties().put("proxySet", "false");
			System.getProperties().put("ftpProxySet", "false");
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return null;
				}
			});
			System.getProperties().put("proxyPort", "");
			System.getProperties().put("ftpProxyPort", "");
			System.getProperties().put("proxyHost", "");
			System.getProperties().put("ftpProxyHost", "");
		}

		// Each result starts as OK and becomes FAILED only if its own probe throws. One failing
		// protocol does not affect the other.
		String http = "OK";
		String ftp = "OK";

		// test
		try {
			// Opening and immediately closing a stream is enough to show the address is reachable
			// through the current settings. Any Throwable, including an unknown host or a refused
			// connection, counts as a failure.
			URL url = new URL("http://www.rcsb.org");
			url.openStream().close();
		} catch (Throwable t) {
			http = "FAILED";
		}
		try {
			URL url = new URL("ftp://ftp.rcsb.org");
			url.openStream().close();
		} catch (Throwable t) {
			ftp = "FAILED";
		}

		// Both probes must succeed for an information message. For example, HTTP OK with FTP
		// FAILED produces WARNING_MESSAGE.
		int messtype;
		if (http.equals("OK") && ftp.equals("OK")) {
			messtype = JOptionPane.INFORMATION_MESSAGE;
		} else {
			messtype = JOptionPane.WARNING_MESSAGE;
		}

		// The message dialog is modal, so the original properties are restored only after the user
		// dismisses the results.
		JOptionPane.showMessageDialog(null, "Test finished with the following results:\n\n" + "HTTP access: " + http + "\n"
				+ "FTP   access: " + ftp, "Test Results", messtype);

		// move back to original
		if (origs[0] != null) {
			System.getProperties().put("proxySet", origs[0]);
		}
		if (origs[1] != null) {
			System.getProperties().put("ftpProxySet", origs[1]);
		}
		if (origs[2] != null) {
			System.getProperties().put("proxyPort", origs[2]);
		}
		if (origs[3] != null) {
			System.getProperties().put("ftpProxyPort", origs[3]);
		}
		if (origs[4] != null) {
			System.getProperties().put("proxyHost", origs[4]);
		}
		if (origs[5] != null) {
			System.getProperties().put("ftpProxyHost", origs[5]);
		}

		// After the restore, the listener is notified through doProxySettings, the same call Ok
		// makes, and the call is skipped when the listener is null.
		if (listener != null) {
			listener.doProxySettings();
		}
	}
}
