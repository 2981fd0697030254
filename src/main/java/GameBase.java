import javax.microedition.lcdui.Graphics;

/**
 * A scene that GameCanvas runs: tick updates the current one while it is playing, and paint
 * draws it.
 */
public abstract class GameBase {

    /** The canvas that runs every scene. GameCanvas sets it before the first scene is made. */
    public static GameCanvas canvas;

    /** A new scene is playing; tick updates only a playing scene. */
    public boolean playing = true;

    public abstract void update();

    public abstract void paint(Graphics g);
}
