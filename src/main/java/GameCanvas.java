import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The main class of the game. Handles things like drawing, input and sound,
 * manages the main menu and passes off control
 * to the current {@link GameBase} object.
 */
public class GameCanvas extends FullCanvas implements CommandListener, Runnable
{
	public Display display;
	public static Main midlet;
	public Font font;
	public SpriteSheet sheet;
	public int lineHeight;
	
	/** Vibration enabled/disabled. */
	public static boolean vibrationEnabled;
	
	/** Sound enabled/disabled. */
	public static boolean soundEnabled;
	
	/** Set when the platform name does not contain "3650"; selects the key layout. */
	public static boolean standardKeypad;
	
	/** The current bitmask of pressed keys. */
	public int keyState;
	
	private static int keyQueueHead;
	private static int keyQueueTail;
	private static int[] keyQueue = new int[10];
	
	private int pauseKeyDelay;
	
	private static Player[] players;
	private static Player currentPlayer;
	
	/** Random number generator shared by the game classes. */
	public static Random random = new Random();
	
	/** Game is running. If false, the game will exit the main loop. */
	public boolean running;
	
	/** Game is paused. */
	public boolean paused;
	
	/** Screen width in pixels. */
	public static int width;
	
	/** Screen height in pixels. */
	public static int height;
	
	/** Half screen width. */
	public int halfWidth;
	
	/** Half screen height. */
	public int halfHeight;
	
	/**
	 * Built when the class loads, so TextResources.loadStrings must run before GameCanvas is first used. Main
	 * does this before constructing the canvas.
	 */
	private static final String[] mainLabels = {TextResources.getString(34), TextResources.getString(35), TextResources.getString(6), TextResources.getString(7), TextResources.getString(36), TextResources.getString(48), TextResources.getString(37)};
	private static final String[] soundLabels = {TextResources.getString(39)};
	
	public List mainMenu;
	public List pauseMenu;
	private List soundMenu;
	
	private Command backCommand = new Command(TextResources.getString(3), Command.BACK, 0);
	
	public GameBase state;
	
	public HighScores highScores;
	
	public boolean levelPending;
	
// Resource archive data
	private static DataInputStream resourceStream;
	private static String  resourceName;
	private static String[] resourceNames;
	private static int[]  resourceOffsets;
	private static int[]  resourceSizes;
	private static int resourcePos;
	
