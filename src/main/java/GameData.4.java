import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData extends Painter implements Runnable, CommandListener, DownloadListener,Drawable {
	public final byte tileCols;

	public final byte tileRows;

	/**
	 * 玩家最大生命值
	 */
	public int maxLives = 2;
	/**
	 * 最后场景
	 */
	
	public int lastStage = 7;
	public int bestScore =0;
	/**
	 * 击掌计时器 计时完毕换场景
	 */
	public  int completeTicks = 0;
	/**
	 * 当前场景
	 */
	public  int currentLevel = 0;

	int baseState;

	public final byte spriteCols;

	public final byte spriteRows;

	int frameTimer;

	static Image[] images;

	boolean countFrames;

	static int[] frameOffsets = { 82, 61, 103, 83 };

	static final String[] itemLabels = new String[] { "查看", "使用", "返回" };
	static final String[] equipLabels = new String[] { "查看", "组合", "返回" };

	/**
	 * 游戏状态
	 */
	static byte screenState;



	public static MidiPlayer bgMusic, nextScene;

	Image backBuffer;// 后缓冲
	Image lineImage;
	Image hudBar;
	Image[] frameImages;
	static ResourceStore gameResources,commonArchive;
	static int backgroundColor = 0;
	static final byte speedLimit = 101;

	Image[] tileImages;
	/**
	 * 游戏人物列表
	 */
	static Role[] players = new Role[2];
	/**
	 * 当前玩家角色
	 */
	public static int currentPlayer = 0;
	/**
	 * 当前场景滚动
	 */
	public static int scrollX, scrollY;

	/**
	 * 地图列数 行数
	 */
	int mapCols, mapRows;
	/**
	 * 瓦片的尺寸
	 */
	int tileWidth, tileHeight;

	int rowIndex;
	static boolean flagA;
	static boolean downHeld;
	static boolean flagC;
	static boolean flagD;
	static boolean busy;
	static boolean blockFlag;
	static boolean hitFlagC;
	static boolean attacking;
	static boolean hitFlagB, hitFlagA;

	int activeSlot;
	int animTick;
	byte moveDir;
	boolean flagZ;
	int lastActorIndex;

	int doorCounter;

	/**
	 * 随机数
	 */
	public static Random random = new Random();

	/**
	 * 上次绘制时的地图坐标
	 */
	int lastRenderRow;
	int lastRenderCol;
	public static String[] playerNames;
	 static int cellSize = 40;
	int[][] collisionMap;
	static byte[] cooldowns;
	ItemGrid introMenu;
	/**
	 * 细节菜单
	 */
	ItemGrid detailMenu;
	ItemGrid helpMenu;
	ItemGrid confirmMenu;
	/**
	 * 物品列表菜单
	 */
	ItemGrid itemListMenu;
	ItemGrid dialogMenu;
	ItemGrid bigPanel;
    ItemGrid helpMenu2;
	private static int labelIndex;
	private static FixedVector labelList;
	public static int chapter;
    public int effectId;
	public int effectTimer;
	boolean effectOn;
	public static byte[] flags = new byte[2];
	public boolean needsRedraw;

	static final String appId ="24";
	static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
	ItemGrid menu;
	static final String messageSent = "消息发送成功！";
	static byte requestType;
	static Downloader connection = new Downloader();
	
	
	public void onMenuAction(Object source, int arg1, int menuIndex) {
		if ((ItemGrid) source == confirmMenu) {
			switch (menuIndex) {
			case 0:
				confirmMenu = null;
				System.gc();
				if (helpMenu != null)
					helpMenu.focus();
				enterScene("2、4、6、8或方向键： 控制人物四方向移动 5号键或中间键：与面前NPC对话或拉箱子 *键： 两个主角互相切换  数字键1和3： 释放主角的技能",
						2000);
				break;
			case 1:
				confirmMenu = null;
				System.gc();
				if (helpMenu != null)
					helpMenu.focus();
				screenState = 11;
				break;
			case 2:
				saveGame();
				confirmMenu = null;
				if (helpMenu != null) {
					helpMenu = null;
				}
				System.gc();
				break;
			case 3:
				loadScript(commonArchive,"/" + currentLevel + ".s");
				break;
			case 4:
				initMainMenu();
				break;
			case 5:
				screenState = -1;
				helpMenu = null;
				System.gc();
				setCellSize(false);
				selectScene(0);
				break;
			}
		} else if (((ItemGrid) source) == menu) {
			// This branch uses the grid's own selection rather than menuIndex. The order of the
			// cases does not matter.
			switch (menu.getSelectedIndex()) {
			case 0: {
				requestType = 1;
				connection.start2((serverUrl + "c=getNotify&j="+appId).trim());
				screenState = 11;
				break;
			}
			case 1: {
				requestType = 3;
				connection.start2((serverUrl + "c=getMSG&j="+appId+"&type=0&rc=5&page=1").trim());
				screenState = 11;
				break;
			}
			case 3: {
				requestType = 3;
				connection.start2((serverUrl + "c=getMSG&j="+appId+"&type=1&rc=5&page=1").trim());
				screenState = 11;
				break;
			}
			case 2: {
				showPostForm();
				break;
			}
			}
		} else if (((ItemGrid) source) == introMenu) {
			switch (menuIndex) {
			case 0:
				if (flags[0] == 1) {
					setSoundEnabled(false);
				} else {
					setSoundEnabled(true);
				}
				updateSoundLabel();
				break;
			case 1:
				serverUrl = "http://10.0.0.172:80/jhxq/RC?";
				connection.setMode(0);
				enterScene("已经使用CNWAP连接", 2000);
				break;
			case 2:
				serverUrl = "http://game-server.example:8080/jhxq/RC?";
				connection.setMode(1);
				enterScene("已经使用CNNET连接", 2000);
				break;
			}
		}
		 else if (((ItemGrid) source) == dialogMenu) {
			switch (menuIndex) {
			case 0:
				loadScript(commonArchive,"/" + currentLevel + ".s");
				break;
			case 1:
				bigPanel = null;
				dialogMenu = null;
				selectScene(0);
				break;
			case 2:
				chapter = 5;
				labelIndex = labelList.size();
				bigPanel = null;
				dialogMenu = null;
				screenState = 11;
				break;
			case 3:
				chapter = 5;
				labelIndex = labelList.size();
				bigPanel = null;
				dialogMenu = null;
				screenState = 11;
				break;
			}
		}
		 else if(((ItemGrid) source)==itemListMenu){
			 String[] o = null;
			 // Items whose value is 4, 9, 12 or 28 get the "组合" label set, and all others get
			 // "使用". Both arrays have three entries, so sizing by itemLabels.length fits either
			 // one.
			 if (readTileA(cooldowns[itemListMenu.getSelectedIndex()], 1) == 4
						|| readTileA(cooldowns[itemListMenu.getSelectedIndex()], 1) == 9
						|| readTileA(cooldowns[itemListMenu.getSelectedIndex()], 1) == 12
					|| readTileA(cooldowns[itemListMenu.getSelectedIndex()], 1) == 28)
					o = equipLabels;
				else
					o = itemLabels;
				detailMenu = new ItemGrid(null, o, 0,0,
						itemLabels.length, 1, 58);
				detailMenu.cellHeight = 28;
				detailMenu.cellWidth = 58;
				detailMenu.left = menuX + 60;
				detailMenu.top = menuY + 22;
				detailMenu.reset();
				screenState = 22;	
		 }
		 else if (((ItemGrid) source) == detailMenu) {
				// itemListMenu must still be set here, because its selection picks the item and
				// case 2 refocuses it.
				byte armType = cooldowns[itemListMenu.getSelectedIndex()];
				detailMenu.getSelectedIndex();

				switch (menuIndex) {
				case 0:
					if (detailMenu != null) {
						detailMenu = null;
						System.gc();
					}

					screenState = 24;
					break;
				case 1:
					if (readTileA(armType, 1) == 1) {

						if (detailMenu != null) {
							detailMenu = null;
							System.gc();
						}
						if (itemListMenu != null) {
							itemListMenu = null;
							System.gc();
						}
						removeItem(1);
						loadScript(commonArchive,"/arm2.s");
						enterScene("皮包里有本日记和一张奇怪的图纸", 2000);

					}

					else if (readTileA(armType, 1) == 2) {

						if (detailMenu != null) {
							detailMenu = null;
							System.gc();
						}
						if (itemListMenu != null) {
							itemListMenu = null;
							System.gc();
						}
						loadScript(commonArchive,"/arm2s.s");
						enterScene("你打开了日记", 1000);

					} else if (readTileA(armType, 1) == 3) {

						if (detailMenu != null) {
							detailMenu = null;
							System.gc();
						}
						if (itemListMenu != null) {
							itemListMenu = null;
							System.gc();
						}
						loadScript(commonArchive,"/arm3s.s");
						enterScene("你打开图纸", 1000);

					}

					else {
						if (detailMenu != null) {
							detailMenu = null;
							System.gc();
						}
						if (itemListMenu != null) {
							itemListMenu = null;
							System.gc();
						}
						startGame("劳伦斯","似乎没什么作用", 2000);
					}
					break;
				case 2:
					if (detailMenu != null) {
						detailMenu = null;
						System.gc();
					}
					itemListMenu.focus();
					screenState = 23;
					break;
				}
				repaint();
			}
		else if(((ItemGrid)source)==helpMenu2){
			// Only levels up to bestScore can be started from this grid.
			if(menuIndex<=bestScore){
				currentLevel =menuIndex;
					startScene(true,menuIndex);
				
			}
		}
	}

	public void refresh() {
		repaint();
		serviceRepaints();
	}
	
	
	/**
	 * bgMusic is played without a null check, so it must be set before this is called.
	 * updateBackground has the same requirement for nextScene.
	 */
	public void updateForeground() {
		if(nextScene !=null){
		nextScene.rewind();
		}
		bgMusic.play();

	}

	public void updateBackground() {
		if(bgMusic!=null){
		bgMusic.rewind();
		}
		nextScene.play();
	}
	

	
	
	public void restartCurrentPlayer() {
		 removeSpriteAt(activeSlot, 0);
	}
	
	
	
public void updatePlayer(Role role) {

		if (role.life <= 0) {
			showDialog ("游戏失败", 0);
		}
		
		// The role blinks by toggling visibility every tick until hurtTimer reaches 0. What
		// follows then depends on dead.
		if (role.beingHit) {
			role.visible = !role.visible;
			role.hurtTimer -= 1;
			if (role.hurtTimer == 0 && role.dead) {
				role.setHit(true,maxLives);
			} else if (role.hurtTimer == 0 && !role.dead) {
				role.setHit(false, 0);
			}
		}
		// level counts down once per tick while in the flying form. Case 7 sets it to 100, and
		// case 0 reverts the form once it reaches 0.
		if (role.imagesLoaded)
			role.level -= 1;
		// 按动画模式更新角色
		switch (role.animMode) {

		case 0:
			if (players[1].invincible
					&& players[0].invincible) {
				busy = true;
				hitFlagA =false;
				hitFlagB=false;
				attacking=false;
				flagD=false;
				flagC=false;
				downHeld=false;
				flagA=false;
				blockFlag=false;
				// The check comes before the increment, so the next stage or the ending script
				// loads exactly once, when completeTicks equals 100. The counter then keeps rising
				// while both players stay invincible.
				if (completeTicks ==100&&currentLevel<lastStage) {
					currentLevel+=1;
					screenState =9;
					loadScript(commonArchive,"/" + currentLevel + ".s");
				} else if(completeTicks ==100&&currentLevel ==lastStage){
					loadScript(commonArchive,"/gameComplete.s");
				}
				completeTicks++;
			}
			
			if (role.imagesLoaded) {
				if(animTick%3==0){
					role.frameTick++;
				}
				if (role.level <= 0) {
					
				role.imagesLoaded = false;
				role.frameCount = 3;
				// This shifted interval gives a countdown far longer than a normal step. An
				// interval of 4, for example, becomes 262144.
				role.fadeAlpha = role.interval << 16;
				role.spriteWidth = 16;
				role.spriteHeight = 32;
				role.offsetX = 0;
				role.offsetY = 16;
				role.posY -= 16;
				role.frames = role.idleFrames;
				    role.setAnimMode(0);
				}
			}

			if (role.invincible) {

				// Since 3 is -1 mod 4, the remainder steps down by one each tick. Starting from 0
				// it goes 3, 2, 1, 0, giving poses 1, 4, 2, 3 in turn. The every-third-tick
				// increment above can shift this phase while in the flying form.
				role.frameTick += 3;
				if (role.frameTick % 4 == 0)
					role.setPose(3);
				else if (role.frameTick % 4 == 3)
					role.setPose(1);
				else if (role.frameTick % 4 == 2)
					role.setPose(4);
				else if (role.frameTick % 4 == 1)
					role.setPose(2);

			}

			break;
		case 1:
			if (role.fadeAlpha > 0) {
				
				setDirection(role.pose);
				role.fadeAlpha--;
				if (role.fadeAlpha == 0 && role.imagesLoaded && !role.paused&&role.level <=0){

				    role.setAnimMode(7);
				}
					// Held directions are checked in a fixed priority order: flagA (pose 3),
					// downHeld (1), flagC (2), flagD (4). A successful move restarts the
					// countdown. A failed move leaves it at 0, so the next tick drops back to mode
					// 0.
					if (((role.fadeAlpha == 0) && (flagA || downHeld
							|| flagC || flagD)) && !role.paused) {
						
						if (flagA)
							role.setPose(3);

						else if (downHeld)
							role.setPose(1);

						else if (flagC)
							role.setPose(2);
						else if (flagD)
							role.setPose(4);
				
						if (moveUnit(role)){
							role.fadeAlpha = role.interval;
						}

					}
				// A paused role keeps moving in its stored state direction instead of following
				// input.
				if(role.fadeAlpha ==0&&role.paused){
					role.pose =role.state;
					if(moveUnit(role))
					{
						role.fadeAlpha = role.interval;
					}
				}
			} else
				role.setAnimMode(0);
			break;

		case 2:

			if (role.fadeAlpha > 0) {

				stepUnit(findUnit(lastActorIndex, 0),
						findUnit(lastActorIndex, 0).pose);
				stepHero(role.shadowImage, role.pose);
				
				role.fadeAlpha--;
				// The push only continues if the held direction still matches the pose. Letting go
				// or turning ends it when the countdown expires.
				if (((role.fadeAlpha == 0) && ((flagA && role.pose == 3)
						|| (downHeld && role.pose == 1) || (flagC && role.pose == 2) || (flagD &&role.pose==4)))
						) {
					if(tryPushUnit(findUnit(lastActorIndex, 0)))
					role.fadeAlpha = role.interval;

				}

			} else

				role.setAnimMode(0);
			break;

		case 3:

			if (role.fadeAlpha > 0) {

				stepUnit(findUnit(lastActorIndex, 0), moveDir);
					stepHero(role.shadowImage, moveDir);

				role.fadeAlpha--;
				if (attacking && role.fadeAlpha == 0) {
					
				role.setDirectionKey(role.pose);

					// flagZ is true only for the duration of this moveUnit call and is cleared on
					// both outcomes.
					flagZ = true;

					if (moveUnit(role)) {

						flagZ = false;
						role.setDirectionKey(role.pose);

						role.fadeAlpha = role.interval;

					} else {
						flagZ = false;
						role.setDirectionKey(role.pose);
					}
				}
			} else {

				flagZ = false;
				role.setAnimMode(0);

			}

			break;

		case 5:
			if (role.fadeAlpha > 0) {
				// The frame advances on every fourth tick of the countdown. Case 6 steps it
				// backward in the same way.
				if(role.fadeAlpha%4==0)
				role.frameTick++;
				role.fadeAlpha--;

			} else {
				if (moveUnit(players[currentPlayer])) {

				}
				if (currentPlayer == 0) {
					if (findUnit(activeSlot,
							0) != null
							&& findUnit(activeSlot,
									0).kind == 10) {
						findUnit(activeSlot,
								0).setPose(1);
					}

				} else if (currentPlayer == 1) {
					if (activeSlot == 0) {
						players[0].setAnimMode(7);
						updateCamera();
					}
				}
				role.setAnimMode(0);
			}
			break;
		case 6:
			if (role.fadeAlpha > 0) {
				
				if(role.fadeAlpha%4==0)
				role.frameTick--;
				
				role.fadeAlpha--;

			} else {
				if (currentPlayer == 1) {
					if (moveUnit(players[currentPlayer])) {

					}

					if (findUnit(activeSlot,
							0) != null
							&& findUnit(activeSlot,
									0).kind == 11) {
						findUnit(activeSlot,
								0).setPose(1);
					}
					role.setAnimMode(0);
					
				} else if (currentPlayer == 0) {

					// loopIndex gates the event, and the mode only resets to 0 inside this block.
					// While loopIndex is above 0, the role stays in mode 6.
					if (players[currentPlayer].loopIndex <= 0) {
						players[currentPlayer].loopIndex = 8;
					int	x =0;
					int	y =0;
						
						 x = players[0].posX
								+ players[0].offsetX;
						 y = players[0].posY
								+ players[0].offsetY;
						switch (role.pose) {

						case 1:
							addEvent(currentPlayer,
									x
											+ scrollX,
									players[currentPlayer].scrollY,
									players[currentPlayer].posX,
									players[currentPlayer].posY,
									8,
									players[currentPlayer].pose);
							break;
						case 2:

							// The event spawns beside the player according to pose. Pose 2 uses
							// (-16, -8), pose 3 uses (0, -16) and pose 4 uses (+16, -8), applied
							// to both the screen position and the map position.
							addEvent(currentPlayer,
									x
											+ scrollX
											- 16,
									y
											+ scrollY
											- 8,
									players[currentPlayer].posX - 16,
									players[currentPlayer].posY - 8,
									8,
									players[currentPlayer].pose);

							break;
						case 3:
							addEvent(currentPlayer,
									x
											+ scrollX,
									y
											+ scrollY
											- 16,
									players[currentPlayer].posX,
									players[currentPlayer].posY - 16,
									8,
									players[currentPlayer].pose);

							break;
						case 4:
							addEvent(currentPlayer,
									x
											+ scrollX
											+ 16,
									y
											+ scrollY
											- 8,
									players[currentPlayer].posX + 16,
									players[currentPlayer].posY - 8,
									8,
									players[currentPlayer].pose);

							break;
						}
						
						role.setAnimMode(0);
					}
					
				}
			}
			break;

		case 7:
			// fadeAlpha counts up from below 8 to 8, advancing the frame every third tick, and
			// then switches to the 16x16 flying form. If the form is already loaded, the mode
			// simply returns to 0.
			if (!role.imagesLoaded) {
				if(role.fadeAlpha<8){
				if(role.fadeAlpha%3==0)
				role.frameTick++;
				role.fadeAlpha++;
				if (role.fadeAlpha ==8) {
					role.imagesLoaded = true;
					role.animState = 4;
					role.frameCount = 2;
					role.fadeAlpha = role.interval << 16;
					role.spriteWidth = 16;
					role.spriteHeight = 16;
					role.offsetX = 0;
					role.offsetY = 0;
					// Dropping posY by 16 when the sprite shrinks from 32 to 16 pixels tall keeps
					// its feet in place. Case 0 undoes this with posY -= 16, so the two offsets
					// must stay equal.
					role.posY += 16;
					role.frames = role.flyFrames;
					role.level =100;
					role.setAnimMode(0);
				}
			}
				break;
			}

			role.setAnimMode(0);
			break;
		}
	}
	
	public void updateMapScroll() {

		if (needsRedraw) {
			renderOffscreen();
			needsRedraw = false;
			return;
		}
		int k;
		int m;
		int upDown;
		int leftRight;
		int gecScrollX, gecScrollY;
		int gecScrollRightX, gecScrollRightY;

		upDown = getScrollCol();

		leftRight = getScrollRow();

		gecScrollX = atRightEdge();

		gecScrollY = atBottomEdge();

		// Only newly exposed tiles are drawn. The rest of backBuffer is shifted by one tile, and
		// the last rendered position is updated so the same shift is not repeated.
		if ((lastRenderRow != upDown)
				|| (lastRenderCol != leftRight)) {
			gecScrollRightX = upDown + gecScrollX - 1;

			gecScrollRightY = leftRight + gecScrollY - 1;

			Graphics gScroll = backBuffer.getGraphics();
			Graphics gLine = lineImage.getGraphics();

			gLine.setColor(backgroundColor);

			if (lastRenderRow != upDown
					&& lastRenderCol != leftRight) {
				if ((lastRenderRow > upDown)
						&& (lastRenderCol > leftRight)) {
					// Moving the buffer down goes through lineImage one 16-pixel strip at a time,
					// starting with the bottom strip. Each strip is copied before the one above is
					// drawn over it. Shifts toward negative offsets copy backBuffer onto itself in
					// one step.
					for (k = rowIndex - 1; k >= 0; k--) {

						gLine.fillRect(0, 0, lineImage
								.getWidth(),
								lineImage.getHeight());
						paintImage(gLine, backBuffer, 0,
								-k << 4);
						paintImage(gScroll, lineImage,
								tileWidth, (k + 1)
										<< 4);
					}

					for (k = leftRight; k < leftRight
							+ gecScrollY; k++) {
						drawTile(gScroll, upDown, k,
								upDown, leftRight);
					}

					for (k = upDown + 1; k < upDown
							+ gecScrollX; k++) {
						drawTile(gScroll, k, leftRight,
								upDown, leftRight);
					}
				} else if ((lastRenderRow < upDown)
						&& (lastRenderCol > leftRight)) {
					for (k = rowIndex - 1; k >= 0; k--) {
						gLine.fillRect(0, 0, lineImage
								.getWidth(),
								lineImage.getHeight());
						paintImage(gLine, backBuffer,
								-tileWidth, -k << 4);
						paintImage(gScroll, lineImage, 0,
								(k + 1) << 4);
					}

					for (k = leftRight + 1; k < (leftRight
							+ gecScrollY); k++) {
						drawTile(gScroll, gecScrollRightX,
								k, upDown, leftRight);
					}

					for (k = upDown; k < (upDown
							+ gecScrollX); k++) {
						drawTile(gScroll, k, leftRight,
								upDown, leftRight);
					}
				} else if ((lastRenderRow > upDown)
						&& (lastRenderCol < leftRight)) {
					paintImage(gScroll, backBuffer,
							tileWidth, -tileHeight);

					for (k = leftRight; k < (leftRight
							+ gecScrollY); k++) {
						drawTile(gScroll, upDown, k,
								upDown, leftRight);
					}

					for (k = upDown + 1; k < (upDown
							+ gecScrollX); k++) {
						drawTile(gScroll, k,
								gecScrollRightY, upDown,
								leftRight);
					}
				} else if ((lastRenderRow < upDown)
						&& (lastRenderCol < leftRight)) {
					paintImage(gScroll, backBuffer,
							-tileWidth, -tileHeight);

					for (k = leftRight; k < (leftRight
							+ gecScrollY); k++) {
						drawTile(gScroll,
								gecScrollRightX, k,
								upDown, leftRight);
					}

					for (k = upDown; k < (upDown
							+ gecScrollX - 1); k++) {
						// The limit is one short because the column loop above already drew the
						// corner tile at (gecScrollRightX, gecScrollRightY).
						drawTile(gScroll, k,
								gecScrollRightY, upDown,
								leftRight);
					}
				}
				lastRenderRow = upDown;
				lastRenderCol = leftRight;
			} else {
				if (lastRenderRow < upDown) {
					paintImage(gScroll, backBuffer,
							-tileWidth, 0);

					for (m = leftRight; m < (leftRight
							+ gecScrollY); m++) {
						drawTile(gScroll, gecScrollRightX,
								m, upDown, leftRight);
					}
					lastRenderRow = upDown;

				} else if (lastRenderRow > upDown) {
					for (k = rowIndex; k >= 0; k--) {

						gLine.fillRect(0, 0, lineImage
								.getWidth(),
								lineImage.getHeight());
						paintImage(gLine, backBuffer, 0,
								-k << 4);
						paintImage(gScroll, lineImage,
								tileWidth, (k) << 4);
					}

					for (m = leftRight; m < (leftRight
							+ gecScrollY); m++) {
						drawTile(gScroll, upDown, m,
								upDown, leftRight);
					}
					lastRenderRow = upDown;
				} else if (lastRenderCol < leftRight) {
					paintImage(gScroll, backBuffer, 0,
							-tileHeight);

					for (m = upDown; m < (upDown
							+ gecScrollX); m++) {
						drawTile(gScroll, m, gecScrollRightY,
								upDown, leftRight);
					}
					lastRenderCol = leftRight;
				} else if (lastRenderCol > leftRight) {
					for (k = rowIndex; k >= 0; k--) {

						gLine.fillRect(0, 0, lineImage
								.getWidth(),
								lineImage.getHeight());
						paintImage(gLine, backBuffer, 0,
								-k << 4);
						paintImage(gScroll, lineImage, 0,
								(k + 1) << 4);
					}

					for (m = upDown; m < (upDown
							+ gecScrollX); m++) {
						drawTile(gScroll, m, leftRight,
								upDown, leftRight);
					}
					lastRenderCol = leftRight;
				}
			}
		}
	}
	
	public void drawTile(Graphics g, int tileX, int tileY,
			int upDown, int leftRight) {
		// Tiles outside the map are left untouched, not even filled. A tile value of 0 means
		// background only, and a value n draws tileImages[n-1].
		if (tileX < mapCols && tileY < mapRows
				&& tileX >= 0 && tileY >= 0) {
			g.setColor(backgroundColor);
			// Tile coordinates are turned into pixels with << 4, so this code only lines up when
			// tileWidth and tileHeight are 16.
			g.fillRect((tileX - upDown) << 4,
					(tileY - leftRight) << 4,
					tileWidth, tileHeight);
			if (getTileValue(tileX, tileY, 0) != 0) {
				paintImage(
						g,
						tileImages[getTileValue(tileX,
								tileY, 0) - 1],
						(tileX - upDown) << 4,
						(tileY - leftRight) << 4);
			}
		}
	}
	
	public void paintScene(Graphics g) {
		int dx, dy;
		int kx = 0;
		int ky = 0;
		// This yields the sub-tile part of the scroll. For example, scrollX = -37 gives -37/16 =
		// -2, then 32, so dx = -5.
		dx = scrollX + Math.abs(((scrollX / tileWidth) << 4));
		dy = scrollY + Math.abs(((scrollY / tileHeight) << 4));
		// 震屏效果
		if (effectOn && effectTimer < effectId) {
			// Java's % keeps the sign of the dividend, so each shake offset is -1, 0 or 1.
			kx = (random.nextInt() % 2);
			ky = (random.nextInt() % 2);
			effectTimer++;
		}

		paintImage(g, backBuffer, dx + kx, dy + ky);

		if ((players[1]) != null&&(players[0]) != null) {
			if (players[1].invincible
					&& players[0].invincible
					&& busy) {
				int x = 0;
				for (int i = 0; i < 208; i++) {
					// completeTicks is incremented in the same pass of updatePlayer that sets
					// busy, so it is at least 1 here and the modulus cannot be zero. Each of the
					// 208 one-pixel rows is shifted sideways by a random amount of up to
					// completeTicks-1 pixels, to the left or right.
					int distance;
					distance = Math.abs(random.nextInt() % (completeTicks ))
							* ((Math.abs(random.nextInt() % 2) == 0) ? 1
									: (-1));
					g.setClip(x + distance, i, Scene, 1);
					paintImage(g, backBuffer, dx + kx
							+ distance, dy + ky);

				}
				g.setClip(0, 0, Scene, screenHeight);
			}
		}

	}
	
}
