import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It sets up GameEngine, shows its canvas and runs one frame every 50 ms while the
 * canvas is shown.
 */
public final class RF2 extends MIDlet implements Runnable {
    static RF2 instance;
    /**
     * Volatile because destroyApp can clear it from another thread while run() is looping.
     */
    private volatile boolean running;

    public RF2() {
        instance = this;
    }

    protected void startApp() {
        // State 0 holds only on the first start. A later startApp after a pause neither reloads
        // the tables nor starts a second loop thread.
        if (GameEngine.state == 0) {
            // resetState() first: it sets the default byte that startGame() writes into a new save.
            GameEngine.resetState();
            GameEngine.startGame();
            // l.bin record 0 holds the texts shown before a language is chosen, record 1 the font.
            GameEngine.openResource("l.bin");
            GameEngine.loadTextTable(new ByteArrayInputStream(GameEngine.readRecord(0)));
            GameEngine.loadFontTables("f", new ByteArrayInputStream(GameEngine.readRecord(1)));
            GameEngine.closeStream();
            Display.getDisplay(this).setCurrent(GameEngine.screen);
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
        GameEngine.onPauseRequested();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * The frame loop. A frame's update and paint run while holding this MIDlet's lock, so other
     * threads can act between frames.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // While hidden, the loop keeps sleeping but runs no frame, so timeMillis and the frame
            // counter stand still.
            if (!GameEngine.screen.suspended) {
                synchronized (this) {
                    KeyState.timeMillis = start;
                    GameEngine.updateFrame();
                    GameEngine.screen.repaint();
                    GameEngine.screen.serviceRepaints();
                }
            }
            // Sleeps the rest of the 50 ms period: a 30 ms frame sleeps 20 ms. A frame of 49 ms or
            // more still sleeps 1 ms.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e1) {
            }
        }
    }
}
