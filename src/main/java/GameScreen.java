/*
 * Runs a fixed 176x204 canvas game. run loops until quit: it latches key input, calls the
 * subclass's update, repaints, and waits out a 50 ms frame. Platform key events become bit masks
 * in static fields. latchKeys moves each frame's presses into keysActive, which every isKeyPressed
 * check reads. The screen field holds the current screen number; this class provides drawing and
 * input handling for the menu (2), settings (5), help (6), loading (8) and intro (9) screens. Each
 * of these loads its images on entry and drops them on exit.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 游戏的游戏建立主要机制 */
public abstract class GameScreen extends Canvas {
	/**
	 * Incremented once per frame in run.
	 */
	public static long frameCount = 0;
	public static boolean debug = false;
	public boolean quit = false;
	/**
	 * Cleared while paint is drawing; run does no frame work until it is set again.
	 */
	public boolean ready = true;

	public static final Font font = Font.getFont(Font.FONT_STATIC_TEXT, 0, Font.SIZE_SMALL);

	static {
		Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}
	/**
	 * Row spacing for all text: font height plus 2 px.
	 */
	public static final int lineHeight = font.getHeight() + 2;

	/**
	 * keysHeld tracks keys currently down; keysPressed and keysReleased collect events since the
	 * last latchKeys.
	 */
	private static int keysHeld = 0;
	private static int keysPressed = 0;
	private static int keysReleased = 0;

	/**
	 * Snapshot of one frame's presses; isKeyPressed reads only this.
	 */
	private static int keysActive = 0;

	/**
	 * Selects the key-code table in keyToMask and which screen side the soft-key labels and icons
	 * go on.
	 */
	public static int keyLayout = 1;
	public static boolean soundOn = true;
	static {
		new Random();
	}
	int counter;
	int idleTicks;
	public static StoryGameCanvas game;
	Image faceImage;

	public final void loadFace() {
		faceImage = loadImage("/face");
	}

	public final void drawFace(Graphics g) {
		g.drawImage(faceImage, 0, 0, 0);
	}

	/**
	 * Returns to the menu on any held key, or on the 52nd call: idleTicks is tested before it is
	 * incremented, so calls 1 to 51 see 0 to 50. enterMenu then resets the counter.
	 */
	public final void tickIdle() {
		if (idleTicks++ > 50) {
			unload();
			return;
		}
		if (keysHeld != 0)
			unload();
	}

	public final void unload() {
		enterMenu(false);
		faceImage = null;
		System.gc();
	}

	public boolean scrollDone = false;
	public boolean inGame = false;
	/**
	 * fromGame preselects item 1, otherwise item 0. The item strips are loaded only if absent and
	 * stay until releaseImages. itemHeight is taken from the strip, so loadImage returning null
	 * would make getHeight throw.
	 */
	public final void enterMenu(boolean fromGame) {
		inGame = fromGame;
		if (fromGame)
			selectedItem = 1;
		else
			selectedItem = 0;
		idleTicks = 0;
		menuBackground = loadImage("/face");
		if (menuItemImage == null) {
			menuItemImage = loadImage("/menustringb");
		}
		if (menuItemFocusImage == null) {
			menuItemFocusImage = loadImage("/menustringf");
		}
		counter = 0;
		itemHeight = menuItemImage.getHeight();
		// setScreen also clears keys, so the press that opened the menu is not handled again.
		setScreen(2);
		if (music != null)
			music.stop();
	}
	public Image menuBackground = null;
	public int selectedItem = 0;// Main menu