	/**
	 * Constructor. Reads the resource archive, loads all music files and image
	 * data and initializes the user interface.
	 *
	 * @param     midlet    The parent MIDlet object.
	 */
	public GameCanvas(Main midlet)
	{
		GameCanvas.midlet = midlet;
		// Must be non-null before openResource, which compares it with equals.
		resourceName = "";
		
		// The table must be read before readResource can find the MIDI files and images below.
		openResource("/res2.bin");
		
		players = new Player[8];
		
		try {
			// Loads "0.mid" to "7.mid" into the slots playSound indexes by id. An exception stops
			// the loop, so later slots stay null.
			for (int i = 0; i < players.length; ++i) {
				players[i] = Manager.createPlayer(new ByteArrayInputStream(readResource(i + ".mid")), "audio/midi");
				players[i].realize();
				players[i].prefetch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		width = getWidth();
		height = getHeight();
		
		// For example, a 176 pixel wide screen gives halfWidth 88.
		halfWidth = width >> 1;
		halfHeight = height >> 1;
		
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		lineHeight = font.getHeight() + 6;
		
		sheet = new SpriteSheet("n.png", 7, 9);
		
		display = Display.getDisplay(midlet);
		
		GameBase.canvas = this;
		
		Image allIcons = loadImage("icons.png");
		Image[] mainIcons = new Image[mainLabels.length];
		// Arguments are 16 pixel cell columns in icons.png. Column order does not follow menu
		// order.
		mainIcons[0] = cropImage(allIcons, 0, 0, 16);
		mainIcons[1] = cropImage(allIcons, 2, 0, 16);
		mainIcons[2] = cropImage(allIcons, 1, 0, 16);
		mainIcons[3] = cropImage(allIcons, 5, 0, 16);
		mainIcons[4] = cropImage(allIcons, 3, 0, 16);
		mainIcons[5] = cropImage(allIcons, 4, 0, 16);
		mainIcons[6] = cropImage(allIcons, 8, 0, 16);
		
		mainMenu  = new List("Courage", List.IMPLICIT, mainLabels, mainIcons);
		pauseMenu = new List("Courage", List.IMPLICIT, mainLabels, mainIcons);
		soundMenu = new List(TextResources.getString(35), List.MULTIPLE, soundLabels, new Image[] {cropImage(allIcons, 6, 0, 16)});
		
		pauseMenu.addCommand(backCommand);
		soundMenu.addCommand(backCommand);
		
		// Index 1 is ignored because the sound list has only one entry.
		setSoundOption(0, true);
		setSoundOption(1, false);
		
		soundEnabled = true;
		vibrationEnabled = false;
		
		mainMenu.setCommandListener(this);
		pauseMenu.setCommandListener(this);
		soundMenu.setCommandListener(this);
		
		highScores = new HighScores();
		
		// Removes the entry at index 3 (mainLabels[3]) from both menus.
		if (!highScores.uploadEnabled)
		{
			mainMenu.delete(3);
			pauseMenu.delete(3);
		}
		
		// If the property is null, standardKeypad stays false and the 3650 layout is used.
		String platform = System.getProperty("microedition.platform");
		
		if (platform != null)
			standardKeypad = platform.trim().indexOf("3650") == -1;
		
		display.setCurrent(this);
		
		// Created after GameBase.canvas and the display are set. The loop thread starts last so tick
		// sees this state.
		state = new SplashScreen();
		
		new Thread(this).start();
	}
	
	/** 
	 * Handles user commands.
	 *
	 * @param     cmd      The command.
	 * @param     d        Unused.
	 */
	public void commandAction(Command cmd, Displayable d)
	{
		if (mainMenu.isShown() || pauseMenu.isShown())
		{
			String label;

			// Only the pause menu carries the back command, so it is checked before reading a
			// label.
			if (pauseMenu.isShown())
			{
				if (cmd == backCommand)
				{
					state.playing = true;
					keyState = 0;
					display.setCurrent(this);
					return;
				}
				
				label = pauseMenu.getString(pauseMenu.getSelectedIndex());
			}
			else
				label = mainMenu.getString(mainMenu.getSelectedIndex());

			// Labels are compared by identity with the mainLabels entries, not with equals.
			if (label == mainLabels[0])			// NEW GAME
			{
				keyState = 0;
				// Drops the old state and collects it before the new LevelScene is allocated.
				state = null;
				System.gc();
				state = new LevelScene(0, true);
				display.setCurrent(this);
			}
			else if (label == mainLabels[1])	// SOUND
			{
				display.setCurrent(soundMenu);
			}
			else if (label == mainLabels[2])	// HIGH SCORES
			{
				// Only the main menu switches to the high score state. From the pause menu, just the
				// setting changes.
				if (mainMenu.isShown())
					state = highScores;
				
				highScores.showScores(true);
			}
			else if (label == mainLabels[3])	// ONLINE SCORES
			{
				if (mainMenu.isShown())
					state = highScores;
				
				highScores.showScores(false);
			}
			else if (label == mainLabels[4])
				showMessage(36, standardKeypad ? 32 : 33);
			else if (label == mainLabels[5])
				showMessage(48, 49);
			else if (label == mainLabels[6])	// QUIT
				quit();
		}
		else if (soundMenu.isShown())
		{
			if (cmd == backCommand)
			{
				// Checkbox 0 of the sound list becomes the global sound flag.
				soundEnabled = soundMenu.isSelected(0);
				
				if (!soundEnabled)
					stopSound();
			
				// A null state means no game is running, so back leads to the main menu instead of
				// the pause menu.
				if (state == null)
					returnToMenu();
				else
					display.setCurrent(pauseMenu);
			}
		}
		else
		{
			if (cmd == backCommand)
			{
				if (state == null)
					returnToMenu();
				else
					display.setCurrent(pauseMenu);
			}
		}
	}
	
	/**
	 * Sets a sound selector on the Sound menu.
	 *
	 * @param     index     The element to set.
	 * @param     set       Select or deselect.
	 */
	public void setSoundOption(int index, boolean set)
	{
		if (index < soundMenu.size())
			soundMenu.setSelectedIndex(index, set);
	}
	
	/**
	 * Shows a simple message form.
	 *
	 * @param     title     Resource string ID for the form's title.
	 * @param     text      Resource string ID for the message.
	 */
	public void showMessage(int title, int text)
	{
		Form form = new Form(TextResources.getString(title));
		form.append(TextResources.getString(text));
		form.addCommand(backCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}
	
	/**
	 * Draws text with an outline.
	 *
	 * @param     g         Graphics context.
	 * @param     s         The string to draw.
	 * @param     x         Horizontal position.
	 * @param     y         Vertical position.
	 * @param     anchor    Anchor position.
	 * @param     color1    The outline color as 0x00RRGGBB.
	 * @param     color2    The text color as 0x00RRGGBB.
	 */
	public void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int color1, int color2)
	{
		g.setFont(font);
		g.setColor(color1);
		// Four one-pixel offsets form the outline. The text is drawn last so it sits on top.
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color2);
		g.drawString(s, x, y, anchor);
	}
	
	/**
	 * Draws black text with a white outline.
	 *
	 * @param     g         Graphics context.
	 * @param     s         The string to draw.
	 * @param     x         Horizontal position.
	 * @param     y         Vertical position.
	 * @param     anchor    Anchor position.
	 */
	public void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		drawOutlinedString(g, s, x, y, anchor, 0xffffff, 0x000000);
	}
	
