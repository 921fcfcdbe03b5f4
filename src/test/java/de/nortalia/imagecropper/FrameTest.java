package de.nortalia.imagecropper;

import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Drives a real ImageProcessor frame as a user does: menu items clicked through its menu bar,
 * file choosers and option panes answered from the test.
 */
public abstract class FrameTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected ImageProcessor frame;
    // true once the last action started with later() has returned
    private volatile boolean done = true;

    @Before
    public void openFrame() throws Exception {
        onEdt(() -> {
            frame = new ImageProcessor();
            frame.setVisible(true);
        });
    }

    @After
    public void closeFrame() throws Exception {
        // dispose, never close: closing would reach System.exit
        onEdt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    protected static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Runs r on the event thread without waiting, as it may open a modal dialog. */
    protected void later(Runnable r) {
        done = false;
        SwingUtilities.invokeLater(() -> {
            r.run();
            done = true;
        });
    }

    /** Waits until the action started with later() has returned. */
    protected void finish() throws Exception {
        waitFor(() -> done);
        onEdt(() -> { });
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(20);
        }
    }

    protected JMenuItem menuItem(String menu, String item) {
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            JMenu m = frame.getJMenuBar().getMenu(i);
            for (Component c : m.getMenuComponents())
                if (m.getText().equals(menu) && c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item))
                    return (JMenuItem) c;
        }
        throw new AssertionError("no menu item " + menu + " > " + item);
    }

    protected void click(String menu, String item) {
        JMenuItem menuItem = menuItem(menu, item);
        later(menuItem::doClick);
    }

    /** The showing dialog of that title, once it is there. */
    protected static JDialog dialog(String title) throws InterruptedException {
        JDialog[] found = new JDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                    found[0] = (JDialog) w;
            return found[0] != null;
        });
        return found[0];
    }

    /** Selects the files in the file chooser of that title and approves them. */
    protected static void choose(String title, File... files) throws Exception {
        JFileChooser chooser = find(dialog(title), JFileChooser.class).get(0);
        onEdt(() -> {
            if (chooser.isMultiSelectionEnabled())
                chooser.setSelectedFiles(files);
            else
                chooser.setSelectedFile(files[0]);
            chooser.approveSelection();
        });
    }

    /** Presses the button of the option pane of that title; returns the pane's message. */
    protected static String answer(String title, String button) throws Exception {
        JDialog d = dialog(title);
        // the pane leaves the dialog once the dialog is closed
        String message = String.valueOf(find(d, JOptionPane.class).get(0).getMessage());
        for (JButton b : find(d, JButton.class))
            if (button.equals(b.getText())) {
                onEdt(b::doClick);
                return message;
            }
        throw new AssertionError("no button " + button);
    }

    protected static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(find((Container) child, type));
        }
        return found;
    }

    protected String infoText() {
        return find(frame.getContentPane(), JLabel.class).get(0).getText();
    }

    protected void open(File... files) throws Exception {
        click("File", "Open...");
        choose("Open", files);
        finish();
    }

    /** Writes a w x h ARGB PNG of the background color, with the rectangle filled in color. */
    protected File png(String name, int w, int h, Color background, Color color, Rectangle r) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        g.setColor(color);
        g.fill(r);
        File file = new File(tmp.getRoot(), name);
        ImageIO.write(image, "png", file);
        return file;
    }
}
