/*
 * Loads sets of images, crops every image of a set to one shared box around its non-transparent
 * pixels, and can combine the main set with shadow or lighting sets before saving the result as
 * PNG files. Opening reads the main images with loadImages, crops them with cropImages and shows
 * them on the Main tab. Shadow loads two more sets of the same count, takes their per-pixel
 * difference with subtractImages, darkens it and draws the main images over it with addImages.
 * Lighting loads an unlit set and four lit sets, stores each direction's difference, and
 * drawLighting whitens it, scales it by the spinner value and draws it over the main images on the
 * direction tabs. Every set must have as many files as the main set, and the main images must be
 * loaded before either combine step does anything; positions are shared through two-element x,y
 * offset arrays in one common pixel space.
 */
package de.nortalia.imagecropper;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

public class ImageProcessor extends JFrame {
    private static final int DEFAULTQUALITY = 90;
    private static final int DEFAULTALPHATHRESHOLD = 1;
    /**
     * Factor applied to each shadow pixel's alpha; a difference alpha of 50 becomes 25.
     */
    private static final float SHADOWALPHA = 0.5f;
    	/**
    	 * File choosers for loading open here; each approved load stores the chooser's directory,
    	 * and saving falls back to it when no save folder has been chosen yet.
    	 */
    	protected File loadDirectory = null;
    	protected File saveDirectory = null;
    	/**
    	 * The cropped main images, all of one size; null until the first successful open.
    	 */
    	protected BufferedImage[] mainImage;
    	/**
    	 * The files picked for the main images, index for index with mainImage; the combine
    	 * actions return at once while this is null, and saving reuses these names.
    	 */
    	protected File[] mainFile;
    	/**
    	 * Top-left corner of the main crop as x,y in the loaded images' pixel coordinates, which
    	 * puts the cropped main images back in line with uncropped shadow and lighting sets loaded
    	 * at the origin.
    	 */
    	protected int[] mainOffset;
    	/**
    	 * Main images with the shadow combined, or null; saving writes these in place of mainImage
    	 * when set, and opening clears them.
    	 */
    	protected BufferedImage[] renderedImage;
    	protected int[] renderedOffset;
    	protected MultiImagePanel mainPanel;
    	// The Unlit tab's panel, then the left, front, right and back lit ones, in tab order.
    	protected MultiImagePanel[] lightPanel;
    	// Per direction, the lit images minus the unlit ones, and the offset of that difference.
    	protected BufferedImage[][] lightImage;
    	protected int[][] lightOffset;
    	/**
    	 * Alpha a pixel must exceed to count as content when cropping; at 0 any pixel that is not
    	 * fully transparent counts.
    	 */
    	protected int threshold = 0;
    	/**
    	 * True at start and after a complete save; cleared as soon as a load gets past its file
    	 * dialog, and consulted by checkSaved before discarding images.
    	 */
    	protected boolean saved = true;
    	private JMenuItem aboutItem;
    	private JScrollPane backScrollPanel;
    	private JMenu combineMenu;
    	private JScrollPane darkScrollPanel;
    	private JMenuItem exitItem;
    	private JMenu fileMenu;
    	private JPanel fillPanel;
    	private JScrollPane frontScrollPanel;
    	private JMenu helpMenu;
    	private JScrollPane imageScrollPanel;
    	private JTabbedPane imageTabbedPane;
    	private JLabel infoLabel;
    	private JPanel infoPanel;
    	private JPanel statePanel;
    	private JSeparator jSeparator1;
    	private JScrollPane leftScrollPanel;
    	private JLabel lightLabel;
    	private JSlider lightSlider;
    	private JSpinner lightSpinner;
    	private JMenuItem lightingItem;
    	private JMenuBar menuBar;
    	private JMenuItem openItem;
    	private JProgressBar progressBar;
    	private JScrollPane rightScrollPanel;
    	private JMenuItem saveItem;
    	private JMenuItem shadowItem;
    	private JLabel stateBar;
    	private JPanel thresholdPanel;

    	/**
    	 * Pairs the images read by loadImages with their files, images[i] being read from
    	 * files[i].
    	 */
    	private class ImagesAndFiles {
    		public BufferedImage[] images;
    		public File[] files;
    		
    		public ImagesAndFiles(BufferedImage[] images, File[] files) {
    			this.images = images;
    			this.files = files;
    		}
    	}
    