	/**
	 * Draws a text box in the middle of the screen.
	 *
	 * @param     g         Graphics context.
	 * @param     s         The text to show.
	 */
	public void drawPopup(Graphics g, String s)
	{
		int border = 3;
		int shadow = 2;
		int h = lineHeight;
		int sw = font.stringWidth(s);
		
		// Tile.draw leaves a narrow clip behind, so the full screen is restored first.
		g.setClip(0, 0, width, height);

		// Box is text width plus a border on each side. For example, sw 60 gives bw 66, and on a
		// 176 pixel screen bx is 55.
		int bw = sw + (border << 1);
		int bh = h + (border << 1);
		int bx = (width  - bw) >> 1;
		int by = (height - bh) >> 1;
			
		g.setColor(0x000000);
		g.fillRect(bx + shadow, by + shadow, bw, bh);
		g.setColor(0xefb8cf);
		g.fillRect(bx, by, bw, bh);
		g.setColor(0x000000);
		g.drawRect(bx, by, bw, bh);
		
		drawOutlinedString(g, s, bx + border + 1, by + (border << 1), Graphics.TOP | Graphics.LEFT, 0x000000, 0xffffff);
	}
	
	/**
	 * Fills the screen with a color.
	 *
	 * @param     g         Graphics context.
	 * @param     rgb       The color to use as 0x00RRGGBB.
	 */
	public void fillBackground(Graphics g, int rgb)
	{
		// The caller's color is restored afterwards.
		int oldc = g.getColor();
		g.setColor(rgb);
		g.fillRect(0, 0, width, height);
		g.setColor(oldc);
	}
	
