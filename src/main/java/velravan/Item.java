package velravan;

import java.util.Vector;

/**
 * An entry of the /1.mat catalogue, and a stack or piece of it owned by the party. Equipment can
 * carry up to three gems.
 */
public class Item {
    /** Values of the category byte (getType). */
    public static final int TYPE_USABLE = 0;
    public static final int TYPE_EQUIPMENT = 1;
    public static final int TYPE_MISC = 2;

    private int id;
    private int category;
    private int subtype;
    private String name;
    private int level;
    private int rarity;
    private int price;
    private int attack;
    private int defense;
    private int magic;
    private int speed;
    private int hp;
    private int mp;
    private int luck;
    private int element;
    private int target;
    private int range;
    private int effect;
    private String description;
    private int count;
    private int stack;
    private Vector gems = new Vector();

    public void setId(int id) {
        this.id = id;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setRarity(int rarity) {
        this.rarity = rarity;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setAttack(int attack) {
        this.attack = attack;
    }

    public void setDefense(int defense) {
        this.defense = defense;
    }

    public void setMagic(int magic) {
        this.magic = magic;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setHp(int hp) {
        this.hp = hp;
    }

    public void setMp(int mp) {
        this.mp = mp;
    }

    public void setLuck(int luck) {
        this.luck = luck;
    }

    public void setElement(int element) {
        this.element = element;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public void setEffect(int effect) {
        this.effect = effect;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** Owned quantity recorded on a sell-list copy. */
    public void setStack(int stack) {
        this.stack = stack;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** TYPE_USABLE, TYPE_EQUIPMENT or TYPE_MISC (category). */
    public int getType() {
        return category;
    }

    /** Equipment slot 1-5; 0 marks a gem (subtype). */
    public int getSlot() {
        return subtype;
    }

    public int getCount() {
        return count;
    }

    /** Most that can be sold from a sell-list copy. */
    public int getMaxCount() {
        return stack;
    }

    public int getPrice() {
        return price;
    }

    /** Level required. */
    public int getLevel() {
        return level;
    }

    /** 0 anyone, else the member with partyIndex + 1 (rarity). */
    public int getOwner() {
        return rarity;
    }

    /** HP a usable item restores. */
    public int getHpRestore() {
        return hp;
    }

    /** MP a usable item restores. */
    public int getMpRestore() {
        return mp;
    }

    /** 0: for a living member; otherwise only for a fallen one (target). */
    public int getReviveType() {
        return target;
    }

    /** Max-HP bonus of equipment. */
    public int getHp() {
        return hp;
    }

    /** Max-MP bonus of equipment. */
    public int getMp() {
        return mp;
    }

    public int getAttack() {
        return attack;
    }

    public int getDefense() {
        return defense;
    }

    /** Agility bonus (speed). */
    public int getAgility() {
        return speed;
    }

    /** Critical percent bonus (luck). */
    public int getCritical() {
        return luck;
    }

    /** Dodge percent bonus (magic). */
    public int getDodge() {
        return magic;
    }

    public int getGemCount() {
        return gems.size();
    }

    public Vector getGems() {
        return gems;
    }

    /** Sets a gem into this piece of equipment. */
    public void addChild(Item gem) {
        gems.addElement(gem);
    }

    /** An independent copy, gems included. */
    public static Item copy(Item src) {
        Item c = new Item();
        c.id = src.id;
        c.category = src.category;
        c.subtype = src.subtype;
        c.name = src.name;
        c.level = src.level;
        c.rarity = src.rarity;
        c.price = src.price;
        c.attack = src.attack;
        c.defense = src.defense;
        c.magic = src.magic;
        c.speed = src.speed;
        c.hp = src.hp;
        c.mp = src.mp;
        c.luck = src.luck;
        c.element = src.element;
        c.target = src.target;
        c.range = src.range;
        c.effect = src.effect;
        c.description = src.description;
        c.count = src.count;
        c.stack = src.stack;
        for (int i = 0; i < src.gems.size(); i++) {
            c.gems.addElement(copy((Item) src.gems.elementAt(i)));
        }
        return c;
    }
}