	public Image menuItemImage;
	public Image menuItemFocusImage;
	private boolean soundPending;
	private int itemWidth = 34, itemHeight;
	/**
	 * Top-left corner of each of the five menu items, indexed like selectedItem.
	 */
	private int[] itemX = new int[] { 0, 43, 85, 104, 141 }, itemY = new int[] {
			133, 155, 171, 143, 166 };
	Image panelImage;
	String[] helpLines;
	int helpScroll = 0;
	int helpPageCount;
	public boolean plainText;
	/**
	 * Up/Left steps back and Down/Right steps forward, wrapping over 0..4; for example, Up on item
	 * 0 gives -1, which becomes 4.
	 */
	public final void handleMenuInput() {
		if (isKeyPressed(KeyMask_UP) || isKeyPressed(KeyMask_LEFT))
			selectedItem--;
		else if (isKeyPressed(KeyMask_DOWN) || isKeyPressed(KeyMask_RIGHT))
			selectedItem++;

		if (selectedItem < 0)
			selectedItem = 4;
		else if (selectedItem > 4)
			selectedItem = 0;

		if (isKeyPressed(KeyMask_OK) || isKeyPressed(KeyMask_FIRE)) {

			switch (selectedItem) {
			case 0:
				if (GameMIDlet.instance.saveManager.hasSavedGame()) {
					setScreen(0);
				} else {
					showIntro();
				}
				break;
			case 1:
				// When opened from a game, returns to the screen shown before the menu and resumes
				// music unless that screen is 14.
				if (inGame) {
					setScreen(lastScreen);
					if (music != null && screen != 14)
						music.play();
				} else if (GameMIDlet.instance.saveManager.hasSavedGame()) {
					// 读取
					GameMIDlet.instance.saveManager.loadGame();

					startLoading();
				} else {
					showIntro();
				}
				// Runs after every branch of item 1, dropping the menu images.
				releaseImages();
				break;
			case 2:
				// help.dat holds one string read with readUTF. Clearing plainText lets drawHelp
				// highlight five-character lines.
				InputStream is = getClass().getResourceAsStream("/help.dat");
				DataInputStream dis = new DataInputStream(is);
				plainText = false;
				try {
					showHelp(dis.readUTF());
					dis.close();
				} catch (IOException ex) {
					showHelp("读帮助文件出错!");
				}
				break;
			case 3:
				if (panelImage == null)
					panelImage = loadImage("/bakall");
				// Settings work on a copy, so leaving with SOFT_LEFT leaves soundOn unchanged.
				soundPending = soundOn;
				screen = 5;
				break;
			case 4:
				// Ends the run loop, which then calls GameMIDlet.quitApp.
				quit = true;
				break;
			}
		}
	}

	public final void showHelp(String text) {
		if (panelImage == null) {
			panelImage = loadImage("/bakall");
		}
		setHelpText(text);
		screen = 6;
	}

	/**
	 * Each item is a 34 px slice of a horizontal strip. Clipping to the item's box and shifting
	 * the strip left by i * itemWidth shows slice i there; for example, item 2 draws the strip at
	 * xx - 68. The focus strip is drawn over the selected item only.
	 */
	public final void drawMenu(Graphics g) {
		g.drawImage(menuBackground, 0, 0, 0);
		for (int i = 0; i <= 4; ++i) {
			int xx = itemX[i];
			int yy = itemY[i];
			g.setClip(xx, yy, itemWidth, itemHeight);
			// ------------确保按钮显示正常————
			g.drawImage(menuItemImage, xx - i * itemWidth, yy, 0);

			if (selectedItem == i) // 显示被选中的图片
				g.drawImage(menuItemFocusImage, xx - i * itemWidth, yy, 0);
		}

	}
	final void setHelpText(String text) {
		helpLines = wrapText(text, 150);

		// Last page index at 7 lines a page: 15 lines give (15 - 1) / 7 = 2, so pages 0..2, shown
		// as "1/3".
		helpPageCount = (helpLines.length - 1) / 7;
		helpScroll = 0;
		setScreen(6);
	}
	public final void drawHelp(Graphics g) {
		g.drawImage(panelImage, 0, 0, 0);
		drawOutlinedText(g, "帮助", 88, 15, Graphics.BASELINE | Graphics.HCENTER, 0xFFEA06, 0x0000FF);
		int firstLine = helpScroll * 7;
		for (int i = 0; i < 7 && firstLine + i < helpLines.length; i++) {
			// Lines of exactly five characters are drawn in yellow unless plainText is set.
			if (helpLines[i + firstLine].length() == 5 && !plainText)
				g.setColor(0xFFEA06);
			else
				g.setColor(255, 255, 255);
			g.drawString(helpLines[i + firstLine], 15, 20 + lineHeight * i, 0);
		}
		drawSoftKey(g, LEFT_KEY, (helpScroll + 1) + "/" + (helpPageCount + 1));
	}

