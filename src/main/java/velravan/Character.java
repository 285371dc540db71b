package velravan;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * A party member: a unit with equipment (one piece per slot 1-5) and skills still to learn.
 */
public class Character extends Unit {
    /** Level saved with the member and given back to loadHero when a save is loaded. */
    public int savedLevel;
    /** Non-zero while the member gains experience. */
    public int earnsExp = 1;
    private Vector pendingSkills = new Vector();
    private Vector equipment = new Vector();

    public Character(String sPath, Image sheet) {
        super(sPath, sheet);
    }

    int equipStat(int stat) {
        int sum = 0;
        for (int i = 0; i < equipment.size(); i++) {
            Item item = (Item) equipment.elementAt(i);
            sum += stat(item, stat);
            Vector gems = item.getGems();
            for (int k = 0; k < gems.size(); k++) {
                sum += stat((Item) gems.elementAt(k), stat);
            }
        }
        return sum;
    }

    private static int stat(Item item, int stat) {
        switch (stat) {
            case HP:
                return item.getHp();
            case MP:
                return item.getMp();
            case ATTACK:
                return item.getAttack();
            case DEFENSE:
                return item.getDefense();
            case AGILITY:
                return item.getAgility();
            case CRITICAL:
                return item.getCritical();
            default:
                return item.getDodge();
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The rage attack. */
    public void setSpecialAttack(Option skill) {
        rageSkill = skill;
    }

    /** A skill learned when its learn level is reached. */
    public void addPendingSkill(Option skill) {
        pendingSkills.addElement(skill);
    }

    public Vector getPendingSkills() {
        return pendingSkills;
    }

    public Vector getEquipment() {
        return equipment;
    }

    /** The piece worn in slot, or null. */
    public Item getItem(int slot) {
        for (int i = 0; i < equipment.size(); i++) {
            Item item = (Item) equipment.elementAt(i);
            if (item.getSlot() == slot) {
                return item;
            }
        }
        return null;
    }

    /**
     * Wears item (taken out of the equipment bag) in its slot; the piece worn there goes back
     * to the bag. The result's flag is set when the bag got one entry shorter.
     */
    public MessageBox equip(Item item) {
        if (item.getType() != Item.TYPE_EQUIPMENT || item.getSlot() < 1) {
            return new MessageBox(false, "\u65e0\u6cd5\u88c5\u5907\uff01");
        }
        if (item.getOwner() != 0 && item.getOwner() != partyIndex + 1) {
            return new MessageBox(false, "\u8be5\u89d2\u8272\u4e0d\u80fd\u88c5\u5907\uff01");
        }
        if (item.getLevel() > level) {
            return new MessageBox(false, "\u7b49\u7ea7\u4e0d\u8db3\uff01");
        }
        GameCanvas.equipmentItems.removeElement(item);
        Item old = getItem(item.getSlot());
        if (old != null) {
            equipment.removeElement(old);
            GameCanvas.addEquipment(old);
        }
        equipment.addElement(item);
        clampHpMp();
        return new MessageBox(old == null, "\u88c5\u5907\u6210\u529f\uff01");
    }

    /** Takes a worn piece off (it is used up, e.g. by crafting). */
    public void removeItem(Item item) {
        equipment.removeElement(item);
        clampHpMp();
    }

    // hp and mp never exceed the maxima after the equipment changed
    private void clampHpMp() {
        if (hp > getMaxHp()) {
            hp = getMaxHp();
        }
        if (mp > getMaxMp()) {
            mp = getMaxMp();
        }
    }

    /** Clears equipment, skills, experience and battle state before the member is reloaded. */
    public void reset() {
        equipment.removeAllElements();
        skills.removeAllElements();
        pendingSkills.removeAllElements();
        exp = 0;
        setRage((byte) 0);
        attackBonus = 0;
        attackBonusTurns = 0;
        defenseBonus = 0;
        defenseBonusTurns = 0;
        defenseLoss = 0;
        defenseLossTurns = 0;
    }
}
