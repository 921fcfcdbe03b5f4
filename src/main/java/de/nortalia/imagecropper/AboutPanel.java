/*
 * Builds a fixed, read-only description panel. The constructor calls initComponents once, which
 * creates a bold heading, a non-editable multi-line text body and two small labels. It then stacks
 * them from top to bottom in a vertical box layout, in the order they are added.
 */
package de.nortalia.imagecropper;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A JPanel that describes the purpose and usage of the program.
 */

public class AboutPanel extends JPanel 
{
	// internal GUI components
	private JTextArea body;
	private JLabel bottomline;
	private JLabel headline;
	private JLabel version;

	/**
	 * Noarg Constructor
	 */
    public AboutPanel() 
    {
        initComponents();
    }

    private void initComponents() 
    {
        headline = new JLabel();
        body = new JTextArea();
        version = new JLabel();
        bottomline = new JLabel();
        // BoxLayout is bound to this panel itself, and the order of the add calls below is the
        // top-to-bottom display order.
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        headline.setFont(new Font("Microsoft Sans Serif", Font.BOLD, 14));
        headline.setText("Image Cropper");
        headline.setVerticalAlignment(SwingConstants.BOTTOM);
        // CENTER_ALIGNMENT centres each label horizontally within the vertical box.
        headline.setAlignmentX(CENTER_ALIGNMENT);
        // The preferred size is fixed in pixels, so a longer heading text may be clipped rather
        // than widening the label.
        headline.setPreferredSize(new Dimension(106, 30));
        headline.setVerifyInputWhenFocusTarget(false);
        add(headline);
        // Taking the button background colour from the current look and feel makes the text area
        // read as plain text rather than as a white input field.
        body.setBackground(UIManager.getDefaults().getColor("Button.background"));
        body.setEditable(false);
        body.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 12));
        // Line breaks are written as \n because a JTextArea does not wrap lines unless line
        // wrapping is turned on.
        body.setText("This software crops collections of images to their\ncommon non-transparent rectangular area. \nSimply load the images by multi-selecting them in\nthe open dialog and save the cropped copies of\nthe images into a folder of your choice.\n\nThe alpha threshold determines up to which\nalpha value the images are considered\ntransparent. Normally a value of 0 is ok, but\nsometimes a higher value may be required.\n\nThis is free software and you are welcome to \ndistribute it under the conditions of the \nGNU General Public License");
        body.setMargin(new Insets(20, 20, 20, 20));
        add(body);
        version.setFont(new Font("Microsoft Sans Serif", Font.BOLD, 10));
        version.setText("Version number 0.9");
        version.setVerticalAlignment(SwingConstants.TOP);
        version.setAlignmentX(CENTER_ALIGNMENT);
        version.setPreferredSize(new Dimension(91, 25));
        add(version);
        bottomline.setFont(new Font("Microsoft Sans Serif", Font.PLAIN, 10));
        bottomline.setText("Copyright(c) 2006 Alex Example");
        bottomline.setVerticalAlignment(SwingConstants.TOP);
        bottomline.setAlignmentX(CENTER_ALIGNMENT);
        bottomline.setPreferredSize(new Dimension(184, 30));
        add(bottomline);
    }
}