	/**
	 * Down and Up are clamped to pages 0..helpPageCount. Leaving returns to the menu, keeping
	 * inGame, and frees the help panel and text.
	 */
	public final void handleHelpInput() {
		if (isKeyPressed(KeyMask_DOWN)) {
			helpScroll++;
			if (helpScroll >= helpPageCount + 1) {
				helpScroll = helpPageCount;
			}
		} else if (isKeyPressed(KeyMask_UP)) {
			helpScroll--;
			if (helpScroll <= 0) {
				helpScroll = 0;
			}
		} else if (isKeyPressed(KeyMask_OK) || isKeyPressed(KeyMask_FIRE)
				|| isKeyPressed(KeyMask_SOFT_LEFT) || isKeyPressed(KeyMask_NUM5)) {
			enterMenu(inGame);
			panelImage = null;
			helpScroll = 0;
			helpLines = null;
			System.gc();
		}
	}

	public final void drawSettings(Graphics g) {
		g.drawImage(panelImage, 0, 0, 0);
		drawOutlinedText(g, "设置", 88, 15, Graphics.BASELINE | Graphics.HCENTER, 0xFFEA06, 0x0000FF);
		g.setColor(0xFF);
		g.drawString("背景音乐:", 73, 102, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xFFEA06);
		g
				.drawString(soundPending ? "开" : "关", 118, 102,
						Graphics.TOP | Graphics.HCENTER);

		drawButtonPair(g, LEFT_KEY, RIGHT_KEY);
	}

	public final void handleSettingsInput() {

		if (isKeyPressed(KeyMask_UP) || isKeyPressed(KeyMask_DOWN)
				|| isKeyPressed(KeyMask_LEFT) || isKeyPressed(KeyMask_RIGHT)) {
			// Any direction key toggles the value. OK or FIRE commits and stores the choice; SOFT_LEFT
			// discards it.
			soundPending = !soundPending;
		} else if (isKeyPressed(KeyMask_OK) || isKeyPressed(KeyMask_FIRE)) {
			soundOn = soundPending;
			GameMIDlet.instance.saveManager.setSound(soundOn);
			screen = 2;
			panelImage = null;
			System.gc();
		} else if (isKeyPressed(KeyMask_SOFT_LEFT)) {
			screen = 2;
			panelImage = null;
			System.gc();
		}
	}

	/**
	 * Index into buttonWidths and buttonOffsets; -1 means no icon.
	 */
	final static byte LEFT_KEY = 0, RIGHT_KEY = 1;

	/**
	 * In layout 1 the icon is right-aligned with a 5 px margin (for key 0 at x = 176 - 5 - 26 =
	 * 145) and the label sits on the left; other layouts mirror this.
	 */
	public final void drawSoftKey(Graphics g, byte key, String label) {
		g.setClip(0, 0, 176, 204);
		g.setColor(0xFFEA06);
		if (keyLayout == 1) {
			if (key != -1)
				drawButtonIcon(g, key, 176 - 5 - buttonWidths[key]);
			if (label != null)
				g.drawString(label, 5, 204 - lineHeight, 0);
		} else {

			if (key != -1)
				drawButtonIcon(g, key, 5);
			if (label != null)
				g.drawString(label, 176 - 5 - font.stringWidth(label),
						204 - lineHeight, 0);
		}
	}

	/**
	 * Icon strip loaded per instance. Icon k is buttonWidths[k] wide and starts at
	 * buttonOffsets[k] in the strip: 0 at 0, 1 at 26, 2 at 52 (width 52), and 3 at 104 (width 37).
	 */
	Image buttonImage = GameScreen.loadImage("/button");
	byte[] buttonWidths = { 26, 26, 52, 37 };

	byte[] buttonOffsets = { 0, 26, 26 + 26, 26 + 26 + 26 + 26 };

	/**
	 * In layout 1 the left string is right-aligned at the right edge and the right string sits at
	 * the left; other layouts keep them on their named sides.
	 */
	public static void drawSoftKeys(Graphics g, String left, String right) {
		g.setClip(0, 0, 176, 204);
		g.setColor(0xFFEA06);
		if (keyLayout == 1) {
			g.drawString(left, 176 - 5 - font.stringWidth(left), 204
					- lineHeight, 0);
			g.drawString(right, 5, 204 - lineHeight, 0);
		} else {
			g.drawString(left, 5, 204 - lineHeight, 0);
			g.drawString(right, 176 - 5 - font.stringWidth(right), 204
					- lineHeight, 0);
		}
	}