    /**
     * The widgets must exist before the rest of the constructor configures them, so initComponents
     * comes first.
     */
    public ImageProcessor() {
        initComponents();
        // Allocated once here; cropImages and addImages write into these arrays rather than
        // replacing them.
        mainOffset = new int[2];
        renderedOffset = new int[2];
        setLocationByPlatform(true);
        mainPanel = new MultiImagePanel(stateBar);
        imageScrollPanel.getVerticalScrollBar().setUnitIncrement(15);
        imageScrollPanel.setViewportView(mainPanel);
        lightSpinner.setModel(new SpinnerNumberModel(0, 0, 10, 1));
        // Setting 10 fires the spinner listener, which moves the slider to 10 as well; lightImage
        // is still null at this point, so nothing is drawn.
        lightSpinner.setValue(new Integer(10));
        // The slider takes the spinner's range; their listeners keep the two values in step.
        lightSlider.setMaximum(10);
        JScrollPane[] lightScrollPanel = {darkScrollPanel, leftScrollPanel, frontScrollPanel, rightScrollPanel, backScrollPanel};
        lightPanel = new MultiImagePanel[lightScrollPanel.length];
        // Each lit tab gets its own panel, fed by the same status label as the main panel.
        for(int i = 0; i < lightPanel.length; i++) {
        	lightPanel[i] = new MultiImagePanel(stateBar);
        	lightScrollPanel[i].getVerticalScrollBar().setUnitIncrement(15);
        	lightScrollPanel[i].setViewportView(lightPanel[i]);
        }
        // Tabs 1 to 5 hold the unlit and lit views and stay disabled until lighting sets are
        // loaded; tab 0, Main, stays usable.
        imageTabbedPane.setEnabledAt(1, false);
        imageTabbedPane.setEnabledAt(2, false);
        imageTabbedPane.setEnabledAt(3, false);
        imageTabbedPane.setEnabledAt(4, false);
        imageTabbedPane.setEnabledAt(5, false);
    }

