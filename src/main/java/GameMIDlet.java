/*
 * Runs the game: startApp builds the MainCanvas once and shows it. Unless the loop is already
 * running, it starts a thread that repaints the canvas about every 80 ms and counts frames until
 * destroyApp clears running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one MainCanvas, makes it current and drives its frames.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    static GameMIDlet instance;
    /**
     * Frames shown so far; blinking reads it modulo 2 and 4.
     */
    static int gameIndex;
    private MainCanvas canvas;
    private boolean running;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        // Keeps a second startApp, as after a pause, from starting a second frame thread.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void run() {
        while (running) {
            canvas.repaint();
            // Waits for the paint to finish, so gameIndex counts only frames already drawn, and
            // Phone.frames relies on that.
            canvas.serviceRepaints();
            gameIndex++;
            try {
                Thread.sleep(80L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