	/**
	 * Clips to the icon's width and shifts the strip left by its offset so only that icon shows, 2
	 * px above the bottom edge. It then restores the full-screen clip.
	 */
	private void drawButtonIcon(Graphics g, byte key, int x) {
		if (key == -1)
			return;

		int imgHeight = buttonImage.getHeight();
		int imageTop = 204 - imgHeight;
		g.setClip(x, imageTop - 2, buttonWidths[key], imgHeight);
		g.drawImage(buttonImage, x - buttonOffsets[key], imageTop - 2, 0);
		g.setClip(0, 0, 176, 204);
	}

	public final void drawButtonPair(Graphics g, byte leftKey, byte rightKey) {
		g.setClip(0, 0, 176, 204);
		g.setGrayScale(0);
		if (keyLayout == 1) {
			if (leftKey != -1)
				drawButtonIcon(g, leftKey, 176 - 5 - buttonWidths[leftKey]);
			drawButtonIcon(g, rightKey, 5);
		} else {
			drawButtonIcon(g, leftKey, 5);
			if (rightKey != -1)
				drawButtonIcon(g, rightKey, 176 - 5 - buttonWidths[rightKey]);
		}
	}

	public final void drawSaveWarning(Graphics g) {
		g.setGrayScale(0);
		g.fillRect(0, 0, 176, 204);
		g.setGrayScale(255);
		// The three lines are placed around the vertical middle (102): half a line above, half a
		// line below, and one more line below that.
		g.drawString("之前探寻前世已留", 176 / 2, 102 - (lineHeight >> 1),
				Graphics.BASELINE | Graphics.HCENTER);
		g.drawString("存档重新开始则之", 176 / 2, 102 + (lineHeight >> 1),
				Graphics.BASELINE | Graphics.HCENTER);
		g.drawString("前记录不再保留!", 176 / 2, 102 + (lineHeight >> 1)
				+ lineHeight, Graphics.BASELINE | Graphics.HCENTER);
		drawSoftKeys(g, "新的旅程", "看存档");
	}

	public final void handleSaveWarningInput() {

		// FIRE, OK or key 5 starts over with the intro; SOFT_LEFT loads the saved game.
		if (isKeyPressed(KeyMask_FIRE) || isKeyPressed(KeyMask_OK)
				|| isKeyPressed(KeyMask_NUM5)) {
			showIntro();
		} else if (isKeyPressed(KeyMask_SOFT_LEFT)) {
			game.dataStream = null;
			GameMIDlet.instance.saveManager.loadGame();

			startLoading();
		}
	}

	/**
	 * Synchronized on the class, as is latchKeys, because key events and the run loop both change
	 * these masks.
	 */
	protected void keyPressed(int key) {
		int mask = keyToMask(key);
		synchronized (GameScreen.class) {
			keysPressed |= mask;
			keysHeld |= mask;
		}
	}

	protected void keyReleased(int key) {
		int mask = keyToMask(key);
		synchronized (GameScreen.class) {
			keysReleased |= mask;
			keysHeld &= ~mask;
		}
	}

	/**
	 * True if any bit of mask was in this frame's latched presses, so each press counts for one
	 * frame.
	 */
	public static final boolean isKeyPressed(int mask) {
		if ((keysActive & mask) != 0)
			return true;
		return false;
	}

	/**
	 * Single bits above the digit masks (bits 1 to 10), so they never overlap a digit.
	 */
	public static final int KeyMask_UP = 2048;
	public static final int KeyMask_LEFT = 8192;
	public static final int KeyMask_DOWN = 4096;
	public static final int KeyMask_RIGHT = 16384;
	public static final int KeyMask_OK = 32768;
	public static final int KeyMask_FIRE = 262144;

	public static final int KeyMask_SOFT_LEFT = 524288;

	public static final int KeyMask_NUM5 = 64;

	public static final int KeyMask_STAR = 65536;

	public static final int KeyMask_POUND = 131072;

	/**
	 * Clearing keys means the rest of this frame's update sees no press left over from the
	 * previous screen.
	 */
	public final void setScreen(int to) {
		screen = to;
		clearKeys();
	}