    /**
     * Builds the window's widgets and wires each menu item and control to its handler; the light
     * controls and the Save item start disabled.
     */
    private void initComponents() {
        infoPanel = new JPanel();
        infoLabel = new JLabel();
        thresholdPanel = new JPanel();
        fillPanel = new JPanel();
        lightLabel = new JLabel();
        lightSpinner = new JSpinner();
        lightSlider = new JSlider();
        imageTabbedPane = new JTabbedPane();
        imageScrollPanel = new JScrollPane();
        darkScrollPanel = new JScrollPane();
        leftScrollPanel = new JScrollPane();
        frontScrollPanel = new JScrollPane();
        rightScrollPanel = new JScrollPane();
        backScrollPanel = new JScrollPane();
        statePanel = new JPanel();
        stateBar = new JLabel();
        progressBar = new JProgressBar();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        openItem = new JMenuItem();
        saveItem = new JMenuItem();
        jSeparator1 = new JSeparator();
        exitItem = new JMenuItem();
        combineMenu = new JMenu();
        shadowItem = new JMenuItem();
        lightingItem = new JMenuItem();
        helpMenu = new JMenu();
        aboutItem = new JMenuItem();

        // Closing does nothing by itself, so the window listener can ask about unsaved images
        // before the program exits.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Image Cropper");
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
                cleanExit(evt);
            }
        });

        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));

        infoPanel.setBorder(BorderFactory.createEtchedBorder());
        infoPanel.setMaximumSize(new Dimension(87, 18));
        infoLabel.setText("No images loaded.");
        infoPanel.add(infoLabel);

        thresholdPanel.setLayout(new BoxLayout(thresholdPanel, BoxLayout.X_AXIS));
        thresholdPanel.add(fillPanel);

        lightLabel.setText(" Light: ");
        lightLabel.setEnabled(false);
        thresholdPanel.add(lightLabel);

        lightSpinner.setEnabled(false);
        lightSpinner.setMaximumSize(new Dimension(50, 20));
        lightSpinner.setMinimumSize(new Dimension(50, 20));
        lightSpinner.setPreferredSize(new Dimension(50, 20));
        // Both light controls report here, and each handler copies its value to the other one.
        lightSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            @Override
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
                lightSpinnerStateChanged(evt);
            }
        });
        thresholdPanel.add(lightSpinner);

        lightSlider.setEnabled(false);
        lightSlider.setMaximumSize(new Dimension(75, 25));
        lightSlider.setMinimumSize(new Dimension(75, 25));
        lightSlider.setPreferredSize(new Dimension(75, 25));
        lightSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            @Override
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
                lightSliderStateChanged(evt);
            }
        });
        thresholdPanel.add(lightSlider);

        infoPanel.add(thresholdPanel);

        getContentPane().add(infoPanel, BorderLayout.NORTH);

        imageTabbedPane.setTabPlacement(JTabbedPane.BOTTOM);
        imageTabbedPane.setPreferredSize(new Dimension(640, 480));
        imageScrollPanel.setBackground(Color.BLACK);
        imageScrollPanel.setPreferredSize(new Dimension(100, 100));
        // Tab indices follow the order of adding: 0 Main, 1 Unlit, then 2 to 5 for left, front,
        // right and back.
        imageTabbedPane.addTab("Main", null, imageScrollPanel, "The main images");

        imageTabbedPane.addTab("Unlit", null, darkScrollPanel, "Images without any lighting");

        imageTabbedPane.addTab("Left lit", null, leftScrollPanel, "Images lit from left direction");

        imageTabbedPane.addTab("Front lit", null, frontScrollPanel, "Images lit from front direction");

        imageTabbedPane.addTab("Right lit", null, rightScrollPanel, "Images lit from right direction");

        imageTabbedPane.addTab("Back lit", null, backScrollPanel, "Images lit from back direction");

        getContentPane().add(imageTabbedPane, BorderLayout.CENTER);

        statePanel.setLayout(new BoxLayout(statePanel, BoxLayout.X_AXIS));

        stateBar.setText("Please refer to the About box for a short program description.");
        stateBar.setBorder(BorderFactory.createEtchedBorder());
        stateBar.setMaximumSize(new Dimension(32768, 19));
        stateBar.setMinimumSize(new Dimension(303, 19));
        stateBar.setPreferredSize(new Dimension(303, 19));
        statePanel.add(stateBar);

        progressBar.setMaximumSize(new Dimension(100, 18));
        progressBar.setMinimumSize(new Dimension(10, 18));
        progressBar.setPreferredSize(new Dimension(100, 18));
        statePanel.add(progressBar);

        getContentPane().add(statePanel, BorderLayout.SOUTH);

        fileMenu.setText("File");
        openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                InputEvent.CTRL_MASK));
        openItem.setText("Open...");
        openItem.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                openPressed(evt);
            }
        });

        fileMenu.add(openItem);
        saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                InputEvent.CTRL_MASK));
        saveItem.setText("Save...");
        // Enabled by loadImages once a file dialog is approved, and after a failed load only while
        // main images exist.
        saveItem.setEnabled(false);
        saveItem.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                savePressed(evt);
            }
        });

        fileMenu.add(saveItem);

        fileMenu.add(jSeparator1);
        exitItem.setText("Exit");
        exitItem.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitPressed(evt);
            }
        });

        fileMenu.add(exitItem);
        menuBar.add(fileMenu);
        combineMenu.setText("Combine");
        shadowItem.setText("Shadow...");
        shadowItem.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                shadowItemActionPerformed(evt);
            }
        });
        combineMenu.add(shadowItem);

        lightingItem.setText("Lighting...");
        lightingItem.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                lightingItemActionPerformed(evt);
            }
        });
        combineMenu.add(lightingItem);

        menuBar.add(combineMenu);
        helpMenu.setText("Help");
        aboutItem.setText("About...");
        aboutItem.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                aboutPressed(evt);
            }
        });
        helpMenu.add(aboutItem);

        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        // Sizes the frame to the preferred sizes set above, the tabbed pane being 640x480.
        pack();
    }

    /**
     * Spinner changes drive the redraw; a slider move reaches here through
     * lightSliderStateChanged, and setting the slider to the value it already holds fires no
     * further event, so the two listeners do not loop.
     */
    private void lightSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {
        lightSlider.setValue((Integer) lightSpinner.getValue());
        // redraw the lit images from the light already loaded
        if(lightImage != null) {
        	drawLighting();
        	progressBar.setString("Ready");
        	progressBar.paintImmediately(progressBar.getVisibleRect());
        }
    }

    /**
     * Only copies the value; the spinner's listener does the redraw.
     */
    private void lightSliderStateChanged(javax.swing.event.ChangeEvent evt) {
        lightSpinner.setValue(lightSlider.getValue());
    }

    /**
     * Reads the unlit set and one lit set per direction, stores the light of each direction and
     * shows every direction combined with the main images on its own tab.
     */
    private void lightingItemActionPerformed(ActionEvent evt) {
    	// lighting is combined with the main images, so they must be loaded
    	if(mainFile == null)
    		return;

    	// open unlit images, then the images lit from each direction
    	String[] dialog = {"Open Images WITHOUT Lighting", "Open Images lit from LEFT",
    			"Open Images lit from FRONT", "Open Images lit from RIGHT", "Open Images lit from BACK"};
    	// Slot 0 holds the unlit set and slots 1 to 4 the directions, in the order of the dialog
    	// titles.
    	ImagesAndFiles[] iaf = new ImagesAndFiles[dialog.length];
    	for(int i = 0; i < dialog.length; i++) {
    		iaf[i] = loadImages(dialog[i]);
    		// A cancelled or failed load ends the whole action; sets read so far are dropped and
    		// any lighting loaded earlier is kept.
    		if(iaf[i] == null)
    			return;

    		//sanity check of input images
    		if(iaf[i].files.length != mainFile.length) {
    			String message = "The number of images does not fit";
    			JOptionPane.showMessageDialog(this, message + "\n", "Warning",
    					JOptionPane.WARNING_MESSAGE);
    			return;
    		}
    	}

    	// A direction's light is its lit images minus the unlit ones.
    	lightImage = new BufferedImage[dialog.length - 1][];
    	lightOffset = new int[dialog.length - 1][2];
    	for(int d = 0; d < lightImage.length; d++)
    		lightImage[d] = subtractImages(iaf[d + 1].images, lightOffset[d], iaf[0].images, new int[2], lightOffset[d], false);

    	// show the lit main images and the unlit images
    	drawLighting();
    	// The crop below overwrites the info label, which should keep describing the main crop.
    	String info = infoLabel.getText();
    	// The unlit tab shows the unlit images cropped on their own; the crop offset goes into a
    	// scratch array and is not kept.
    	lightPanel[0].setImages(cropImages(iaf[0].images, new int[2], iaf[0].files, false), iaf[0].files);
    	infoLabel.setText(info);

    	for(int i = 0; i < lightPanel.length; i++)
    		imageTabbedPane.setEnabledAt(i + 1, true);
    	lightLabel.setEnabled(true);
    	lightSpinner.setEnabled(true);
    	lightSlider.setEnabled(true);

		//restore default cursor
		Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		setCursor(normalCursor);
		progressBar.setString("Ready");
		progressBar.paintImmediately(progressBar.getVisibleRect());
    }

    /**
     * Rebuilds the four lit tabs from lightImage and the current light value, so it needs
     * lightImage set and mainImage loaded.
     */
    private void drawLighting() {
    	// cropImages sets the info label, which tells the main images' crop
    	String info = infoLabel.getText();
    	float[] pixel = new float[4];
    	// The spinner ranges from 0 to 10, giving a factor from 0.0 to 1.0; at 7, a difference
    	// alpha of 50 becomes 35.
    	float light = (Integer) lightSpinner.getValue() / 10f;
    	for(int d = 0; d < lightImage.length; d++) {
    		BufferedImage[] litImage = new BufferedImage[lightImage[d].length];

    		//convert all pixels to white and scale their alpha by the light value / 10
    		for(int i = 0; i < litImage.length; i++) {
    			// Rasters of TYPE_4BYTE_ABGR images return samples in R, G, B, A order, so
    			// pixel[3] is alpha.
    			Raster raster = lightImage[d][i].getRaster();
    			litImage[i] = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
    			WritableRaster litRaster = litImage[i].getRaster();
    			for(int x = 0; x < raster.getWidth(); x++) {
    				for(int y = 0; y < raster.getHeight(); y++) {
    					raster.getPixel(x, y, pixel);
    					pixel[0] = 255;
    					pixel[1] = 255;
    					pixel[2] = 255;
    					pixel[3] *= light;
    					litRaster.setPixel(x, y, pixel);
    				}
    			}
    		}

    		// now add the light over the main images, crop and show them
    		int[] litOffset = new int[2];
    		// The main images are drawn first and the white light over them; litOffset receives
    		// the corner of the combined canvas.
    		litImage = addImages(mainImage, mainOffset, litImage, lightOffset[d], litOffset);
    		// Cropping with warnings off leaves the main crop's warnings as the only ones shown.
    		lightPanel[d + 1].setImages(cropImages(litImage, litOffset, mainFile, false), mainFile);
    	}
    	infoLabel.setText(info);
    }

    /**
     * Loads a set with shadow and one without, keeps the change between them as a half-transparent
     * black layer, places it under the main images, crops the result and shows it on the Main tab.
     */
    private void shadowItemActionPerformed(ActionEvent evt) {
    	// the shadow is combined with the main images, so they must be loaded
    	if(mainFile == null)
    		return;

    	// open shadow images
    	ImagesAndFiles iaf = loadImages("Open Images WITH Shadow");
    	if(iaf == null)
    		return;
    	
    	//sanity check of input images
    	if(iaf.files.length != mainFile.length) {
    		String message = "The number of images does not fit";
            JOptionPane.showMessageDialog(this, message + "\n", "Warning",
                    JOptionPane.WARNING_MESSAGE);
            return;
    	}

    	BufferedImage[] shadowImage = iaf.images;
    	
    	// open non-shadow images
    	iaf = loadImages("Open Images WITHOUT Shadow");
    	if(iaf == null)
    		return;
    	
    	//sanity check of input images
    	if(iaf.files.length != mainFile.length) {
    		String message = "The number of images does not fit";
            JOptionPane.showMessageDialog(this, message + "\n", "Warning",
                    JOptionPane.WARNING_MESSAGE);
            return;
    	}
    	
    	BufferedImage[] noShadowImage = iaf.images;
    	int[] shadowOffset = new int[2];
    	int[] noShadowOffset = new int[2];
    	
    	// now subtract
    	shadowImage = subtractImages(shadowImage, shadowOffset, noShadowImage, noShadowOffset, shadowOffset, true);
    	
    	// subtractImages returns TYPE_4BYTE_ABGR images, so each pixel read here is R, G, B, A.
    	float[] pixel = new float[4];

    	//convert all pixels to black and scale their alpha by SHADOWALPHA
        for(int i = 0; i < shadowImage.length; i++) {
            WritableRaster raster = shadowImage[i].getRaster();
	        for(int x = 0; x < shadowImage[i].getWidth(); x++) {
	        	for(int y = 0; y < shadowImage[i].getHeight(); y++) {
	        		raster.getPixel(x, y, pixel);
	        		pixel[0] = 0;
	        		pixel[1] = 0;
	        		pixel[2] = 0;
	        		pixel[3] *= SHADOWALPHA;
	        		raster.setPixel(x, y, pixel);
	        	}
	        }
        }
    	
        // now add shadow to the main images
        renderedImage = addImages(shadowImage, shadowOffset, mainImage, mainOffset, renderedOffset);
        
		// Now crop the whole mess
    	renderedImage = cropImages(renderedImage, renderedOffset, mainFile, true);
    	
        // .. and show it
        mainPanel.setImages(renderedImage, mainFile);
    	
		//restore default cursor
		Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		setCursor(normalCursor);
		progressBar.setString("Ready");
		progressBar.paintImmediately(progressBar.getVisibleRect());
    }
    
    
    /**
     * Exits only when there is nothing unsaved or the user agrees to discard it; otherwise the
     * window stays open.
     */
    private void cleanExit(java.awt.event.WindowEvent evt) {
        if (checkSaved())
            System.exit(0);
    }

    private void exitPressed(java.awt.event.ActionEvent evt) {
        if (checkSaved())
            System.exit(0);
    }

    /**
     * The dialog is modal, so this call returns only once the About box is closed.
     */
    private void aboutPressed(java.awt.event.ActionEvent evt) {
        JDialog aboutBox = new JDialog(this, "About", true);
        aboutBox.setResizable(false);
        aboutBox.add(new AboutPanel());
        aboutBox.pack();
        aboutBox.setLocationRelativeTo(this);
        aboutBox.setVisible(true);
    }

    /**
     * Asks for a folder and writes one PNG per main file under that file's name, after confirming
     * any overwrites.
     */
    private void savePressed(java.awt.event.ActionEvent evt) {
        // With no earlier save folder, the chooser starts in the last load folder, or in the
        // chooser's default when that is null too.
        if(saveDirectory == null)
        	saveDirectory = loadDirectory;        
        JFileChooser chooser = new JFileChooser(saveDirectory);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Save to folder");
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        saveDirectory = chooser.getSelectedFile();

        // check if files exists and get permission to overwrite
        ArrayList<String> existingFiles = new ArrayList<String>();
        // Collects every clash first, so one dialog covers them all.
        for(int i = 0; i < mainImage.length; i++) {
            File newfile = new File(saveDirectory.getPath(), mainFile[i].getName());
            if(newfile.exists())
            	existingFiles.add(newfile.getPath());
        }
		if(!existingFiles.isEmpty()) {
			String message = "The following files already exist:\n\n" + makeMessageString(existingFiles);
			message += "\nDo you really want to overwrite them?\n\n";
			// Answering No or closing the dialog cancels the whole save.
			if (JOptionPane.showConfirmDialog(this, message, "File exists",
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return;
		}
        
        
        // A clash that appears after the check is overwritten without asking.
        for(int i = 0; i < mainImage.length; i++) {
            File newfile = new File(saveDirectory.getPath(), mainFile[i].getName());
            try {
            	// Shadow-combined images go out when present, otherwise the cropped main images;
            	// lit tab images are never written.
            	if(renderedImage == null)
                    ImageIO.write(mainImage[i], "png", newfile);
            	else
                    ImageIO.write(renderedImage[i], "png", newfile);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, "Writing image file " + newfile + " failed!", "Error writing file", JOptionPane.ERROR_MESSAGE);
                // the images stay unsaved
                return;
            }
        }
        
        // Reached only when every file was written, so an error above leaves the images marked
        // unsaved.
        saved = true;
        progressBar.setString("Ready");
        progressBar.paintImmediately(progressBar.getVisibleRect());
    }

    /**
     * Replaces the main images with a newly chosen set, cropped and shown on the Main tab.
     */
    private void openPressed(java.awt.event.ActionEvent evt) {
        // Declining to discard unsaved images stops before any state changes.
        if (!checkSaved()) return;
        
        // remove images from rendered images earlier
        renderedImage = null;
        
        // load the image to work on
        ImagesAndFiles iaf = loadImages("Open");
        if(iaf == null)
        	return;
        mainImage = iaf.images;
        mainFile = iaf.files;
        
        // Now crop the whole mess
        mainImage = cropImages(mainImage, mainOffset, mainFile, true);
        
        // .. and show it
        mainPanel.setImages(mainImage, mainFile);
        
        progressBar.setString("Ready");
        progressBar.paintImmediately(progressBar.getVisibleRect());
    }
    
    /**
     * Shows a multi-select file dialog with the given title and reads every chosen file, returning
     * the images and files, or null when the dialog is cancelled, a file cannot be read or memory
     * runs out.
     */
    protected ImagesAndFiles loadImages(String dialog) {
        JFileChooser chooser = new JFileChooser(loadDirectory);
        chooser.setMultiSelectionEnabled(true);
        chooser.setDialogTitle(dialog);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return null;
        // Save is enabled and saved is cleared before reading. Both error paths put back the state
        // of the main images, so a failed load neither marks nor drops unsaved images.
        boolean wasSaved = saved;
        saveItem.setEnabled(true);
        loadDirectory = chooser.getCurrentDirectory();
        File[] file = chooser.getSelectedFiles();
        BufferedImage[] image = new BufferedImage[file.length];
        saved = false;
        //set the cursor to hourglass mode
        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        setCursor(hourglassCursor);
        // Progress counts from 0 to n-1; a single file gives a maximum of 0 and the text Loading
        // 0/0.
        progressBar.setMaximum(file.length - 1);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setString("Loading 0/" + (file.length - 1));
        try {
            for(int i = 0; i < file.length; i++) {
            	progressBar.setValue(i);
            	progressBar.setString("Loading " + i + "/" + (file.length - 1));
            	progressBar.paintImmediately(progressBar.getVisibleRect());
                try {
                	image[i] = ImageIO.read(file[i]);
                	// ImageIO.read gives null when no installed reader accepts the file, which is
                	// handled as a read failure.
                	if(image[i] == null)
                		throw new IOException();
                } catch (Exception e) {
                	//restore default cursor for error message
                	Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
                	setCursor(normalCursor);
                    JOptionPane.showMessageDialog(this, "Could not open image file " + file[i].getPath() , "Error",
                            JOptionPane.ERROR_MESSAGE);
                    saveItem.setEnabled(mainImage != null);
                    saved = wasSaved;
                    return null;
                }
            }
        } catch (OutOfMemoryError e) {
        	//restore default cursor for error message
        	Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        	setCursor(normalCursor);
            saveItem.setEnabled(mainImage != null);
            saved = wasSaved;
            infoLabel.setText("No images loaded.");
            JOptionPane.showMessageDialog(this, "The Java heap space was too small to perform this task.\nFor the Sun Java VM you can use the commandline option -Xmx to increase the heap space.\n" +
            		"For other Java VM please refer to the respective documentation.", "Out of memory", JOptionPane.ERROR_MESSAGE);
            return null;
        }

    	//restore default cursor
    	Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    	setCursor(normalCursor);
    	
    	return new ImagesAndFiles(image, file);
    }

    /**
     * Returns true when nothing is unsaved, or when the user confirms discarding it with OK.
     */
    protected boolean checkSaved() {
        // Cancelling or closing the dialog keeps the current images.
        if (!saved)
            return JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(this, "The currently loaded files have not been saved.\nAre you sure you want to discard them?\n",
                    "Files not saved", JOptionPane.OK_CANCEL_OPTION);
        return true;
    }
    
    
    
    /*
     * Helper functions
     */
    
    protected String shortPath(String path) {
    	// Shortens a path of 80 or more characters for dialogs by cutting its middle; the result
    	// keeps the first part up to its first separator and a tail of whole trailing segments, at
    	// most 81 characters in all.
    	if(path.length() < 80)
    		return path;
    	
   		int firstSlashPos = path.indexOf(File.separatorChar);
   		// A path starting with a separator would give an empty first part, so the search for the
   		// first separator starts again at index 2.
   		if(firstSlashPos == 0)
   			firstSlashPos = path.indexOf(File.separatorChar, 2);

   		// The tail must start at a separator far enough right that prefix, ellipsis and tail fit;
   		// for 100 characters with the first separator at 2, the search starts at 100 - 80 + 2 + 3
   		// = 25.
   		int secondSlashPos = path.indexOf(File.separatorChar, path.length() - 80 + firstSlashPos + 3);    		
    		
    	// Without a usable separator, the result is an ellipsis plus the last 77 characters, 80 in
    	// all.
    	if(firstSlashPos == -1 || secondSlashPos == -1)
    		return "..." + path.substring(path.length() - 80 + 3, path.length());
    	else
    		return path.substring(0, firstSlashPos + 1) + "..." + path.substring(secondSlashPos);
    }
    
    /**
     * Lists paths one per line, shortened by shortPath; above 12 items only the first 10 are
     * listed, so 15 items give 10 lines and "...and 5 more.", while 11 or 12 are listed in full.
     */
    protected String makeMessageString(List<String> items) {
        int counter = 0;
        Iterator<String> i = items.iterator();
        String message = "";
        if(items.size() > 12) {
        	for(int j = 0; j < 10; j++) {
        		message += shortPath(i.next()) + "\n";
        		counter++;
        	}
        	message += "\n...and " + (items.size() - counter) + " more.\n";
        } else
        	while(i.hasNext())
        		message += shortPath(i.next()) + "\n";
        return message;    	
    }
  
    /*
     * core functions
     */
    
    /*
     * Function: Cropping down the images
     * 
     *  input:  images: array of loaded images
     *      	files: array of files that correspond to the images array
     *          warn: true = display warnings about alpha-channel-less and too small images
     *  output: array containing the cropped images
     *          offset =(x,y)-offset of the new image, in relation to old image
     *  Pixels with an alpha value above the threshold field are kept.
     */
	
    protected BufferedImage[] cropImages(BufferedImage[] images, int[] offset, File[] files, boolean warn) {
        // Finds, per image, the rows and columns holding alpha above threshold, merges them into
        // one box over all images, and copies that box out of each image into a new image of the
        // same size; offset receives the box's top-left corner.
        if(images == null)
            return null;
        ArrayList<String> noAlpha = new ArrayList<String>();
        ArrayList<String> tooSmall = new ArrayList<String>();
        // Min and max are merged over all images; the maxima start at 0 since valid bounds are
        // never negative.
        int topmin = Integer.MAX_VALUE, bottommax = 0, leftmin = Integer.MAX_VALUE, rightmax = 0;
        
        progressBar.setMaximum(images.length - 1);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setString("Cropping 0/" + (images.length - 1));
        
        for(int i = 0; i < images.length; i++) {
        	progressBar.setValue(i);
        	progressBar.setString("Cropping " + i + "/" + (images.length - 1));
        	progressBar.paintImmediately(progressBar.getVisibleRect());
            // Defaults span the whole image, which is what an image without an alpha raster
            // contributes to the merged box.
            int top = 0, bottom = images[i].getHeight(null) - 1, left = 0, right = images[i].getWidth(null) - 1;
            WritableRaster raster = images[i].getAlphaRaster();
            if(raster == null)
                noAlpha.add(files[i].getPath());
            else {
                boolean pixelFound = false;
                // Scans whole rows downward until one has a content pixel; the other three loops
                // do the same from the bottom, left and right.
                while(!pixelFound && top < images[i].getHeight(null)) {
                    for(int x = 0; x < images[i].getWidth(null); x++)
                        if(raster.getSample(x, top, 0) > threshold) {
                            pixelFound = true;
                            break;
                        }
                    top++;
                }
                pixelFound = false;
                while(!pixelFound && bottom >= 0) {
                    for(int x = 0; x < images[i].getWidth(null); x++)
                        if(raster.getSample(x, bottom, 0) > threshold) {
                            pixelFound = true;
                            break;
                        }
                    bottom--;
                }
                pixelFound = false;
                while(!pixelFound && left < images[i].getWidth(null)) {
                    for(int y = 0; y < images[i].getHeight(null); y++)
                        if(raster.getSample(left, y, 0) > threshold) {
                            pixelFound = true;
                            break;
                        }
                    left++;
                }
                pixelFound = false;
                while(!pixelFound && right >= 0) {
                    for(int y = 0; y < images[i].getHeight(null); y++)
                        if(raster.getSample(right, y, 0) > threshold) {
                            pixelFound = true;
                            break;
                        }
                    right--;
                }
                // The scan loops step one past the row or column where they stop, so these four
                // lines undo that overshoot. Example: in an image whose first and last content rows
                // are 10 and 69, top ends at 11 and bottom at 68, and after this step at 10 and 69,
                // giving a crop height of 69 - 10 + 1 = 60.
                top--;
                bottom++;
                left--;
                right++;
            }
            if(top < topmin)
                topmin = top;
            if(bottom > bottommax)
                bottommax = bottom;
            if(left < leftmin)
                leftmin = left;
            if(right > rightmax)
                rightmax = right;
        }
        // A fully transparent image leaves top at height - 1 and bottom at 0, so when no image has
        // content the box becomes 1x1; for 100x50 images the crop is the single pixel at (99,0).
        if(bottommax < topmin || rightmax < leftmin) {
            topmin = bottommax;
            rightmax = leftmin;
        }
        if(warn) {
        	if(!noAlpha.isEmpty()) {
        		String message = "The following images have no alpha channel:\n\n" + makeMessageString(noAlpha);
        		JOptionPane.showMessageDialog(this, message + "\n", "Warning", JOptionPane.WARNING_MESSAGE);
        	}
        	for(int i = 0; i < images.length; i++)
	            if(images[i].getWidth() < rightmax - leftmin + 1 || images[i].getHeight() < bottommax - topmin + 1)
	            	tooSmall.add(files[i].getPath());
            if(!tooSmall.isEmpty()) {
                String message = "The following images are smaller than the crop size:\n\n" + makeMessageString(tooSmall); 
                JOptionPane.showMessageDialog(this, message + "\n", "Warning", JOptionPane.WARNING_MESSAGE);
            }
        }
        infoLabel.setText("Images cropped to " + (rightmax - leftmin + 1) + "x" + (bottommax - topmin + 1));
        BufferedImage[] cropped = new BufferedImage[images.length];
        for(int i = 0; i < images.length; i++) {
        	// A new TYPE_4BYTE_ABGR image starts fully transparent, and drawing the source shifted
        	// by the box corner copies only the box.
        	cropped[i] = new BufferedImage(rightmax - leftmin + 1, bottommax - topmin + 1, BufferedImage.TYPE_4BYTE_ABGR);
        	cropped[i].getGraphics().drawImage(images[i], -leftmin, -topmin, this);
        }
        offset[0] = leftmin;
        offset[1] = topmin;
        return cropped;
	}

    /**
     * Builds, for each index, an image covering the union of both arrays' placed bounds, whose
     * color channels hold a minus b and whose alpha holds the distance between the two colors;
     * cOffset receives the union's corner and may be the same array as aOffset.
     */
    protected BufferedImage[] subtractImages(BufferedImage[] aImages, int[] aOffset,
            BufferedImage[] bImages, int[] bOffset, int[] cOffset, boolean warn) {
    	// Sizes come from the first image of each array, so every image in an array must share
    	// that size, as cropImages output does; a at (10,5) sized 50x40 and b at (0,20) sized
    	// 30x30 give a 60x45 canvas with corner (0,5).
    	int xmin = Math.min(aOffset[0], bOffset[0]);
    	int xmax = Math.max(aOffset[0] + aImages[0].getWidth(), bOffset[0] + bImages[0].getWidth());
    	int ymin = Math.min(aOffset[1], bOffset[1]);
    	int ymax = Math.max(aOffset[1] + aImages[0].getHeight(), bOffset[1] + bImages[0].getHeight());

    	BufferedImage[] cImages = new BufferedImage[aImages.length];
    	
        progressBar.setMaximum(aImages.length - 1);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setString("Diffing 0/" + (aImages.length - 1));
        
        for(int i = 0; i < aImages.length; i++) {
        	progressBar.setValue(i);
        	progressBar.setString("Diffing " + i + "/" + (aImages.length - 1));
        	progressBar.paintImmediately(progressBar.getVisibleRect());
    		cImages[i] = new BufferedImage(xmax - xmin, ymax - ymin, BufferedImage.TYPE_4BYTE_ABGR);
    		Raster aRaster = aImages[i].getRaster();
    		Raster bRaster = bImages[i].getRaster();
    		WritableRaster cRaster = cImages[i].getRaster();
    		float[] aColor = new float[4]; // RGBA color
    		float[] bColor = new float[4]; // RGBA color
    		float[] cColor = new float[4]; // RGBA color
    		for(int x = 0; x < (xmax - xmin); x++) {
    			for(int y = 0; y < (ymax - ymin); y++) {
    				// get the pixels of the image a
    				int xa = x - aOffset[0] + xmin;
    				int ya = y - aOffset[1] + ymin;
    				if(xa >= 0 && xa < aImages[0].getWidth() && ya >= 0
    						&& ya < aImages[0].getHeight()) 
    					aColor = aRaster.getPixel(xa, ya, aColor);
    				else {
    					// Pixels outside an image count as transparent black, so only one image
    					// covering a spot yields that image's full color distance as alpha.
    					aColor[0] = 0;
    					aColor[1] = 0;
    					aColor[2] = 0;
    					aColor[3] = 0;    					
    				}
    				
    				// get the pixels of the image b
    				int xb = x - bOffset[0] + xmin;
    				int yb = y - bOffset[1] + ymin;
    				if(xb >= 0 && xb < bImages[0].getWidth() && yb >= 0
    						&& yb < bImages[0].getHeight()) 
    					bColor = bRaster.getPixel(xb, yb, bColor);
    				else {
    					bColor[0] = 0;
    					bColor[1] = 0;
    					bColor[2] = 0;
    					bColor[3] = 0;    					
    				}
    				
    				cColor[0] = aColor[0] - bColor[0];
    				cColor[1] = aColor[1] - bColor[1];
    				cColor[2] = aColor[2] - bColor[2];
    				// Alpha is the Euclidean distance between the two colors, so unchanged pixels
    				// become fully transparent. Example: a = (200,100,50) and b = (170,60,50) give
    				// a difference of (30,40,0) and an alpha of 50. The color channels keep the
    				// signed difference. Distances above 255 are capped, as the byte sample wraps.
    				cColor[3] = (float) Math.min(255, Math.sqrt(cColor[0]*cColor[0] + cColor[1]*cColor[1] + cColor[2]*cColor[2]));
        			cRaster.setPixel(x, y, cColor);
    			}
    		}
    	}
    	
    	cOffset[0] = xmin;
    	cOffset[1] = ymin;
    	return cImages;
	}

    /**
     * Draws each a image and then each b image, at their offsets, onto a transparent canvas
     * covering both, so b lands on top; cOffset receives the canvas corner, computed as in
     * subtractImages.
     */
    protected BufferedImage[] addImages(BufferedImage[] aImages, int[] aOffset,
            BufferedImage[] bImages, int[] bOffset, int[] cOffset) {
    	int xmin = Math.min(aOffset[0], bOffset[0]);
    	int xmax = Math.max(aOffset[0] + aImages[0].getWidth(), bOffset[0] + bImages[0].getWidth());
    	int ymin = Math.min(aOffset[1], bOffset[1]);
    	int ymax = Math.max(aOffset[1] + aImages[0].getHeight(), bOffset[1] + bImages[0].getHeight());

    	BufferedImage[] cImages = new BufferedImage[aImages.length];
    	
        progressBar.setMaximum(aImages.length - 1);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setString("Diffing 0/" + (aImages.length - 1));
        
        for(int i = 0; i < aImages.length; i++) {
        	progressBar.setValue(i);
        	progressBar.setString("Adding " + i + "/" + (aImages.length - 1));
        	progressBar.paintImmediately(progressBar.getVisibleRect());
    		cImages[i] = new BufferedImage(xmax - xmin, ymax - ymin, BufferedImage.TYPE_4BYTE_ABGR);
    		Graphics2D g = (Graphics2D) cImages[i].getGraphics();
            // With source-over at zero alpha the fill changes nothing, leaving the new canvas
            // transparent.
            AlphaComposite comp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.0f);
            g.setComposite(comp);
            g.setColor(Color.BLACK);
            g.fillRect( 0, 0, cImages[i].getWidth(), cImages[i].getHeight() );

            g.setComposite(AlphaComposite.SrcOver);
            // Subtracting the corner turns common-space offsets into canvas positions, so the
            // image with the smaller offset lands at 0.
            g.drawImage(aImages[i], aOffset[0] - xmin, aOffset[1] - ymin, null);
            g.drawImage(bImages[i], bOffset[0] - xmin, bOffset[1] - ymin, null);
    	}
    	
    	cOffset[0] = xmin;
    	cOffset[1] = ymin;
    	return cImages;
	}
    
    
    /*
     * Main, called on program start
     */
    public static void main(String args[]) {
        // The frame is created and shown on the Swing event thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
			public void run() {
                new ImageProcessor().setVisible(true);
            }
        });
    }
}
