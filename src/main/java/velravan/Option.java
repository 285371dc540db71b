package velravan;

/**
 * A skill or attack: filled from role.txt / monster.txt, read by the battle.
 */
public class Option {
    private int type;
    private int target;
    private int range;
    private int animation;
    private int element;
    private int hitCount;
    private int power;
    private int mpCost;
    private int icon;
    private int learnLevel;
    private String name;
    private String description;

    public void setType(int type) {
        this.type = type;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
    }

    public void setElement(int element) {
        this.element = element;
    }

    public void setHitCount(int hitCount) {
        this.hitCount = hitCount;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public void setMpCost(int mpCost) {
        this.mpCost = mpCost;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setLearnLevel(int learnLevel) {
        this.learnLevel = learnLevel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLearnLevel() {
        return learnLevel;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** 1 damage, 2 heal, 3-7 the other effects (type). */
    public int getEffectType() {
        return type;
    }

    /** 1 single, 2 pair, 3 all (target). */
    public int getTargetType() {
        return target;
    }

    public int getMpCost() {
        return mpCost;
    }

    public int getPower() {
        return power;
    }

    /** Action the caster plays (animation). */
    public int getCasterAnimation() {
        return animation;
    }

    /** Action of the effect sprite (element). */
    public int getEffectAnimation() {
        return element;
    }

    /** Pixels the effect sprite is shifted left (icon; 0 for plain attacks). */
    public int getEffectOffset() {
        return icon;
    }

    /** Frame of the caster animation at which the effect starts (hitCount). */
    public int getHitFrame() {
        return hitCount;
    }

    /** Distance the caster stands from its target; 0 = cast in place (range). */
    public int getApproachDistance() {
        return range;
    }
}