	/**
	 * A key pressed and released between two frames still shows up for one frame, since only
	 * presses are copied.
	 */
	public final static synchronized void latchKeys() {
		keysActive = keysPressed;
		keysPressed = 0;
		keysReleased = 0;
	}

	public final static void clearKeys() {
		keysHeld = 0;
		keysPressed = 0;
		keysReleased = 0;
		keysActive = 0;
	}

	/**
	 * Negative codes are folded to positive. Digits map to 1 << (digit + 1): '0' gives 2, '5'
	 * gives 64 (KeyMask_NUM5), and '9' gives 1024. Unmapped codes give 0.
	 */
	public final static int keyToMask(int code) {
		int mask = 0;
		if (code < 0)
			code = -code;

		if (code == '#')
			mask = KeyMask_POUND;
		else if (code == '*')
			mask = KeyMask_STAR;
		else if (code >= '0' && code <= '9')
			mask = 1 << (code - 47);
		else {
			// Other codes depend on keyLayout. Layouts 0 and 2 use codes 1 to 7; layout 1 uses 1,
			// 2, 5, 6 and 20 to 22. For example, code -6 folds to 6, which is DOWN in layout 1 and
			// FIRE in layout 0. Codes not listed give 0.
			switch (keyLayout) {
			case 0:
			case 2:
				if (code == 5)
					mask = KeyMask_OK;
				else if (code == 6)
					mask = KeyMask_FIRE;
				else if (code == 7)
					mask = KeyMask_SOFT_LEFT;
				else if (code == 1)
					mask = KeyMask_UP;
				else if (code == 2)
					mask = KeyMask_DOWN;
				else if (code == 3)
					mask = KeyMask_LEFT;
				else if (code == 4)
					mask = KeyMask_RIGHT;
				break;
			case 1:
				if (code == 20)
					mask = KeyMask_OK;
				else if (code == 22)
					mask = KeyMask_FIRE;
				else if (code == 21)
					mask = KeyMask_SOFT_LEFT;
				else if (code == 1)
					mask = KeyMask_UP;
				else if (code == 6)
					mask = KeyMask_DOWN;
				else if (code == 2)
					mask = KeyMask_LEFT;
				else if (code == 5)
					mask = KeyMask_RIGHT;
				break;
			}
		}
		return mask;
	}
	public int scrollSpeed = 1;
	public static void fillBackground(Graphics g, int color) {
		g.setClip(0, 0, 176, 204);
		g.setColor(color);
		g.fillRect(0, 0, 176, 204);
	}
	public int introY;
	public int introMinY;
	public int screen = 1;
	public int lastScreen;
	MusicPlayer music;
	private String errorMessage;
	/**
	 * An exception from render is kept as errorMessage and shown only in debug mode, so one bad
	 * frame does not stop painting.
	 */
	protected void paint(Graphics g) {
		ready = false;
		g.setFont(font);

		fillBackground(g, 0x000000);
		try
		{
			render(g);
		}
		catch(Exception ex) {
			errorMessage = "draw:" + ex.toString();
			ex.printStackTrace();
		}

		if(debug && errorMessage != null) {
			g.setClip(0, 0, 176, 204);
			g.setGrayScale(255);
			g.drawString(errorMessage, 0, 0, 0);
		}
		ready = true;
	}

	public abstract void render(Graphics g);

	public abstract void update();

	/**
	 * Each frame busy-yields until 50 ms have passed since it began, capping the rate near 20
	 * frames per second. While ready is false, the loop spins without updating.
	 */
	public void run() {
		long lastTime;
		while (!quit) {
			lastTime = System.currentTimeMillis();
			if (ready) {
				frameCount++;
				latchKeys();

				try {
					update();
				} catch (Exception ex) {
					errorMessage = "run:" + ex.toString();
					ex.printStackTrace();
				}



				repaint();
				serviceRepaints();
				while (System.currentTimeMillis() - lastTime < 50)
					Thread.yield();
			}
		}
		GameMIDlet.quitApp();
	}

	/**
	 * Appends ".png" and returns null on any failure.
	 */
	public static Image loadImage(String name) {
		Image image = null;
		try {
			image = Image.createImage(name + ".png");
		} catch (Exception ex) {

		}

		return image;
	}

