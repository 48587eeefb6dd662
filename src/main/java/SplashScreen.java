import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * The splash of state -1: MainCanvas makes one on every paint of that state, and any key leads on
 * to the title.
 */
public final class SplashScreen {
    public SplashScreen(MIDlet midlet, Canvas canvas) {
        SpriteDraw.fillRegion((byte) 1, 0, 0, canvas.getWidth(), canvas.getHeight(), true, 20, 0xFFFFFF, 0);
        SpriteDraw.drawSprite(50, canvas.getWidth() / 2, canvas.getHeight() / 2, 3, (byte) 0, 1);
    }
}
