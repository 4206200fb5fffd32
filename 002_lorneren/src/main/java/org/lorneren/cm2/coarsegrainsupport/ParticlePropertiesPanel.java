/*
 * Swing panel that shows a particle's ID on one row and its atom name and element on a second row,
 * next to a "C" button whose foreground color holds the particle color. In editable mode the three
 * fields are editable combo boxes backed by empty models and custom text-field editors. Otherwise
 * they are disabled, borderless text fields. The button opens a modal color chooser and adopts the
 * picked color only when the dialog is confirmed with OK.
 */
package org.lorneren.cm2.coarsegrainsupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import org.lorneren.cm2.gui.dialogs.LimitedDocument;

/**
 * panel to set a particle's properties
 */
public class ParticlePropertiesPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * components */
    JComponent comp1, comp2, comp3;
    /**
     * panels */
    JPanel p1 = new JPanel(), p2 = new JPanel();
    /**
     * labels */
    JLabel l1 = new JLabel("<html><b>Particle ID  </b></html>", SwingConstants.TRAILING), l2 = new JLabel("<html><b>Atom Name  </b></html>", SwingConstants.TRAILING), l3 = new JLabel("<html><b>Element  </b></html>", SwingConstants.TRAILING);

    /**
     * The three models back the three combo boxes one-to-one and start empty.
     */
    private final DefaultComboBoxModel model1 = new DefaultComboBoxModel(), model2 = new DefaultComboBoxModel(), model3 = new DefaultComboBoxModel();

    /**
     * particle color picker button */
    public JButton cBtn = new JButton("C");

    /**
     * constructor
     * @param editor MoleculeEditor: molecule editor
     * @param editable boolean: is editable
     * @param iD String: particle ID
     * @param name String: atom name
     * @param element String: atom element
     * @param color Color: particle color
     */
    public ParticlePropertiesPanel(MoleculeEditor editor, boolean editable, String iD, String name, String element, Color color) {
        super();
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        if (editable) {
            // The comp fields are typed as JComponent so either mode's component fits; later code
            // casts them according to the mode.
            this.comp1 = new JComboBox();
            this.comp2 = new JComboBox();
            this.comp3 = new JComboBox();
            JComboBox cb1 = (JComboBox) (this.comp1);
            JComboBox cb2 = (JComboBox) (this.comp2);
            JComboBox cb3 = (JComboBox) (this.comp3);

            ((JComboBox) this.comp1).addActionListener(this);
            ((JComboBox) this.comp2).addActionListener(this);
            ((JComboBox) this.comp3).addActionListener(this);
            cb1.setModel(this.model1);
            cb2.setModel(this.model2);
            cb3.setModel(this.model3);
            cb1.setEditable(true);
            cb2.setEditable(true);
            cb3.setEditable(true);

            final JTextField tf1 = new JTextField();
            final JTextField tf2 = new JTextField();
            final JTextField tf3 = new JTextField();

            // Each combo box gets its own editor that returns a dedicated text field, so the
            // document and initial text can be set directly on that field. actionPerformed finds
            // the same field again through getEditorComponent.
            BasicComboBoxEditor bcbe = new BasicComboBoxEditor() {
                public Component getEditorComponent() {
                    return tf1;
                }
            };
            BasicComboBoxEditor bcbe2 = new BasicComboBoxEditor() {
                public Component getEditorComponent() {
                    return tf2;
                }
            };
            BasicComboBoxEditor bcbe3 = new BasicComboBoxEditor() {
                public Component getEditorComponent() {
                    return tf3;
                }
            };
            cb1.setEditor(bcbe);
            cb2.setEditor(bcbe2);
            cb3.setEditor(bcbe3);

            // The LimitedDocument arguments are 20 for the ID, 3 for the atom name and 2 for the
            // element.
            tf1.setDocument(new LimitedDocument(tf1, 20));
            tf2.setDocument(new LimitedDocument(tf2, 3));
            tf3.setDocument(new LimitedDocument(tf3, 2));

            // The text is set after the documents are replaced, so the initial values go into the
            // new documents.
            tf1.setText(iD);
            tf2.setText(name);
            tf3.setText(element);
        }
        else {
            this.comp1 = new JTextField();
            this.comp2 = new JTextField();
            this.comp3 = new JTextField();
            JTextField tf1 = (JTextField) (this.comp1);
            JTextField tf2 = (JTextField) (this.comp2);
            JTextField tf3 = (JTextField) (this.comp3);
            tf1.setEnabled(false);
            tf2.setEnabled(false);
            tf3.setEnabled(false);
            tf1.setBorder(BorderFactory.createEmptyBorder());
            tf2.setBorder(BorderFactory.createEmptyBorder());
            tf3.setBorder(BorderFactory.createEmptyBorder());
            // Without this, disabled fields would draw their text in the disabled color instead of
            // the panel's foreground.
            tf1.setDisabledTextColor(this.getForeground());
            tf2.setDisabledTextColor(this.getForeground());
            tf3.setDisabledTextColor(this.getForeground());
        }
        // All three fonts grow by 2 points; the name and element fields are also bold, while the
        // ID field is not.
        this.comp1.setFont(this.comp1.getFont().deriveFont(this.comp1.getFont().getSize2D() + 2));
        this.comp2.setFont(this.comp2.getFont().deriveFont(Font.BOLD, this.comp2.getFont().getSize2D() + 2));
        this.comp3.setFont(this.comp3.getFont().deriveFont(Font.BOLD, this.comp3.getFont().getSize2D() + 2));

        this.p1.setLayout(new BoxLayout(this.p1, BoxLayout.X_AXIS));
        this.p2.setLayout(new BoxLayout(this.p2, BoxLayout.X_AXIS));

        this.p1.add(Box.createGlue());
        this.p2.add(Box.createGlue());

        this.p1.add(this.l1);
        this.p2.add(this.l2);

        this.p1.add(this.comp1);
        this.p2.add(this.comp2);
        this.p2.add(this.l3);
        this.p2.add(this.comp3);
        this.p2.add(Box.createHorizontalStrut(5));
        this.p2.add(this.cBtn);

        this.cBtn.setFont(this.cBtn.getFont().deriveFont(Font.BOLD));
        // With a color the button stays enabled in both modes. Without one it is enabled only when
        // the panel is editable.
        if (color != null) this.cBtn.setForeground(color);
        else this.cBtn.setEnabled(editable);
        this.cBtn.setPreferredSize(new Dimension(25, 25));
        this.cBtn.setMinimumSize(new Dimension(25, 25));
        this.cBtn.setMaximumSize(new Dimension(25, 25));
        this.cBtn.setOpaque(true);

        this.cBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // x is set to 1 when the dialog is confirmed with OK
                final Point pointAsBoolean = new Point(0, 0);
                JColorChooser colorChooser = new JColorChooser();

                // Only the OK listener is given; cancel passes null, so closing the dialog any
                // other way leaves the flag at 0.
                final JDialog dialog = JColorChooser.createDialog(null, "Pick a Color", true, colorChooser, new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        pointAsBoolean.x = 1;
                    }
                },null);

                colorChooser.setColor(cBtn.getForeground());
                dialog.toFront();
                // The dialog is modal, so this call blocks until it closes, and the flag is read
                // afterwards.
                dialog.setVisible(true);

                Color newColor = colorChooser.getColor();
                // After Cancel the chooser may hold a new color, but the button keeps its old one.
                if (pointAsBoolean.x != 0) {
                    if (!newColor.equals(cBtn.getForeground())) {
                        cBtn.setForeground(newColor);
                    }
                }
            }
        });

        // Editable mode widens each field by 26 pixels, so the ID field grows from 230 to 256
        // wide; heights stay at 25.
        int add = editable ? 26 : 0;
        this.comp1.setMinimumSize(new Dimension(230 + add, 25));
        this.comp1.setMaximumSize(new Dimension(230 + add, 25));
        this.comp1.setPreferredSize(new Dimension(230 + add, 25));
        this.comp2.setMinimumSize(new Dimension(50 + add, 25));
        this.comp2.setMaximumSize(new Dimension(50 + add, 25));
        this.comp2.setPreferredSize(new Dimension(50 + add, 25));
        this.comp3.setMinimumSize(new Dimension(30 + add, 25));
        this.comp3.setMaximumSize(new Dimension(30 + add, 25));
        this.comp3.setPreferredSize(new Dimension(30 + add, 25));

        // Glue above, between and below the rows spreads spare vertical space around them, with a
        // fixed 5-pixel gap between the rows.
        this.add(Box.createGlue());
        this.add(this.p1);
        this.add(Box.createGlue());
        this.add(Box.createVerticalStrut(5));
        this.add(Box.createGlue());
        this.add(this.p2);
        this.add(Box.createGlue());
    }

    /**
     * ActionListener implementation: copies the selected combo box item into its editor field
     * @param event ActionEvent: triggered event
     */
    public void actionPerformed(ActionEvent event) {
        // Only the three combo boxes register this panel as a listener, because the color button
        // uses its own listener, so the cast holds.
        JComboBox cb = (JComboBox) (event.getSource());
        JTextField tf = (JTextField) (cb.getEditor().getEditorComponent());
        // Selecting an item copies it into the editor field. A null selection clears the field.
        tf.setText((String) (cb.getSelectedItem()));
    }
}
