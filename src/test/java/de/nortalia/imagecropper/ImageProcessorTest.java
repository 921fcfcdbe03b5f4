/*
 * Exercises each menu action of the main window end to end. Test images are written as PNGs to the
 * temporary folder and opened through the File menu, and the results are read back from the main
 * panel, the tabs, the status label or files on disk. An action that may show a modal dialog is
 * started with click or later. Its dialogs are then answered from the test thread with choose or
 * answer, and finish waits for the action to return. Answers must follow the order in which the
 * frame opens its dialogs, since each helper waits for a dialog of the given title.
 */
package de.nortalia.imagecropper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;

import org.junit.Test;

/** One test for each menu action, through the menus of a real main window. */
public class ImageProcessorTest extends FrameTest {
    /**
     * Fully transparent, so in the test PNGs only the filled rectangles have alpha and count as
     * content.
     */
    private static final Color CLEAR = new Color(0, 0, 0, 0);

    /** a, b and c; their common content rectangle is x 2..12, y 1..7: 11x7 from (2, 1). */
    private File[] threeImages() throws Exception {
        // Red covers x 2..6, y 3..6; green x 5..12, y 6..7; blue x 4..6, y 1..3. The smallest x is
        // 2 and the largest 12, the smallest y 1 and the largest 7, which gives the 11x7 crop.
        return new File[] {
            png("a.png", 20, 16, CLEAR, Color.RED, new Rectangle(2, 3, 5, 4)),
            png("b.png", 20, 16, CLEAR, Color.GREEN, new Rectangle(5, 6, 8, 2)),
            png("c.png", 20, 16, CLEAR, Color.BLUE, new Rectangle(4, 1, 3, 3)) };
    }

    @Test
    public void openCropsAllImagesToTheirCommonRectangle() throws Exception {
        open(threeImages());

        BufferedImage[] shown = frame.mainPanel.images;
        assertEquals(3, shown.length);
        for (BufferedImage image : shown) {
            assertEquals(11, image.getWidth());
            assertEquals(7, image.getHeight());
        }
        // The crop starts at (2, 1), so pixel (0, 2) of a is source (2, 3), the red rectangle's
        // top-left corner, and (2, 0) of c is source (4, 1), the blue one's.
        assertEquals(Color.RED.getRGB(), shown[0].getRGB(0, 2));
        assertEquals(Color.BLUE.getRGB(), shown[2].getRGB(2, 0));
        assertEquals("Images cropped to 11x7", infoText());
        assertTrue(menuItem("File", "Save...").isEnabled());
    }

    @Test
    public void openWithAFileThatIsNoImageLoadsNothing() throws Exception {
        // A file with a .png name but bytes that are no image.
        File notes = tmp.newFile("notes.png");
        Files.write(notes.toPath(), "no image".getBytes("UTF-8"));

        click("File", "Open...");
        // The error is answered before finish, because the open action waits on the modal message
        // and only returns once it is dismissed.
        choose("Open", threeImages()[0], notes);
        assertEquals("Could not open image file " + notes.getPath(), answer("Error", "OK"));
        finish();

        // The readable a.png is dropped as well: one bad file leaves no images loaded, Save
        // disabled and the cursor back to default.
        assertNull(frame.mainPanel.images);
        assertFalse(menuItem("File", "Save...").isEnabled());
        assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
    }

    @Test
    public void saveWritesOnePngPerSourceFileAndAsksBeforeOverwriting() throws Exception {
        open(threeImages());
        // a folder in the way of a.png cannot be written over
        File blocked = tmp.newFolder("blocked");
        assertTrue(new File(blocked, "a.png/keep").mkdirs());
        click("File", "Save...");
        choose("Save to folder", blocked);
        // Yes to overwriting makes the write hit the folder, and that error must be answered in
        // turn; saved stays false after it.
        answer("File exists", "Yes");
        answer("Error writing file", "OK");
        finish();
        assertFalse(frame.saved);

        File folder = tmp.newFolder("out");

        click("File", "Save...");
        choose("Save to folder", folder);
        finish();
        // Each source file name is reused in the chosen folder, and each written image has the
        // 11x7 crop size.
        for (String name : new String[] { "a.png", "b.png", "c.png" }) {
            BufferedImage saved = ImageIO.read(new File(folder, name));
            assertEquals(11, saved.getWidth());
            assertEquals(7, saved.getHeight());
        }

        // Marker bytes in a.png and no b.png, so the next save meets exactly one existing file.
        byte[] old = "old".getBytes("UTF-8");
        Files.write(new File(folder, "a.png").toPath(), old);
        assertTrue(new File(folder, "b.png").delete());
        click("File", "Save...");
        choose("Save to folder", folder);
        // The question names the full path of a.png. After No, a.png keeps its marker bytes and
        // b.png is not written again, so the test expects No to end the whole save.
        assertTrue(answer("File exists", "No").contains(new File(folder, "a.png").getPath()));
        finish();
        assertArrayEquals(old, Files.readAllBytes(new File(folder, "a.png").toPath()));
        assertFalse(new File(folder, "b.png").exists());
    }

