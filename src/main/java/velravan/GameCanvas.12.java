package velravan;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private Image backBuffer = null;
    private Graphics screenGraphics;
    private static boolean paused = false;
    private static boolean finished;
    private static boolean soundOn = false;
    private static boolean autoScroll = true;
    private static boolean actionPending2 = false;
    private static boolean busy3 = false;
    private static boolean battleEnded = false;
    private int frameCounter;
    private boolean dragging = false;
    private boolean running = true;
    private boolean active2 = true;
    private boolean animating = false;
    private boolean dialogOpen = false;
    private boolean busy = false;
    static boolean active = false;
    public static int difficulty = 4;

    private Image bigDigitSheet;
    private Image critDigits;
    private Image effectImage;
    private Character hero;
    public static Character ally;
    public static Character allyRole;
    public static int frameCount;
    private boolean orderAFixed = true;
    private boolean orderBFixed = true;
    private boolean orderCFixed = true;
    private Vector allUnits;
    private Vector heroList;
    private Vector enemyList;
    private Vector enemyGroup;
    private Unit currentUnit;
    private int actionMode2;
    private int actionPower;
    private int counterA;
    private byte counterB;
    private byte counterC;
    public static Vector eventQueue = new Vector();

    /**
     * For hero, ally and allyRole, adds amount to elapsed and levels up each time elapsed reaches
     * interval. A cooldown of 0 skips that character. The remaining distance is reread after every
     * applyLevelStats, because the level-up may change interval or elapsed. With interval 100,
     * elapsed 90 and amount 25, the first pass spends 10 on one level-up.
     */
    private void advanceTimers(int amount) {
        if (this.hero.cooldown != 0 && this.hero.elapsed + amount >= this.hero.interval) {
            int remaining = this.hero.interval - this.hero.elapsed;
            int left = amount;
            while (left >= remaining) {
                left -= remaining;
                applyLevelStats(this.hero, this.hero.level + 1);
                remaining = this.hero.interval - this.hero.elapsed;
            }
            this.hero.elapsed += left;
        }
        if (ally.cooldown != 0 && ally.elapsed + amount >= ally.interval) {
            int remaining = ally.interval - ally.elapsed;
            int left = amount;
            while (left >= remaining) {
                left -= remaining;
                applyLevelStats(ally, ally.level + 1);
                remaining = ally.interval - ally.elapsed;
            }
            ally.elapsed = left;
        }
        if (allyRole.cooldown != 0 && allyRole.elapsed + amount >= allyRole.interval) {
            int remaining = allyRole.interval - allyRole.elapsed;
            int left = amount;
            while (left >= remaining) {
                left -= remaining;
                applyLevelStats(allyRole, allyRole.level + 1);
                remaining = allyRole.interval - allyRole.elapsed;
            }
            allyRole.elapsed = left;
        }
    }

    /**
     * Same level-up loop for one character, returning it so the call can be chained.
     */
    private Character advanceTimer(Character timer, int amount) {
        if (timer.cooldown != 0 && timer.elapsed + amount >= timer.interval) {
            int remaining = timer.interval - timer.elapsed;
            int left = amount;
            while (left >= remaining) {
                left -= remaining;
                applyLevelStats(timer, timer.level + 1);
                remaining = timer.interval - timer.elapsed;
            }
            timer.elapsed += left;
        }
        return timer;
    }

    /**
     * Rows are 16 px frame rows, never fewer than 1. One is added when fontHeight*rows is not a
     * multiple of 16. Font height 12 with 3 wrapped lines gives 36/16 = 2, then 24 % 16 != 0 makes
     * it 3.
     */
    private void drawTextBox(Graphics graphics, Image image, String text) {
        int wrapped = TextRenderer.measureLines(text, 144);
        int rows;
        if ((rows = TextRenderer.font.getHeight() * wrapped / 16) <= 0) {
            rows = 1;
        }
        if (TextRenderer.font.getHeight() * rows % 16 != 0) {
            ++rows;
        }
        int x = (GameConfig.screenWidth - 144 - 19) / 2;
        // Centres the box vertically around y 160, half the 320 px clip height. With 3 rows, y =
        // 160 - 24 - 19 = 117.
        int y = 160 - (rows << 3) - 19;
        drawFrame(graphics, x, y, image, rows);
        graphics.setColor(0);
        // drawFrame leaves the clip on its last corner tile. Without this reset, the text would be
        // cut to a 19x8 area.
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
        TextRenderer.drawWrapped(graphics, text, x + 10, y + 6, 144, 0, 0, rows);
    }

    /**
     * Like drawTextBox but one row per given string with no wrapping. Lines step by fontHeight +
     * 2.
     */
    private void drawTextLines(Graphics graphics, Image image, String[] lines) {
        int length = lines.length;
        int rows;
        if ((rows = TextRenderer.font.getHeight() * length / 16) <= 0) {
            rows = 1;
        }
        if (TextRenderer.font.getHeight() * rows % 16 != 0) {
            ++rows;
        }
        int x = (GameConfig.screenWidth - 144 - 19) / 2;
        int y = 160 - (rows << 3) - 19;
        drawFrame(graphics, x, y, image, rows);
        graphics.setClip(0, 0, GameConfig.screenWidth, 320);
        graphics.setFont(TextRenderer.font);
        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], x + 10, y + 6, 20);
            y = y + TextRenderer.font.getHeight() + 2;
        }
    }

    /**
     * Draws a framed box from one sheet, tile by tile. Each tile clips to its destination and
     * shifts the whole sheet so the wanted region lands there. The box has an 8 px top strip, rows
     * of 16 px middle strips and an 8 px bottom strip. Each strip is a 19 px edge, eight 16 px
     * pieces and a 19 px edge, 166 px wide in all. The clip is left on the last tile.
     */
    private static void drawFrame(Graphics graphics, int x, int y, Image image, int rows) {
        int cursorX = x;
        int cursorY = y;
        graphics.setClip(x, y, 19, 8);
        graphics.drawImage(image, x - 22, y - 168, 20);
        cursorX += 19;
        for (int i = 0; i < 8; ++i) {
            graphics.setClip(cursorX, y, 16, 8);
            graphics.drawImage(image, cursorX - 25, y - 168, 20);
            cursorX += 16;
        }
        graphics.setClip(cursorX, y, 19, 8);
        graphics.drawImage(image, cursorX - 25, y - 168, 20);
        cursorY += 8;
        for (int row = 0; row < rows; ++row) {
            int rowX = x;
            graphics.setClip(x, cursorY, 19, 16);
            graphics.drawImage(image, x - 22, cursorY - 171, 20);
            rowX += 19;
            for (int i = 0; i < 8; ++i) {
                graphics.setClip(rowX, cursorY, 16, 16);
                graphics.drawImage(image, rowX - 25, cursorY - 171, 20);
                rowX += 16;
            }
            graphics.setClip(rowX, cursorY, 19, 16);
            graphics.drawImage(image, rowX - 25, cursorY - 171, 20);
            cursorY += 16;
        }
        int endX = x;
        graphics.setClip(x, cursorY, 19, 8);
        graphics.drawImage(image, x - 22, cursorY - 182, 20);
        endX += 19;
        for (int i = 0; i < 8; ++i) {
            graphics.setClip(endX, cursorY, 16, 8);
            graphics.drawImage(image, endX - 25, cursorY - 182, 20);
            endX += 16;
        }
        graphics.setClip(endX, cursorY, 19, 8);
        graphics.drawImage(image, endX - 25, cursorY - 182, 20);
    }

    /**
     * Turns actionMode2 into the next state code. Modes 1 and 3 act on the target. Modes 2 and 4-7
     * act on the source, and only when the sprite reaches it. The slot is disabled only when the
     * action lands. Otherwise state comes back unchanged.
     */
    private short applyAction(Sprite sprite, Unit source, Unit target, short state, int slot) {
        if (actionMode2 == 1 || actionMode2 == 3) {
            if (currentUnit.canReach(target) || sprite.inRange(target)) {
                disableSlot(slot);
                // When hitChance beats the roll, state 1 shows only a popup and deals no damage.
                if (target.hitChance() > TextRenderer.randomPercent(100)) {
                    target.move(-8, -8);
                    state = 1;
                } else {
                    if (actionMode2 == 1) {
                        target.setState(target.hitState);
                        target.move(-4, 0);
                        if (currentUnit.critChance() > TextRenderer.randomPercent(100)) {
                            state = 9;
                        } else {
                            state = 2;
                        }
                    } else {
                        target.setState(target.hitState);
                        target.move(-4, 0);
                        state = 8;
                    }
                    byte rank;
                    // Rank rises by one per landed hit, capped at 10.
                    if ((rank = (byte)((rank = target.getRank()) + 1)) > 10) {
                        rank = 10;
                    }
                    target.setRank(rank);
                }
            }
        } else if (actionMode2 == 2) {
            if (sprite.inRange(source)) {
                disableSlot(slot);
                state = 3;
            }
        } else if (actionMode2 == 4) {
            if (sprite.inRange(source)) {
                disableSlot(slot);
                state = 4;
            }
        } else if (actionMode2 == 5) {
            if (sprite.inRange(source)) {
                disableSlot(slot);
                state = 5;
            }
        } else if (actionMode2 == 6) {
            if (sprite.inRange(source)) {
                disableSlot(slot);
                state = 6;
            }
        } else if (actionMode2 == 7 && sprite.inRange(source)) {
            disableSlot(slot);
            state = 7;
        }
        return state;
    }

    /**
     * Slots other than 1-3 are ignored.
     */
    private void disableSlot(int slot) {
        if (slot == 1) {
            orderAFixed = false;
        } else if (slot == 2) {
            orderBFixed = false;
        } else if (slot == 3) {
            orderCFixed = false;
        }
    }

    /**
     * Per-slot frame counter used to lift popups. counterB and counterC are bytes and wrap to
     * negative past 127. Other slots return 0.
     */
    private int nextSlotCount(int slot) {
        if (slot == 1) {
            ++counterA;
            return counterA;
        }
        if (slot == 2) {
            ++counterB;
            return counterB;
        }
        if (slot == 3) {
            ++counterC;
            return counterC;
        }
        return 0;
    }

    /**
     * Per-frame state machine for one action. While timer is 7 or less, animating states draw
     * their popup. Once timer passes 7 they apply the effect and switch to 99, which clears up and
     * returns 0 when the action is done.
     */
    private short updateUnitState(Unit source, Unit target, short state, int timer, int slot) {
        if (state == 99) {
            // Three named party members are not removed when they fall. Their hp and mp are
            // zeroed, and they move from heroList to the pending list so state 6 can bring them
            // back. Any other unit fades out instead.
            if (target != null && target.hp <= 0) {
                if (target.name.equals("\u90d1\u5b87")) {
                    target.setState(target.deathState);
                    target.hp = 0;
                    target.mp = 0;
                    state = 0;
                    heroList.removeElement(target);
                    addPending(target);
                } else if (target.name.equals("\u6770\u514b")) {
                    target.setState(target.deathState);
                    target.hp = 0;
                    target.mp = 0;
                    state = 0;
                    heroList.removeElement(target);
                    addPending(target);
                } else if (target.name.equals("\u60e0\u5b50")) {
                    target.setState(target.deathState);
                    target.hp = 0;
                    target.mp = 0;
                    state = 0;
                    heroList.removeElement(target);
                    addPending(target);
                } else {
                    target.setState(target.hitState);
                    // The fade drops by timer*4 per call, so timer 8 takes off 32. The unit leaves
                    // enemyGroup and allUnits only after fadeTimer falls below -48.
                    target.fadeTimer -= timer << 2;
                    if (target.fadeTimer + 48 < 0) {
                        state = 0;
                        enemyGroup.removeElement(target);
                        allUnits.removeElement(target);
                    }
                }
            } else {
                state = 0;
            }
        } else if (state == 1) {
            if (timer > 7) {
                target.move(8, 8);
                state = 99;
            } else {
                int count = nextSlotCount(slot);
                drawPopup(this.screenGraphics, effectImage, target.posX(), target.posY(), count, 1);
            }
        } else if (state == 2) {
            target.setState(target.idleState);
            int damage;
            // Damage is power minus target level, never below 1. Power 20 against level 25 still
            // deals 1.
            if ((damage = actionPower - target.level()) <= 0) {
                damage = 1;
            }
            if (timer > 7) {
                target.move(4, 0);
                target.hp -= damage;
                state = 99;
            } else {
                int count = nextSlotCount(slot);
                Graphics graphics = this.screenGraphics;
                int baseX = target.posX();
                int baseY = target.posY();
                String digits = String.valueOf(damage);
                int drawX = baseX - 8;
                // Each frame nextSlotCount grows, so the number rises 4 px per frame.
                int drawY = baseY - 32 - (count << 2);
                int cursorX = drawX;
                // leading glyph, then one glyph per digit cut from the digit sheet
                graphics.setClip(drawX, drawY, 7, 14);
                graphics.drawImage(bigDigitSheet, drawX, drawY, 20);
                cursorX += 7;
                for (int i = 0; i < digits.length(); ++i) {
                    int digit;
                    // Glyphs differ in width, so each digit has its own clip width, sheet offset
                    // and cursor advance. The advance is usually one pixel wider than the clip to
                    // leave a gap.
                    if ((digit = Integer.parseInt(digits.substring(i, i + 1))) == 1) {
                        graphics.setClip(cursorX, drawY, 6, 14);
                        graphics.drawImage(bigDigitSheet, cursorX - 7, drawY, 20);
                        cursorX += 7;
                    } else if (digit == 2) {
                        graphics.setClip(cursorX, drawY, 11, 14);
                        graphics.drawImage(bigDigitSheet, cursorX - 13, drawY, 20);
                        cursorX += 12;
                    } else if (digit == 3) {
                        graphics.setClip(cursorX, drawY, 12, 14);
                        graphics.drawImage(bigDigitSheet, cursorX - 24, drawY, 20);
                        cursorX += 13;
                    } else if (digit == 4) {
                        graphics.setClip(cursorX, drawY, 11, 14);
                        graphics.drawImage(bigDigitSheet, cursorX - 36, drawY, 20);
                        cursorX += 13;
                    } else if (digit == 5) {
                        graphics.setClip(cursorX, drawY, 12, 14);
                        graphics.drawImage(bigDigitSheet, cursorX - 47, drawY, 20);
                        cursorX += 12;
                    } else if (digit == 6) {
                        graphics.setClip(cursorX, drawY, 10, 14);
                        graphics.drawImage(bigDigitSheet, cursorX - 59, drawY, 20);
                        cursorX += 11;
                    } else if (digit == 7) {
                        graphics.setClip(cursorX, drawY, 10, 14);
                        graphics.drawImage(bigDigitSheet, cursorX - 69, drawY, 20);
                        cursorX += 11;
                    } else if (digit == 8) {
                        graphics.setClip(cursorX, drawY, 11, 14);
                        graphics.drawImage(bigDigitSheet, cursorX - 79, drawY, 20);
                        cursorX += 12;
                    } else if (digit == 9) {
                        graphics.setClip(cursorX, drawY, 10, 14);
                        graphics.drawImage(bigDigitSheet, cursorX - 90, drawY, 20);
                        cursorX += 11;
                    } else if (digit == 0) {
                        graphics.setClip(cursorX, drawY, 11, 14);
                        graphics.drawImage(bigDigitSheet, cursorX - 100, drawY, 20);
                        cursorX += 12;
                    }
                }
            }
        } else if (state == 3) {
            int heal;
            // Heal is actionPower percent of maxHp, capped at the missing hp. maxHp 200 and power
            // 30 give 60, but at hp 180 it becomes 20. A full-hp unit heals 0 and shows the type 2
            // popup instead of a number.
            if ((heal = source.maxHp() * actionPower / 100) > source.maxHp() - source.hp) {
                heal = source.maxHp() - source.hp;
            }
            if (timer > 7) {
                source.hp += heal;
                state = 99;
            } else {
                int count = nextSlotCount(slot);
                if (heal == 0) {
                    drawPopup(this.screenGraphics, effectImage, source.posX(), source.posY(), count, 2);
                } else {
                    drawNumber(this.screenGraphics, heal, source.posX(), source.posY(), count);
                }
            }
        } else if (state == 4) {
            // The shield is set only when none is active, so a recast cannot stack or refresh it
            // early.
            if (source.shieldAmount == 0) {
                int shield = source.attack() * actionPower / 100;
                source.shieldAmount = shield;
                source.shieldTurns = 3;
            }
            state = 99;
        } else if (state == 5) {
            if (timer > 7) {
                source.buffAmount = 0;
                source.buffTurns = 0;
                state = 99;
            } else {
                nextSlotCount(slot);
            }
        } else if (state == 6) {
            int heal;
            if ((heal = source.maxHp() * actionPower / 100) > source.maxHp() - source.hp) {
                heal = source.maxHp() - source.hp;
            }
            int mpHeal;
            if ((mpHeal = source.maxMp() * actionPower / 100) > source.maxMp() - source.mp) {
                mpHeal = source.maxMp() - source.mp;
            }
            if (timer > 7) {
                // Only a unit at exactly 0 hp is revived and re-entered into turn order. A living
                // unit gets the type 2 popup and no change.
                if (source.hp == 0) {
                    source.hp += heal;
                    source.mp += mpHeal;
                    source.setState(source.idleState);
                    scheduleUnit(source);
                }
                state = 99;
            } else {
                int count = nextSlotCount(slot);
                if (source.hp == 0) {
                    drawNumber(this.screenGraphics, heal, source.posX(), source.posY() - 13, count);
                    drawNumberRaised(this.screenGraphics, mpHeal, source.posX(), source.posY(), count);
                } else {
                    drawPopup(this.screenGraphics, effectImage, source.posX(), source.posY(), count, 2);
                }
            }
        } else if (state == 7) {
            int bonus = source.level() + source.buffAmount;
            // The new bonus is the gap between level plus buff and the old bonus, scaled by
            // actionPower percent. Level 10, buff 5, old bonus 3 and power 50 give (15 - 3) * 50 /
            // 100 = 6.
            source.bonusAmount = (bonus - source.bonusAmount) * actionPower / 100;
            source.bonusTurns = 3;
            state = 99;
        } else if (state == 8) {
            if (timer > 7) {
                target.move(4, 0);
                target.setState(target.idleState);
                target.buffAmount = target.attackPower * actionPower / 100;
                target.buffTurns = 3;
                state = 99;
            } else {
                nextSlotCount(slot);
            }
        } else if (state == 9) {
            // The shift binds looser than the minus, so this is (actionPower - level) * 2. Power
            // 20 against level 12 gives 16. The result is raised to 1 in both branches below.
            int damage = actionPower - target.level() << 1;
            if (timer > 7) {
                target.move(4, 0);
                target.setState(target.idleState);
                if (damage <= 0) {
                    damage = 1;
                }
                target.hp -= damage;
                state = 99;
            } else {
                int count = nextSlotCount(slot);
                if (damage <= 0) {
                    damage = 1;
                }
                Graphics graphics = this.screenGraphics;
                int baseX = target.posX();
                int baseY = target.posY();
                String digits = String.valueOf(damage);
                int bannerX = baseX - 20;
                int drawY = baseY - 48 - (count << 2);
                // critical banner, then the large digits below it
                graphics.setClip(bannerX, drawY, 89, 33);
                graphics.drawImage(effectImage, bannerX, drawY, 20);
                int cursorX = baseX;
                drawY += 30;
                graphics.setClip(baseX, drawY, 11, 21);
                graphics.drawImage(critDigits, baseX, drawY, 20);
                cursorX += 11;
                for (int i = 0; i < digits.length(); ++i) {
                    int digit;
                    if ((digit = Integer.parseInt(digits.substring(i, i + 1))) == 1) {
                        graphics.setClip(cursorX, drawY, 9, 21);
                        graphics.drawImage(critDigits, cursorX - 11, drawY, 20);
                        cursorX += 9;
                    } else if (digit == 2) {
                        graphics.setClip(cursorX, drawY, 16, 21);
                        graphics.drawImage(critDigits, cursorX - 20, drawY, 20);
                        cursorX += 16;
                    } else if (digit == 3) {
                        graphics.setClip(cursorX, drawY, 18, 21);
                        graphics.drawImage(critDigits, cursorX - 36, drawY, 20);
                        cursorX += 18;
                    } else if (digit == 4) {
                        graphics.setClip(cursorX, drawY, 17, 21);
                        graphics.drawImage(critDigits, cursorX - 54, drawY, 20);
                        cursorX += 17;
                    } else if (digit == 5) {
                        graphics.setClip(cursorX, drawY, 18, 21);
                        graphics.drawImage(critDigits, cursorX - 71, drawY, 20);
                        cursorX += 18;
                    } else if (digit == 6) {
                        graphics.setClip(cursorX, drawY, 15, 21);
                        graphics.drawImage(critDigits, cursorX - 89, drawY, 20);
                        cursorX += 15;
                    } else if (digit == 7) {
                        graphics.setClip(cursorX, drawY, 15, 21);
                        graphics.drawImage(critDigits, cursorX - 104, drawY, 20);
                        cursorX += 15;
                    } else if (digit == 8) {
                        graphics.setClip(cursorX, drawY, 16, 21);
                        graphics.drawImage(critDigits, cursorX - 119, drawY, 20);
                        cursorX += 16;
                    } else if (digit == 9) {
                        graphics.setClip(cursorX, drawY, 15, 21);
                        graphics.drawImage(critDigits, cursorX - 135, drawY, 20);
                        cursorX += 15;
                    } else if (digit == 0) {
                        graphics.setClip(cursorX, drawY, 17, 21);
                        graphics.drawImage(critDigits, cursorX - 150, drawY, 20);
                        cursorX += 17;
                    }
                }
            }
        }
        return state;
    }

    /**
     * Creates the pending list on first use.
     */
    private void addPending(Unit unit) {
        if (enemyList == null) {
            enemyList = new Vector();
        }
        enemyList.addElement(unit);
    }

    /**
     * Moves a unit from pending back into turn order. Side 0 goes first. Side 1 goes right after a
     * leading side-0 unit, or first if there is none. Side 2 goes last. Side 1 reads element 0, so
     * heroList must already hold a unit.
     */
    private void scheduleUnit(Unit unit) {
        if (heroList == null) {
            heroList = new Vector();
        }
        if (enemyList != null) {
            enemyList.removeElement(unit);
        }
        if (unit.side == 0) {
            heroList.insertElementAt(unit, 0);
        } else if (unit.side == 1) {
            if (((Unit)heroList.elementAt(0)).side == 0) {
                heroList.insertElementAt(unit, 1);
            } else {
                heroList.insertElementAt(unit, 0);
            }
        } else if (unit.side == 2) {
            heroList.addElement(unit);
        }
    }
}
