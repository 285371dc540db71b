package velravan;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable { 
	private static int frameRate = 62;
	private Image bufferImage = null;
	private Graphics bufferGraphics;
	private static boolean paused;
	private static byte phase;
	private static boolean suspended = false;
	private static boolean exitRequested = false;
	private int tickCount;
	private boolean firstRun = true;
	private boolean repaintNeeded = true;
	private boolean menuVisible = false;
	private boolean dialogVisible = false;
	private boolean shopVisible = false;
	private boolean transitionActive = false;
	private static int storedValue = GameCanvas.initialStoredValue;
	//队友不在队伍中
	private static boolean leftRoleMissing = true;
	private static boolean rightRoleMissing = true;
	static boolean restartPending = false;
	//是否允许逃跑
	private boolean escapeAllowed = true;
	public static int textSpeed = 4;

	//背景
	private Image bgImages;
	//框框
	private Image imgFrame;
	//道具无效时显示的图片
	private Image iconMoney;
	//窗口战斗的时候的对话框
	private MessageBox warTips;
	//窗口主角
	private Character windowRole;
	//窗口队友
	public static Character leftRole;
	public static Character rightRole;
	//升级的角色
	private Character levelUpHero;
	//升级时的头像
	private Sprite portraitSprite;
	//三个位置上的效果动画
	private Sprite slot0Effect;
	private Sprite slot1Effect;
	private Sprite slot2Effect;
	//列表光标
	private Sprite cursorSprite;
	//指令光标
	private Sprite commandCursor;
	//左边怪物信息
	private Unit monsterA;
	//中间怪物信息
	private Unit monsterB;
	//右边怪物信息
	private Unit monsterC;
	public static int frame;
	public static Sprite[] sprites;
	//金钱
	private static int money;
	private int score = 0;
	//道具表
	private Vector itemCatalog = new Vector();
	//战斗掉落的道具编号
	private int[] dropIds;
	private int[] bonusDropIds;
	//获得的钱
	private int gainedMoney = 0;
	private int scrollX = 0;
	private boolean selectingItemTarget = true;
	private boolean slot0SpritePhase = true;
	private boolean slot1SpritePhase = true;
	private boolean slot2SpritePhase = true;
	private boolean darken = false;
	private int targetIndex;
	private int battleScore;
	private int listIndex = 0;
	private int targetType;
	//战斗指令
	private byte commandIndex = 1;
	private byte commandCount = 5;
	//战斗的逻辑步骤
	private byte battleState = 7;
	//行动顺序
	private Vector turnOrder;
	//我方队伍
	private Vector party;
	//战亡的队员
	private Vector fallenParty;
	//怪物
	private Vector enemies;
	private Vector slotEffects;
	private Unit target;
	private Unit actor;
	private Character activeHero;
	private Sprite effectSprite;
	/**
	 * At -1, the first increment in state 7 makes index 0 the first actor.
	 */
	private int turnIndex = -1;
	private boolean actorReturned;
	private boolean effectFinished;
	private int hitFrame;
	private int savedState;
	private int savedX;
	private int savedY;
	//0 我方出手, 1 敌方出手
	private int attackerSide = 0;
	private int effectType;
	private int effectValue;
	private boolean awaitingHit = true;
	private boolean slot0Hit = false;
	private boolean slot1Hit = false;
	private boolean slot2Hit = false;
	private short slot0Step;
	private short slot1Step;
	private short slot2Step;
	private int frameCounter;
	private int slot0Timer;
	private byte slot1Timer;
	private byte slot2Timer;
	private int slot0Frames;
	private byte slot1Frames;
	private byte slot2Frames;
	private boolean escaped;
	private boolean battleOver = false;
	//结算界面的页
	private byte resultPage = 1;
	private byte levelUpIndex = 0;
	private boolean levelUpsDone = true;
	private boolean hasDrops;
	private int battleExp = 0;
	private boolean resultPaged = false;
	private byte resultPageNumber = 1;
	private String[] resultLines;
	private boolean resetPoses;
	//战斗中可用的道具
	private Vector battleItems;
	public static Vector inventory = new Vector();

	/**
	 * This runs once per frame as a state machine on battleState. The states are: 0 waiting, 1
	 * command menu, 2 enemy target, 3 skill menu, 11 skill target, 4 item menu, 12 item use, 5
	 * rage skill, 6 escape, 8 attack setup, 10 skill setup, 9 playing the action, and 7 choosing
	 * the next turn or showing the result. The cursor and portrait are painted last so they sit on
	 * top.
	 */
	private void updateBattle() {
		bufferGraphics.drawImage(bgImages, 0, 0, 20);
		drawField(bufferGraphics);
		// Fills with whatever colour is currently set. The flag is raised by the rage skill and
		// cleared when the action completes.
		if (darken) {
			bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
			bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
		}
		drawBattlers();
		slot0Effect.paint(bufferGraphics);
		slot0Effect.update();
		slot1Effect.paint(bufferGraphics);
		slot1Effect.update();
		slot2Effect.paint(bufferGraphics);
		slot2Effect.update();
		if (battleState == 0) {
			if (isKeyDown(16384)) {
				battleState = 1;
				commandCursor.setVisible(true);
				commandCursor.setPosition(GameConfig.screenWidth - 124, 269);
			}
			drawBattleHint(bufferGraphics);
		} else if (battleState == 1) {
			//选择战斗指令
			if (warTips == null) {
				if (isKeyDown(16384)) {
					if (commandIndex == 1) {
						battleState = 2;
						markEnemyTarget();
					} else if (commandIndex == 2) {
						battleState = 3;
						cursorSprite.setState(15);
						cursorSprite.setPosition(39, 52);
					} else if (commandIndex == 3) {
						battleState = 4;
						cursorSprite.setState(9);
						cursorSprite.setPosition(49, 37);
					} else if (commandIndex == 4) {
						// A rage skill needs at least 10 rage.
						if (activeHero.getRage() < 10) {
							warTips = new MessageBox(false, "\u6012\u6c14\u503c\u4e0d\u8db3!");
						} else {
							battleState = 5;
							clearTargetMarks();
						}
					} else if (commandIndex == 5) {
						battleState = 6;
					}
				} else if (!isKeyDown(4) && !isKeyDown(1)) {
					if (!isKeyDown(8) && !isKeyDown(2)) {
						if (isKeyDown(8192)) {
							battleState = 0;
							commandIndex = 1;
							commandCursor.setVisible(false);
						}
					} else {
						// The command bar has commandCount entries spaced 26 px apart. The 130 px
						// wrap equals 5 × 26, so changing commandCount or the spacing requires
						// changing 130 to match.
						commandIndex++;
						commandCursor.move(26, 0);
						if (commandIndex > commandCount) {
							commandCursor.move(-130, 0);
							commandIndex = 1;
						}
					}
				} else {
					commandIndex--;
					commandCursor.move(-26, 0);
					if (commandIndex <= 0) {
						commandCursor.move(130, 0);
						commandIndex = commandCount;
					}
				}
			} else {
				drawMessage(bufferGraphics, imgFrame, warTips.text);
				if (isKeyDown(16384)) {
					warTips = null;
				}
			}
			drawCommandMenu(bufferGraphics);
			drawPartyStatus(bufferGraphics);
		} else if (battleState == 2) {
			//选择攻击的怪物
			if (isKeyDown(16384)) {
				battleState = 8;
				target = (Unit) enemies.elementAt(targetIndex);
				clearTargetMarks();
			} else if (isKeyDown(8192)) {
				battleState = 1;
				commandIndex = 1;
				targetIndex = 0;
				resetBattleCursor();
			} else if (!isKeyDown(8) && !isKeyDown(2)) {
				if (isKeyDown(4) || isKeyDown(1)) {
					targetIndex--;
					if (targetIndex < 0) {
						targetIndex = enemies.size() - 1;
					}
					markEnemyTarget();
				}
			} else {
				targetIndex++;
				if (targetIndex > enemies.size() - 1) {
					targetIndex = 0;
				}
				markEnemyTarget();
			}
		} else if (battleState == 3) {
			//技能菜单
			drawPanel(bufferGraphics, imgFrame, 24, 12);
			drawSkillPanel(bufferGraphics, imgFrame, 40, 12);
			drawPartyStatus(bufferGraphics);
			if (warTips == null) {
				if (isKeyDown(16384)) {
					if (actor.getSkills().size() != 0) {
						Skill skill = (Skill) actor.getSkills().elementAt(listIndex);
						targetType = skill.getTargetType();
						effectType = skill.getEffectType();
						if (actor.mp >= skill.getMpCost()) {
							if (effectType == 1) {
								if (targetType != 1 && targetType != 2) {
									if (targetType == 3) {
										battleState = 10;
										clearTargetMarks();
									}
								} else {
									battleState = 11;
									markSkillTargets();
								}
								cursorSprite.setVisible(false);
								// MP is spent when the skill is chosen, before the target is
								// confirmed in state 11.
								actor.mp = actor.mp - skill.getMpCost();
							} else if (effectType == 2) {
								if (targetType == 1) {
									battleState = 11;
									Character hero = (Character) party.elementAt(0);
									targetIndex = 0;
									markAllyTarget(hero);
								} else if (targetType == 3) {
									battleState = 10;
									clearTargetMarks();
								}
								cursorSprite.setVisible(false);
								actor.mp = actor.mp - skill.getMpCost();
							} else if (effectType == 3) {
								battleState = 10;
								clearTargetMarks();
								cursorSprite.setVisible(false);
								actor.mp = actor.mp - skill.getMpCost();
							} else if (effectType == 4) {
								battleState = 10;
								clearTargetMarks();
								cursorSprite.setVisible(false);
								actor.mp = actor.mp - skill.getMpCost();
							} else if (effectType == 5) {
								battleState = 10;
								clearTargetMarks();
								cursorSprite.setVisible(false);
								actor.mp = actor.mp - skill.getMpCost();
							} else if (effectType == 6) {
								if (fallenParty != null) {
									battleState = 11;
									Character hero = (Character) fallenParty.elementAt(0);
									targetIndex = 0;
									cursorSprite.setVisible(false);
									markAllyTarget(hero);
								} else {
									cursorSprite.setVisible(false);
									warTips = new MessageBox(false, "\u961f\u4f0d\u4e2d\u65e0\u4eba\u6218\u4ea1!");
								}
							} else if (effectType == 7) {
								battleState = 11;
								targetIndex = activeHero.getSlot();
								markAllyTarget(activeHero);
								cursorSprite.setVisible(false);
								actor.mp = actor.mp - skill.getMpCost();
							}
						} else {
							cursorSprite.setVisible(false);
							warTips = new MessageBox(false, "MP\u4e0d\u8db3!");
						}
					}
				} else if (isKeyDown(8192)) {
					TextRenderer.keyHoldTime = 0;
					battleState = 1;
					commandIndex = 2;
					listIndex = 0;
					cursorSprite.setVisible(false);
				}
				int skillCount;
				// The skill list wraps at both ends, with rows 28 px apart. For example, with 4
				// skills, moving up from the top jumps the cursor 112 px down to row 3. An empty
				// skill list ignores the key.
				if (isKeyDown(1) && (skillCount = actor.getSkills().size()) != 0) {
					TextRenderer.keyHoldTime = 0;
					listIndex--;
					cursorSprite.move(0, -28);
					if (listIndex < 0) {
						listIndex = skillCount - 1;
						cursorSprite.move(0, skillCount * 28);
					}
				}
				int skillTotal;
				if (isKeyDown(2) && (skillTotal = actor.getSkills().size()) != 0) {
					TextRenderer.keyHoldTime = 0;
					listIndex++;
					cursorSprite.move(0, 28);
					if (listIndex > skillTotal - 1) {
						listIndex = 0;
						cursorSprite.move(0, -skillTotal * 28);
					}
				}
			} else {
				drawMessage(bufferGraphics, imgFrame, warTips.text);
				if (isKeyDown(16384)) {
					warTips = null;
					cursorSprite.setVisible(true);
				}
			}
		} else if (battleState == 11) {
			//技能选择目标
			if (effectType == 1) {
				if (isKeyDown(16384)) {
					battleState = 10;
					target = (Unit) enemies.elementAt(targetIndex);
					clearTargetMarks();
				} else if (isKeyDown(8192)) {
					battleState = 3;
					commandIndex = 1;
					targetIndex = 0;
					cursorSprite.setVisible(true);
					resetBattleCursor();
				} else if (!isKeyDown(8) && !isKeyDown(2)) {
					if (isKeyDown(4) || isKeyDown(1)) {
						targetIndex--;
						if (targetIndex < 0) {
							targetIndex = enemies.size() - 1;
						}
						markSkillTargets();
					}
				} else {
					targetIndex++;
					if (targetIndex > enemies.size() - 1) {
						targetIndex = 0;
					}
					markSkillTargets();
				}
			} else if (effectType != 2 && effectType != 7) {
				if (effectType == 6) {
					if (isKeyDown(16384)) {
						battleState = 10;
						cursorSprite.setVisible(false);
						clearTargetMarks();
					} else if (isKeyDown(8192)) {
						battleState = 3;
						targetIndex = 0;
						cursorSprite.setVisible(true);
						clearTargetMarks();
					}
					if (isKeyDown(1) && fallenParty != null) {
						targetIndex--;
						if (targetIndex < 0) {
							targetIndex = fallenParty.size() - 1;
						}
						markAllyTarget((Character) fallenParty.elementAt(targetIndex));
					}
					if (isKeyDown(2) && fallenParty != null) {
						targetIndex++;
						if (targetIndex > fallenParty.size() - 1) {
							targetIndex = 0;
						}
						markAllyTarget((Character) fallenParty.elementAt(targetIndex));
					}
				}
			} else {
				if (isKeyDown(16384)) {
					battleState = 10;
					cursorSprite.setVisible(false);
					clearTargetMarks();
				} else if (isKeyDown(8192)) {
					battleState = 3;
					targetIndex = 0;
					cursorSprite.setVisible(true);
					clearTargetMarks();
				}
				if (isKeyDown(1)) {
					targetIndex--;
					if (targetIndex < 0) {
						targetIndex = party.size() - 1;
					}
					markAllyTarget((Character) party.elementAt(targetIndex));
				}
				if (isKeyDown(2)) {
					targetIndex++;
					if (targetIndex > party.size() - 1) {
						targetIndex = 0;
					}
					markAllyTarget((Character) party.elementAt(targetIndex));
				}
			}
		} else if (battleState == 4) {
			//道具菜单
			if (isKeyDown(16384)) {
				if (battleItems.size() != 0) {
					battleState = 12;
					markAllyTarget(activeHero);
					targetIndex = activeHero.getSlot();
					cursorSprite.setVisible(false);
				}
			} else if (isKeyDown(8192)) {
				battleState = 1;
				commandIndex = 3;
				cursorSprite.setVisible(false);
				listIndex = 0;
			}
			if (isKeyDown(1)) {
				TextRenderer.keyHoldTime = 0;
				// The item list shows 5 rows, 24 px apart. With 5 or fewer items, the cursor moves
				// and is clamped at both ends without wrapping. With more items, the cursor stays
				// on the middle row while the list scrolls. For example, with 8 items the cursor
				// sits on row 2 for indices 2 to 5, and moves only for indices 0 to 2 and 6 to 7.
				if (battleItems.size() <= 5) {
					listIndex--;
					cursorSprite.move(0, -24);
					if (listIndex < 0) {
						listIndex = 0;
						cursorSprite.move(0, 24);
					}
				} else if (listIndex <= 2) {
					listIndex--;
					cursorSprite.move(0, -24);
					if (listIndex < 0) {
						listIndex = 0;
						cursorSprite.move(0, 24);
					}
				} else if (listIndex > 2 && listIndex < battleItems.size() - 2) {
					listIndex--;
				} else if (listIndex >= battleItems.size() - 2) {
					listIndex--;
					cursorSprite.move(0, -24);
				}
			}
			// This mirrors the upward branch. The cursor moves while the index is below 2 or
			// within the last three positions, and is clamped at the final item, so the cursor
			// never goes past row 4.
			if (isKeyDown(2)) {
				TextRenderer.keyHoldTime = 0;
				if (battleItems.size() <= 5) {
					listIndex++;
					cursorSprite.move(0, 24);
					if (listIndex > battleItems.size() - 1) {
						listIndex = battleItems.size() - 1;
						cursorSprite.move(0, -24);
					}
				} else if (listIndex < 2) {
					listIndex++;
					cursorSprite.move(0, 24);
				} else if (listIndex >= 2 && listIndex < battleItems.size() - 3) {
					listIndex++;
				} else if (listIndex >= battleItems.size() - 3) {
					listIndex++;
					cursorSprite.move(0, 24);
					if (listIndex > battleItems.size() - 1) {
						listIndex = battleItems.size() - 1;
						cursorSprite.move(0, -24);
					}
				}
			}
			drawPanel(bufferGraphics, imgFrame, 24, 12);
			drawItemPanel(bufferGraphics, imgFrame, 50, 8);
			drawPartyStatus(bufferGraphics);
		} else if (battleState == 5) {
			//怒气技能
			activeHero.setRage((byte) 0);
			darken = true;
			savedState = activeHero.getState();
			savedX = activeHero.getX();
			savedY = activeHero.getY();
			Skill skill = activeHero.getRageSkill();
			activeHero.setAnimation(skill.getCasterAnimation(), false);
			attackerSide = 0;
			effectType = skill.getEffectType();
			// Rage damage scales with attack, truncated by integer division. For example, attack
			// 40 and power 150 gives 60. Rage is emptied before the action plays, and every enemy
			// slot is marked as hit.
			effectValue = activeHero.getAttack() * skill.getPower() / 100;
			int enemyCount = enemies.size();
			for (int n = 0; n < enemyCount; n++) {
				int slot = ((Unit) enemies.elementAt(n)).getSlot();
				effectSprite = (Sprite) slotEffects.elementAt(slot);
				effectSprite.move(-skill.getEffectOffset(), 0);
				effectSprite.setAnimation(skill.getEffectAnimation(), false);
				effectSprite.setAnimating(false);
				effectSprite.setVisible(false);
				if (slot == 0) {
					slot0Hit = true;
				} else if (slot == 1) {
					slot1Hit = true;
				} else if (slot == 2) {
					slot2Hit = true;
				}
			}
			hitFrame = skill.getHitFrame();
			int approach;
			if ((approach = skill.getApproachDistance()) != 0) {
				activeHero.setPosition(target.getX() + approach, target.getY() + 1);
			}
			battleState = 9;
		} else if (battleState == 6) {
			//逃跑
			if (escapeAllowed) {
				if (resetPoses) {
					int partyCount = party.size();
					for (int n = 0; n < partyCount; n++) {
						Character hero = (Character) party.elementAt(n);
						Sprite heroSprite = hero;
						if (hero.getSlot() == 2) {
							heroSprite.setState(2);
						} else {
							heroSprite.setState(6);
						}
					}
					resetPoses = false;
				} else {
					frameCounter++;
					// The outcome is rolled on exactly frame 11; frames 12 to 19 show the result
					// and frame 20 resolves it. The chance depends on the highest enemy level
					// compared with activeHero's level: 50 when equal, 20 when an enemy is higher,
					// and 80 when all are lower. The escape succeeds when the roll is not above
					// the chance.
					if (frameCounter > 10 && frameCounter < 12) {
						int maxLevel = 0;
						for (int n = 0; n < enemies.size(); n++) {
							Unit enemy;
							if ((enemy = (Unit) enemies.elementAt(n)).getLevel() > maxLevel) {
								maxLevel = enemy.getLevel();
							}
						}
						int chance = 0;
						if (maxLevel == activeHero.getLevel()) {
							chance = 50;
						} else if (maxLevel > activeHero.getLevel()) {
							chance = 20;
						} else if (maxLevel < activeHero.getLevel()) {
							chance = 80;
						}
						if (TextRenderer.random(100) > chance) {
							int partyCount = party.size();
							for (int n = 0; n < partyCount; n++) {
								((Character) party.elementAt(n)).setState(((Character) party.elementAt(n)).getIdleState());
							}
							escaped = false;
						} else {
							escaped = true;
						}
					} else if (12 <= frameCounter && frameCounter < 20) {
						drawEscape(bufferGraphics, escaped);
					} else if (20 <= frameCounter && frameCounter < 21) {
						if (escaped) {
							frameCounter = 0;
							// Members at 0 HP are raised to 1 so nobody leaves the battle at zero
							// HP. The same is done after a victory.
							if (windowRole.hp == 0) {
								windowRole.hp = 1;
							}
							if (leftRole.hp == 0) {
								leftRole.hp = 1;
							}
							if (rightRole.hp == 0) {
								rightRole.hp = 1;
							}
							resetPoses = true;
							battleOver = true;
							phase = 4;
							switchScreen((byte) 2);
							battleState = 7;
							turnIndex = -1;
						} else {
							// A failed escape goes to state 7, which passes the turn to the next
							// unit.
							frameCounter = 0;
							resetPoses = true;
							battleState = 7;
						}
					}
				}
			} else {
				drawMessage(bufferGraphics, imgFrame, "\u6b64\u6218\u6597\u4e0d\u5141\u8bb8\u9003\u8dd1!");
				if (isKeyDown(16384)) {
					battleState = 1;
					commandIndex = 5;
					cursorSprite.setVisible(false);
				}
				drawCommandMenu(bufferGraphics);
				drawPartyStatus(bufferGraphics);
				commandCursor.paint(bufferGraphics);
				commandCursor.update();
			}
		} else if (battleState == 12) {
			//使用道具
			if (selectingItemTarget) {
				if (isKeyDown(16384)) {
					selectingItemTarget = false;
					cursorSprite.setVisible(false);
					if (targetIndex == 0) {
						// From here on, activeHero holds the item's target, not the hero who
						// opened the menu.
						activeHero = windowRole;
					} else if (targetIndex == 1) {
						activeHero = leftRole;
					} else if (targetIndex == 2) {
						activeHero = rightRole;
					}
					clearTargetMarks();
				} else if (isKeyDown(8192)) {
					battleState = 4;
					targetIndex = 0;
					cursorSprite.setVisible(true);
					clearTargetMarks();
				}
				if (isKeyDown(1)) {
					if (targetIndex == 0) {
						if (!rightRoleMissing) {
							targetIndex = 2;
						} else if (!leftRoleMissing) {
							targetIndex = 1;
						}
					} else if (targetIndex == 1) {
						targetIndex = 0;
					} else if (targetIndex == 2) {
						if (leftRoleMissing) {
							targetIndex = 0;
						} else {
							targetIndex = 1;
						}
					}
					if (targetIndex == 0) {
						markAllyTarget(windowRole);
					} else if (targetIndex == 1) {
						markAllyTarget(leftRole);
					} else if (targetIndex == 2) {
						markAllyTarget(rightRole);
					}
				}
				if (isKeyDown(2)) {
					if (targetIndex == 0) {
						if (!leftRoleMissing) {
							targetIndex = 1;
						} else if (!rightRoleMissing) {
							targetIndex = 2;
						}
					} else if (targetIndex == 1) {
						if (rightRoleMissing) {
							targetIndex = 0;
						} else {
							targetIndex = 2;
						}
					} else if (targetIndex == 2) {
						targetIndex = 0;
					}
					if (targetIndex == 0) {
						markAllyTarget(windowRole);
					} else if (targetIndex == 1) {
						markAllyTarget(leftRole);
					} else if (targetIndex == 2) {
						markAllyTarget(rightRole);
					}
				}
			} else {
				frameCounter++;
				Item item;
				int hpGain;
				// The gain is capped at the missing amount. For example, with max HP 100, HP 70
				// and a restore of 50, the gain is 30. The same rule applies to MP.
				if ((hpGain = (item = (Item) battleItems.elementAt(listIndex)).getHpRestore()) > activeHero.getMaxHp() - activeHero.hp) {
					hpGain = activeHero.getMaxHp() - activeHero.hp;
				}
				int mpGain;
				if ((mpGain = item.getMpRestore()) > activeHero.getMaxMp() - activeHero.mp) {
					mpGain = activeHero.getMaxMp() - activeHero.mp;
				}
				// The first four frames only animate the rising numbers, and the effect is applied
				// on the fifth. Kind 0 items work only on living targets and kind 1 items only on
				// fallen ones. Either way, one item is used up, and the entry is removed when its
				// count reaches 0.
				if (frameCounter > 4) {
					if (item.getTargetKind() == 0 && activeHero.getHp() > 0) {
						if (item.getHpRestore() > 0) {
							activeHero.hp += hpGain;
						}
						if (item.getMpRestore() > 0) {
							activeHero.mp += mpGain;
						}
					}
					//复活道具
					if (item.getTargetKind() == 1 && activeHero.getHp() == 0) {
						if (item.getHpRestore() > 0) {
							activeHero.hp += hpGain;
						}
						if (item.getMpRestore() > 0) {
							activeHero.mp += mpGain;
						}
						activeHero.setState(activeHero.getIdleState());
						// Reviving puts the hero back to its idle state before reviveUnit re-adds
						// it.
						reviveUnit(activeHero);
					}
					item.setCount(item.getCount() - 1);
					if (item.getCount() <= 0) {
						battleItems.removeElement(item);
					}
					selectingItemTarget = true;
					battleState = 7;
					targetIndex = 0;
					frameCounter = 0;
					// slot0Timer doubles as the rise timer for the item animation, so it must be
					// zeroed before the next effect uses it.
					slot0Timer = 0;
				} else {
					slot0Timer++;
					if (item.getTargetKind() == 0 && activeHero.getHp() > 0) {
						if (hpGain > 0 && mpGain == 0) {
							drawHpGain(bufferGraphics, hpGain, activeHero.getX(), activeHero.getY(), slot0Timer);
						} else if (mpGain > 0 && hpGain == 0) {
							drawMpGain(bufferGraphics, mpGain, activeHero.getX(), activeHero.getY(), slot0Timer);
						} else if (mpGain > 0 && hpGain > 0) {
							drawHpGain(bufferGraphics, hpGain, activeHero.getX(), activeHero.getY() - 13, slot0Timer);
							drawMpGain(bufferGraphics, mpGain, activeHero.getX(), activeHero.getY(), slot0Timer);
						} else {
							drawRisingImage(bufferGraphics, iconMoney, activeHero.getX(), activeHero.getY(), slot0Timer, 2);
						}
					} else if (item.getTargetKind() == 1 && activeHero.getHp() == 0) {
						if (hpGain > 0 && mpGain == 0) {
							drawHpGain(bufferGraphics, hpGain, activeHero.getX(), activeHero.getY(), slot0Timer);
						} else if (mpGain > 0 && hpGain == 0) {
							drawMpGain(bufferGraphics, mpGain, activeHero.getX(), activeHero.getY(), slot0Timer);
						} else if (mpGain > 0 && hpGain > 0) {
							drawHpGain(bufferGraphics, hpGain, activeHero.getX(), activeHero.getY() - 13, slot0Timer);
							drawMpGain(bufferGraphics, mpGain, activeHero.getX(), activeHero.getY(), slot0Timer);
						} else {
							drawRisingImage(bufferGraphics, iconMoney, activeHero.getX(), activeHero.getY(), slot0Timer, 2);
						}
					} else {
						drawRisingImage(bufferGraphics, iconMoney, activeHero.getX(), activeHero.getY(), slot0Timer, 2);
					}
				}
			}
		} else if (battleState == 8) {
			//普通攻击
			savedState = activeHero.getState();
			savedX = activeHero.getX();
			savedY = activeHero.getY();
			Skill skill = activeHero.getAttackSkill();
			activeHero.setAnimation(skill.getCasterAnimation(), false);
			attackerSide = 0;
			effectType = skill.getEffectType();
			// A hero's normal attack scales with attack and then adds the flat attackBonus.
			// Monster attacks below use the skill power directly, plus the bonus.
			effectValue = activeHero.getAttack() * skill.getPower() / 100 + activeHero.attackBonus;
			int slot = target.getSlot();
			effectSprite = (Sprite) slotEffects.elementAt(slot);
			effectSprite.move(-skill.getEffectOffset(), 0);
			effectSprite.setAnimation(skill.getEffectAnimation(), false);
			effectSprite.setAnimating(false);
			effectSprite.setVisible(false);
			if (slot == 0) {
				slot0Hit = true;
			} else if (slot == 1) {
				slot1Hit = true;
			} else if (slot == 2) {
				slot2Hit = true;
			}
			hitFrame = skill.getHitFrame();
			// Heroes step to target X plus the approach distance, while monsters subtract it, so
			// each side strikes from its own side. The saved position and state are restored in
			// state 9 once the animation ends.
			activeHero.setPosition(target.getX() + skill.getApproachDistance(), target.getY() + 1);
			battleState = 9;
			targetIndex = 0;
		} else if (battleState == 10) {
			//释放技能
			savedState = activeHero.getState();
			savedX = activeHero.getX();
			savedY = activeHero.getY();
			Skill skill = (Skill) activeHero.getSkills().elementAt(listIndex);
			activeHero.setAnimation(skill.getCasterAnimation(), false);
			attackerSide = 0;
			effectType = skill.getEffectType();
			if (effectType == 1) {
				effectValue = activeHero.getAttack() * skill.getPower() / 100;
				if (targetType == 1) {
					int slot = target.getSlot();
					effectSprite = (Sprite) slotEffects.elementAt(slot);
					effectSprite.move(-skill.getEffectOffset(), 0);
					effectSprite.setAnimation(skill.getEffectAnimation(), false);
					effectSprite.setAnimating(false);
					effectSprite.setVisible(false);
					if (slot == 0) {
						slot0Hit = true;
					} else if (slot == 1) {
						slot1Hit = true;
					} else if (slot == 2) {
						slot2Hit = true;
					}
				} else if (targetType == 2) {
					int enemyCount;
					if ((enemyCount = enemies.size()) == 1) {
						int slot = ((Unit) enemies.elementAt(0)).getSlot();
						effectSprite = (Sprite) slotEffects.elementAt(slot);
						effectSprite.move(-skill.getEffectOffset(), 0);
						effectSprite.setAnimation(skill.getEffectAnimation(), false);
						effectSprite.setAnimating(false);
						effectSprite.setVisible(false);
						if (slot == 0) {
							slot0Hit = true;
						} else if (slot == 1) {
							slot1Hit = true;
						} else if (slot == 2) {
							slot2Hit = true;
						}
					} else if (enemyCount == 2) {
						for (int n = 0; n < enemyCount; n++) {
							int slot = ((Unit) enemies.elementAt(n)).getSlot();
							effectSprite = (Sprite) slotEffects.elementAt(slot);
							effectSprite.move(-skill.getEffectOffset(), 0);
							effectSprite.setAnimation(skill.getEffectAnimation(), false);
							effectSprite.setAnimating(false);
							effectSprite.setVisible(false);
							if (slot == 0) {
								slot0Hit = true;
							} else if (slot == 1) {
								slot1Hit = true;
							} else if (slot == 2) {
								slot2Hit = true;
							}
						}
					} else if (enemyCount == 3) {
						//三个怪物时打相邻的两个
						if (targetIndex == 0) {
							effectSprite = (Sprite) slotEffects.elementAt(0);
							effectSprite.move(-skill.getEffectOffset(), 0);
							effectSprite.setAnimation(skill.getEffectAnimation(), false);
							effectSprite.setAnimating(false);
							effectSprite.setVisible(false);
							effectSprite = (Sprite) slotEffects.elementAt(1);
							effectSprite.move(-skill.getEffectOffset(), 0);
							effectSprite.setAnimation(skill.getEffectAnimation(), false);
							effectSprite.setAnimating(false);
							effectSprite.setVisible(false);
							slot0Hit = true;
							slot1Hit = true;
						} else if (targetIndex == 1) {
							effectSprite = (Sprite) slotEffects.elementAt(1);
							effectSprite.move(-skill.getEffectOffset(), 0);
							effectSprite.setAnimation(skill.getEffectAnimation(), false);
							effectSprite.setAnimating(false);
							effectSprite.setVisible(false);
							effectSprite = (Sprite) slotEffects.elementAt(2);
							effectSprite.move(-skill.getEffectOffset(), 0);
							effectSprite.setAnimation(skill.getEffectAnimation(), false);
							effectSprite.setAnimating(false);
							effectSprite.setVisible(false);
							slot1Hit = true;
							slot2Hit = true;
						} else if (targetIndex == 2) {
							effectSprite = (Sprite) slotEffects.elementAt(0);
							effectSprite.move(-skill.getEffectOffset(), 0);
							effectSprite.setAnimation(skill.getEffectAnimation(), false);
							effectSprite.setAnimating(false);
							effectSprite.setVisible(false);
							effectSprite = (Sprite) slotEffects.elementAt(2);
							effectSprite.move(-skill.getEffectOffset(), 0);
							effectSprite.setAnimation(skill.getEffectAnimation(), false);
							effectSprite.setAnimating(false);
							effectSprite.setVisible(false);
							slot0Hit = true;
							slot2Hit = true;
						}
					}
				} else if (targetType == 3) {
					int enemyCount = enemies.size();
					for (int n = 0; n < enemyCount; n++) {
						int slot = ((Unit) enemies.elementAt(n)).getSlot();
						effectSprite = (Sprite) slotEffects.elementAt(slot);
						effectSprite.move(-skill.getEffectOffset(), 0);
						effectSprite.setAnimation(skill.getEffectAnimation(), false);
						effectSprite.setAnimating(false);
						effectSprite.setVisible(false);
						if (slot == 0) {
							slot0Hit = true;
						} else if (slot == 1) {
							slot1Hit = true;
						} else if (slot == 2) {
							slot2Hit = true;
						}
					}
				}
			} else if (effectType == 2) {
				effectValue = skill.getPower();
				if (targetType == 1) {
					int slot = ((Unit) party.elementAt(targetIndex)).getSlot();
					effectSprite = (Sprite) slotEffects.elementAt(slot);
					effectSprite.move(-skill.getEffectOffset(), 0);
					effectSprite.setAnimation(skill.getEffectAnimation(), false);
					effectSprite.setAnimating(false);
					effectSprite.setVisible(false);
					if (slot == 0) {
						slot0Hit = true;
					} else if (slot == 1) {
						slot1Hit = true;
					} else if (slot == 2) {
						slot2Hit = true;
					}
				} else if (targetType == 3) {
					int partyCount = party.size();
					for (int n = 0; n < partyCount; n++) {
						int slot = ((Character) party.elementAt(n)).getSlot();
						effectSprite = (Sprite) slotEffects.elementAt(slot);
						effectSprite.move(-skill.getEffectOffset(), 0);
						effectSprite.setAnimation(skill.getEffectAnimation(), false);
						effectSprite.setAnimating(false);
						effectSprite.setVisible(false);
						if (slot == 0) {
							slot0Hit = true;
						} else if (slot == 1) {
							slot1Hit = true;
						} else if (slot == 2) {
							slot2Hit = true;
						}
					}
				}
			} else if (effectType == 3) {
				effectValue = skill.getPower();
				int enemyCount = enemies.size();
				for (int n = 0; n < enemyCount; n++) {
					int slot = ((Unit) enemies.elementAt(n)).getSlot();
					effectSprite = (Sprite) slotEffects.elementAt(slot);
					effectSprite.move(-skill.getEffectOffset(), 0);
					effectSprite.setAnimation(skill.getEffectAnimation(), false);
					effectSprite.setAnimating(false);
					effectSprite.setVisible(false);
					if (slot == 0) {
						slot0Hit = true;
					} else if (slot == 1) {
						slot1Hit = true;
					} else if (slot == 2) {
						slot2Hit = true;
					}
				}
			} else if (effectType == 5) {
				int partyCount = party.size();
				for (int n = 0; n < partyCount; n++) {
					int slot = ((Character) party.elementAt(n)).getSlot();
					effectSprite = (Sprite) slotEffects.elementAt(slot);
					effectSprite.move(-skill.getEffectOffset(), 0);
					effectSprite.setAnimation(skill.getEffectAnimation(), false);
					effectSprite.setAnimating(false);
					effectSprite.setVisible(false);
					if (slot == 0) {
						slot0Hit = true;
					} else if (slot == 1) {
						slot1Hit = true;
					} else if (slot == 2) {
						slot2Hit = true;
					}
				}
			} else if (effectType == 6) {
				effectValue = skill.getPower();
				int slot = ((Unit) fallenParty.elementAt(targetIndex)).getSlot();
				effectSprite = (Sprite) slotEffects.elementAt(slot);
				effectSprite.move(-skill.getEffectOffset(), 0);
				effectSprite.setAnimation(skill.getEffectAnimation(), false);
				effectSprite.setAnimating(false);
				effectSprite.setVisible(false);
				if (slot == 0) {
					slot0Hit = true;
				} else if (slot == 1) {
					slot1Hit = true;
				} else if (slot == 2) {
					slot2Hit = true;
				}
			} else if (effectType == 7) {
				effectValue = skill.getPower();
				int slot = ((Unit) party.elementAt(targetIndex)).getSlot();
				effectSprite = (Sprite) slotEffects.elementAt(slot);
				effectSprite.move(-skill.getEffectOffset(), 0);
				effectSprite.setAnimation(skill.getEffectAnimation(), false);
				effectSprite.setAnimating(false);
				effectSprite.setVisible(false);
				if (slot == 0) {
					slot0Hit = true;
				} else if (slot == 1) {
					slot1Hit = true;
				} else if (slot == 2) {
					slot2Hit = true;
				}
			}
			hitFrame = skill.getHitFrame();
			int approach;
			if ((approach = skill.getApproachDistance()) != 0) {
				activeHero.setPosition(target.getX() + approach, target.getY() + 1);
			}
			battleState = 9;
			targetIndex = 0;
		} else if (battleState == 9) {
			//播放攻击效果
			if (attackerSide == 0) {
				if (slot0Hit) {
					// The slotNSpritePhase flags choose between the sprite stage and the timed
					// step stage. playEffect and playEffectStep return the step counter, and 0
					// means that slot is done. attackerSide swaps which side is passed as source
					// and which as target.
					if (slot0SpritePhase) {
						slot0Step = playEffect(slot0Effect, windowRole, monsterA, slot0Step, 1);
					} else {
						slot0Timer++;
						slot0Step = playEffectStep(windowRole, monsterA, slot0Step, slot0Timer, 1);
					}
				}
				if (slot1Hit) {
					if (slot1SpritePhase) {
						slot1Step = playEffect(slot1Effect, leftRole, monsterB, slot1Step, 2);
					} else {
						slot1Timer++;
						slot1Step = playEffectStep(leftRole, monsterB, slot1Step, slot1Timer, 2);
					}
				}
				if (slot2Hit) {
					if (slot2SpritePhase) {
						slot2Step = playEffect(slot2Effect, rightRole, monsterC, slot2Step, 3);
					} else {
						slot2Timer++;
						slot2Step = playEffectStep(rightRole, monsterC, slot2Step, slot2Timer, 3);
					}
				}
			} else {
				if (slot0Hit) {
					if (slot0SpritePhase) {
						slot0Step = playEffect(slot0Effect, monsterA, windowRole, slot0Step, 1);
					} else {
						slot0Timer++;
						slot0Step = playEffectStep(monsterA, windowRole, slot0Step, slot0Timer, 1);
					}
				}
				if (slot1Hit) {
					if (slot1SpritePhase) {
						slot1Step = playEffect(slot1Effect, monsterB, leftRole, slot1Step, 2);
					} else {
						slot1Timer++;
						slot1Step = playEffectStep(monsterB, leftRole, slot1Step, slot1Timer, 2);
					}
				}
				if (slot2Hit) {
					if (slot2SpritePhase) {
						slot2Step = playEffect(slot2Effect, monsterC, rightRole, slot2Step, 3);
					} else {
						slot2Timer++;
						slot2Step = playEffectStep(monsterC, rightRole, slot2Step, slot2Timer, 3);
					}
				}
			}
			//出手动画到达击中帧时开始播放效果
			if (awaitingHit && hitFrame == actor.getFrame()) {
				if (slot0Hit) {
					slot0Effect.setAnimating(true);
					slot0Effect.setVisible(true);
					slot0Effect.frameTimer = 0;
					awaitingHit = false;
				}
				if (slot1Hit) {
					slot1Effect.setAnimating(true);
					slot1Effect.setVisible(true);
					slot1Effect.frameTimer = 0;
					awaitingHit = false;
				}
				if (slot2Hit) {
					slot2Effect.setAnimating(true);
					slot2Effect.setVisible(true);
					slot2Effect.frameTimer = 0;
					awaitingHit = false;
				}
			}
			// This completion check runs before actorReturned and effectFinished are updated
			// further down. The switch back to state 7 therefore happens on the frame after both
			// conditions become true. All per-action flags, timers and step counters are reset
			// here so the next action starts clean.
			if (slot0Step == 0 && slot1Step == 0 && slot2Step == 0 && actorReturned && effectFinished) {
				battleState = 7;
				actorReturned = false;
				effectFinished = false;
				selectingItemTarget = true;
				slot0SpritePhase = true;
				slot1SpritePhase = true;
				slot2SpritePhase = true;
				frameCounter = 0;
				slot0Timer = 0;
				slot1Timer = 0;
				slot2Timer = 0;
				slot0Frames = 0;
				slot1Frames = 0;
				slot2Frames = 0;
				awaitingHit = true;
				slot0Hit = false;
				slot1Hit = false;
				slot2Hit = false;
				// Every action shifts these sprites with move() by the skill's effect offset.
				// These coordinates put them back, so they must match the slots' starting
				// positions or effects drift a little further each action.
				slot0Effect.setPosition(184, 160);
				slot1Effect.setPosition(215, 190);
				slot2Effect.setPosition(184, 240);
				darken = false;
			}
			if (actor.animationDone) {
				actor.setPosition(savedX, savedY);
				actor.setState(savedState);
				actorReturned = true;
			}
			// effectFinished becomes true as soon as any hit slot's effect ends.
			if (!awaitingHit) {
				if (slot0Hit && slot0Effect.animationDone) {
					slot0Effect.setAnimating(false);
					slot0Effect.setVisible(false);
					effectFinished = true;
				}
				if (slot1Hit && slot1Effect.animationDone) {
					slot1Effect.setAnimating(false);
					slot1Effect.setVisible(false);
					effectFinished = true;
				}
				if (slot2Hit && slot2Effect.animationDone) {
					slot2Effect.setAnimating(false);
					slot2Effect.setVisible(false);
					effectFinished = true;
				}
			}
		} else if (battleState == 7) {
			int enemyCount = enemies.size();
			int partyCount = party.size();
			if (enemyCount == 0) {
				//战斗胜利，结算
				if (isKeyDown(16384)) {
					if (levelUpsDone) {
						resultPage++;
						if (resultPaged && resultPageNumber == 1) {
							resultPage--;
						}
						if (resultPage == 2) {
							if (!resultPaged) {
								if (hasDrops) {
									int dropCount = dropIds.length;
									for (int n = 0; n < dropCount; n++) {
										addItem(Item.copy((Item) itemCatalog.elementAt(dropIds[n])));
									}
									int bonusCount = bonusDropIds.length;
									for (int n = 0; n < bonusCount; n++) {
										addItem(Item.copy((Item) itemCatalog.elementAt(bonusDropIds[n])));
									}
								}
								money += gainedMoney;
								score += battleScore;
								// With the double bonus, the score gains battleScore twice and
								// battleScore is doubled for display. For example, 120 adds 240 to
								// the score and 240 is shown.
								if (GameConfig.doubleBonus) {
									score += battleScore;
									battleScore <<= 1;
								}
							} else {
								resultPageNumber++;
							}
						}
						if (resultPage == 3) {
							if (resultPaged) {
								resultPaged = false;
								resultPageNumber = 1;
								resultLines = null;
							}
							// Experience is split evenly among surviving members with integer
							// division. For example, 90 experience and 2 survivors gives 45 each,
							// and 100 over 3 gives 33. Page 3 is entered once per victory, so the
							// division runs once; the level-up branches below reuse the divided
							// value.
							battleExp /= partyCount;
							for (int n = 0; n < partyCount; n++) {
								Unit member;
								if ((member = (Character) party.elementAt(n)).getExp() + battleExp >= member.getNextExp()) {
									levelUpsDone = false;
								}
							}
							if (levelUpsDone) {
								for (int n = 0; n < partyCount; n++) {
									Unit member;
									(member = (Character) party.elementAt(n)).exp = member.getExp() + battleExp;
								}
								resultPage++;
							} else {
								boolean searching = true;
								// levelUpsDone is false only if some member crosses its threshold,
								// so this loop stops at that member. Members passed over get their
								// experience added directly.
								while (searching) {
									Character hero;
									if ((hero = (Character) party.elementAt(levelUpIndex)).getExp() + battleExp >= hero.getNextExp()) {
										searching = false;
										portraitSprite.setVisible(true);
										Character leveled;
										// The portrait state is chosen by the leveled hero's name
										// (0, 1 or 2). Other names leave the previous state in
										// place.
										if ((leveled = levelUp(hero, battleExp)).getName().equals("\u90d1\u5b87")) {
											portraitSprite.setState(0);
										} else if (leveled.getName().equals("\u6770\u514b")) {
											portraitSprite.setState(1);
										} else if (leveled.getName().equals("\u60e0\u5b50")) {
											portraitSprite.setState(2);
										}
										levelUpHero = leveled;
									} else {
										hero.exp = hero.getExp() + battleExp;
									}
									levelUpIndex++;
								}
							}
						}
					} else if (levelUpIndex < party.size()) {
						boolean searching = true;
						while (searching) {
							Character hero;
							if ((hero = (Character) party.elementAt(levelUpIndex)).getExp() + battleExp >= hero.getNextExp()) {
								searching = false;
								portraitSprite.setVisible(true);
								Character leveled;
								if ((leveled = levelUp(hero, battleExp)).getName().equals("\u90d1\u5b87")) {
									portraitSprite.setState(0);
								} else if (leveled.getName().equals("\u6770\u514b")) {
									portraitSprite.setState(1);
								} else if (leveled.getName().equals("\u60e0\u5b50")) {
									portraitSprite.setState(2);
								}
								levelUpHero = leveled;
							} else {
								hero.exp = hero.getExp() + battleExp;
							}
							levelUpIndex++;
							// When the scan reaches the end with no further level-up, the result
							// moves on to page 4 and the portrait is hidden.
							if (searching && levelUpIndex == party.size()) {
								levelUpsDone = true;
								searching = false;
								resultPage++;
								portraitSprite.setVisible(false);
								levelUpIndex = 0;
							}
						}
					} else {
						levelUpsDone = true;
						resultPage++;
						portraitSprite.setVisible(false);
						levelUpIndex = 0;
					}
				}
				if (resultPage == 1) {
					drawBattleResult(bufferGraphics, true);
				} else if (resultPage == 2) {
					int lineCount = 0;
					Vector gained = new Vector();
					if (hasDrops) {
						int dropCount = dropIds.length;
						for (int n = 0; n < dropCount; n++) {
							gained = mergeItem(gained, (Item) itemCatalog.elementAt(dropIds[n]));
						}
						int bonusCount = bonusDropIds.length;
						for (int n = 0; n < bonusCount; n++) {
							gained = mergeItem(gained, (Item) itemCatalog.elementAt(bonusDropIds[n]));
						}
						lineCount = gained.size();
					}
					if (gainedMoney != 0) {
						lineCount++;
					}
					if (battleExp != 0) {
						lineCount++;
					}
					// Layout: item lines occupy 0 to g-1, where g is the merged item count. The
					// money line is at g, and the experience line follows at g+1, or at g when no
					// money was gained.
					String[] lines = new String[lineCount];
					if (hasDrops) {
						for (int n = 0; n < gained.size(); n++) {
							Item item = (Item) gained.elementAt(n);
							StringBuffer buffer;
							(buffer = new StringBuffer("\u83b7\u5f97 ")).append(item.getName());
							buffer.append(" X");
							buffer.append(item.getCount());
							lines[n] = buffer.toString();
						}
					}
					if (gainedMoney != 0) {
						StringBuffer buffer;
						(buffer = new StringBuffer("\u83b7\u5f97 ")).append(String.valueOf(gainedMoney));
						buffer.append(" ");
						buffer.append("\u91d1\u94b1");
						lines[gained.size()] = buffer.toString();
					}
					if (gainedMoney != 0 && battleExp != 0) {
						StringBuffer buffer;
						(buffer = new StringBuffer("\u83b7\u5f97 ")).append(String.valueOf(battleExp));
						buffer.append(" ");
						buffer.append("\u7ecf\u9a8c");
						lines[gained.size() + 1] = buffer.toString();
					} else if (gainedMoney == 0 && battleExp != 0) {
						StringBuffer buffer;
						(buffer = new StringBuffer("\u83b7\u5f97 ")).append(String.valueOf(battleExp));
						buffer.append(" ");
						buffer.append("\u7ecf\u9a8c");
						lines[gained.size()] = buffer.toString();
					}
					//超过8行分两页显示
					if (lines.length > 8 && !resultPaged) {
						resultPaged = true;
					}
					if (resultPaged) {
						if (resultPageNumber == 1) {
							// Paging state lives in resultPaged and resultPageNumber. A confirm on
							// page one of a paged result undoes the resultPage increment and bumps
							// resultPageNumber, so page 2 is shown twice before page 3. The
							// rewards above are granted only on the first arrival at page 2,
							// because resultPaged is still false then.
							resultLines = new String[lines.length];
							resultLines = lines;
							lines = new String[8];
							for (int n = 0; n < 8; n++) {
								lines[n] = resultLines[n];
							}
						} else {
							lines = new String[resultLines.length - 8];
							for (int n = 8; n < resultLines.length; n++) {
								lines[n - 8] = resultLines[n];
							}
						}
					}
					drawMessageLines(bufferGraphics, imgFrame, lines);
				} else if (resultPage == 3) {
					drawPanel(bufferGraphics, imgFrame, 24, 12);
					drawLevelUpPanel(bufferGraphics, imgFrame, 40, 12);
				} else if (resultPage == 4) {
					battleExp = 0;
					turnIndex = -1;
					resultPage = 1;
					battleOver = true;
					escapeAllowed = true;
					if (windowRole.hp == 0) {
						windowRole.hp = 1;
					}
					if (leftRole.hp == 0) {
						leftRole.hp = 1;
					}
					if (rightRole.hp == 0) {
						rightRole.hp = 1;
					}
					// Ends every buff and status on all units so none carries into the next
					// battle.
					for (int n = 0; n < turnOrder.size(); n++) {
						Unit member;
						if ((member = (Character) turnOrder.elementAt(n)).getAttackBonus() > 0) {
							member.attackBonus = 0;
							member.attackBonusTurns = 0;
						}
						if (member.getDefenseBonus() > 0) {
							member.defenseBonus = 0;
							member.defenseBonusTurns = 0;
						}
						if (member.getStatusEffect() > 0) {
							member.statusEffect = 0;
							member.statusEffectTurns = 0;
						}
					}
					phase = 4;
					switchScreen((byte) 2);
				}
				drawBattleHint(bufferGraphics);
			} else if (partyCount == 0) {
				//全灭
				if (resultPage == 1) {
					if (isKeyDown(16384)) {
						resultPage++;
					}
					drawBattleResult(bufferGraphics, false);
					drawBattleHint(bufferGraphics);
				} else if (resultPage == 2) {
					bufferGraphics.setColor(0, 0, 0);
					bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, 320);
					bufferGraphics.setFont(TextRenderer.font);
					bufferGraphics.setColor(255, 255, 255);
					bufferGraphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", GameConfig.screenWidth >> 1, 160, 17);
					// Any key leaves the defeat screen and returns to the main menu, with escape
					// re-enabled.
					if (anyKeyPressed()) {
						escapeAllowed = true;
						phase = 3;
						switchScreen((byte) 2);
						initMainMenu(6);
						selectingItemTarget = true;
						scrollX = GameConfig.screenWidth;
					}
				}
			} else if (partyCount > 0 && enemyCount > 0) {
				//下一个行动者
				turnIndex++;
				if (turnIndex > turnOrder.size() - 1) {
					turnIndex = 0;
				}
				boolean searching = true;
				// Advances round-robin through turnOrder, skipping units at 0 HP. This only
				// terminates because the enclosing check guarantees at least one living unit
				// remains.
				while (searching) {
					actor = (Unit) turnOrder.elementAt(turnIndex);
					if (actor.getHp() == 0) {
						turnIndex++;
						if (turnIndex > turnOrder.size() - 1) {
							turnIndex = 0;
						}
						continue;
					}
					searching = false;
				}
				// Buff and status counters tick down only on their owner's turn and are cleared
				// when they reach 0.
				if (actor.getAttackBonus() > 0) {
					actor.attackBonusTurns--;
					if (actor.attackBonusTurns == 0) {
						actor.attackBonus = 0;
						actor.attackBonusTurns = 0;
					}
				}
				if (actor.getDefenseBonus() > 0) {
					actor.defenseBonusTurns--;
					if (actor.defenseBonusTurns == 0) {
						actor.defenseBonus = 0;
						actor.defenseBonusTurns = 0;
					}
				}
				if (actor.getStatusEffect() > 0) {
					actor.statusEffectTurns--;
					if (actor.statusEffectTurns == 0) {
						actor.statusEffect = 0;
						actor.statusEffectTurns = 0;
					}
				}
				String actorName = actor.getName();
				//轮到我方
				if (windowRole.getName().equals(actorName) || leftRole.getName().equals(actorName) || rightRole.getName().equals(actorName)) {
					activeHero = (Character) turnOrder.elementAt(turnIndex);
					battleState = 0;
					targetIndex = 0;
					listIndex = 0;
					commandIndex = 1;
					commandCursor.setPosition(GameConfig.screenWidth - 124, 269);
					resetBattleCursor();
					// Returning here ends the frame early, so the cursor and portrait at the end
					// of the method are not painted on the turn-start frame.
					return;
				}
				//怪物行动
				int skillCount = actor.getSkills().size();
				int roll;
				// The roll ranges over one value more than the party size. That extra value means
				// "aim at the weakest": the living present member with the lowest HP, with ties
				// going to windowRole, then leftRole, then rightRole. If no clear choice exists, a
				// random member is picked. Any other roll indexes the party directly. The same
				// roll also chooses the pair for a two-target skill below.
				if ((roll = TextRenderer.random(party.size() + 1)) == party.size()) {
					if (leftRoleMissing && rightRoleMissing) {
						target = windowRole;
					} else if (!leftRoleMissing && !rightRoleMissing) {
						if (windowRole.hp != 0 && windowRole.hp <= leftRole.hp && windowRole.hp <= rightRole.hp) {
							target = windowRole;
						} else if (leftRole.hp != 0 && leftRole.hp <= windowRole.hp && leftRole.hp <= rightRole.hp) {
							target = leftRole;
						} else if (rightRole.hp != 0 && rightRole.hp <= windowRole.hp && rightRole.hp <= leftRole.hp) {
							target = rightRole;
						} else {
							roll = TextRenderer.random(party.size());
							target = (Unit) party.elementAt(roll);
						}
					} else if (leftRoleMissing && !rightRoleMissing) {
						if (windowRole.hp != 0 && windowRole.hp <= rightRole.hp) {
							target = windowRole;
						} else if (rightRole.hp != 0 && rightRole.hp <= windowRole.hp) {
							target = rightRole;
						} else {
							roll = TextRenderer.random(party.size());
							target = (Unit) party.elementAt(roll);
						}
					} else if (!leftRoleMissing && rightRoleMissing) {
						if (windowRole.hp != 0 && windowRole.hp <= leftRole.hp) {
							target = windowRole;
						} else if (leftRole.hp != 0 && leftRole.hp <= windowRole.hp) {
							target = leftRole;
						} else {
							roll = TextRenderer.random(party.size());
							target = (Unit) party.elementAt(roll);
						}
					}
				} else {
					target = (Unit) party.elementAt(roll);
				}
				//30%的几率使用技能
				if (skillCount > 0 && TextRenderer.random(100) < 30) {
					int skillIndex = TextRenderer.randomIndex(skillCount);
					savedState = actor.getState();
					savedX = actor.getX();
					savedY = actor.getY();
					Skill skill = (Skill) actor.getSkills().elementAt(skillIndex);
					actor.setAnimation(skill.getCasterAnimation(), false);
					targetType = skill.getTargetType();
					attackerSide = 1;
					effectType = skill.getEffectType();
					effectValue = skill.getPower();
					if (effectType == 1) {
						if (targetType == 1) {
							int slot = target.getSlot();
							effectSprite = (Sprite) slotEffects.elementAt(slot);
							effectSprite.move(-skill.getEffectOffset(), 0);
							effectSprite.setAnimation(skill.getEffectAnimation(), false);
							effectSprite.setAnimating(false);
							effectSprite.setVisible(false);
							if (slot == 0) {
								slot0Hit = true;
							} else if (slot == 1) {
								slot1Hit = true;
							} else if (slot == 2) {
								slot2Hit = true;
							}
						} else if (targetType == 2) {
							int memberCount;
							if ((memberCount = party.size()) == 1) {
								int slot = ((Unit) party.elementAt(0)).getSlot();
								effectSprite = (Sprite) slotEffects.elementAt(slot);
								effectSprite.move(-skill.getEffectOffset(), 0);
								effectSprite.setAnimation(skill.getEffectAnimation(), false);
								effectSprite.setAnimating(false);
								effectSprite.setVisible(false);
								if (slot == 0) {
									slot0Hit = true;
								} else if (slot == 1) {
									slot1Hit = true;
								} else if (slot == 2) {
									slot2Hit = true;
								}
							} else if (memberCount == 2) {
								for (int n = 0; n < memberCount; n++) {
									int slot = ((Unit) party.elementAt(n)).getSlot();
									effectSprite = (Sprite) slotEffects.elementAt(slot);
									effectSprite.move(-skill.getEffectOffset(), 0);
									effectSprite.setAnimation(skill.getEffectAnimation(), false);
									effectSprite.setAnimating(false);
									effectSprite.setVisible(false);
									if (slot == 0) {
										slot0Hit = true;
									} else if (slot == 1) {
										slot1Hit = true;
									} else if (slot == 2) {
										slot2Hit = true;
									}
								}
							} else if (memberCount == 3) {
								// With three heroes, a two-target skill hits an adjacent pair
								// chosen by the earlier roll. Roll 0 hits slots 0 and 1, roll 1
								// hits slots 1 and 2, and anything else hits slots 0 and 2.
								if (roll == 0) {
									effectSprite = (Sprite) slotEffects.elementAt(0);
									effectSprite.move(-skill.getEffectOffset(), 0);
									effectSprite.setAnimation(skill.getEffectAnimation(), false);
									effectSprite.setAnimating(false);
									effectSprite.setVisible(false);
									effectSprite = (Sprite) slotEffects.elementAt(1);
									effectSprite.move(-skill.getEffectOffset(), 0);
									effectSprite.setAnimation(skill.getEffectAnimation(), false);
									effectSprite.setAnimating(false);
									effectSprite.setVisible(false);
									slot0Hit = true;
									slot1Hit = true;
								} else if (roll == 1) {
									effectSprite = (Sprite) slotEffects.elementAt(1);
									effectSprite.move(-skill.getEffectOffset(), 0);
									effectSprite.setAnimation(skill.getEffectAnimation(), false);
									effectSprite.setAnimating(false);
									effectSprite.setVisible(false);
									effectSprite = (Sprite) slotEffects.elementAt(2);
									effectSprite.move(-skill.getEffectOffset(), 0);
									effectSprite.setAnimation(skill.getEffectAnimation(), false);
									effectSprite.setAnimating(false);
									effectSprite.setVisible(false);
									slot1Hit = true;
									slot2Hit = true;
								} else {
									effectSprite = (Sprite) slotEffects.elementAt(0);
									effectSprite.move(-skill.getEffectOffset(), 0);
									effectSprite.setAnimation(skill.getEffectAnimation(), false);
									effectSprite.setAnimating(false);
									effectSprite.setVisible(false);
									effectSprite = (Sprite) slotEffects.elementAt(2);
									effectSprite.move(-skill.getEffectOffset(), 0);
									effectSprite.setAnimation(skill.getEffectAnimation(), false);
									effectSprite.setAnimating(false);
									effectSprite.setVisible(false);
									slot0Hit = true;
									slot2Hit = true;
								}
							}
						} else if (targetType == 3) {
							int memberCount = party.size();
							for (int n = 0; n < memberCount; n++) {
								int slot = ((Unit) party.elementAt(n)).getSlot();
								effectSprite = (Sprite) slotEffects.elementAt(slot);
								effectSprite.move(-skill.getEffectOffset(), 0);
								effectSprite.setAnimation(skill.getEffectAnimation(), false);
								effectSprite.setAnimating(false);
								effectSprite.setVisible(false);
								if (slot == 0) {
									slot0Hit = true;
								} else if (slot == 1) {
									slot1Hit = true;
								} else if (slot == 2) {
									slot2Hit = true;
								}
							}
						}
					} else if (effectType == 2) {
						effectValue = skill.getPower();
						if (targetType == 1) {
							int slot = ((Unit) enemies.elementAt(targetIndex)).getSlot();
							effectSprite = (Sprite) slotEffects.elementAt(slot);
							effectSprite.move(-skill.getEffectOffset(), 0);
							effectSprite.setAnimation(skill.getEffectAnimation(), false);
							effectSprite.setAnimating(false);
							effectSprite.setVisible(false);
							if (slot == 0) {
								slot0Hit = true;
							} else if (slot == 1) {
								slot1Hit = true;
							} else if (slot == 2) {
								slot2Hit = true;
							}
						} else if (targetType == 3) {
							int count = enemies.size();
							for (int n = 0; n < count; n++) {
								int slot = ((Character) enemies.elementAt(n)).getSlot();
								effectSprite = (Sprite) slotEffects.elementAt(slot);
								effectSprite.move(-skill.getEffectOffset(), 0);
								effectSprite.setAnimation(skill.getEffectAnimation(), false);
								effectSprite.setAnimating(false);
								effectSprite.setVisible(false);
								if (slot == 0) {
									slot0Hit = true;
								} else if (slot == 1) {
									slot1Hit = true;
								} else if (slot == 2) {
									slot2Hit = true;
								}
							}
						}
					} else if (effectType == 3) {
						effectValue = skill.getPower();
						int memberCount = party.size();
						for (int n = 0; n < memberCount; n++) {
							int slot = ((Unit) party.elementAt(n)).getSlot();
							effectSprite = (Sprite) slotEffects.elementAt(slot);
							effectSprite.move(-skill.getEffectOffset(), 0);
							effectSprite.setAnimation(skill.getEffectAnimation(), false);
							effectSprite.setAnimating(false);
							effectSprite.setVisible(false);
							if (slot == 0) {
								slot0Hit = true;
							} else if (slot == 1) {
								slot1Hit = true;
							} else if (slot == 2) {
								slot2Hit = true;
							}
						}
					} else if (effectType == 4) {
						effectValue = skill.getPower();
						int count = enemies.size();
						for (int n = 0; n < count; n++) {
							int slot = ((Unit) enemies.elementAt(n)).getSlot();
							effectSprite = (Sprite) slotEffects.elementAt(slot);
							effectSprite.move(-skill.getEffectOffset(), 0);
							effectSprite.setAnimation(skill.getEffectAnimation(), false);
							effectSprite.setAnimating(false);
							effectSprite.setVisible(false);
							if (slot == 0) {
								slot0Hit = true;
							} else if (slot == 1) {
								slot1Hit = true;
							} else if (slot == 2) {
								slot2Hit = true;
							}
						}
					} else if (effectType == 5) {
						int count = enemies.size();
						for (int n = 0; n < count; n++) {
							int slot = ((Character) enemies.elementAt(n)).getSlot();
							effectSprite = (Sprite) slotEffects.elementAt(slot);
							effectSprite.move(-skill.getEffectOffset(), 0);
							effectSprite.setAnimation(skill.getEffectAnimation(), false);
							effectSprite.setAnimating(false);
							effectSprite.setVisible(false);
							if (slot == 0) {
								slot0Hit = true;
							} else if (slot == 1) {
								slot1Hit = true;
							} else if (slot == 2) {
								slot2Hit = true;
							}
						}
					} else if (effectType != 6 && effectType == 7) {
						effectValue = skill.getPower();
						int slot = ((Unit) party.elementAt(targetIndex)).getSlot();
						effectSprite = (Sprite) slotEffects.elementAt(slot);
						effectSprite.move(-skill.getEffectOffset(), 0);
						effectSprite.setAnimation(skill.getEffectAnimation(), false);
						effectSprite.setAnimating(false);
						effectSprite.setVisible(false);
						if (slot == 0) {
							slot0Hit = true;
						} else if (slot == 1) {
							slot1Hit = true;
						} else if (slot == 2) {
							slot2Hit = true;
						}
					}
					hitFrame = skill.getHitFrame();
					int approach;
					if ((approach = skill.getApproachDistance()) != 0) {
						actor.setPosition(target.getX() - approach, target.getY() + 1);
					}
					battleState = 9;
				} else {
					//普通攻击
					savedState = actor.getState();
					savedX = actor.getX();
					savedY = actor.getY();
					Skill skill = actor.getAttackSkill();
					actor.setAnimation(skill.getCasterAnimation(), false);
					int slot = target.getSlot();
					effectSprite = (Sprite) slotEffects.elementAt(slot);
					effectSprite.move(-skill.getEffectOffset(), 0);
					effectSprite.setAnimation(skill.getEffectAnimation(), false);
					effectSprite.setAnimating(false);
					effectSprite.setVisible(false);
					attackerSide = 1;
					effectType = skill.getEffectType();
					effectValue = skill.getPower() + actor.attackBonus;
					if (slot == 0) {
						slot0Hit = true;
					} else if (slot == 1) {
						slot1Hit = true;
					} else if (slot == 2) {
						slot2Hit = true;
					}
					hitFrame = skill.getHitFrame();
					actor.setPosition(target.getX() - skill.getApproachDistance(), target.getY() + 1);
					battleState = 9;
				}
			}
		}
		cursorSprite.paint(bufferGraphics);
		cursorSprite.update();
		// Effects may narrow the clip, so it is reset to the full 320 px-high battle area before
		// the overlays are drawn.
		bufferGraphics.setClip(0, 0, GameConfig.screenWidth, 320);
		if (portraitSprite != null && portraitSprite.visible) {
			portraitSprite.paint(bufferGraphics);
			portraitSprite.update();
		}
	}
}
