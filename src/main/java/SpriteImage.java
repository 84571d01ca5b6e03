/*
 * Loads one image by resource name and draws rectangular regions of it without transform, anchored
 * top-left; any exception while drawing is caught and ignored.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {

   private Image image;

    public SpriteImage(String name) throws Exception {
         this.image = Image.createImage(name);
    }

    public void draw(Graphics g, int srcX, int srcY, int x, int y, int width, int height) {
        try {
            g.drawRegion(this.image, srcX, srcY, width, height, 0, x, y, 20);
        } catch (Exception e) {
        }
    }
}
