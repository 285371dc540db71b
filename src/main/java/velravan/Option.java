package velravan;

/**
 * A skill or attack: filled from role.txt / monster.txt, read by the battle.
 */
public class Option {
    private int effectType;
    private int targetType;
    private int approachDistance;
    private int casterAnimation;
    private int effectAnimation;
    private int hitFrame;
    private int power;
    private int mpCost;
    private int effectOffset;
    private int learnLevel;
    private String name;
    private String description;

    public void setEffectType(int effectType) {
        this.effectType = effectType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public void setApproachDistance(int approachDistance) {
        this.approachDistance = approachDistance;
    }

    public void setCasterAnimation(int casterAnimation) {
        this.casterAnimation = casterAnimation;
    }

    public void setEffectAnimation(int effectAnimation) {
        this.effectAnimation = effectAnimation;
    }

    public void setHitFrame(int hitFrame) {
        this.hitFrame = hitFrame;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public void setMpCost(int mpCost) {
        this.mpCost = mpCost;
    }

    public void setEffectOffset(int effectOffset) {
        this.effectOffset = effectOffset;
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

    /** 1 damage, 2 heal, 3-7 the other effects. */
    public int getEffectType() {
        return effectType;
    }

    /** 1 single, 2 pair, 3 all. */
    public int getTargetType() {
        return targetType;
    }

    public int getMpCost() {
        return mpCost;
    }

    public int getPower() {
        return power;
    }

    /** Action the caster plays. */
    public int getCasterAnimation() {
        return casterAnimation;
    }

    /** Action of the effect sprite. */
    public int getEffectAnimation() {
        return effectAnimation;
    }

    /** Pixels the effect sprite is shifted left (0 for plain attacks). */
    public int getEffectOffset() {
        return effectOffset;
    }

    /** Frame of the caster animation at which the effect starts. */
    public int getHitFrame() {
        return hitFrame;
    }

    /** Distance the caster stands from its target; 0 = cast in place. */
    public int getApproachDistance() {
        return approachDistance;
    }
}
