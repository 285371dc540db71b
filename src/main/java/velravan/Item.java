package velravan;

import java.util.Vector;

/**
 * An entry of the /1.mat catalogue, and a stack or piece of it owned by the party. Equipment can
 * carry up to three gems.
 */
public class Item {
    /** Values of the type byte. */
    public static final int TYPE_USABLE = 0;
    public static final int TYPE_EQUIPMENT = 1;
    public static final int TYPE_MISC = 2;

    private int id;
    private int type;
    private int slot;
    private String name;
    private int level;
    private int owner;
    private int price;
    private int attack;
    private int defense;
    private int dodge;
    private int agility;
    private int hp;
    private int mp;
    private int critical;
    private int element;
    private int reviveType;
    private int range;
    private int effect;
    private String description;
    private int count;
    private int maxCount;
    private Vector gems = new Vector();

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setOwner(int owner) {
        this.owner = owner;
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

    public void setDodge(int dodge) {
        this.dodge = dodge;
    }

    public void setAgility(int agility) {
        this.agility = agility;
    }

    public void setHp(int hp) {
        this.hp = hp;
    }

    public void setMp(int mp) {
        this.mp = mp;
    }

    public void setCritical(int critical) {
        this.critical = critical;
    }

    public void setElement(int element) {
        this.element = element;
    }

    public void setReviveType(int reviveType) {
        this.reviveType = reviveType;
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
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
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

    /** TYPE_USABLE, TYPE_EQUIPMENT or TYPE_MISC. */
    public int getType() {
        return type;
    }

    /** Equipment slot 1-5; 0 marks a gem. */
    public int getSlot() {
        return slot;
    }

    public int getCount() {
        return count;
    }

    /** Most that can be sold from a sell-list copy. */
    public int getMaxCount() {
        return maxCount;
    }

    public int getPrice() {
        return price;
    }

    /** Level required. */
    public int getLevel() {
        return level;
    }

    /** 0 anyone, else the member with partyIndex + 1. */
    public int getOwner() {
        return owner;
    }

    /** HP a usable item restores. */
    public int getHpRestore() {
        return hp;
    }

    /** MP a usable item restores. */
    public int getMpRestore() {
        return mp;
    }

    /** 0: for a living member; otherwise only for a fallen one. */
    public int getReviveType() {
        return reviveType;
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

    /** Agility bonus. */
    public int getAgility() {
        return agility;
    }

    /** Critical percent bonus. */
    public int getCritical() {
        return critical;
    }

    /** Dodge percent bonus. */
    public int getDodge() {
        return dodge;
    }

    public int getGemCount() {
        return gems.size();
    }

    public Vector getGems() {
        return gems;
    }

    /** Sets a gem into this piece of equipment. */
    public void addGem(Item gem) {
        gems.addElement(gem);
    }

    /** An independent copy, gems included. */
    public static Item copy(Item src) {
        Item c = new Item();
        c.id = src.id;
        c.type = src.type;
        c.slot = src.slot;
        c.name = src.name;
        c.level = src.level;
        c.owner = src.owner;
        c.price = src.price;
        c.attack = src.attack;
        c.defense = src.defense;
        c.dodge = src.dodge;
        c.agility = src.agility;
        c.hp = src.hp;
        c.mp = src.mp;
        c.critical = src.critical;
        c.element = src.element;
        c.reviveType = src.reviveType;
        c.range = src.range;
        c.effect = src.effect;
        c.description = src.description;
        c.count = src.count;
        c.maxCount = src.maxCount;
        for (int i = 0; i < src.gems.size(); i++) {
            c.gems.addElement(copy((Item) src.gems.elementAt(i)));
        }
        return c;
    }
}
