import javax.microedition.lcdui.Graphics;

/**
 * Shows a brand image for 20 frames, then the splash image with a blinking prompt until a key is
 * pressed.
 */
public class SplashScreen extends GameBase {

    private Sprite brandImage;   // The brand image
    private Sprite splashImage;  // The splash screen image
    private Sprite anyKeyImage;  // The 'PRESS ANY KEY TO CONTINUE' image
    private int frameCounter;   // Counter for the current frame

    // The splash screen
    public SplashScreen() {
        // Open the splash screen resources
        GameCanvas.openResource("/res2.bin");

        // Create the images
        brandImage = new Sprite("brand.png");
        splashImage = new Sprite("splash.png");
        anyKeyImage = new Sprite("anykey.png");

        GameCanvas.playSound((short) 0);
    }

    // Updates the splash screen state
    public void update() {
        // Once the splash screen is showing, any key returns to the menu
        if (frameCounter > 20 && canvas.keyState != 0) {
            // Keys are ignored for the first 21 updates, so the splash image is painted before a
            // key can leave this screen.
            canvas.returnToMenu();
        } else {
            frameCounter++;
        }
    }

    // Draws the splash screen
    public void paint(Graphics g) {
        if (frameCounter < 20) {
            // Show the brand image
            canvas.fillBackground(g, 0xffffff);
            brandImage.draw(g, (GameCanvas.width - brandImage.width) >> 1, (GameCanvas.height - brandImage.height) >> 1);
        } else {
            // Show the splash screen
            splashImage.draw(g, (GameCanvas.width - splashImage.width) >> 1, (GameCanvas.height - splashImage.height) >> 1);

            // Show the 'PRESS ANY KEY TO CONTINUE' message
            if ((frameCounter & 8) != 0) {
                // Bit 3 of the counter toggles every 8 frames, so the prompt shows for 8 frames
                // and hides for 8. It sits three quarters of the way down the screen.
                anyKeyImage.draw(g, (GameCanvas.width - anyKeyImage.width) >> 1, (GameCanvas.height >> 1) + (GameCanvas.height >> 2));
            }
        }
    }
}
