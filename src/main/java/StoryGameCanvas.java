/*
 * Runs a branching question-and-answer story and two puzzle minigames on one canvas, and picks its
 * behaviour from the inherited screen code: update() and render() send the same code to a matching
 * handler and painter. Story text is read record by record from chapter data files and typed out
 * into dialog lines. Each numbered choice is stored in answerFlags, negative while its meaning is
 * locked and positive once unlocked. Unlocking a meaning, skipping a puzzle and recovering from a
 * lost river puzzle all start a background gameData.load keyed by pendingCode; the send screen
 * (15) then reads the result through subState and success. The path puzzle hands control back by
 * advancing stage and calling startLoading, while the river puzzle leads to the ending text, which
 * is saved as stage 300.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StoryGameCanvas extends GameScreen implements Runnable {
	/**
	 * Screen to return to when the answer list is closed; buildAnswerList sets it.
	 */
	private int prevScene = 0;
	/**
	 * Open reader over the current chapter's question records. loadGame reads one record per
	 * stage, so the reader's position must stay in step with stage.
	 */
	DataInputStream dataStream;
	/**
	 * Story position as chapter*100 + question index, e.g. 117 is chapter 1, question 17; 300
	 * means the ending has been reached.
	 */
	int stage = 100;
	Image sceneImage;
	Image extraImage;
	Image dialogImage;
	Image backImage;
	/**
	 * One row per chapter and one byte per question: 0 is unanswered, -n means option n was chosen
	 * but its meaning is still locked, +n means option n was chosen and unlocked.
	 */
	byte[][] answerFlags = {new byte[20],new byte[20]};
	/**
	 * Attempts left for path-puzzle level 1, level 2 and the river puzzle, in that order; the game
	 * is saved whenever one is spent.
	 */
	byte[] retries = {3,3,3};
	public static int linesPerPage = 6;
	/**
	 * Send-screen phase: 0 after a request starts and 2 once the background load has finished;
	 * both painting and input switch on it.
	 */
	private byte subState;
	private boolean success;
	String[] answerLines;
	/**
	 * Number of seven-line pages in answerLines.
	 */
	private int answerPageCount;
	/**
	 * Screen that the answer view or a failed send returns to.
	 */
	private int resumeScene;
	
	/**
	 * Entries of the answer list. Each starts with the three-digit stage code of its question,
	 * followed by the visible label.
	 */
	String[] selectedAnswers;
	/**
	 * Index of the first entry on the visible page of seven.
	 */
	int listStart;
	
	int selectedIndex;
	/**
	 * Baseline of the first text row on the answer and list screens.
	 */
	int topY = 25;
	
	/**
	 * Loads the face screen, starts this object's run loop on its own thread and registers it as
	 * the shared game before creating the music player.
	 */
	public StoryGameCanvas() {
		loadFace();
		new Thread(this).start();
		game=this;
		music=new MusicPlayer();
	}
	
	/**
	 * Paints the current screen by its code; codes 3 and 10 share the dialog painter because the
	 * answer prompt reuses the dialog layout.
	 */
	public final void render(Graphics g) {
		switch(screen) {
		case 1:
			drawFace(g);
			break;
		case 2:
			drawMenu(g);
			break;
		case 9:
			drawIntro(g);
			break;
		case 3:
		case 10:
			paintDialog(g);
			break;
		case 0:
			drawSaveWarning(g);
			break;
		case 5:
			drawSettings(g);
			break;
		case 6:
			drawHelp(g);
			break;
		case 11:
			paintAnswerList(g);
			break;
		case 12:
			paintAnswers(g);
			break;
		case 13:
			paintGame(g);
			break;
		case 14:
			paintRiver(g);
			break;
		case 15:
			paintDialogSend(g);
			break;
		case 16:
			paintSearchResult(g);
			break;
		}
	}

	/**
	 * Advances one tick for the current screen, mapping each code to the same handler family as
	 * render.
	 */
	public final void update() {
		switch(screen) {
		case 1:
			tickIdle();
			break;
		case 2:
			handleMenuInput();
			break;
		case 9:
			scrollIntro();
			break;
		case 3:
		case 10:
			updateDialog();
			break;
		case 0:
			handleSaveWarningInput();
			break;
		case 5:
			handleSettingsInput();
			break;
		case 6:
			handleHelpInput();
			break;
		case 11:
			updateAnswerList();
			break;
		case 12:
			updateAnswers();
			break;
		case 13:
			updateGame();
			break;
		case 14:
			updateRiver();
			break;
		case 15:
			updateSend();
			break;
		case 16:
			updateSearch();
			break;
		}
	}
	
	/**
	 * Sub-modes of the path puzzle, held in mode: playing, end message, and tutorial text.
	 */
	private static final int MODE_PLAYING = 0;
	private static final int MODE_MESSAGE = 1;
	private static final int MODE_TUTORIAL = 2;
	
	/**
	 * 6x6 path-puzzle grid indexed [row][col]: -1 wall, -2 blinking hole, 0 empty, 1 apple, 2
	 * grape, 3 flower. Stepping on a negative cell or off the grid loses, and reaching the flower
	 * ends the level.
	 */
	private byte[][] board;
	private int boardX;
	private int boardY;
	private int cursorIndex;
	private Image holeImage;
	private Image cellImage;
	private Image appleImage;
	private Image grapeImage;
	private Image flowerImage;
	private Image skeletonImage;
	/**
	 * One image per entry of items, loaded as /a followed by that item's route number.
	 */
	Image[] itemImages;
	private Image personImage;
	/**
	 * Route items under the board. A positive value v means route v-1 is still unused; using it
	 * negates the value, which also hides the item.
	 */
	private byte[] items;
	private int itemsX;
	private int itemsY;
	/**
	 * Player foot position in pixels; cell lookups subtract boardX/boardY and shift right by 4
	 * because cells are 16 pixels.
	 */
	private int playerX;
	private int playerY;
	/**
	 * Direction of the last step, 0 up, 1 down, 2 left, 3 right; it also selects the sprite row.
	 */
	private int moveDir;
	/**
	 * Walking routes as lists of directions. Each entry moves the player 8 pixels, so each pair of
	 * entries crosses one 16-pixel cell.
	 */
	private byte[][] routes = {
			{3,3,3,3,0,0},
			{1,1,3,3},
			{0,0,2,2,2,2},
			{2,2,2,2},
			{2,2,0,0,0,0},
			{0,0,0,0},
			{3,3,3,3},
			{3,3,1,1,3,3,1,1},
			{1,1,1,1},
			{1,1,2,2,2,2}
	};
	private int routeIndex;
	private int routeStep;
	/**
	 * True while the player walks a route or while the river boat crosses; both minigames share
	 * it.
	 */
	public boolean moving = false;
	/**
	 * Whether the end message reports a loss (true) or a win.
	 */
	private boolean gameOver;
	private boolean blinkOn = true;
	private int blinkCounter;
	private int level;
	private int mode;
	private int animFrame;
	private String[] tutorialLines;
	private int tutorialPage;
	private int tutorialPageCount;
	/**
	 * Set by the star-key, puzzle and river loads so that restoreCell leaves answerFlags alone;
	 * only onCellSelected clears it.
	 */
	boolean pendingLoad = false;
	/**
	 * Code of the request in flight: a question code below 300, 300 or 301 for path-puzzle levels
	 * 1 and 2, or 302 for the river. updateSend chooses the follow-up from it.
	 */
	private int pendingCode;

	
	/**
	 * Sets up path-puzzle level 1 or 2 and switches to screen 13; with no attempts left it opens
	 * the out-of-chances message instead. Images are loaded once and kept until freePlatform or
	 * the level-complete branch of updateSend clears them.
	 */
	private void startGame(int lev) {
		this.level=lev;
		
		int px=0,py=0;
		if(retries[level-1]>0) {
			mode=MODE_PLAYING;
			routeIndex=0;
			routeStep=0;
			cursorIndex=0;
			moving=false;
			if(level == 1) {
				board=new byte[][] {
						{-1,-1,-1,-1,-1,-1,},
						{-1, 0, 0, 0, 0,-1,},
						{-1, 0,-2, 3, 0,-1,},
						{-1, 0, 0, 2, 0,-1,},
						{-1, 0, 0, 0, 0,-1,},
						{-1,-1,-1,-1,-1,-1,},
				};
				items=new byte[] {1,2,3,};
				// Start cell in board units. The pixel conversion below turns px=3, py=4 into
				// playerX = 40+48-8 = 80 and playerY = 5+64-1 = 68.
				px=3;
				py=4;
			} else if(level==2) {
				board=new byte[][] {
						{ 0, 0, 0, 0, 0, 0, },
						{ 0, 0, 1, 0, 0, 0, },
						{ 0, 0, 0, 0, 0, 0, },
						{ 0, 0,-2, 0, 0, 0, },
						{ 0, 1, 0, 0, 0, 0, },
						{ 2, 0, 0, 0, 3, 0, },
				};
				items=new byte[] {3,4,5,6,7,7,8,9,10,};
				px=6;
				py=6;
			}
			if(holeImage==null) {
				holeImage=loadImage("/hole");
			}
			if(cellImage==null) {
				cellImage=loadImage("/cell");
			}
			if(personImage==null) {
				personImage=loadImage("/peo");
			}
			if(appleImage==null) {
				appleImage=loadImage("/apple");
			}
			if(grapeImage==null) {
				grapeImage=loadImage("/grape");
			}
			if(flowerImage==null) {
				flowerImage=loadImage("/flower");
			}
			if(skeletonImage==null) {
				skeletonImage=loadImage("/skeleton");
			}
			this.boardX=40;
			this.boardY=5;
			if(itemImages==null) {
				itemImages=new Image[items.length];
				for(int i=0;i<itemImages.length;i++) {
					itemImages[i]=loadImage("/a"+items[i]);
				}
			}
			this.itemsX=50;
			// The item grid starts just under the board, since 6 rows of 16 pixels take 96.
			this.itemsY=this.boardY+96+2;
			this.playerX=this.boardX+(px<<4)-8;
			this.playerY=this.boardY+(py<<4)-1;
			// Full attempts mean this is the first try, so the tutorial is shown; music only
			// starts once play begins.
			if(retries[level-1]==3) {
				// first attempt: show the tutorial text
				tutorialLines = wrapText("游戏中你是那个男孩，给出的箭头是你要行走的路线，你要避开中间闪烁的小鬼，去解救那个小公主，并获得所有物品，即可胜利！||"+"你有3次机会来解密这个怪题！如果失败，你将退出异度空间，重新打开前世之门，加油哦！|"+"你也可以选择花费一元按*键快速过关", 160);
				tutorialPage=0;
				// Ceiling of lines/7, so nine wrapped lines give two pages.
				tutorialPageCount=tutorialLines.length%7==0?tutorialLines.length/7:tutorialLines.length/7+1;
				mode=MODE_TUTORIAL;
			} else {
				mode=MODE_PLAYING;
				if(music!=null) {
					music.play();
				}
			}
		} else {
			mode=MODE_MESSAGE;
			gameOver=true;
		}
		setScreen(13);
	}
	
	/**
	 * Draws the board, the remaining route items with a blue box around the cursor, and the
	 * player. In the other modes it draws the end message or the current tutorial page.
	 */
	private void paintGame(Graphics g) {
		switch(mode) {
		case MODE_PLAYING:
			g.setGrayScale(255);
			g.drawString("*键过关", 88, 204, Graphics.BOTTOM | Graphics.HCENTER);
			for(int row=0;row<6;row++) {
				for(int col=0;col<6;col++) {
					int px=this.boardX+(col << 4);
					int py=this.boardY+(row << 4);
					byte b=board[row][col];
					if(b != -1) {
						g.drawImage(cellImage, px, py, 0);
					}
					if(b!=0) {
						if(b==-2) {
							// The blink counter advances each time a hole cell is painted, so the
							// hole image flips on every tenth draw.
							if(blinkCounter++>8) {
								blinkCounter=0;
								blinkOn=!blinkOn;
							}
							if(blinkOn) {
								g.drawImage(holeImage, px, py, 0);
							} else {
								g.drawImage(skeletonImage, px, py, 0);
							}
						} else if(b==1) {
							g.drawImage(appleImage, px, py, 0);
						} else if(b==2) {
							g.drawImage(grapeImage, px, py, 0);
						} else if(b==3) {
							g.drawImage(flowerImage, px, py, 0);
						}
					}
				}
			}
			for(int i=0;i<items.length; i++) {
				if(items[i]>0) {
					// Items sit in three columns 25 pixels apart, e.g. index 4 is column 1 of row
					// 1.
					int ix=this.itemsX+(i%3)*25;
					int iy=this.itemsY+(i/3)*25;
					g.drawImage(itemImages[i], ix, iy, 0);
				}
			}
			int rx=this.itemsX+(cursorIndex%3)*25-1;
			int ry=this.itemsY+(cursorIndex/3)*25-1;
			g.setColor(0, 0, 255);
			g.drawRect(rx, ry, 25, 25);
			paintCursor(g);
			break;
		case MODE_MESSAGE:{
			g.setGrayScale(255);
			if(gameOver) {
				// After a loss the retry count has already been decremented, so zero here means
				// the last attempt was used.
				if(retries[level-1]>0) {
					g.drawString("游戏失败", 88, 102, Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("*键过关", 88, 204, Graphics.BOTTOM | Graphics.HCENTER);
					drawSoftKeys(g, "重玩", "返回");
				} else {
					g.drawString("您的3次机会已用完，", 88, 102-(lineHeight>>1)-lineHeight, Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("即将退回前世门外！", 88, 102-(lineHeight>>1), Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("只需一元即可过关继续", 88, 102+(lineHeight>>1), Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("探寻前世之谜。", 88, 102+(lineHeight>>1)+lineHeight, Graphics.BASELINE | Graphics.HCENTER);
					drawSoftKeys(g, "继续探寻", "");
				}
			} else {
				g.drawString("过关成功", 88, 102-(lineHeight>>1), Graphics.BASELINE | Graphics.HCENTER);
				g.drawString("点确定继续探寻", 88, 102+(lineHeight>>1), Graphics.BASELINE | Graphics.HCENTER);
				g.drawString("前世之谜!", 88, 102+(lineHeight>>1)+lineHeight, Graphics.BASELINE | Graphics.HCENTER);
				drawSoftKey(g, LEFT_KEY, null);
			}
			break;
			}
		case MODE_TUTORIAL:
			g.setGrayScale(255);
			g.drawString("游戏介绍", 88, 15, Graphics.BASELINE | Graphics.HCENTER);
			// Shows up to seven lines, starting at the current page.
			for(int i=tutorialPage*7, rows=0;rows<7&&i<tutorialLines.length;i++, rows++) {
				g.drawString(tutorialLines[i], 10, 20+(i-tutorialPage*7)*lineHeight, 0);
			}
			g.setColor(16771590);
			drawSoftKeys(g, "进入游戏", "第"+(tutorialPage+1)+"页/共"+tutorialPageCount + "页");
			break;
		}
	}
	
	/**
	 * River screen phase: 0 playing, 1 end message, 2 eating animation after a loss, 3 tutorial.
	 */
	int riverMode = 0;
	
	int riverY = 40;
	/**
	 * Boat's left edge: 84 at the starting right bank and 48 at the left bank. boatDir 1 draws the
	 * boat mirrored and moves it right.
	 */
	public int boatX;
	public int boatY = 117;
	public int boatDir = 0;
	/**
	 * Occupants of each bank and of the two boat seats; null marks an empty place.
	 */
	Actor[] leftBank;
	Actor[] boatSlots;
	Actor[] rightBank;
	/**
	 * Temporary flat list used only inside rebuildOrder.
	 */
	Actor[] orderedChars;
	int selectedSlot;
	Actor selectedChar;
	/**
	 * The boat may leave only when every actor on either bank is in state 0 and no passenger is in
	 * state 3, the state this class sets when getting off starts.
	 */
	private boolean canBoatLeave() {
		for(int i=0;i<leftBank.length;i++) {
			if(leftBank[i] != null && leftBank[i].state != 0) {
				return false;
			}
		}
		for(int i=0;i<rightBank.length;i++) {
			if(rightBank[i] != null && rightBank[i].state != 0) {
				return false;
			}
		}
		for(int i=0;i<boatSlots.length;i++) {
			if(boatSlots[i] != null && boatSlots[i].state==3) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Drops the river actors and images so the garbage collector can reclaim them; startRiver
	 * reloads any image that is null.
	 */
	private void freeRiver() {
		leftBank = null;
		boatSlots = null;
		rightBank = null;
		this.selectedChar = null;
		this.riverBackImage = null;
		this.boatImage = null;
		mainImage = null;
		ghostImage = null;
		System.gc();
	}
	
	/**
	 * Counts people (variant 0) and ghosts on one bank, adding the boat passengers when onBoat is
	 * set, and starts the loss sequence if ghosts outnumber at least one person. E.g. one person
	 * with two ghosts loses, while three ghosts alone are safe.
	 */
	private void checkBankLoss(Actor[] currentBank, boolean onBoat) {
		int people = 0;
		int ghosts = 0;
		if(currentBank != null) {
			for(int i=0;i<currentBank.length;i++) {
				if(currentBank[i] != null) {
					if(currentBank[i].variant == 0) {
						people++;
					} else {
						ghosts++;
					}
				}
			}
		}
		// On departure only the bank being left behind is judged.
		if(!onBoat) {	
			if(ghosts>people&&people>0) {
				loseRiver();
				return;
			}
		} else {
			// the boat's passengers count towards the bank it has just reached
			for(int i=0;i<boatSlots.length; i++) {
				if(boatSlots[i] != null) {
					if(boatSlots[i].variant == 0) {
						people++;
					} else {
						ghosts++;
					}
				}
			}
			if(ghosts>people&&people>0) {
				loseRiver();
			}
		}
	}
	
	/**
	 * On each bank and in the boat, lets a ghost eat the person that shares its place, then moves
	 * to the eating phase.
	 */
	private void loseRiver() {
		eatingCount=0;
		resolveBank(leftBank);
		resolveBank(rightBank);
		resolveBank(boatSlots);
		riverMode=2;
	}
	
	/**
	 * In the two-seat boat, a ghost eats the person in the other seat. On a bank, a ghost at index
	 * i removes the actor stored at index lane-3 of the same array, if there is one, and starts
	 * its own eat animation.
	 */
	private static void resolveBank(Actor[] currentBank) {
		if(currentBank.length == 2) {
			if(currentBank[0] != null && currentBank[0].variant==1 && currentBank[1] != null && currentBank[1].variant==0) {
				currentBank[0].beginEat();
				currentBank[1] = null;
			} else if(currentBank[1] != null && currentBank[1].variant==1 && currentBank[0] != null && currentBank[0].variant==0) {
				currentBank[1].beginEat();
				currentBank[0] = null;
			}
		} else {
			for(int i=0;i<currentBank.length;i++) {
				if(currentBank[i] != null && currentBank[i].variant==1 && currentBank[currentBank[i].lane-3]!=null) {
					currentBank[i].beginEat();
					currentBank[currentBank[i].lane-3] = null;
				}
			}
		}
	}
	
	/**
	 * Turns both passengers to face the boat's travel direction.
	 */
	private void setPassengerDir(int v) {
		if(boatSlots[0] != null) {
			boatSlots[0].direction = v;
		}
		if(boatSlots[1]!=null) {
			boatSlots[1].direction = v;
		}
	}
	
	private static int countOccupied(Actor[] cs) {
		int count=0;
		for(int i=0;i<cs.length;i++) {
			if(cs[i]!=null) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Returns seat 0 if it is empty, else seat 1 if it is empty, else -1 for a full boat.
	 */
	private int findFreeSlot() {
		int sideIndex=-1;
		if(boatSlots[0]==null) {
			sideIndex=0;
		} else if(boatSlots[1]==null) {
			sideIndex=1;
		}
		return sideIndex;
	}
	
	/**
	 * Walks the left bank, the boat and the right bank in that order, so selectedSlot counts
	 * across all actors wherever they are. It clears every highlight and highlights the actor at
	 * selectedSlot. E.g. two actors on the left and one in the boat make slot 3 the first
	 * right-bank actor.
	 */
	private void rebuildOrder() {
		orderedChars=new Actor[6];
		int index=0;
		for(int i=0;i<leftBank.length;i++) {
			if(leftBank[i] != null) {
				orderedChars[index++]=leftBank[i];
				leftBank[i].highlighted=false;
			}
		}
		for(int i=0;i<boatSlots.length; i++) {
			if(boatSlots[i] != null) {
				orderedChars[index++]=boatSlots[i];
				boatSlots[i].highlighted=false;
			}
		}
		for(int i=0;i<rightBank.length; i++) {
			if(rightBank[i] != null) {
				orderedChars[index++]=rightBank[i];
				rightBank[i].highlighted=false;
			}
		}
		selectedChar=orderedChars[selectedSlot];
		selectedChar.highlighted=true;
		orderedChars=null;
	}
	
	/**
	 * True while text is still being revealed character by character; input is handled only once
	 * it is false.
	 */
	boolean typing;
	String text;
	/**
	 * Line buffers filled during typing; layoutText sizes the array from the text width.
	 */
	StringBuffer[] textLines;
	int textPos;
	int lineIndex;
	/**
	 * First buffer line shown; lastLine records the line that typing ended on.
	 */
	int topLine;
	int lastLine;
	/**
	 * Wrap width in pixels; a line is closed once its text reaches this width.
	 */
	int textWidth = 140;
	int lineCount;
	/**
	 * Initial capacity of each line buffer, not a limit.
	 */
	int lineCapacity = 12;
	/**
	 * Rows visible in the dialog box.
	 */
	int linesPerBox = 2;
	/**
	 * Number of options for the current question; 1 marks a question with no numbered choice.
	 */
	int choiceCount;
	int chapter;
	int choiceIndex;
	String[] choices;
	/**
	 * Option labels for each chapter-1 question, indexed by stage % 100. An entry holding only ""
	 * has one option and so takes no digit choice.
	 */
	private String[][] choicesChapter1 = new String[][] {
			{"石门","木门",},
			{"去下一站","去阿里巴巴",},
			{"进山洞","回头去下一站",},
			{"冷峻的猎人","逃犯","善良的山里人",},
			{"古香古色大桌","古典小桌","现代式大桌","现代式小桌",},
			{"酒","水","牛奶",},
			{"一点不碎","摔得粉碎","摔破但可以修补",},
			{""},
			{"只是离开","将另两杯饮料砸了","一把火烧了茅屋",},
			{"翻过山去","绕道过去",},
			{"五小时","十小时","十五小时"},
			{"不管,继续赶路","送到家就离开","照料对方至康复"},
			{"扔了","带着上路"},
			{"较矮","不高不矮","很高"},
			{"1","2","3","4","5","6","7","8","9"},
			{"去目的地方向","去有水的方向"},
			{"躲着他走","站在一边","与他搭话"},
			{""},
			{"普通布衣","零星嵌着玉片","纯金丝制成"},
			{""}
	
	};
	/**
	 * Option labels for chapter 2, in the same layout.
	 */
	private String[][] choicesChapter2 = new String[][] {
			{"青年","中年","老年"},
			{"由他引路上船","自己先上船"},
			{"危险但三天能到","安全但一月能到"},
			{"三天","一年","永远",},
			{""},
			{"不喝","一口气喝光","只喝预知一年","留待需要再用"},
			{"不进寺庙","观察一会","进寺庙"},
			{"没窗户","窗户小而少","窗户大而多"},
			{"1","2","3","4","5","6","7","8","9",},
			{"广陵散", "后宫野史", "易筋经", },
			{"拒绝对方", "接受对方留下"},
			{""},
			{"大道","小路"},
			{"草鞋","绣花布鞋","金鞋"},
			{"扔了","包好带着"},
			{""},
	};
	/**
	 * Chapter that dataStream was opened for; loadGame reopens the stream when the chapter
	 * differs.
	 */
	int lastChapter=1;
	
	/**
	 * Builds the ending text from the saved answers. The door choice picks a field of the first
	 * record in r1.dat. Then one record per question of the matching chapter supplies the field
	 * for each recorded answer. Door 2 switches to r2.dat and chapter 2's answers; otherwise
	 * chapter 1 is read from question 1, because question 0 is the door. Finally it saves stage
	 * 300 and shows screen 16.
	 */
	private void loadEnding() {
		int part=0;
	    plainText=true;
		this.backImage = loadImage("/bakall");
		StringBuffer sb = new StringBuffer();
		DataInputStream rd=new DataInputStream(getClass().getResourceAsStream("/r1.dat"));
		int door = Math.abs(answerFlags[0][0]);
		String doorTexts=null;
		try {
			doorTexts = rd.readUTF();
		} catch (IOException e) {
			// ignore
		}
		// A trailing separator is added so fieldAt can find the end of the last field; door 1
		// takes field 0.
		sb.append(fieldAt(doorTexts+"|", door-1));
		if(door==2) {
			try {
				rd.close();
			} catch (IOException e) {
				// ignore
			}
			rd=new DataInputStream(getClass().getResourceAsStream("/r2.dat"));
			part=1;
		}
		for(int i=part==0?1:0;i<answerFlags[part].length; i++) {
			try {
				String record=rd.readUTF();
				int ans=Math.abs(answerFlags[part][i]);
				System.out.println(i+":"+ans);
				if(ans!=0) {
					// Unanswered questions still consume their record, so later records stay
					// aligned with their question index.
					sb.append(fieldAt(record+"|", ans-1));
				}
			} catch (IOException e) {
			}
		}
		// Each '*' forces a line break when updateSearch types the text, so this pair leaves one
		// blank line.
		sb.append("*");
		sb.append("*");
		sb.append("异度空间的入口处有两扇门，分别通往不同的境地，你选择了");
		sb.append(door == 1?"石门":"木门");
		sb.append("，别忘了让与你最亲密的异性从");
		sb.append(door == 2?"石门":"木门");
		sb.append("通过，看看对方前世是什么人，与你是否合拍哦!");
		this.text = sb.toString().replace('|', ' ');
		// The padded layout reserves two extra lines for the '*' breaks.
		layoutText(true);
		stage=300;
		GameMIDlet.instance.saveManager.saveGame();
		setScreen(16);
		try {
			rd.close();
		} catch (IOException e) {
			// ignore
		}
	}
	
	/**
	 * Shows the send result. Success text depends on whether pendingCode is a question code (below
	 * 300) or a puzzle code; a failure offers only the right soft key.
	 */
	private void paintDialogSend(Graphics g) {
		g.setGrayScale(255);
		switch(subState) {
		case 0:
			break;
		case 1:
			g.drawString("正在发送", 88, 102, Graphics.BASELINE | Graphics.HCENTER);
			break;
		case 2:
			if(success) {
				if(pendingCode < 300) {
					g.drawString("查询请求成功!", 88, 102-(lineHeight>>1), Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("按确定即可看到寓意", 88, 102+(lineHeight>>1), Graphics.BASELINE | Graphics.HCENTER);
				} else {
					g.drawString("过关成功!", 88, 102-(lineHeight>>1), Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("点确定即可继续探寻", 88, 102+(lineHeight>>1), Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("前世之谜!", 88, 102+(lineHeight>>1)+lineHeight, Graphics.BASELINE | Graphics.HCENTER);
				}
				drawSoftKey(g, LEFT_KEY, null);
			} else {
				g.drawString("发送失败!", 88, 102, Graphics.BASELINE | Graphics.HCENTER);
				drawSoftKey(g, RIGHT_KEY, null);
			}
			break;
		}
	}
	
	/**
	 * Opens the meaning of one question's answer, given its stage code. A locked answer (negative
	 * flag) starts a background load for that code and shows the send screen. An unlocked answer
	 * is shown straight away, and an unanswered one does nothing.
	 */
	private void onCellSelected(int stage) {
		int chapter=stage/100;
		int choiceIndex=stage%100;
		
		byte v=0;
		if((v = answerFlags[chapter-1][choiceIndex]) < 0) {
			this.pendingCode = stage;
            this.subState = 0;
            this.pendingLoad = false;
            this.subState = 0;
            final StoryGameCanvas sgc = this;
            new Thread() {
                // Runs off the UI thread; subState becomes 2 only after success is set, and
                // updateSend waits for that.
                public final synchronized void run() {
                    sgc.success = false;
                    boolean res;
                    if ((res = GameMIDlet.instance.gameData.load(sgc.pendingCode, !GameScreen.debug))) {
                    	sgc.success = true;
                        // pendingLoad was cleared above, so restoreCell unlocks and saves this
                        // answer.
                        sgc.restoreCell();
                    } else {
                    	sgc.success = false;
                    }
                    sgc.subState = 2;
                }
            }.start();
			setScreen(15);
		} else {
			if(v>0) {
        		showStory(chapter, choiceIndex, v);
			}
		}
	}

	/**
	 * Reads the chapter's meaning file, skips choiceIndex records, and wraps the wanted record in
	 * separators. It then shows field selected-1 on the answer screen, seven lines per page. If
	 * reading fails, the screen stays as it is.
	 */
	private void showStory(int chapter, int choiceIndex, int selected) {
		InputStream resourceAsStream = getClass().getResourceAsStream("/a" + chapter + ".dat");
		DataInputStream dis = new DataInputStream(resourceAsStream);
		StringBuffer buf = new StringBuffer("|");
		int index=0;
		String text=null;
		try {
			while(index++<choiceIndex) {
				dis.readUTF();
			}
			buf.append(dis.readUTF());
			buf.append("|");
			text=buf.toString();
			dis.close();
		} catch (IOException e) {
			// ignore
		}
		if(text!=null) {
			String prefix = null;
			// These two questions offer options 1 to 9, and their meaning gets an introductory
			// paragraph.
			if(chapter == 2 && choiceIndex== 8 || chapter ==1 && choiceIndex==14) {
				prefix="出生年月日相加的最终数字预示你前世的职业和身份，这是个大秘密哦，等你走到本游戏的最终，就能知道所有答案；在这里先透漏一点；";
			}
	        this.answerLines = this.wrapText(new StringBuffer().append(prefix == null ? "" : prefix).append(fieldAt(text, selected-1).replace('|', ' ')).toString(), 160);
	        this.answerPageCount = this.answerLines.length % 7 == 0 ? this.answerLines.length / 7 : this.answerLines.length / 7 + 1;
	        this.answerPage = 0;
	        setScreen(12);
		}
	}
	
	// Returns the '|'-separated field with the given index, starting at its leading separator.
	private static String fieldAt(String text, int i) {
		System.out.println(i+":"+text);
		// Each pass moves idx to the next separator; e.g. for "|a|b|" and i=1, idx becomes 2 and
		// the result is "|b". The text must begin and end with '|' for field 0 and the last field
		// to be found.
		int index=0;
		int idx=0;
		while(index++<i) {
			idx=text.indexOf("|",idx+1);
		}
		return text.substring(idx, text.indexOf("|", idx+1));
	}
	
	/**
	 * Page of answerLines currently shown.
	 */
	private int answerPage;
	private void paintAnswers(Graphics g) {
		g.setGrayScale(255);
		g.drawString("答案寓意", 88, 15, Graphics.BASELINE | Graphics.HCENTER);
		
        for(int i=answerPage*7,rows=0;rows<7&&i<answerLines.length;i++, rows++) {
        	g.drawString(answerLines[i], 8, topY+(i-answerPage*7)*lineHeight, 0);
        }
        drawSoftKey(g, RIGHT_KEY, (answerPage+1)+"/"+answerPageCount);
	}
	
	/**
	 * Up and down page through the meaning; fire returns to resumeScene and releases the lines.
	 */
	private void updateAnswers() {
		if(answerLines!=null) {
			if(isKeyPressed(KeyMask_DOWN)) {
		        if(answerPage < answerPageCount-1) {
		        	answerPage++;
		        }
			} else if(isKeyPressed(KeyMask_UP)) {
		        if(answerPage > 0) {
		        	answerPage--;
		        }
			} else if(isKeyPressed(KeyMask_FIRE)) {
			    setScreen(resumeScene);
			    answerLines=null;
				System.gc();
			}
		}
	}
	
	/**
	 * Lists the chosen answers seven at a time: the selected row in blue, unlocked ones in grey,
	 * locked ones in white with a query prefix. The first three characters of each entry are its
	 * stage code, which maps back to answerFlags[code/100-1][code%100].
	 */
	private void paintAnswerList(Graphics g) {
		g.setGrayScale(255);
		g.drawString("已选答案如下", 88, 15, Graphics.BASELINE | Graphics.HCENTER);
		if(selectedAnswers==null) {
			g.drawString("您还未选择答案", 88, 102, Graphics.BASELINE | Graphics.HCENTER);
		} else {
			for(int i=listStart, rows=0;rows<7&&selectedAnswers!=null&&i<selectedAnswers.length;i++, rows++) {
				if(selectedIndex==i) {
					g.setColor(0, 0, 255);
					g.drawString(selectedAnswers[i].substring(3), 5, topY+(i-listStart)*lineHeight, 0);
				} else {
					int code=Integer.parseInt(selectedAnswers[i].substring(0, 3));
					int row=code/100-1;
					int col=code%100;
					if(answerFlags[row][col]>0) {
						// already unlocked
						g.setGrayScale(127);
						g.drawString(selectedAnswers[i].substring(3), 5, topY+(i-listStart)*lineHeight, 0);
					} else {
						g.setColor(255, 255, 255);
						g.drawString("查询"+selectedAnswers[i].substring(3), 5, topY+(i-listStart)*lineHeight, 0);
					}
				}
			}
			g.setGrayScale(255);
			g.drawString("翻页2上8下", 88, 204, Graphics.BOTTOM | Graphics.HCENTER);
		}
		drawButtonPair(g, LEFT_KEY, RIGHT_KEY);
	}
	
	/**
	 * Moves the selection or closes the list back to prevScene. It can also open the selected
	 * entry through onCellSelected with resumeScene 11, so the answer view returns to this list.
	 */
	private void updateAnswerList() {
		if((isKeyPressed(KeyMask_UP) || isKeyPressed(8)) && selectedAnswers!=null) {
			if(selectedIndex>0) {
				selectedIndex--;
			}
		} else if((isKeyPressed(KeyMask_DOWN) || isKeyPressed(512)) && selectedAnswers!=null) {
			if(selectedIndex<selectedAnswers.length-1) {
				selectedIndex++;
			}
		} else if(isKeyPressed(KeyMask_SOFT_LEFT) || (selectedAnswers==null && isKeyPressed(KeyMask_FIRE))) {
			setScreen(prevScene);
			selectedAnswers=null;
			System.gc();
		} else if((isKeyPressed(KeyMask_FIRE) || isKeyPressed(KeyMask_OK)) && selectedAnswers!=null) {
			resumeScene=11;
			onCellSelected(Integer.parseInt(selectedAnswers[selectedIndex].substring(0, 3)));
		}
		// Keeps the page start on a multiple of seven, e.g. selection 9 shows entries 7 to 13.
		if(selectedAnswers!=null && selectedAnswers.length>7) {
			listStart=selectedIndex/7*7;
		}
	}
	
	/**
	 * Draws the scene picture with the dialog frame right under it, then linesPerBox text rows
	 * from topLine; stage 108 also overlays extraImage at the centre.
	 */
	private void paintDialog(Graphics g) {
		if(sceneImage!=null) {
			g.drawImage(sceneImage, 0, 0, 0);
			g.drawImage(dialogImage, 0, sceneImage.getHeight(), 0);
		}
		g.setGrayScale(255);
		for(int i=topLine, rows=0;rows<linesPerBox&&i<textLines.length;i++, rows++) {
			if(textLines[i]!=null && textLines[i].length()>0) {
				g.drawString(textLines[i].toString(), 15, 140+(i-topLine)*lineHeight, 0);
			}
		}
		if(stage==108) {
			g.drawImage(extraImage, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
		}
		if(!typing) {
			drawSoftKey(g, (byte)2, null);
		}
	}
	
	/**
	 * While typing, appends one character every second tick and moves to a new line once the
	 * current one is textWidth wide. After typing, keys scroll, open the menu or open the answer
	 * list. On screen 3 a key records a digit choice or starts a minigame; on screen 10 the mask-2
	 * key advances the story and OK or 5 opens the answer's meaning.
	 */
	private void updateDialog() {
		if(typing) {
			if(counter++>0) {
				counter=0;
				if(textPos < text.length()) {
                    this.textLines[this.lineIndex].append(text.charAt(textPos++));
				} else {
					typing = false;
					this.lastLine = this.lineIndex;
					// Scrolls so the last two typed lines fill the box.
					if(lastLine > 1) {
						topLine = lastLine - 1;
					}
				}
                // Checked after each append, so a line may end slightly wider than textWidth.
                if (font.stringWidth(this.textLines[this.lineIndex].toString()) >= textWidth) {
                    this.lineIndex++;
                    if (this.lineIndex > linesPerBox-1) {
                        this.topLine++;
                    }
                }
			}
		} else {
			if(isKeyPressed(KeyMask_UP)) {
				if(topLine > 0) {
					topLine--;
				}
			} else if(isKeyPressed(KeyMask_DOWN)) {
				if(topLine < lineCount - linesPerBox) {
					topLine++;
				}
			} else if(isKeyPressed(KeyMask_SOFT_LEFT)) {
				lastScreen = screen;
				enterMenu(true);
			} else if(isKeyPressed(KeyMask_FIRE)) {
				buildAnswerList();
			} else {
				switch(screen) {
				case 3:
					if (choiceCount > 1) {
						byte num=getPressedDigit();
						if(num>0 && num <= choiceCount) {
							// Stored negative: the choice is made but its meaning is still locked.
							answerFlags[chapter - 1][choiceIndex] = (byte)-num;
							text = new StringBuffer().append("你选择了").
									append(choices[num - 1]).
									append("，按5键或方向中键立刻查看你的选择意味着什么").
									append(",按0键继续行程").toString();
							layoutText(false);
							// Screen 10 reuses the dialog painter for the confirmation prompt.
							setScreen(10);
						}
					} else if((stage == 107||stage==117||stage==204||stage==211)&&
							isKeyPressed(2)) {
						// Stages 117 and 211 lead to puzzle level 2, and stages 107 and 204 to
						// level 1. The dialog stream, scene and lines are then dropped, so
						// loadGame later reopens the chapter file and skips to the stage.
						if(stage==117||stage==211) {
							startGame(2);
						} else {
							startGame(1);
						}
	                    if (music != null) {
	                        music.stop();
                        }
						dataStream = null;
						sceneImage = null;
						textLines = null;
						System.gc();
					} else if((stage == 119||stage==215) && isKeyPressed(2)) {
                        if (music != null) {
                            music.stop();
                        }
						// Stages 119 and 215 open the river puzzle, with the same release of
						// dialog resources.
						startRiver();
						dataStream = null;
						sceneImage = null;
						textLines = null;
						System.gc();
					}
					break;
				case 10:
					if (isKeyPressed(2)) {
						// Choosing the second door at stage 100 jumps to chapter 2. Answer 1 at
						// stage 101 skips stage 102, so that stage's record is read and discarded
						// to keep dataStream aligned.
						if(stage==100&&Math.abs(answerFlags[chapter - 1][choiceIndex]) == 2) {
							stage=200;
						} else if(stage==101&&Math.abs(answerFlags[chapter - 1][choiceIndex])==1) {
							stage=103;
							try {
								dataStream.readUTF();
							} catch (IOException  e) {
								// ignore
							}
						} else {
							stage++;
						}
						// The new stage is saved before the next question is loaded.
						GameMIDlet.instance.saveManager.saveGame();
						startLoading();
                    } else if (isKeyPressed(KeyMask_OK) || isKeyPressed(KeyMask_NUM5)) {
                        // Makes the answer view return to this prompt afterwards.
                        resumeScene = 10;
                        onCellSelected(stage);
                    }
					break;
				}
			}
		}
	}
	
	/**
	 * Waits for subState 2, then acts on fire or OK according to pendingCode. A question code
	 * unlocks the answer and shows its meaning, 300 or 301 advances past the puzzle and frees its
	 * resources, and 302 builds the ending. On failure it returns to resumeScene and restarts
	 * music if that screen is the path puzzle.
	 */
	private void updateSend() {
		switch(subState) {
		case 0:
			break;
		case 1:
			break;
		case 2:
            if(isKeyPressed(KeyMask_FIRE) || isKeyPressed(KeyMask_OK)) {
                if(success) {
                	if(pendingCode < 300) {
                        int chapter=pendingCode/100;
                        int choiceIndex=pendingCode%100;
                        byte v = answerFlags[chapter - 1][choiceIndex];
                        // Math.abs leaves the flag unchanged if restoreCell has already unlocked
                        // it.
                        answerFlags[chapter - 1][choiceIndex]=(byte) Math.abs(v);
                        showStory(chapter, choiceIndex, Math.abs(v));
                    } else {
                    	if(pendingCode==300||pendingCode == 301) {
                    		stage++;
							startLoading();
							board = null;
							items = null;
							holeImage = null;
							cellImage = null;
							personImage = null;
							appleImage = null;
							grapeImage = null;
							flowerImage = null;
							itemImages = null;
							skeletonImage = null;
							System.gc();
                        } else if(pendingCode == 302) {
							loadEnding();
                        }
                    }
                } else {
                    setScreen(resumeScene);
                    if(resumeScene == 13) {
                    	if(music != null) {
                    		music.play();
                    	}
                    }
                }
            }
		}
	}
	
	/**
	 * Collects every answered question into labels made of code, number, ":'", option text, "'"
	 * and a suffix, with the door choice first and then the current chapter's answers. It
	 * preselects the entry whose code equals stage and opens screen 11. E.g. the door entry starts
	 * with "1001:'", whose first three characters "100" are its code.
	 */
	private void buildAnswerList() {
		prevScene = screen;
		listStart = 0;
		selectedIndex = 0;
		Vector vector=new Vector();
		StringBuffer sb=new StringBuffer();
		// The door entry is numbered 1, so later entries count from 2.
		int count=1;
		
		sb.append(100);
		count++;
		sb.append(1);
		sb.append(":'");
		int first;
		if((first = Math.abs(answerFlags[0][0])) != 0) {
			sb.append(choicesChapter1[0][first - 1]);
			sb.append("'寓意");
			vector.addElement(sb.toString());
			sb.delete(0, sb.length());
		}
		
		// Chapter 1 starts at question 1 because question 0, the door, is already listed.
		for(int i=(chapter==1?1:0);i<answerFlags[chapter-1].length; i++) {
			int ans;
			if((ans = Math.abs(answerFlags[chapter-1][i]))!=0) {
				sb.append( 100*chapter +i);
				sb.append(count++).append(":'");
				sb.append((chapter==1?choicesChapter1:choicesChapter2)[i][ans-1]);
				sb.append("'寓意");
				vector.addElement(sb.toString());
				sb.delete(0, sb.length());
			}
		}
		if(vector.size()>0) {
			selectedAnswers=new String[vector.size()];
			vector.copyInto(selectedAnswers);
			for(int i=0;i<selectedAnswers.length; i++) {
				int code=Integer.parseInt(selectedAnswers[i].substring(0,3));
				if(code == stage) {
					selectedIndex=i;
					break;
				}
			}
		}
		this.setScreen(11);
		System.gc();
	}
	
	/**
	 * Draws the ending over the background, clipped below the title, with lines indented by
	 * (176-140)>>1 = 18 pixels so they are centred.
	 */
	private void paintSearchResult(Graphics g) {
        g.drawImage(this.backImage, 0, 0, 0);
        drawOutlinedText(g, "寓意", 88, 15, Graphics.BASELINE | Graphics.HCENTER, 16771590, 255);
        g.setClip(0, 25, 176, this.backImage.getHeight() - 25);
        g.setColor(0xffffff);
        int i=topLine;
        int rows=0;
        while(rows<linesPerPage && i<textLines.length) {
            if(this.textLines[i]!=null && this.textLines[i].length()>0){
                g.drawString(this.textLines[i].toString(), (176-this.textWidth)>>1, 25+(i-topLine)*lineHeight, 0);
            }
            i++;
            rows++;
        }
        if(!this.typing) {
            this.drawSoftKeys(g, "重新探寻", "返回");
        }
    }
	
	/**
	 * Types the ending like updateDialog, but treats '*' as a line break and keeps up to
	 * linesPerPage rows in view. After typing, fire, OK or the mask-2 key restarts the story from
	 * scratch, and the left soft key returns to the menu.
	 */
	private void updateSearch() {
        if(this.typing) {
            if(this.counter++>0) {
                this.counter=0;
                char c = 0;
                if(this.textPos < this.text.length()) {
                    c=this.text.charAt(this.textPos++);
                    // '*' forces a line break
                    if(c != '*') {
                        this.textLines[this.lineIndex].append(c);
                    }
                } else {
                    this.typing=false;
                    this.lastLine=this.lineIndex;
                    if(lastLine>linesPerPage-1) {
                        this.topLine=this.lastLine-(linesPerPage-1);
                    }
                }
                if(c=='*' || font.stringWidth(this.textLines[this.lineIndex].toString())>=this.textWidth) {
                    lineIndex++;
                    if(lineIndex>linesPerPage-1) {
                        this.topLine++;
                    }
                }
            }
        } else {
            if(this.isKeyPressed(KeyMask_UP)) {
                if(this.topLine > 0) {
                    --this.topLine;
                }
            } else if(this.isKeyPressed(KeyMask_DOWN)) {
                if(this.topLine < this.lineCount - linesPerPage) {
                    this.topLine++;
                }
            } else if(this.isKeyPressed(KeyMask_FIRE) || this.isKeyPressed(KeyMask_OK) || isKeyPressed(2)) {
                // resetStory clears answers and attempts, so the new play-through begins at stage
                // 100.
                resetStory();
				text = null;
				textLines = null;
				backImage = null;
				startLoading();
            } else if(this.isKeyPressed(KeyMask_SOFT_LEFT)) {
                selectedItem=0;
                enterMenu(false);
				text = null;
				textLines = null;
				backImage = null;
				System.gc();
            }
        }
    }
	
	/**
	 * The player sheet holds 17x24 frames, three animation columns per direction row. The clip
	 * exposes one frame, and the image is offset so frame animFrame%3 of row moveDir lands inside
	 * it.
	 */
	private void paintCursor(Graphics g) {
		g.setClip(playerX-8, playerY-24, 17, 24);
		g.drawImage(personImage, playerX-8-(animFrame%3)*17, playerY-24-(moveDir*24), 0);
	}
	
	/**
	 * Sets pendingCode for this level so the star key can request a skip in any mode, then handles
	 * the end message, walking, item selection or the tutorial.
	 */
	private void updateGame() {
		// Level 1 uses code 300 and level 2 uses 301.
		this.pendingCode=300+(this.level==1?0:1);
		switch(mode) {
		case MODE_MESSAGE:
			if(music != null) {
				music.stop();
			}
			startUpload();
			if(gameOver) {
				if(isKeyPressed(KeyMask_OK) || isKeyPressed(KeyMask_FIRE)|| isKeyPressed(KeyMask_NUM5)) {
					// Retries while attempts remain; otherwise it requests the level skip in the
					// background.
					if(retries[level-1]>0) {
						startGame(level);
						return;
					}
					// Keeps restoreCell from touching answerFlags for a puzzle code.
					pendingLoad=true;
					this.resumeScene=screen;
					new Thread() {
						public final synchronized void run() {
							success = false;
							boolean res;
							if ((res = GameMIDlet.instance.gameData.load(pendingCode, !GameScreen.debug))) {
								success = true;
								restoreCell();
							} else {
								success = false;
							}
							subState = 2;
						}
					}.start();
					subState=0;
					setScreen(15);
				} else if(isKeyPressed(KeyMask_SOFT_LEFT)) {
					lastScreen=13;
					enterMenu(true);
				}
			} else if(isKeyPressed(KeyMask_OK) || isKeyPressed(KeyMask_FIRE)|| isKeyPressed(KeyMask_NUM5)) {
				// Win: moves to the next story stage and frees the puzzle.
				stage++;
				startLoading();
				freePlatform();
				System.gc();
			}
			break;
		case MODE_PLAYING:
			this.startUpload();
			if(moving) {
				// One step every fourth tick, since counter runs from 0 to 3.
				if(counter++>2) {
					counter=0;
					animFrame++;
					if(routeStep<this.routes[this.routeIndex].length) {
						this.moveDir=this.routes[this.routeIndex][routeStep++];
						if(this.moveDir == 0) {
							this.playerY-=8;
						} else if(moveDir==1) {
							this.playerY+=8;
						} else if(moveDir==2) {
							playerX-=8;
						} else if(moveDir==3) {
							playerX+=8;
						}
						// every second step the player lands on a new cell
						if(routeStep%2==0) {
							// Cell under the player, e.g. playerX 96 on level 1 gives (96-40)>>4 =
							// 3.
							int x = (playerX - this.boardX) >> 4;
							int y = (playerY - this.boardY) >> 4;
							byte v;
							try {
								v = board[y][x];
							} catch (Exception e) {
								v=-1;
							}
							if(v<0) {
								gameOver = true;
								mode=MODE_MESSAGE;
								retries[level-1]--;
								GameMIDlet.instance.saveManager.saveGame();
								// This break leaves the switch and ends the tick.
								break;
							}
							// Reaching the flower wins only if no positive cell, that is no fruit,
							// is left; the flower's cell is cleared first so it is not counted.
							if(v==3) {
								board[y][x]=0;
								int left=0;
								for(int j=0;j<board.length;j++) {
									for(int k=0;k<board[0].length;k++) {
										if(board[j][k] > 0) {
											left++;
										}
									}
								}
								if(left!=0) {
									gameOver = true;
									mode=MODE_MESSAGE;
									retries[level-1]--;
									GameMIDlet.instance.saveManager.saveGame();
									break;
								}
								gameOver = false;
								mode=MODE_MESSAGE;
							} else {
								board[y][x]=0;
							}
						}
						break;
					} else {
						// Route finished without reaching an end, so walking stops until the next
						// item is chosen.
						routeStep=0;
						moving=false;
						break;
					}
				}
				break;
			}
			// The cursor moves in the three-column item grid and is clamped to the item range
			// below.
			if(isKeyPressed(KeyMask_UP)) {
				cursorIndex-=3;
			} else if(isKeyPressed(KeyMask_DOWN)) {
				cursorIndex+=3;
			} else if(isKeyPressed(KeyMask_LEFT)) {
				cursorIndex--;
			} else if(isKeyPressed(KeyMask_RIGHT)) {
				cursorIndex++;
			} else if((isKeyPressed(KeyMask_OK) || isKeyPressed(KeyMask_NUM5)) && items[cursorIndex]>0) {
				// The chosen item starts its route and is negated so it cannot be used again.
				this.routeIndex=items[cursorIndex]-1;
				this.moving=true;
				this.routeStep=0;
				items[cursorIndex]=(byte)-items[cursorIndex];
			}
			if(cursorIndex<0) {
				cursorIndex=0;
			} else if(cursorIndex>items.length-1) {
				cursorIndex=items.length-1;
			}
			break;
		case MODE_TUTORIAL:
			// Tutorial pages scroll with up and down; fire, OK or 5 starts play and music.
			if(tutorialLines != null) {
				if(isKeyPressed(KeyMask_FIRE) || isKeyPressed(KeyMask_OK) || isKeyPressed(KeyMask_NUM5)) {
					mode=MODE_PLAYING;
					tutorialLines=null;
					if(music != null) {
						music.play();
					}
				} else if(isKeyPressed(KeyMask_DOWN)) {
					if(this.tutorialPage < this.tutorialPageCount - 1) {
						this.tutorialPage++;
					}
				} else if(isKeyPressed(KeyMask_UP)) {
					if(this.tutorialPage>0) {
						this.tutorialPage--;
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Releases the path-puzzle board and images; startGame reloads any that are null.
	 */
	private void freePlatform() {
		board = null;
		items = null;
		holeImage = null;
		cellImage = null;
		personImage = null;
		appleImage = null;
		grapeImage = null;
		flowerImage = null;
		itemImages = null;
		skeletonImage = null;
		System.gc();
	}
	
	/**
	 * On the star key, stops music, remembers the current screen, starts a background load for
	 * pendingCode with pendingLoad set, and shows the send screen. Callers set pendingCode first.
	 */
	private void startUpload() {
		if(isKeyPressed(KeyMask_STAR)) {
			if(music != null) {
				music.stop();
			}
			pendingLoad=true;
			resumeScene=screen;
			subState = 0;
			new Thread() {
				public final synchronized void run() {
					success = false;
					boolean res;
					if ((res = GameMIDlet.instance.gameData.load(pendingCode, !GameScreen.debug))) {
						success = true;
						restoreCell();
					} else {
						success = false;
					}
					subState = 2;
				}
			}.start();
			setScreen(15);
		}
	}
	
	/**
	 * Several stages share one picture; every other stage loads an image named after its stage
	 * number.
	 */
	private void loadSceneImage() {
		if(stage==103 || stage == 104) {
			sceneImage = loadImage("/103");
		} else if(stage==105||stage==106||stage==107) {
			sceneImage = loadImage("/105");
		} else if(stage==108||stage==204) {
			sceneImage = loadImage("/107");
		} else if(stage==109||stage==110||stage==111) {
			sceneImage = loadImage("/109");
		} else if(stage==113||stage==114) {
			sceneImage = loadImage("/113");
		} else if(stage==116||stage==117) {
			sceneImage = loadImage("/116");
		} else if(stage==207||stage==208) {
			sceneImage = loadImage("/207");
		} else if(stage==206||stage==212) {
			sceneImage = loadImage("/206");
		} else if(stage==214||stage==213) {
			sceneImage = loadImage("/213");
		} else if(stage==119||stage==215) {
			sceneImage = loadImage("/119");
		} else {
			sceneImage = loadImage("/"+stage);
		}
	}
	
	/**
	 * Starts over at stage 100 with no answers and full attempts; dataStream is dropped so the
	 * next load reopens chapter 1.
	 */
	public final void resetStory() {
		stage=100;
		dataStream=null;
		answerFlags=new byte[][] {new byte[20],new byte[20]};
		retries=new byte[] {3,3,3};
	}
	
	/**
	 * Loads the question for the current stage. It resolves chapter and index, picks the option
	 * labels and loads the scene, then reads the next record from the chapter file and starts
	 * typing it on screen 3. The file is reopened and skipped to index stage % 100 only when no
	 * stream is open or the chapter changed; otherwise the stream's position must already match
	 * the stage.
	 */
	public final void loadGame() throws Exception {
		// Stage 300 means the story is finished.
		if(stage==300) {
			loadEnding();
			return;
		}
		extraImage = null;
		sceneImage=null;
		if(dialogImage == null) {
			dialogImage = loadImage("/dia");
		}
		if(stage == 108) {
			extraImage = loadImage("/ext");
		}
		System.gc();
		chapter=stage/100;
		choiceIndex=stage%100;
		choices=chapter==1?choicesChapter1[choiceIndex]:choicesChapter2[choiceIndex];
		choiceCount=choices.length;
		loadSceneImage();
		if(dataStream==null || chapter!=lastChapter) {
			if(dataStream!=null) {
				dataStream.close();
			}
			dataStream=new DataInputStream(getClass().getResourceAsStream("/q"+chapter+".dat"));
			for(int i=0,j=stage%100;i<j;i++) {
				dataStream.readUTF();
			}
		}
		lastChapter=chapter;
		text=dataStream.readUTF();
		layoutText(false);
		scrollDone = false;
		if (music!=null) {
			music.play();
        }
		setScreen(3);
	}
	
	/**
	 * Seconds left in the river puzzle.
	 */
	int timeLeft=0;
	
	/**
	 * Sets up the river puzzle with all six actors and the boat on the right bank, loads its
	 * images once, and shows the tutorial on the first attempt. With no attempts left it flags the
	 * puzzle as lost.
	 */
	private void startRiver() {
		if(retries[2]>0) {
			Actor.loadImages();
			eatingCount = 3;
			selectedSlot=0;
			selectedChar=null;
			leftBank=new Actor[6];
			boatSlots=new Actor[2];
			rightBank=new Actor[6];
			for(int i=0;i<rightBank.length;i++) {
				rightBank[i]=new Actor(i);
			}
			selectedChar=rightBank[0];
			selectedChar.highlighted=true;
			tickCounter=0;
			if(riverBackImage == null) {
				riverBackImage=loadImage("/gameb");
			}
			if(boatImage == null) {
				boatImage = loadImage("/boat");
			}
			if(mainImage == null) {
				mainImage = loadImage("/main");
			}
			if(ghostImage == null) {
				ghostImage = loadImage("/ghost");
			}
			timeLeft=60;
			// Anchors the river picture to the bottom of the 204-pixel play area.
			this.riverY=204-riverBackImage.getHeight();
			boatX = 84;
			boatDir = 0;
			this.moving=false;
			if(retries[2]==3) {
				// first attempt: show the tutorial text
				tutorialLines = wrapText(
						"你需要将所有的鬼和人都渡过河去，你只有60秒的时间哦！注意，在河岸同一侧鬼的数量如果大于人，鬼就会把人吃了。||"+
					    "你有3次机会来解密这个怪题！如果失败，你将退出异度空间，重新打开前世之门，加油哦！|"+
						"你也可以选择花费一元按*键快速过关!", 160);
				tutorialPage=0;
				tutorialPageCount=tutorialLines.length%7==0?tutorialLines.length/7:tutorialLines.length/7+1;
				riverMode=3;
			} else {
				riverMode=0;
				if(music != null) {
					music.play();
				}
			}
		} else {
			riverMode=0;
			gameOver=true;
		}
		setScreen(14);
	}
	
	/**
	 * Draws the timer, hints, river, boat and actors while playing or during the eating animation.
	 * It draws the tutorial pages in mode 3 and the end message in mode 1.
	 */
	private void paintRiver(Graphics g) {
		g.setGrayScale(255);
		int centX = 88;
		if(riverMode==0||riverMode==2) {
			g.drawString("时间:"+timeLeft, centX, 20, Graphics.BASELINE | Graphics.HCENTER);
			g.drawString("箭头选人", 5, 25, 0);
			g.drawString("4键左移 6键右移", 5, 25+lineHeight, 0);
			g.drawString("5键确定选择,0键开船", 5, 25+(lineHeight<<1), 0);
			g.drawImage(riverBackImage, 0, riverY, 0);
			if(boatDir==1) {
				// Mirrored, the boat faces right.
				g.drawRegion(boatImage, 0, 0, boatImage.getWidth(), boatImage.getHeight(), Sprite.TRANS_MIRROR, boatX, boatY, 0);
			} else {
				g.drawImage(boatImage, boatX, boatY, 0);
			}
			for(int i=0;i<rightBank.length; i++) {
				if(rightBank[i] != null) {
					rightBank[i].paint(g);
				}
			}
			for(int i=0;i<leftBank.length; i++) {
				if(leftBank[i] != null) {
					leftBank[i].paint(g);
				}
			}
			for(int i=0;i<boatSlots.length; i++) {
				if(boatSlots[i] != null) {
					boatSlots[i].paint(g);
				}
			}
			g.setGrayScale(255);
        	// The clip is reset before the footer in case drawing the actors changed it.
        	g.setClip(0, 0, 176, 204);
			g.drawString("*键过关", 88, 204, Graphics.BOTTOM | Graphics.HCENTER);
		} else if(riverMode==3) {
			g.setGrayScale(255);
			g.drawString("游戏介绍", centX, 15, Graphics.BASELINE | Graphics.HCENTER);
			int s=tutorialPage*7;
			int i = 0;
			while(i < 7 && s <tutorialLines.length) {
				g.drawString(tutorialLines[s], 10, 20+(s-tutorialPage*7)*lineHeight, 0);
				i++;
				s++;
			}
			g.setColor(16771590);
			drawSoftKeys(g, "进入游戏", "第"+(tutorialPage+1)+"页/共"+tutorialPageCount + "页");
		} else if(riverMode==1){
			if(gameOver) {
				if(retries[2]>0) {
					g.drawString("游戏失败", centX, 102, Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("*键过关", centX, 204, Graphics.BOTTOM | Graphics.HCENTER);
					drawSoftKeys(g, "重玩", "返回");
				} else {
					g.drawString("您的3次机会已用完，", centX, 102-(lineHeight>>1)-lineHeight, Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("即将退回前世门外！", centX, 102-(lineHeight>>1), Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("只需一元即可过关继续探寻", centX, 102+(lineHeight>>1), Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("前世之谜。", centX, 102+(lineHeight>>1)+lineHeight, Graphics.BASELINE | Graphics.HCENTER);
					drawSoftKeys(g, "继续探寻", "");
				}
			} else {
				g.drawString("过关成功", centX, 102-(lineHeight>>1), Graphics.BASELINE | Graphics.HCENTER);
				g.drawString("点确定继续探寻", centX, 102+(lineHeight>>1), Graphics.BASELINE | Graphics.HCENTER);
				g.drawString("前世之谜!", centX, 102+(lineHeight>>1)+lineHeight, Graphics.BASELINE | Graphics.HCENTER);
				drawSoftKey(g, LEFT_KEY, null);
			}
		}
	}
	
	/**
	 * Ticks since the river timer last dropped.
	 */
	int tickCounter;
	Image riverBackImage;
	Image boatImage;
	Image mainImage;
	Image ghostImage;
	/**
	 * Set to 3 by startRiver and to 0 by loseRiver.
	 */
	int eatingCount;
	private void updateRiver() {
		// Marks requests made from this screen as the river skip.
		pendingCode=302;
		if(riverMode==0) {
			startUpload();
			// timeLeft drops once every 42 ticks; when it reaches 0 the attempt is lost and saved.
			if(tickCounter++>40) {
				tickCounter=0;
				timeLeft--;
				if(timeLeft<=0) {
					riverMode=1;
					gameOver=true;
					retries[2]--;
					GameMIDlet.instance.saveManager.saveGame();
				}
			}
			if(moving) {
				// The boat moves 4 pixels every fourth tick, so the 36-pixel crossing takes nine
				// steps, and passengers turn to face the travel direction.
				if(counter++>2) {
					counter=0;
					Actor.animTick++;
					if(boatDir ==0) {
						setPassengerDir(0);
						boatX-=4;
						if(boatX<=48) {
							moving = false;
							boatX = 48;
							checkBankLoss(leftBank, true);
						}
					} else if(boatDir==1) {
						boatX+=4;
						setPassengerDir(1);
						if(boatX>=84){
							moving = false;
							boatX = 84;
							checkBankLoss(rightBank,true);
						}
					}
				}
			} else {
				// Left and right step selectedSlot across the actors, capped to the range 0 to 5.
				if(isKeyPressed(KeyMask_LEFT) || isKeyPressed(32)) {
					if(selectedSlot>0) {
						selectedSlot--;
					}
					rebuildOrder();
				} else if(isKeyPressed(KeyMask_RIGHT) || isKeyPressed(128)) {
					if(selectedSlot<5) {
						selectedSlot++;
					}
					rebuildOrder();
				} else if(isKeyPressed(KeyMask_OK) ||isKeyPressed(KeyMask_NUM5)||isKeyPressed(KeyMask_FIRE)) {
					if(selectedChar != null) {
						// An idle actor may board only when the boat is at its side: mirrored
						// actors when the boat is at 48, the others when it is at 84. A seat must
						// also be free.
						if(selectedChar.state == 0 && (selectedChar.mirrored && this.boatX==48 || !selectedChar.mirrored&&this.boatX==84)) {
							int free;
							if((free=findFreeSlot()) != -1) {
								if(this.boatX==48) {
									selectedChar.direction=1;
								} else {
									selectedChar.direction=0;
								}
								selectedChar.state=1;
								selectedChar.side=free;
							}
						} else if(selectedChar.state == 2) {
							// A passenger in state 2 starts getting off toward the bank where the
							// boat is.
							if(this.boatX ==48) {
								selectedChar.direction=0;
							} else {
								selectedChar.direction=1;
							}
							selectedChar.state=3;
						}
					}
				} else if(isKeyPressed(2) && (boatSlots[0]!=null ||boatSlots[1]!=null) && canBoatLeave()) {
					// Departure needs at least one passenger and settled actors; the bank being
					// left is judged at once.
					moving=true;
					if(boatX <= 48) {
						this.boatDir=1;
						checkBankLoss(leftBank,false);
					} else {
						this.boatDir=0;
						checkBankLoss(rightBank,false);
					}
				}
				for(int i=0;i<rightBank.length;i++) {
					if(rightBank[i]!=null) {
						rightBank[i].update();
					}
				}
				for(int i=0;i<leftBank.length; i++) {
					if(leftBank[i] != null) {
						leftBank[i].update();
					}
				}
				for(int i=0;i<boatSlots.length; i++) {
					if(boatSlots[i] != null) {
						boatSlots[i].update();
					}
				}
				// All six actors on the left bank is a win, and the river resources are dropped at
				// once.
				if(countOccupied(leftBank) == 6) {
					riverMode=1;
					gameOver = false;
					leftBank = null;
					boatSlots = null;
					rightBank = null;
					this.selectedChar = null;
					riverBackImage = null;
					boatImage = null;
					mainImage = null;
					ghostImage = null;
					System.gc();
				}
			}
		} else if(riverMode==1) {
			// The star key also works on the end message.
			startUpload();
			if(gameOver) {
				if(isKeyPressed(KeyMask_OK)|| isKeyPressed(KeyMask_FIRE)||isKeyPressed(KeyMask_NUM5)) {
					if(retries[2]>0) {
						startRiver();
					} else {
			           pendingLoad=true;
			           new Thread() {
			                public final synchronized void run() {
			                    success = false;
			                    boolean res;
			                    if ((res = GameMIDlet.instance.gameData.load(pendingCode, !GameScreen.debug))) {
			                        success = true;
			                        restoreCell();
			                    } else {
			                        success = false;
			                    }
			                    subState = 2;
			                }
			           }.start();
			           this.resumeScene = this.screen;
			           this.subState = 0;
			           setScreen(15);
					}
				} else if(isKeyPressed(KeyMask_SOFT_LEFT)) {
					lastScreen = 14;
					enterMenu(true);
				}
			} else if(isKeyPressed(KeyMask_OK) || isKeyPressed(KeyMask_FIRE)||isKeyPressed(KeyMask_NUM5)) {
				// The ending is built before the river images are released.
				loadEnding();
				freeRiver();
			}
		} else if(riverMode==2) {
			// Once eatingCount reaches 0 the loss screen is shown.
			if(eatingCount<=0){
				riverMode=1;
				gameOver=true;
				retries[2]--;
				GameMIDlet.instance.saveManager.saveGame();
			}
			// Actors keep updating so their eat animations play out.
			for(int i=0;i<rightBank.length;i++) {
				if(rightBank[i]!=null) {
					rightBank[i].update();
				}
			}
			for(int i=0;i<leftBank.length; i++) {
				if(leftBank[i] != null) {
					leftBank[i].update();
				}
			}
			for(int i=0;i<boatSlots.length; i++) {
				if(boatSlots[i] != null) {
					boatSlots[i].update();
				}
			}
		} else if(riverMode==3) {
			if(tutorialLines != null) {
				if(isKeyPressed(KeyMask_FIRE)||isKeyPressed(KeyMask_OK) || isKeyPressed(KeyMask_NUM5)) {
					riverMode=0;
					tutorialLines=null;
					if(music != null) {
						music.play();
					}
				} else if(isKeyPressed(KeyMask_DOWN)) {
					if(this.tutorialPage < this.tutorialPageCount - 1) {
						this.tutorialPage++;
					}
				} else if(isKeyPressed(KeyMask_UP)) {
					if(this.tutorialPage>0) {
						this.tutorialPage--;
					}
				}
			}
		}
	}
	
	/**
	 * Prepares typing of text. The line count is the text's total pixel width divided by
	 * textWidth, rounded up, plus two when padded; e.g. 300 pixels at 140 give 3 lines, or 5 when
	 * padded. Every line buffer is new, and typing restarts at the first character.
	 */
	private void layoutText(boolean padded) {
		int num=font.stringWidth(text);
		lineCount=num%textWidth==0?num/textWidth:num/textWidth+1;
		if(padded) {
			lineCount+=2;
		}
		textLines=new StringBuffer[lineCount];
		for(int i=0;i<lineCount;i++) {
			textLines[i]=new StringBuffer(lineCapacity);
		}
		topLine=0;
		textPos=0;
		lineIndex=0;
		typing=true;
	}
	
	/**
	 * Called from the load threads after a successful load. Only when pendingLoad is false, which
	 * is the case for an answer query from onCellSelected, does it unlock the answer at
	 * pendingCode and save.
	 */
	private void restoreCell() {
		if(!pendingLoad) {
            int chapter=pendingCode/100;
            int choiceIndex=pendingCode%100;
            byte v = answerFlags[chapter - 1][choiceIndex];
            answerFlags[chapter - 1][choiceIndex]=(byte) Math.abs(v);
            GameMIDlet.instance.saveManager.saveGame();
		}
	}
}
