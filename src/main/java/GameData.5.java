import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData extends Painter implements Runnable, CommandListener, DownloadListener, Drawable {
	public int iconIndex = 1;
	public Image[] statusIcons;
	public Image iconImage;
	public boolean hasDigSkill = true;
	public boolean hasFangSkill = true;
	public boolean hasMorphSkill = true;
	public boolean hasFireSkill = true;
	String[] menuItems;
	int menuIndex;
	int altMessageIndex;
	int arrowIndex;
	int boomOffset;
	int saveStateCounter;
	boolean fadeDone;
	public int curtain2Height;
	public int curtainY2;
	static Image[] images;
	static Image overlayImage;
	ParticleSystem fg;
	ParticleSystem fgL;
	public boolean cacheEnabled;
	public int hintLevel;
	static byte screenState;
	static Image adImage;
	Image pauseIcon;
	Image bgImage;
	Image chapterBg;
	Image menuBackground;
	Image titleLogo;
	Image statusBar;
	Image lifeIcon;
	Image[] arrowImages;
	Image[] playerFaces;
	Image[][] moveIconL;
	Image[] portraits;
	int frameCounter2;
	static GameResources gameResources;
	static int redColor = 16711680;
	static int whiteColor = 16777215;
	static int backgroundColor = 0;
	static int yellowColor = 16776960;
	static final byte MODE_DETAIL = 22;
	byte previousState;
	Image[] tileImages;
	static Role[] players = new Role[2];
	public static int currentPlayer = 0;
	static FixedVector actors = new FixedVector(35);
	static FixedVector actorList = new FixedVector(3);
	public static int scrollX;
	public static int scrollY;
	String[] commandNames;
	int Xmin;
	int Ymin;
	int animFrame;
	int lastTile;
	int lastAction;
	public static Random rand = new Random();
	public static String[] stringTable;
	boolean musicOn;
	static int cellSize = 40;
	ItemGrid introMenu;
	ItemGrid detailMenu;
	ItemGrid confirmMenu;
	ItemGrid menu;
	ItemGrid pushBtn;
	ItemGrid confirmMenu2;
	ItemGrid topMenu;
	ItemGrid helpMenu2;
	static String[] helpText;
	String currentName;
	int dialogIndex;
	int dialogStart;
	String dialogText;
	private static int loadedCount;
	private static FixedVector names;
	public static int chapter;
	public FixedVector layers2;
	public byte[] layers;
	public byte cursorFrame;
	public boolean cursorVisible;
	public int typeIndex;
	public int counter;
	public String[] lines;
	public int[] charIndex;
	public Image bgLayer;
	public int currentLine;
	public int currentChar;
	public int cursorDelay;
	public int scrollLine;
	public int pendingAction;
	public int loadTotal;
	public int effectType;
	public int effectCount;
	public Image[] effectImages2;
	public int actionCount;
	public int pageDelay;
	ItemGrid itemListMenu;

	private static final int LOADING_COLOR = 16768000;

	public void paint(Graphics g) {
		g.setFont(mainFont);
		switch (screenState) {
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 22:
			case 23:
			case 24:
			case 25:
			case 75:
			case 76:
				// Effects spawn only on every eighth frame. Types 3 and 4 also need animFrame % 5
				// == 0.
				if (effectType > 0 && frameCounter2 % 8 == 0) {
					int initialX = 0, initialY = 0, N = 0;
					if (effectType == 1) {
						ParticleSystem iced = new ParticleSystem(effectImages2, effectCount, 0);
						for (int i = 0; i < effectCount; i++) {
							// x is spread across the screen width. One draw in four (mod 0) starts
							// up to 63 px off the left edge, and one in four (mod 3) starts off
							// the right edge.
							int mod3 = Math.abs(rand.nextInt() % Scene);
							int mod = Math.abs(rand.nextInt() % 4);
							if (mod == 0)
								mod3 = -1 * Math.abs(rand.nextInt() % 64);
							else if (mod == 3)
								mod3 = Math.abs(rand.nextInt() % 64) + Scene;
							// rand.nextInt() % 30 ranges from -29 to 29, so the start y offset is
							// -59 to -1 and the y step is -1 to -3.
							iced.addParticle(i, mod3, rand.nextInt() % 30 - 30, -(Math.abs(rand.nextInt() % 3) + 1),
									8, screenHeight / 2);
						}
						layers2.add(iced);
					} else if (effectType == 2) {
						ParticleSystem iced = new ParticleSystem(effectImages2, effectCount, 0);
						for (int i = 0; i < effectCount; i++) {
							int mod3 = Math.abs(rand.nextInt() % Scene);
							int mod = Math.abs(rand.nextInt() % 4);
							if (mod == 0)
								mod3 = -1 * Math.abs(rand.nextInt() % 64);
							else if (mod == 3)
								mod3 = Math.abs(rand.nextInt() % 64) + Scene;
							iced.addParticle(i, mod3,
									-1 * Math.abs(rand.nextInt() % 30), rand.nextInt() % 3,
									4 - i % 2, screenHeight / 2);
						}
						layers2.add(iced);
					} else if (effectType == 3) {
						ParticleSystem iced = new ParticleSystem(effectImages2, effectCount, 0);
						// rand.nextInt() % 2 is -1, 0 or 1, so initialX is 0, 1 or 2.
						initialX = rand.nextInt() % 2 + 1;
						N = -1;
						for (int i = 0; i < effectCount; i++) {
							int mod3 = Math.abs(rand.nextInt() % Scene);
							int mod = Math.abs(rand.nextInt() % 4);
							initialY = screenHeight;
							if (mod == 0) {
								mod3 = -30;
								initialY = Math.abs(rand.nextInt() % screenHeight);
							} else if (mod == 3) {
								mod3 = Math.abs(rand.nextInt() % 64) + Scene;
							}
							iced.addParticle(i, mod3, initialY, initialX, N, screenHeight);
						}
						if (animFrame % 5 == 0)
							layers2.add(iced);
					} else if (effectType == 4) {
						ParticleSystem iced = new ParticleSystem(effectImages2, effectCount, 0);
						initialX = rand.nextInt() % 2 + 1;
						N = 0;
						for (int i = 0; i < effectCount; i++) {
							int mod3 = Math.abs(rand.nextInt() % Scene);
							int mod = Math.abs(rand.nextInt() % 4);
							initialY = screenHeight;
							if (mod == 0) {
								mod3 = -60;
								initialY = Math.abs(rand.nextInt() % screenHeight);
							} else if (mod == 3) {
								mod3 = -60;
								initialY = Math.abs(rand.nextInt() % screenHeight);
							}
							iced.addParticle(i, mod3, initialY, initialX, N, screenHeight);
						}
						if (animFrame % 5 == 0)
							layers2.add(iced);
					}
				}
				// && binds tighter than ||, so states 22 and 23 skip the scene unless
				// previousState is 11.
				if (screenState != 23 && screenState != 22 || previousState == 11) {
					try {
						if (Xmin != 0 && Ymin != 0 && screenState != 9) {
							g.setColor(0);
							g.fillRect(0, 0, Scene, screenHeight);
							paint2();
							paintScene(g);
							// sort actors by their lower edge so the nearer ones are drawn last
							int[] rank = new int[actors.size()], slot = new int[actors.size()];
							// Actors are ranked by lower edge plus fireDelay, so fireDelay can
							// push an actor in front of or behind others.
							for (int i = 0; i < rank.length; i++) {
								rank[i] = ((Role) actors.getById(i)).posY + ((Role) actors.getById(i)).spriteHeight
										+ ((Role) actors.getById(i)).fireDelay;
								slot[i] = i;
							}
							// This is a selection sort into ascending order. rank and slot are
							// swapped together, so slot[i] keeps naming the actor whose rank is
							// rank[i].
							for (int i = 0; i < actors.size() - 1; i++) {
								int min = rank[i];
								int index = slot[i];
								int pos = i;
								for (int j = i + 1; j < actors.size(); j++) {
									if (rank[j] < min) {
										min = rank[j];
										index = slot[j];
										pos = j;
									}
								}
								rank[pos] = rank[i];
								rank[i] = min;
								slot[pos] = slot[i];
								slot[i] = index;
							}
							for (int i = 0; i < slot.length; i++) {
								Role r = (Role) actors.getById(slot[i]);
								if (r.visible) {
									if (r != null && isOnScreen(r)) {
										r.draw(g, scrollX, scrollY);
										handleTrigger(r);
									}
								}
							}
							if (players[currentPlayer].loopIndex > 0) {
								drawEvent(g);
							}
							int firstRow = getScrollRow();
							// Layer 1 tiles are drawn after the actors, so they cover them. A tile
							// value of 0 is empty, and value v uses tileImages[v - 1].
							for (int y = firstRow; y < firstRow + atBottomEdge(); y++) {
								for (int x = getScrollCol(); x < getScrollCol() + atRightEdge() + 1; x++) {
									if (getTileValue(x, y, 1) == 0)
										continue;
									// Tiles are 16 px: x << 4 is x * 16. For example, x = 3 with
									// scrollX = -20 lands at 28.
									drawImage(g, tileImages[getTileValue(x, y, 1) - 1], (x << 4) + scrollX,
											(y << 4) + scrollY);
								}
							}
							if (cacheEnabled) {
								if (fg != null)
									fg.drawStars(g, hintLevel);
								if (hintLevel == 2 && fgL != null) {
									fgL.setAcceleration(0, 0);
									if (overlayImage != null)
										fgL.drawImages(g, overlayImage);
								}
							}
							if (musicOn) {
								// darken everything but a 64x64 window around the current player
								int x1 = players[currentPlayer].scrollX + players[currentPlayer].spriteWidth / 2 - 32;
								int y1 = players[currentPlayer].scrollY + players[currentPlayer].spriteHeight / 2 - 32;
								g.setColor(0);
								g.fillRect(0, 0, Scene, y1);
								g.fillRect(0, y1 + 64, Scene, screenHeight);
								g.fillRect(0, y1, x1, 64);
								g.fillRect(x1 + 64, y1, Scene, screenHeight);
								// One pauseIcon is placed in each corner of the window, anchored
								// to that corner.
								drawImage(g, pauseIcon, x1, y1);
								drawImage(g, pauseIcon, x1 + (64 - pauseIcon.getWidth()), y1, Painter.anchorTopRight);
								drawImage(g, pauseIcon, x1 + (64 - pauseIcon.getWidth()), y1 + (64 - pauseIcon.getHeight()),
										Painter.ObjectList);
								drawImage(g, pauseIcon, x1, y1 + (64 - pauseIcon.getHeight()), Painter.anchorBottomLeft);
							}
						}
						for (int i = 0; i < layers2.size(); i++) {
							((ParticleSystem) layers2.getById(i)).draw(g);
						}
						if (menu != null) {
							if (counter <= 1) {
								drawPanel(g, (Scene - 20) / 2, ((screenHeight - 20) / 2), 20, 20, false);
								counter++;
								// This break leaves the whole switch, not only the try. For the
								// first two frames after a menu is set, only the small centred
								// panel is drawn, with no dialog text or status bar.
								break;
							}
							drawItemBar(g);
						}
					} catch (Exception e) {
					}
					if (dialogText != null) {
						drawOutlinedString(g, dialogText, 2, 2, 0, 0xffff00);
					}
					int barOffset = 10;
					// The shift binds looser than the minus, so this is (Scene - width) / 2, which
					// centres the bar. The later icons are offsets from its left edge.
					g.drawImage(statusBar, Scene - statusBar.getWidth() >> 1,
							screenHeight - statusBar.getHeight() - barOffset, Graphics.TOP | Graphics.LEFT);
					g.drawImage(playerFaces[currentPlayer], (Scene - statusBar.getWidth() >> 1) + 3,
							screenHeight - statusBar.getHeight() + 3 - barOffset, Graphics.TOP | Graphics.LEFT);
					g.drawImage(iconImage, (Scene - statusBar.getWidth() >> 1) + 145,
							screenHeight - statusBar.getHeight() + 4 - barOffset, Graphics.TOP | Graphics.LEFT);
					g.drawImage(statusIcons[iconIndex],
							(Scene - statusBar.getWidth() >> 1) + 162, screenHeight - statusBar.getHeight() + 10 - barOffset,
							Graphics.TOP | Graphics.LEFT);
					for (int i = 0; i < players[currentPlayer].lives; i++) {
						g.drawImage(lifeIcon, (Scene - statusBar.getWidth() >> 1) + 33 + 10 * i,
								screenHeight - statusBar.getHeight() + 4 - barOffset, Graphics.TOP | Graphics.LEFT);
					}
					if (currentPlayer == 0 && hasDigSkill || currentPlayer == 1 && hasMorphSkill) {
						g.drawImage(moveIconL[currentPlayer][0],
								(Scene - statusBar.getWidth() >> 1) + 90, screenHeight - statusBar.getHeight() + 6 - barOffset,
								Graphics.TOP | Graphics.LEFT);
					}
					if (currentPlayer == 0 && hasFangSkill || currentPlayer == 1 && hasFireSkill) {
						g.drawImage(moveIconL[currentPlayer][1],
								(Scene - statusBar.getWidth() >> 1) + 116, screenHeight - statusBar.getHeight() + 6 - barOffset,
								Graphics.TOP | Graphics.LEFT);
					}
					// The level bar always shows player 0, at half the level in pixels, whichever
					// player is current.
					g.fillRect((Scene - statusBar.getWidth() >> 1) + 33, screenHeight - 7 - barOffset, players[0].level >> 1, 5);
				}
				break;
			default:
				break;
		}
		switch (screenState) {
			case 22:
				detailMenu.paint(g);
				break;
			case 24:
				drawItemDetail(g);
				break;
			default:
				break;
		}
		switch (screenState) {
			case 9:
				g.setColor(0);
				g.fillRect(0, 0, Scene, screenHeight);
				// This return avoids dividing by zero. It also skips the final fade overlay for
				// this frame.
				if (loadTotal <= 0)
					return;
				g.setColor(LOADING_COLOR);
				// The bar tops out at 115 px. For example, 3 of 12 loaded gives 28 px.
				int loadW = loadedCount * 115 / loadTotal;
				if (loadW > 115)
					loadW = 115;
				if (names != null)
					g.fillRect(originX + 6, screenHeight / 2 + originY, loadW, 5);
				drawOutlinedString(g, "加载中...", originX + 4, screenHeight / 2 + originY + 20, backgroundColor, 0xffffff);
				// When both players are invincible, the loading bar and text are covered.
				if (players[1] != null && players[0] != null) {
					if (players[1].invincible) {
						if (players[0].invincible) {
							g.setColor(backgroundColor);
							g.fillRect(0, 0, Scene, screenHeight);
						}
					}
				}
				break;
			case 12: {
				int spriteHIndex = idLookup(
						currentName,
						1);
				int unitWidth = findUnit(spriteHIndex, 1).spriteWidth;
				drawPanel(g, 1, screenHeight - 51 - (screenHeight / 3), Scene - 2, 51, true);
				g.setClip(2, (screenHeight - 63) - (screenHeight / 3), 60, 60);
				drawImage(g, portraits[spriteHIndex], 2, (screenHeight - 63) - (screenHeight / 3));
				g.setClip(0, 0, Scene, screenHeight);
				int lineY = 0;
				// At most two dialog lines, 18 px apart, are shown from dialogStart.
				for (int m = dialogStart; m < helpText.length; m++) {
					drawOutlinedString(g, helpText[m],
							58,
							screenHeight - 67 + 25 + (m - dialogStart) * 18 - (screenHeight / 3),
							backgroundColor,
							0xffffff);
					if (++lineY >= 2)
						break;
				}
				drawImage(g, adImage, Scene - 14,
						screenHeight - 22 + dialogIndex - (screenHeight / 3));
				break;
			}
			case 14:
				drawDirMode(g);
				break;
			case 17:
				if (itemListMenu != null) {
					itemListMenu.paint(g);
				}
				break;
			case 18:
				if (confirmMenu != null)
					confirmMenu.paint(g);
				break;
			case 75:
				introMenu.paint(g);
				if (counter <= 1)
					counter++;
				break;
			case 76:
				// The top curtain grows and the bottom one rises 5 px per frame. Both can
				// overshoot their targets by up to 4 px. The menus appear only once both are in
				// place.
				if (curtain2Height < topMenu.top) {
					curtain2Height += 5;
				}
				if (curtainY2 > (screenHeight >> 1) + confirmMenu2.getHeight2()) {
					curtainY2 -= 5;
				}
				g.setColor(backgroundColor);
				g.fillRect(0, 0, Scene, curtain2Height);
				g.fillRect(0, curtainY2, Scene, screenHeight / 3);
				if (curtain2Height >= topMenu.top
						&& curtainY2 <= (screenHeight >> 1) + confirmMenu2.getHeight2()) {
					confirmMenu2.paint(g);
					topMenu.paint(g);
				}
				break;
			default:
				break;
		}
		switch (screenState) {
			case 10:
			case 26: {
				g.setColor(0);
				g.fillRect(0, 0, Scene, screenHeight);
				if (bgLayer == null)
					break;
				Graphics g1 = bgLayer.getGraphics();
				if (cursorVisible) {
					// type the current story text eight characters per line
					if (lines != null && typeIndex <= lines.length && lines[typeIndex - 1] != null
							&& charIndex[typeIndex - 1] < lines[typeIndex - 1].length()) {
						// Text wraps at eight characters per row. For example, charIndex 19 gives
						// row 2, column 3, and the substring (16, 20) shows four characters of
						// that row.
						currentLine = charIndex[typeIndex - 1] / 8;
						currentChar = charIndex[typeIndex - 1] % 8;
						// When a new row starts past the seventh, the page freezes for 11 frames,
						// then scrollLine moves up one row. Rows are 24 px apart from y = 120.
						if (currentLine > 6 && currentChar == 0) {
							if (pageDelay < 11) {
								pageDelay++;
								animFrame = 0;
								g.drawImage(bgLayer, 0, 0, 20);
								break;
							}
							pageDelay = 0;
							scrollLine++;
						}
						g1.setColor(0);
						g1.fillRect(0, 0, Scene, screenHeight);
						if (chapterBg != null)
							g1.drawImage(chapterBg, (Scene - chapterBg.getWidth()) / 2, 20, 20);
						g1.setColor(redColor);
						g1.setFont(storyFont);
						// The clip keeps the text below y = 120, so it never overwrites the
						// chapter picture drawn at y = 20.
						g1.setClip(0, 120, Scene, screenHeight - 120);
						currentLine = charIndex[typeIndex - 1] / 8;
						currentChar = charIndex[typeIndex - 1] % 8;
						if (currentLine >= 0 && currentChar >= 0) {
							for (int i = scrollLine; i <= currentLine - 1; i++) {
								// Rows before currentLine are always complete, so i * 8 + 8 stays
								// within the line.
								drawOutlinedString(g1, ""
										+ lines[typeIndex - 1].substring(i * 8, i * 8 + 8),
										10,
										120 + (i - scrollLine) * 24, 150, whiteColor);
							}
							drawOutlinedString(g1, "" + lines[typeIndex - 1].substring(currentLine
									* 8, currentLine * 8 + currentChar + 1),
									10,
									120 + (currentLine - scrollLine) * 24, 150, whiteColor);
						}
						animFrame = 0;
						charIndex[typeIndex - 1]++;
					}
					if (bgLayer != null) {
						g.drawImage(bgLayer, 0, 0, 20);
						if (typeIndex <= lines.length && charIndex[typeIndex - 1] < lines[typeIndex - 1].length() - 1) {
							for (int i = 0; i < 2; i++) {
								if (i == 1) {
									int begin = 0;
									if (currentLine > 0)
										begin = currentLine * 8;
									drawOutlinedString(g1,
											"" + lines[typeIndex - 1].substring(begin, currentLine
													* 8 + currentChar + 1),
											10,
											120 + (currentLine - scrollLine) * 24, 150,
											whiteColor);
								}
							}
						}
					}
					// Once the line is fully typed, the fade waits 20 * typeIndex frames, so later
					// lines hold longer: 20 frames for the first line, 40 for the second.
					if (charIndex[typeIndex - 1] >= lines[typeIndex - 1].length()) {
						cursorDelay++;
						if (cursorDelay >= 20 * typeIndex) {
							// The fade colour is cursorFrame in the alpha byte over white. The
							// byte steps by 8 and wraps, so the alpha runs 0x00, 0x08 … 0x78, then
							// 0x80 … 0xF0, then 0xF8 (cursorFrame -8), which this range test pins
							// at -1: -1 << 24 | 0xffffff is 0xFFFFFFFF, opaque white, and it stays
							// there.
							if (cursorFrame > -10 && cursorFrame < 0)
								cursorFrame = -1;
							else
								cursorFrame += 8;
							fadeRect(g, cursorFrame << 24 | 0xffffff, 0, 0, Scene, screenHeight,
									false);
							break;
						}
						animFrame = 0;
					}
				}
				break;
			}
			case 100:
				g.setColor(whiteColor);
				g.fillRect(0, 0, Scene, screenHeight);
				if (chapterBg != null) {
					g.drawImage(chapterBg, Scene / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 101: {
				// Centring assumes every character is as wide as the first one.
				int temp = mainFont.charWidth(menuItems[menuIndex].charAt(0));
				int phaseM = animFrame % 3;
				g.drawImage(menuBackground, 0, 0, 20);
				g.drawImage(titleLogo, Scene - titleLogo.getWidth() >> 1,
						(screenHeight - titleLogo.getHeight() - 11), Graphics.TOP | Graphics.LEFT);
				g.drawImage(arrowImages[arrowIndex], (Scene - titleLogo.getWidth() >> 1) - arrowImages[animFrame % 2].getWidth(),
						screenHeight - titleLogo.getHeight() - 13, Graphics.TOP | Graphics.LEFT);
				g.drawImage(arrowImages[arrowIndex],
						(Scene - titleLogo.getWidth() >> 1) + titleLogo.getWidth(),
						screenHeight - titleLogo.getHeight() - 13, Graphics.TOP | Graphics.LEFT);
				g.setClip((Scene - menuItems[menuIndex].length() * temp) >> 1,
						(screenHeight - titleLogo.getHeight() - 10 + 2),
						titleLogo.getWidth(), (titleLogo.getHeight() - 7));
				drawOutlinedString(g, menuItems[menuIndex], (Scene - menuItems[menuIndex].length() * temp) >> 1,
						screenHeight - 10 - boomOffset - saveStateCounter, 0, 16704405);
				drawOutlinedString(g, menuItems[altMessageIndex],
						(Scene - menuItems[altMessageIndex].length() * temp) >> 1,
						(screenHeight - titleLogo.getHeight() - 10 + 2) - boomOffset -
								saveStateCounter,
						0,
						16704405);
				drawOutlinedString(g, menuItems[altMessageIndex],
						(Scene - menuItems[altMessageIndex].length() * temp) >> 1,
						screenHeight + titleLogo.getHeight() - 10 - 4 - boomOffset - saveStateCounter, 0,
						16704405);
				if (phaseM < 3) {
					if (phaseM == 0 || phaseM == 1)
						phaseM = 0;
					if (phaseM == 2) {
					}
					g.setClip(0, 0, Scene, screenHeight);
				}
				break;
			}
			case 102:
				g.drawImage(bgImage, 0, 0, 20);
				pushBtn.paint(g);
				break;
			case 103:
				g.setColor(backgroundColor);
				g.fillRect(0, 0, Scene, screenHeight);
				g.drawImage(bgImage, 0, 0, 20);
				g.setColor(yellowColor);
				if (helpMenu2 != null)
					helpMenu2.paint(g);
				break;
			default:
				break;
		}

		// The fade overlay is drawn last, over every state, until fadeDone is set.
		if (!fadeDone) {
			drawBackground(g);
		}
	}

	/**
	 * Returns the position of the first actor whose kind equals id, or -1. o == 0 searches
	 * actorList; any other value searches actors.
	 */
	public int indexOfById(int id, int o) {
		int ret = -1;
		FixedVector temp = actors;
		if (o == 0) {
			temp = actorList;
		}
		for (int i = 0; i < temp.size(); i++) {
			if (id == ((Role) temp.getById(i)).kind) {
				return i;
			}
		}
		return ret;
	}

	/**
	 * Returns the type (opt 0) or kind (opt 1) of the first actor with this name. It returns -1
	 * when no name matches or opt is neither 0 nor 1.
	 */
	public int idLookup(String name, int opt) {
		int t = -1;
		for (int i = 0; i < actors.size(); i++) {
			if (name.compareTo(((Role) actors.getById(i)).name) == 0) {
				if (opt == 0) {
					return ((Role) actors.getById(i)).type;
				}
				if (opt == 1) {
					return ((Role) actors.getById(i)).kind;
				}
			}
		}
		return t;
	}

	/**
	 * Sets the current player's facing to i and steps the hero, running a cell's script on entry.
	 */
	public void setDirection(int i) {
		int inset = 0;
		// For directions 2 and 3, the probe point moves 4 px up and left from the hitbox centre.
		if (i == 3 || i == 2) {
			inset = 4;
		}
		int j = cellIndex(players[currentPlayer].posX + players[currentPlayer].offsetX
				+ (players[currentPlayer].hitWidth >> 1) - inset,
				players[currentPlayer].posY + players[currentPlayer].offsetY
						+ (players[currentPlayer].hitHeight >> 1) - inset);
		int h = findScriptIndex(j);
		// run the script of a newly entered cell
		if (h != -1 && lastTile != j && chapter == 5) {
			loadFile(gameResources, "/" + commandNames[h]);
			chapter = 3;
		}
		// lastTile is always updated, so standing in the same cell never retriggers its script.
		lastTile = j;
		players[currentPlayer].facing = i;
		pendingAction = 0;
		stepHero(currentPlayer, players[currentPlayer].pose);
		actionCount++;
	}

}