    @Test
    public void shadowDrawsTheMainImagesOverHalfTheDifferenceInBlack() throws Exception {
        // red content at x, y 2..5; the shadow at 6..7 is 160 darker in each channel
        Color ground = new Color(200, 200, 200);
        // Two of each kind so the counts match; with and without share the ground color and differ
        // only in the gray-40 square at x, y 6..7.
        File[] main = new File[2], with = new File[2], without = new File[2];
        for (int i = 0; i < 2; i++) {
            main[i] = png("main" + i + ".png", 10, 10, CLEAR, Color.RED, new Rectangle(2, 2, 4, 4));
            with[i] = png("with" + i + ".png", 10, 10, ground, new Color(40, 40, 40), new Rectangle(6, 6, 2, 2));
            without[i] = png("without" + i + ".png", 10, 10, ground, ground, new Rectangle());
        }
        // With no images open the action must return without showing a chooser, otherwise finish
        // would time out.
        click("Combine", "Shadow...");
        finish();
        assertFalse(menuItem("File", "Save...").isEnabled());

        open(main);
        BufferedImage[] before = frame.mainPanel.images;

        // An empty new file is no readable image: the error keeps the opened images, Save stays
        // enabled and saved stays false.
        File notes = tmp.newFile("notes.png");
        click("Combine", "Shadow...");
        choose("Open Images WITH Shadow", notes);
        answer("Error", "OK");
        finish();
        assertTrue(menuItem("File", "Save...").isEnabled());
        assertFalse(frame.saved);

        click("Combine", "Shadow...");
        // One shadow image against two main images gives the count warning, and assertSame shows
        // the panel keeps the very same array.
        choose("Open Images WITH Shadow", with[0]);
        assertEquals("The number of images does not fit\n", answer("Warning", "OK"));
        finish();
        assertSame(before, frame.mainPanel.images);

        click("Combine", "Shadow...");
        choose("Open Images WITH Shadow", with);
        choose("Open Images WITHOUT Shadow", without);
        finish();

        // The crop grows to hold both the red square at 2..5 and the shadow at 6..7, giving x, y
        // 2..7: 6x6 from (2, 2).
        BufferedImage shown = frame.mainPanel.images[1];
        assertEquals(6, shown.getWidth());
        assertEquals(6, shown.getHeight());
        // (0, 0) is source (2, 2), the red corner; (4, 4) is source (6, 6) inside the shadow; (5,
        // 0) is source (7, 2), covered by neither and left fully transparent.
        assertEquals(Color.RED.getRGB(), shown.getRGB(0, 0));
        // the difference's alpha, 255 at most, times 0.5
        assertEquals(0x7F000000, shown.getRGB(4, 4));
        assertEquals(0, shown.getRGB(5, 0));
    }

