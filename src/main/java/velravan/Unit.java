package velravan;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A battle unit: an enemy, and the base of the party members. Effective stats add the equipment
 * (Character) and the battle modifiers to the base values.
 */
public class Unit extends Sprite {
    // Equipment stats summed by equipStat (Character).
    static final int HP = 0;
    static final int MP = 1;
    static final int ATTACK = 2;
    static final int DEFENSE = 3;
    static final int AGILITY = 4;
    static final int CRITICAL = 5;
    static final int DODGE = 6;

    /** Horizontal distance at which a unit touches its target in melee. */
    private static final int REACH = 48;

    public String name;
    public int hp;
    public int mp;
    public int baseMaxHp;
    public int baseMaxMp;
    public int level;
    public int exp;
    /** Experience needed for the next level. */
    public int nextExp;
    public int attack;
    public int defense;
    public int agility;
    /** Critical percent. */
    public int critical;
    /** Dodge percent. */
    public int dodge;
    public int gridX;
    public int gridY;
    public int direction;
    public Option normalAttack;
    /** Learned skills (Option). */
    public Vector skills = new Vector();
    /** Battle slot 0-2. */
    public int slot;
    // Actions of the unit's .s file.
    public int idleState = 1;
    public int hitState = 16;
    public int deathState = 17;
    /** 0-10, +1 per hit taken; at 10 the rage skill is ready. */
    private byte rage;
    protected Option rageSkill;
    private int[] drops;
    // Battle modifiers, each running for a number of the unit's turns.
    public int attackBonus;
    public int attackBonusTurns;
    public int defenseBonus;
    public int defenseBonusTurns;
    /** Defence lost to an enemy effect. */
    public int defenseLoss;
    public int defenseLossTurns;
    /** Falls below 0 while a defeated enemy fades out. */
    public int fadeTimer;
    /** 0 hero, 1 ally, 2 ally2 (equipment owner = partyIndex + 1). */
    public int partyIndex;

    public Unit(String sPath, Image sheet) {
        super(sPath, sheet);
    }

    /** Blinks while fading out. */
    public void draw(Graphics g) {
        if (fadeTimer < 0 && ((fadeTimer >> 4) & 1) != 0) {
            return;
        }
        super.draw(g);
    }

    /** Sum of one equipment stat; a plain unit wears nothing. */
    int equipStat(int stat) {
        return 0;
    }

    public String getName() {
        return name;
    }

    public int getHp() {
        return hp;
    }

    public int getMaxHp() {
        return baseMaxHp + equipStat(HP);
    }

    public int getMaxMp() {
        return baseMaxMp + equipStat(MP);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getExp() {
        return exp;
    }

    public int getNextExp() {
        return nextExp;
    }

    /** Attack with equipment; battle code adds attackBonus itself. */
    public int getAttack() {
        return attack + equipStat(ATTACK);
    }

    /** Defence with equipment and the defence modifiers, never below 0. */
    public int getDefense() {
        int d = defense + equipStat(DEFENSE) + defenseBonus - defenseLoss;
        return d < 0 ? 0 : d;
    }

    public int getAgility() {
        return agility + equipStat(AGILITY);
    }

    /** Critical percent with equipment. */
    public int getCritical() {
        return critical + equipStat(CRITICAL);
    }

    /** Dodge percent with equipment. */
    public int getDodge() {
        return dodge + equipStat(DODGE);
    }

    /** Turn-order key: faster units act first. */
    public int getSpeed() {
        return getAgility();
    }

    /** Standing close enough to hit target in melee. */
    public boolean canReach(Unit target) {
        return Math.abs(getX() - target.getX()) <= REACH && Math.abs(getY() - target.getY()) <= 16;
    }

    /** Draw order: lower units are drawn later. */
    public int getDepth() {
        return getY();
    }

    public void setStartX(int x) {
        gridX = x;
    }

    public Option getAttackSkill() {
        return normalAttack;
    }

    public Option getRageSkill() {
        return rageSkill;
    }

    public void addSkill(Option skill) {
        skills.addElement(skill);
    }

    public Vector getSkills() {
        return skills;
    }

    /** Item indices this enemy may drop (null = none). */
    public void setDrops(int[] drops) {
        this.drops = drops;
    }

    public int[] getDrops() {
        return drops;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public int getIdleState() {
        return idleState;
    }

    public int getDeathState() {
        return deathState;
    }

    public byte getRage() {
        return rage;
    }

    public void setRage(byte rage) {
        this.rage = rage;
    }

    public int getAttackBonus() {
        return attackBonus;
    }

    public int getDefenseBonus() {
        return defenseBonus;
    }

    public int getDefenseLoss() {
        return defenseLoss;
    }
}