	/**
	 * Greedy wrap: a line ends when the next character would exceed width, or at '|', which forces
	 * a break and is dropped. The final buffer is always added, so "a||b" gives "a", "", "b" and
	 * an empty text gives one empty line.
	 */
	public static String[] wrapText(String text, int width) {
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		String[] array = null;
		for (int i = 0; i < text.length(); i++) {
			if (font.stringWidth(sb.toString() + text.charAt(i)) <= width
					&& text.charAt(i) != '|')
				sb.append(text.charAt(i));
			else {
				v.addElement(sb.toString());
				sb.delete(0, sb.toString().length());
				if (text.charAt(i) != '|')
					sb.append(text.charAt(i));
			}
		}
		v.addElement(sb.toString());
		array = new String[v.size()];
		v.copyInto(array);
		return array;
	}

	public final void releaseImages() {
		menuBackground = null;
		menuItemImage = null;
		menuItemFocusImage = null;
		System.gc();
	}

	public abstract void loadGame() throws Exception;

	public void hideNotify() {
	}

	/**
	 * The four 1 px offset copies in borderColor form an outline under the final textColor pass.
	 */
	public static void drawOutlinedText(Graphics g, String string,
			int x, int y, int anchor, int borderColor, int textColor) {
		// 用背景色描出这四个明显的边框~~

		g.setClip(0, 0, 176, 204);
		g.setColor(borderColor);
		g.drawString(string, x - 1, y, anchor);
		g.drawString(string, x + 1, y, anchor);
		g.drawString(string, x, y - 1, anchor);
		g.drawString(string, x, y + 1, anchor);

		// 最后用前景色描出内部:]
		g.setColor(textColor);
		g.drawString(string, x, y, anchor);
	}

	private void showIntro() {
		this.game.resetStory();
		// 跳到introduction
		InputStream is = getClass().getResourceAsStream("/intr.dat");
		DataInputStream dis = new DataInputStream(is);
		try {
			introLines = wrapText(dis.readUTF(), 150);
			dis.close();
		} catch (IOException ex) {
			introLines = new String[] { "读intr.dat出错了!" };
		}

		// The intro starts just above the 20 px bar. It stops at introMinY, where the last line
		// reaches the row where the first line began; for example, with 10 lines and lineHeight
		// 14, introY runs from 170 down to 44.
		introY = 204 - 20 - lineHeight;

		introMinY = (-introLines.length * lineHeight) + (204 - 20);
		setScreen(9);
	}
	public String[] introLines;

	public final void drawIntro(Graphics g) {
		g.setColor(0xFFFFFF);
		for (int i = 0; i < introLines.length; i++) {

			g.drawString(introLines[i], 13, introY + (lineHeight * i), 0);
		}
		g.setColor(0);
		// The black bar hides lines as they scroll through the bottom 20 px.
		g.fillRect(0, 204 - 20, 176, 20);
		drawSoftKeys(g, "跳过", "");
	}

	public final void scrollIntro() {
		introY -= scrollSpeed;

		// scrollDone makes loading start only once; FIRE skips the rest of the scroll.
		if ((introY <= introMinY || isKeyPressed(KeyMask_FIRE))
				&& !scrollDone) {
			scrollDone = true;

			startLoading();
			introLines = null;
			System.gc();
		}
	}

	/**
	 * The loading screen is set and painted at once while loadGame runs on its own thread. If
	 * loadGame fails, the error is printed and the main menu is shown.
	 */
	public final void startLoading() {
		setScreen(8);

		// Menu images are released on the loading thread before loadGame, while this thread paints
		// the loading screen right away.
		new Thread() {
			public final void run() {
				releaseImages();

				try {
					loadGame();
				} catch (Exception ex) {
					ex.printStackTrace();
					enterMenu(false);
				}
			}
		}.start();
		this.repaint();
		serviceRepaints();
	}

	/**
	 * Checks masks 1 << 2 to 1 << 10, which are keys '1' to '9', and returns the lowest pressed
	 * digit, or -1. Key '0' (mask 2) is not checked.
	 */
	public static byte getPressedDigit() {
		byte selectedDigit = -1;
		for (int i = 2; i < 11; i++) {
			if (isKeyPressed(1 << i)) {
				selectedDigit = (byte) (i - 1);
				break;
			}
		}
		return selectedDigit;
	}
}
