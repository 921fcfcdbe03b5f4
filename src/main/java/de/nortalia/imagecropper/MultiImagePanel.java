package de.nortalia.imagecropper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JLabel;

/**
 * A JLabel that renders a list of images in a grid and shows the name of
 * the file under the mouse pointer in the status bar.
 */

public class MultiImagePanel extends JLabel 
{
	private static final int BORDERSIZE = 10;
	// reference to the label object displaying status info	
	protected JLabel stateBar;
	// array containing all loaded images
	protected BufferedImage[] images;
	// array containing all loaded files
	protected File[] files;
	// common bounding box of all images
	protected int maxW;
	protected int maxH;
	// layout properties
	protected int numCols;
	protected int numRows;

	/**
	 * Constructor.
	 * 
	 * @param stateBar
	 *            reference to the label object displaying status info
	 */
    public MultiImagePanel(JLabel stateBar) 
    {
    	// back-reference to stateBar
    	this.stateBar = stateBar;
    	
        // Moving over the panel updates the status text, and leaving it resets the text to the
        // default hint.
        addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(MouseEvent e) {
                    updateStateBar(e);
                }
            });
        addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                   updateStateBar(e);
                }
                public void mouseExited(MouseEvent e) {
                   clearStateBar();
                }
            });        
    }

    /**
     * Updates the status bar depending on the current local mouse position.
     * 
     * @param e
     *            the MouseEvent object
     */
    protected void updateStateBar(MouseEvent e) 
    {
    	int x = e.getPoint().x;
    	int y = e.getPoint().y;
    	
    	// numCols and numRows are only set in paintComponent, so they stay 0 until the first
    	// paint, and any point clears the status.
    	if(files == null || x >= numCols * maxW || y >= numRows * maxH) 
    	{
    		clearStateBar();
    		return;
    	}
    	
    	// Integer division maps a pixel to its cell; with maxW 101, x = 250 gives column 2.
    	int col = x / maxW;
    	int row = y / maxH;
    	int index = row * numCols + col;
    	// The last row may be partly filled, so a cell with no file leaves the status text as it
    	// was.
    	if(index < files.length)	stateBar.setText(files[index].getName());
    }
    
    /**
     * Clears the status bar.
     */
    protected void clearStateBar() 
    {
    	stateBar.setText("Please refer to the About box for a short program description.");    	
    }

    /**
     * Sets the image data for this panel.
     * @param images The image data as a BufferedImage array
     * @param files The file reference array
     */

    public void setImages(BufferedImage[] images, File[] files) 
    {
    	this.images = images;
    	this.files = files;
    	
    	// With null images, maxW and maxH keep their old values, and paintComponent shrinks the
    	// panel to zero size.
    	if(images == null) return;
    	
    	// evaluate common bounding box of images
    	maxW = maxH = 0;
    	for(int i = 0; i < images.length; i++) 
    	{
    		int imageW = images[i].getWidth(this);
    		if(imageW > maxW) maxW = imageW;
    		int imageH = images[i].getHeight(this);
    		if(imageH > maxH) maxH = imageH;
    	}
    	// The extra pixel leaves room for the grid line on each cell's right and bottom edge:
    	// images of 100x80 give 101x81 cells. It also keeps maxW and maxH at least 1, so the
    	// divisions never divide by zero.
    	maxW++;
    	maxH++;
    	
    	repaint();
    }

    public void paintComponent(Graphics g) 
    {
        if(images == null || images.length == 0) 
        {
        	// no images -> make ourselves invisible
        	Dimension oldDim = getPreferredSize();
        	Dimension newDim = new Dimension(0, 0);        	
        	// The size is set only when it changes, because revalidate leads to another paint, and
        	// setting it every time would keep repainting.
        	if(!oldDim.equals(newDim)) 
        	{
        		setPreferredSize(newDim);
        		revalidate();
        	}
        	return; 
        }
            
        // compute grid properties        
        numCols = Math.min(getWidth() / maxW, images.length);
        // A panel narrower than one cell still gets one column.
        numCols = (numCols < 1) ? 1 : numCols;
        // This rounds up: 7 images in 3 columns need 3 rows.
        numRows = (images.length + numCols - 1) / numCols;
        
        // compute absolute required panel size
        Dimension oldDim = getPreferredSize();
        // Only the height is derived here. The width is left to the enclosing layout, and the
        // column count follows it on the next paint.
        Dimension newDim = new Dimension(oldDim.width, numRows * maxH);

        if(!oldDim.equals(newDim)) 
        {
        	setPreferredSize(newDim);
        	revalidate();
        }
        
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, getWidth(), getHeight());
        int img = 0;
        for(int row = 0; row < numRows; row++) 
        {
        	for(int col = 0; col < numCols; col++) 
        	{            		
        		g.drawImage(images[img], col * maxW, row * maxH, this);
        		// This break leaves only the inner loop. The outer loop still stops, because
        		// numRows is just large enough for all images.
        		if(++img >= images.length) break;
        	}
        }
        
        // draw grid-lines
        g.setColor(Color.DARK_GRAY);
       	for(int col = 1; col <= numCols; col++) 
       	{
       		g.drawLine(col * maxW, 0, col * maxW, numRows * maxH);       		
       	}
       	for(int row = 1; row <= numRows; row++) 
       	{
       		g.drawLine(0, row * maxH, numCols * maxW, row * maxH);       		
       	}        
         
    }
}