    @Test
    public void lightingDrawsTheLightOfEachDirectionOverTheMainImages() throws Exception {
        // gray content at x, y 1..6; lit from the left, x, y 2..3 are 100 brighter than unlit
        Color dark = new Color(50, 50, 50);
        // Row 0 holds the main images, row 1 the unlit ones and row 2 those lit from the left.
        // Rows 3 to 5 reuse the unlit files, so front, right and back light add nothing.
        File[][] sets = new File[6][2];
        for (int i = 0; i < 2; i++) {
            sets[0][i] = png("main" + i + ".png", 8, 8, CLEAR, new Color(100, 100, 100), new Rectangle(1, 1, 6, 6));
            sets[1][i] = png("unlit" + i + ".png", 8, 8, dark, dark, new Rectangle());
            sets[2][i] = png("left" + i + ".png", 8, 8, dark, new Color(150, 150, 150), new Rectangle(2, 2, 2, 2));
            for (int s = 3; s < 6; s++)
                sets[s][i] = sets[1][i];
        }
        // Before any images are open this action returns at once, as finish shows.
        click("Combine", "Lighting...");
        finish();
        open(sets[0]);
        String[] titles = { "Open Images WITHOUT Lighting", "Open Images lit from LEFT",
            "Open Images lit from FRONT", "Open Images lit from RIGHT", "Open Images lit from BACK" };

        click("Combine", "Lighting...");
        // The five choosers come one after another within the same action, in the order of titles,
        // so set s + 1 answers title s.
        for (int s = 0; s < 5; s++)
            choose(titles[s], sets[s + 1]);
        finish();

        JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class).get(0);
        MultiImagePanel[] panel = new MultiImagePanel[6];
        // Tabs 1 to 5 hold the five light sets, each with two images.
        for (int t = 1; t < 6; t++) {
            assertTrue(tabs.isEnabledAt(t));
            panel[t] = (MultiImagePanel) ((JScrollPane) tabs.getComponentAt(t)).getViewport().getView();
            assertEquals(2, panel[t].images.length);
        }
        // The crop starts at (1, 1), so (0, 0) of the unlit crop is plain dark ground, while (1,
        // 1) is source (2, 2) inside the square lit from the left. The front set equals the unlit
        // one, so its tab matches the main image there.
        assertEquals(dark.getRGB(), panel[1].images[0].getRGB(0, 0));
        BufferedImage main = frame.mainPanel.images[0];
        // & 0xFF takes the blue channel of the ARGB value.
        assertTrue((panel[2].images[0].getRGB(1, 1) & 0xFF) > (main.getRGB(1, 1) & 0xFF));
        assertEquals(main.getRGB(1, 1), panel[3].images[0].getRGB(1, 1));
        assertEquals("Images cropped to 6x6", infoText());

        // Slider and spinner are kept in step both ways. onEdt waits for each change, so the
        // assertions see its effects.
        JSlider slider = find(frame.getContentPane(), JSlider.class).get(0);
        JSpinner spinner = find(frame.getContentPane(), JSpinner.class).get(0);
        assertTrue(slider.isEnabled() && spinner.isEnabled());
        // At strength 0 the left light no longer changes the pixel, so the lit tab equals the main
        // image.
        onEdt(() -> slider.setValue(0));
        assertEquals(0, spinner.getValue());
        assertEquals(main.getRGB(1, 1), panel[2].images[0].getRGB(1, 1));
        onEdt(() -> spinner.setValue(7));
        assertEquals(7, slider.getValue());

        // A single left-lit file against two unlit ones gives the count warning within the same
        // action.
        click("Combine", "Lighting...");
        choose(titles[0], sets[1]);
        choose(titles[1], sets[2][0]);
        assertEquals("The number of images does not fit\n", answer("Warning", "OK"));
        finish();
    }

    @Test
    public void thePointerOverAnImageNamesItsFile() throws Exception {
        open(threeImages());
        MultiImagePanel panel = frame.mainPanel;
        // The panel sets its column count itself; waiting for three makes the cell positions below
        // hold.
        waitFor(() -> panel.numCols == 3);
        String hint = panel.stateBar.getText();

        // cells are 12 wide: the crop's 11 and a grid line
        onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 17, 3, 0, false)));
        // x 17 falls in the second cell, 12..23, so the status bar names b.png; leaving the panel
        // restores the hint read before.
        assertEquals("b.png", panel.stateBar.getText());
        onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_EXITED, 0, 0, 17, 3, 0, false)));
        assertEquals(hint, panel.stateBar.getText());
    }

    @Test
    public void aboutShowsTheAboutPanel() throws Exception {
        click("Help", "About...");
        // dialog waits until About is showing; disposing it lets the Help action return so finish
        // succeeds.
        JDialog about = dialog("About");
        assertEquals(1, find(about, AboutPanel.class).size());
        onEdt(about::dispose);
        finish();
    }

    @Test
    public void exitAndCloseAskBeforeDroppingUnsavedImages() throws Exception {
        open(threeImages());

        // Cancel on the unsaved question keeps the frame showing.
        click("File", "Exit");
        assertTrue(answer("Files not saved", "Cancel").contains("have not been saved"));
        finish();
        assertTrue(frame.isShowing());

        // WINDOW_CLOSING goes through later because the same modal question appears; the test
        // expects closing to ask just as Exit does.
        later(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        answer("Files not saved", "Cancel");
        finish();
        assertTrue(frame.isShowing());
    }
}