	/**
	 * Opens an archive file in the application's JAR for reading. Only one
	 * file can be opened at a time.
	 *
	 * @param     name      The full path to the resource file.
	 */
	public static void openResource(String name)
	{
		// Asking for the open archive again keeps the table already read.
		if (resourceName.equals(name)) return;

		closeResource();

		resourceName = name;

		try
		{
			resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(resourceName));
	
			// Header: one skipped int, then the table size. Each table entry is 32 bytes, so a 256
			// byte table holds 8 files.
			resourceStream.readInt();
			int size = resourceStream.readInt();			// file table size in bytes
	
			resourceNames = new String[size / 32];			// 24 bytes name + 4 bytes offset + 4 bytes size
			resourceOffsets = new int[size / 32];
			resourceSizes = new int[size / 32];

			byte[] buf = new byte[24];

			for (int i = 0, pos = 0; pos < size; ++i)
			{
				pos += 32;
				resourceStream.readFully(buf);
				// Names are padded to 24 bytes; trim strips the padding.
				resourceNames[i] = new String(buf).trim();
				resourceOffsets[i] = resourceStream.readInt();
				resourceSizes[i] = resourceStream.readInt();
			}
	
			// Only the table is kept. readResource reopens the stream for data.
			resourceStream.close();
			resourceStream = null;
		}
		catch(Exception e) {}
	}
	
	/**
	 * Reads data from the open archive.
	 *
	 * @param     name      The file's name.
	 * @return	            The file's data.
	 */
	public static byte[] readResource(String name)
	{
		try
		{
			for (int i = 0; i < resourceNames.length; ++i)
				if (name.equals(resourceNames[i]))
				{
					// The stream only moves forward. Offsets count from the start of the file, so
					// an earlier offset or a closed stream means reopening and skipping from the
					// start.
					if ((resourceStream == null) || (resourcePos > resourceOffsets[i]))
					{
						closeResource();
						resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(resourceName));
						resourceStream.skipBytes(resourceOffsets[i]);
					}
					else if (resourcePos <= resourceOffsets[i])
						resourceStream.skipBytes(resourceOffsets[i] - resourcePos);
					
					byte[] buf = new byte[resourceSizes[i]];
					resourceStream.readFully(buf);
					// For example, offset 1000 and size 200 leave the position at 1200, so a file
					// at 1200 needs no skip.
					resourcePos = resourceOffsets[i] + resourceSizes[i];
					return buf;
				}
		}
		catch (Exception e) {}
		
		// Null is returned for an unknown name or a failed read. loadImage dereferences it and
		// then throws.
		return null;
	}
	
	/**
	 * Reads an image from the resource file.
	 *
	 * @param     name      The file's name.
	 * @return	            The Image object.
	 */
	public static Image loadImage(String name)
	{
		byte[] data = readResource(name);
		return Image.createImage(data, 0, data.length);
	}
	
	public static void closeResource()
	{
		if (resourceStream != null)
		{
			try
			{
				resourceStream.close();
				resourceStream = null;
			}
			catch (Exception e) {}
		}
	}

	/**
	 * One step of the game's main loop. Toggles pausing and updates the
	 * current {@link GameBase} object.
	 */
	public void tick()
	{
		if ((state != null) && (state.playing))
		{
			// pauseKeyDelay debounces the pause key. A held key toggles at most once per 5 ticks,
			// about 300 ms.
			if (pauseKeyDelay > 0)
				--pauseKeyDelay;

			// Needs the pause bit alone. With any other key held, no toggle happens.
			if ((keyState == 0x1000) && (pauseKeyDelay == 0))
			{
				paused = !paused;
				pauseKeyDelay = 5;
			}
			
			if (paused)
				return;
			
			state.update();
		}
		else if (levelPending)
		{
			state = null;
			System.gc();
			levelPending = false;
			state = new BreakoutGame();
		}
	}
	
	/**
	 * The MIDP paint method. Causes the current {@link GameBase} object to render itself.
	 *
	 * @param     g         Graphics context.
	 */
	public void paint(Graphics g)
	{
		if (state != null)
			state.paint(g);
	}
	
	public void keyPressed(int keyCode)
	{
		// Both layouts map keys onto the same bits. Any key without a mapping sets 0x2000.
		if (standardKeypad)
		{
			switch (keyCode)
			{
				case -6:
					keyState |= 0x40;
					break;
					
				case '*':
					keyState |= 0x1000;
					break;
					
				default:
					switch (getGameAction(keyCode))
					{
						case UP:
							keyState |= 2;
							break;
						case LEFT:
							keyState |= 8;
							break;
						case RIGHT:
							keyState |= 0x10;
							break;
						case DOWN:
							keyState |= 4;
							break;
						case FIRE:
							keyState |= 0x20;
							// Fire is also queued, so a press released before the next tick is
							// still seen through wasKeyPressed.
							pushKey(8);
							break;
						default:
							keyState |= 0x2000;
					}
			}
		}
		else
		{
			switch (keyCode)
			{
				case -6:
					keyState |= 0x40;
					break;
					
				case '#':
					keyState |= 0x20;
					pushKey(8);
					break;
					
				case '*':
					keyState |= 0x10;
					break;
					
				case '1':
					keyState |= 2;
					break;
					
				case '2':
					keyState |= 8;
					break;
					
				case '3':
					keyState |= 4;
					break;
					
				case '5':
					keyState |= 0x1000;
					break;
					
				default:
					switch (getGameAction(keyCode))
					{
						case UP:
							keyState |= 2;
							break;
						case LEFT:
							keyState |= 8;
							break;
						case RIGHT:
							keyState |= 0x10;
							break;
						case DOWN:
							keyState |= 4;
							break;
						case FIRE:
							keyState |= 0x20;
							pushKey(8);
							break;
						default:
							keyState |= 0x2000;
					}
			}
		}
	}
	
	/**
	 * Must mirror the keyPressed mapping exactly, or bits stay set after release.
	 */
	public void keyReleased(int keyCode)
	{
		if (standardKeypad)
		{
			switch (keyCode)
			{
				case -6:
					keyState &= ~0x40;
					break;
					
				case '*':
					keyState &= ~0x1000;
					break;
					
				default:
					switch (getGameAction(keyCode))
					{
						case UP:
							keyState &= ~2;
							break;
						case LEFT:
							keyState &= ~8;
							break;
						case RIGHT:
							keyState &= ~0x10;
							break;
						case DOWN:
							keyState &= ~4;
							break;
						case FIRE:
							keyState &= ~0x20;
							break;
						default:
							keyState &= ~0x2000;
					}
			}
		}
		else
		{
			switch (keyCode)
			{
				case -6:
					keyState &= ~0x40;
					break;
					
				case '#':
					keyState &= ~0x20;
					break;
					
				case '*':
					keyState &= ~0x10;
					break;
					
				case '1':
					keyState &= ~2;
					break;
					
				case '2':
					keyState &= ~8;
					break;
					
				case '3':
					keyState &= ~4;
					break;
					
				case '5':
					keyState &= ~0x1000;
					break;
				
				default:
					switch (getGameAction(keyCode))
					{
						case UP:
							keyState &= ~2;
							break;
						case LEFT:
							keyState &= ~8;
							break;
						case RIGHT:
							keyState &= ~0x10;
							break;
						case DOWN:
							keyState &= ~4;
							break;
						case FIRE:
							keyState &= ~0x20;
							break;
						default:
							keyState &= ~0x2000;
					}
			}
		}
	}
	
	private void pushKey(int keyCode)
	{
		// Ring buffer of 10 entries. Head equal to tail means empty.
		keyQueue[keyQueueTail++] = keyCode;

		if (keyQueueTail >= keyQueue.length)
			keyQueueTail = 0;

		// When full, the oldest entry is dropped by advancing head, so at most 9 keys are held.
		if (keyQueueTail == keyQueueHead && ++keyQueueHead >= keyQueue.length)
			keyQueueHead = 0;
	}

	public boolean wasKeyPressed(int keyCode)
	{
		for (int i = keyQueueHead; i != keyQueueTail; ++i)
		{
			if (keyQueue[i] == keyCode)
				return true;

			// Setting i to -1 wraps it to 0 after the loop increment.
			if (i == keyQueue.length - 1)
				i = -1;
		}

		return false;
	}

	public void clearKeys()
	{
		keyQueueTail = keyQueueHead = 0;
	}

	// Creates an image from a part of another image
	private Image cropImage(Image src, int x, int y, int size)
	{
		Image img = Image.createImage(size, size);
		img.getGraphics().drawImage(src, -x * size, -y * size, Graphics.LEFT | Graphics.TOP);

		return Image.createImage(img);
	}

	public void returnToMenu()
	{
		stopSound();
		display.setCurrent(mainMenu);
		state = null;
		// The level cache is released together with the state before collecting.
		LevelScene.drawList = null;
		System.gc();
	}

	public void showPauseMenu()
	{
		stopSound();
		// An inactive state is not updated by tick. The pause menu's back command sets it active
		// again.
		state.playing = false;
		display.setCurrent(pauseMenu);
	}

	public void startNewGame()
	{
		state = null;
		System.gc();
		state = new LevelScene(0, false);
		keyState = 0;
		clearKeys();
	}

	public void hideNotify()
	{
		// Pauses only when the canvas itself is still the current displayable.
		if (display.getCurrent() == this)
			paused = true;
	}

	public void showNotify()
	{
	}

	public void run()
	{
		running = true;

		while (running)
		{
			long t = System.currentTimeMillis();

			tick();
			repaint();
			serviceRepaints();

			// Frames take about 60 ms. A slower frame is not made up.
			if ((t = System.currentTimeMillis() - t) < 60)
				try { Thread.sleep(60 - t); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	public void quit()
	{
		// The scores and settings are saved before destroyApp stops the main loop.
		highScores.saveScores();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
	
	/** Causes the device to vibrate. */
	public static void vibrate(int millis)
	{
		if (!vibrationEnabled) return;
		
		try
		{
			// Fixed strength 50. Errors on devices without vibration are ignored.
			DeviceControl.startVibra(50, millis);
		}
		catch (Exception e) {}
	}

	/** Plays a sound in the game. */
	public static void playSound(short id)
	{
		if (!soundEnabled) return;
		
		stopSound();

		try
		{
			currentPlayer = players[id];
			// The sound plays once, not looped.
			currentPlayer.setLoopCount(1);
			currentPlayer.start();
		}
		catch (Exception e) {}
	}

	/** Stops the currently playing sound (if any) immediately. */
	public static void stopSound()
	{
		try
		{
			if (currentPlayer != null)
			{
				currentPlayer.stop();
				currentPlayer = null;
			}
		}
		catch (Exception e) {}
	}

	/** Returns a random number that can be positive or negative or zero. */
	public static int randomInt(int range)
	{
		// Result has the sign of nextInt and lies within -(range-1) to range-1, e.g. -4 to 4 for
		// range 5. Range 0 throws.
		return random.nextInt() % range;
	}

	/** Returns a positive random number (can be zero). */
	public static int randomNonNegative(int range)
	{
		// The remainder is smaller than range in magnitude, so abs cannot overflow. The result is
		// 0 to range-1.
		return Math.abs(random.nextInt() % range);
	}
}
