/*
 * Calls the crop, path-shortening and message-building methods of the frame directly, without the
 * menus. Crops run on the event thread through later, because with warn set they may show modal
 * warnings that the test answers before finish. The cropped images land in cropped and the crop
 * origin in offset.
 */
package de.nortalia.imagecropper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules that the menu actions rest on: the crop, and the paths and lists in messages. */
public class RulesTest extends FrameTest {
    /**
     * Written by the crop on the event thread and read only after finish has waited for it.
     */
    private BufferedImage[] cropped;
    /**
     * Passed to cropImages, which the tests expect to fill with the x and y of the crop's top-left
     * corner in the source images.
     */
    private final int[] offset = new int[2];

    private void crop(BufferedImage[] images, File[] files, boolean warn) {
        later(() -> cropped = frame.cropImages(images, offset, files, warn));
    }

    /**
     * Every pixel is 0xFF808080, full alpha, so an ARGB image made here is content everywhere.
     */
    private static BufferedImage opaque(int w, int h, int type) {
        BufferedImage image = new BufferedImage(w, h, type);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                image.setRGB(x, y, 0xFF808080);
        return image;
    }

    private static String repeat(String s, int n) {
        // n NUL characters, each replaced by s, give s repeated n times: repeat("e", 3) is "eee".
        return new String(new char[n]).replace("\0", s);
    }

    @Test
    public void onlyAlphaAboveTheThresholdIsContent() throws Exception {
        // Alpha 100 at (1, 1) and 101 at (4, 3), all else transparent. By default both count: x
        // 1..4, y 1..3 is 4x3 from (1, 1). With threshold 100 only alpha 101 is above it, leaving
        // 1x1 at (4, 3).
        BufferedImage image = new BufferedImage(6, 6, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 1, 100 << 24);
        image.setRGB(4, 3, 101 << 24);
        BufferedImage[] images = { image };
        File[] files = { new File("a.png") };

        crop(images, files, false);
        finish();
        assertEquals(4, cropped[0].getWidth());
        assertEquals(3, cropped[0].getHeight());
        assertArrayEquals(new int[] { 1, 1 }, offset);

        frame.threshold = 100;
        crop(images, files, false);
        finish();
        assertEquals(1, cropped[0].getWidth());
        assertEquals(1, cropped[0].getHeight());
        assertArrayEquals(new int[] { 4, 3 }, offset);
    }

    @Test
    public void warningsListImagesWithoutAlphaAndImagesSmallerThanTheCrop() throws Exception {
        File rgb = new File("/photos/rgb.jpg"), small = new File("/photos/small.png");
        crop(new BufferedImage[] { opaque(10, 8, BufferedImage.TYPE_INT_RGB), opaque(9, 7, BufferedImage.TYPE_INT_ARGB) },
                new File[] { rgb, small }, true);

        // The alpha warning comes before the size warning; each lists its paths one per line
        // between blank lines.
        assertEquals("The following images have no alpha channel:\n\n" + rgb.getPath() + "\n\n",
                answer("Warning", "OK"));
        assertEquals("The following images are smaller than the crop size:\n\n" + small.getPath() + "\n\n",
                answer("Warning", "OK"));
        finish();
        // an image without alpha is all content: the crop is its own size
        assertEquals(10, cropped[0].getWidth());
        assertEquals(8, cropped[0].getHeight());
        assertEquals("Images cropped to 10x8", infoText());
    }

    @Test
    public void noContentGivesAOnePixelCrop() throws Exception {
        // A new ARGB image is fully transparent, so no pixel is content and the crop falls back to
        // 1x1.
        crop(new BufferedImage[] { new BufferedImage(5, 4, BufferedImage.TYPE_INT_ARGB) },
                new File[] { new File("empty.png") }, false);
        finish();
        assertEquals(1, cropped[0].getWidth());
        assertEquals(1, cropped[0].getHeight());
        assertEquals("Images cropped to 1x1", infoText());
    }

    @Test
    public void shortPathKeepsTheHeadAndTheTail() {
        // A path this short comes back unchanged.
        assertEquals("/home/user/a.png", frame.shortPath("/home/user/a.png"));

        String tail = "/" + repeat("e", 40) + "/image.png";
        // The long path keeps its first folder and its last two parts, with "..." in between.
        assertEquals("/data/..." + tail, frame.shortPath("/data/" + repeat("d", 40) + tail));

        String noSeparator = repeat("0123456789", 10);
        // With no separator, substring(23) drops the first 23 characters: the last 77 of 100
        // follow "...", 80 in all.
        assertEquals("..." + noSeparator.substring(23), frame.shortPath(noSeparator));
    }

    @Test
    public void makeMessageStringCutsListsOfMoreThanTwelve() {
        List<String> items = new ArrayList<String>();
        String full = "";
        for (int i = 0; i < 12; i++) {
            items.add("p" + i);
            full += "p" + i + "\n";
        }
        // Up to twelve items, each appears on its own line.
        assertEquals(full, frame.makeMessageString(items));

        items.add("p12");
        String firstTen = full.substring(0, full.indexOf("p10"));
        // Thirteen items show the first ten, then a blank line and the count of the other three.
        assertEquals(firstTen + "\n...and 3 more.\n", frame.makeMessageString(items));
    }
}
