package velravan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static velravan.Play.*;

import java.util.Random;
import java.util.Vector;
import java.util.function.Predicate;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles, played in one game from the village (map 1) on: the chasing NPC's random
 * battle, the commands, escape, a won battle with a level-up, the story's fixed battle, a defeat.
 * The tests run in name order, each going on from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /** New game: the first event (FIRE through its lines), then up the path into the village. */
    @BeforeClass
    public static void toVillage() {
        toTitle();
        tap(FIRE);
        waitFor("map 34", () -> i("gameMode") == 4, 20000);
        for (int k = 0; k < 40 && i("storyEventId") == 1; k++) {
            key(FIRE);
        }
        hold(RIGHT, 8);
        walk(UP, () -> b("wipeActive"));
        waitFor("village", () -> i("currentMapId") == 1 && i("gameMode") == 4 && !b("wipeActive"), 20000);
    }

    // --- game objects' own fields, helpers ---

    static Object f(Object o, String name) {
        try {
            return o.getClass().getField(name).get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int n(Object o, String name) {
        return ((Number) f(o, name)).intValue();
    }

    static void put(Object o, String name, Object v) {
        try {
            o.getClass().getField(name).set(o, v);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object o, String name) {
        return ((Number) Play.call(o, name)).intValue();
    }

    static Vector list(String name) {
        return (Vector) get(name);
    }

    static int state() {
        return i("battleState");
    }

    static Object actor() {
        return get("activeCharacter");
    }

    /** A quick tap: press and release go into the game's key queue together, read on two frames. */
    static void key(int k) {
        Play.call(canvas, "keyPressed", k);
        Play.call(canvas, "keyReleased", k);
        frames(2);
    }

    static String message() {
        Object box = get("messageBox");
        return box == null ? null : (String) f(box, "message");
    }

    /** All enemies at this HP (a precondition: how worn down they are by the fight so far). */
    static void enemiesHp(int hp) {
        for (Object u : list("enemyUnits")) {
            put(u, "hp", hp);
        }
    }

    /** The party's dodge percent (a precondition the game reaches with dodge equipment). */
    static void partyDodge(int percent) {
        for (Object u : list("partyUnits")) {
            put(u, "dodge", percent);
        }
    }

    /** Reseeds the game's own dice (TextRenderer's Random) so that its next rolls pass the check. */
    static void dice(Predicate<Random> rolls) {
        long seed = 0;
        while (!rolls.test(new Random(seed))) {
            seed++;
        }
        try {
            java.lang.reflect.Field rng = type("TextRenderer").getDeclaredField("rng");
            rng.setAccessible(true);
            ((Random) rng.get(null)).setSeed(seed);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void nextRoll(int roll) {
        dice(r -> r.nextInt(100) == roll);
    }

    /** Starts a one-enemy battle as the script's battle does, but with escape allowed. */
    static void fight(int monster, int level) {
        set("fixedEnemyId", (short) monster);
        set("fixedEnemyLevel", (short) level);
        set("entryX", i("heroMapX"));
        set("entryY", i("heroMapY"));
        set("loadTarget", (byte) 5);
        set("wipeActive", true);
        waitFor("battle", () -> i("gameMode") == 5, 20000);
    }

    static boolean over() {
        return i("gameMode") != 5 || state() == 7 && (list("enemyUnits").isEmpty() || list("partyUnits").isEmpty());
    }

    /** Waits for a party member's turn (state 0) or the battle's end. */
    static void heroTurn() {
        waitFor("a hero's turn", () -> state() == 0 || over(), 30000);
    }

    /** Waits for the turn of the named member, letting the others attack. */
    static Object turnOf(String name) {
        for (int k = 0; k < 12; k++) {
            heroTurn();
            assertFalse(over());
            if (name.equals(f(actor(), "name"))) {
                return actor();
            }
            attack();
        }
        throw new AssertionError("no turn of " + name);
    }

    /**
     * 杰克, at 1 HP, falls to the enemy once the party has attacked; then it is 郑宇's turn. The dice:
     * each attack rolls the dodge and the critical, then the enemy rolls its target of 3: 杰克 (1),
     * or the weakest (2), 杰克 again.
     */
    static Object jackFalls() {
        heroTurn();
        Object jack = list("partyUnits").elementAt(1);
        put(jack, "hp", 1);
        put(jack, "dodge", 0);
        put(list("enemyUnits").firstElement(), "dodge", 0);
        int attacks = actor() == jack ? 1 : 2;
        dice(r -> {
            for (int k = 0; k < 2 * attacks; k++) {
                r.nextInt(100);
            }
            return r.nextInt(3) != 0;
        });
        for (int k = 0; k < attacks; k++) {
            heroTurn();
            attack();
        }
        Object hero = turnOf("郑宇");
        assertTrue(fallen(jack));
        return hero;
    }

    /** How many of the named material the bag holds. */
    static int count(String name) {
        int sum = 0;
        for (Object item : list("miscItems")) {
            sum += name.equals(Play.call(item, "getName")) ? num(item, "getCount") : 0;
        }
        return sum;
    }

    static boolean fallen(Object member) {
        Vector down = list("fallenParty");
        return down != null && down.contains(member);
    }

    static void attack() {
        command(1);
        key(FIRE);
        act();
    }

    /** Walks (the key held) until the check holds; then the hero steps on to the grid. */
    static void walk(int key, Check until) {
        Play.call(canvas, "keyPressed", key);
        try {
            waitFor("the walk", until, 10000);
        } finally {
            Play.call(canvas, "keyReleased", key);
        }
        frames(4);
    }

    /** Opens the command bar and picks button k (1 attack, 2 skill, 3 item, 4 rage, 5 escape). */
    static void command(int k) {
        key(FIRE);
        for (int j = 1; j < k; j++) {
            key(RIGHT);
        }
        key(FIRE);
    }

    /** Lets the chosen action play out. */
    static void act() {
        waitFor("the action", () -> state() == 7 || state() == 0, 10000);
    }

    // --- the chasing NPC ---

    @Test
    public void a_chasingNpcStartsRandomBattle() throws Exception {
        walk(UP, () -> i("heroMapY") <= 208);
        // On foot the NPC chases once the hero comes near, and stops when he runs out of its box.
        walk(RIGHT, () -> chase() == 0);
        walk(LEFT, () -> chase() != 0);
        assertNotChasing();
        // Flying (the test's own switch for the store's flight), the NPC neither chases nor catches.
        java.lang.reflect.Field flight = type("GameConfig").getField("flightEnabled");
        flight.setBoolean(null, true);
        tap(POUND);
        Object npc = ((Object[]) get("mapSprites"))[i("mapSpriteCount")];
        walk(RIGHT, () -> i("heroMapX") >= num(npc, "getX"));
        frames(5);
        assertNotChasing();
        // Landed, he is caught. The dice give two enemies (a roll of 10-39; 0-9 one, 40-99 three).
        nextRoll(20);
        tap(POUND);
        flight.setBoolean(null, false);
        waitFor("battle", () -> i("gameMode") == 5, 20000);
        Vector enemies = list("enemyUnits");
        assertEquals(2, enemies.size());
        for (Object e : enemies) {
            assertTrue("山贼 野狼".contains((String) f(e, "name")));
            assertTrue(n(e, "level") >= 1 && n(e, "level") <= 2);
        }
        // Turns go in order of speed.
        Vector order = list("turnOrder");
        assertEquals(2 + enemies.size(), order.size());
        for (int k = 1; k < order.size(); k++) {
            assertTrue(num(order.elementAt(k - 1), "getSpeed") >= num(order.elementAt(k), "getSpeed"));
        }
    }

    // --- rage ---

    @Test
    public void b_rageNeedsTenAndHitsEveryEnemy() {
        enemiesHp(999);
        partyDodge(100);
        heroTurn();
        Object hero = actor();
        Play.call(hero, "setRage", (byte) 9);
        command(4);
        assertEquals("怒气值不足!", message());
        key(FIRE);
        assertNull(message());
        key(RSK);
        Play.call(hero, "setRage", (byte) 10);
        Vector enemies = new Vector(list("enemyUnits"));
        int[] hp = new int[enemies.size()];
        for (int k = 0; k < hp.length; k++) {
            hp[k] = n(enemies.elementAt(k), "hp");
            put(enemies.elementAt(k), "dodge", 0);
        }
        // The first enemy is worn down to 1 HP: the rage fells it, the rest of the battle has one.
        put(enemies.elementAt(0), "hp", 1);
        command(4);
        act();
        assertEquals(0, num(hero, "getRage"));
        assertEquals(1, list("enemyUnits").size());
        assertTrue(n(enemies.elementAt(1), "hp") < hp[1]);
    }

    // --- growth: each member's HP, MP, attack and defence follow his own profile ---

    /** The level tables of TextRenderer plus the profile's offsets: {HP, MP, attack, defence}. */
    static int[] profile(int level, int hp, int mp, int attack, int defense) {
        Class<?> tables = type("TextRenderer");
        return new int[] {(Integer) Play.call(tables, "heroHp", level) + hp, (Integer) Play.call(tables, "heroMp", level) + mp,
                (Integer) Play.call(tables, "heroAttack", level) + attack, (Integer) Play.call(tables, "heroDefense", level) + defense};
    }

    static int[] stats(Object member) {
        return new int[] {n(member, "baseMaxHp"), n(member, "baseMaxMp"), n(member, "attack"), n(member, "defense")};
    }

    @Test
    public void a_membersGrowByTheirOwnProfile() {
        assertArrayEquals("郑宇", profile(1, 10, 0, 0, 2), stats(get("hero")));
        assertArrayEquals("杰克", profile(1, 0, 10, 5, -1), stats(get("ally1")));
        assertArrayEquals("惠子", profile(8, 5, 6, 3, 1), stats(get("ally2")));
    }

    // --- command bar, attack; the rules of miss, critical and damage ---

    /** A dodge roll under the target's dodge % is a miss: no damage, no rage. */
    @Test
    public void c_commandBarAndMiss() {
        heroTurn();
        key(FIRE);
        assertEquals(1, state());
        key(LEFT);
        assertEquals(5, i("battleCommand"));
        key(RIGHT);
        key(RIGHT);
        assertEquals(2, i("battleCommand"));
        key(RSK);
        assertEquals(0, state());
        Object target = list("enemyUnits").firstElement();
        put(target, "dodge", 100);
        int hp = n(target, "hp");
        int rage = num(target, "getRage");
        command(1);
        assertEquals(2, state());
        key(RSK);
        assertEquals(1, state());
        key(FIRE);
        key(FIRE);
        act();
        assertEquals(hp, n(target, "hp"));
        assertEquals(rage, num(target, "getRage"));
    }

    /** A roll under the attacker's critical % doubles the damage: attack + bonus - defence. A hit adds rage. */
    @Test
    public void d_criticalDamageAndRage() {
        heroTurn();
        Object hero = actor();
        Object target = list("enemyUnits").firstElement();
        put(target, "dodge", 0);
        put(hero, "critical", 100);
        int hp = n(target, "hp");
        int rage = num(target, "getRage");
        attack();
        int damage = num(hero, "getAttack") + n(hero, "attackBonus") - num(target, "getDefense");
        assertEquals(2 * damage, hp - n(target, "hp"));
        assertEquals(rage + 1, num(target, "getRage"));
        put(hero, "critical", 0);
    }

    // --- skills ---

    @Test
    public void e_skills() {
        // A skill on oneself: 杰克's defence stance.
        Object jack = turnOf("杰克");
        command(2);
        key(DOWN);
        key(FIRE);
        assertEquals(11, state());
        key(FIRE);
        act();
        assertEquals(24 - 3, n(jack, "mp")); // level 1, profile 1: 10 + 4 + 10
        assertTrue(n(jack, "defenseBonus") > 0);
        // 郑宇's strike on one enemy: refused when MP is short; else MP is spent and
        // damage = attack x power % - defence.
        Object hero = turnOf("郑宇");
        Object target = list("enemyUnits").firstElement();
        put(target, "dodge", 0);
        put(hero, "critical", 0);
        put(hero, "mp", 4);
        command(2);
        assertEquals(3, state());
        key(FIRE);
        assertEquals("MP不足!", message());
        key(FIRE);
        assertEquals(4, n(hero, "mp"));
        put(hero, "mp", 14);
        int hp = n(target, "hp");
        key(FIRE);
        assertEquals(11, state());
        key(FIRE);
        act();
        assertEquals(9, n(hero, "mp"));
        assertEquals(num(hero, "getAttack") * 150 / 100 - num(target, "getDefense"), hp - n(target, "hp"));
    }

    // --- items (the bag's medicines are a precondition: bought in the shop) ---

    @Test
    public void f_items() {
        heroTurn();
        command(3);
        key(FIRE);
        assertEquals(4, state());
        key(RSK);
        key(RSK);
        Vector catalogue = (Vector) get("itemCatalogue");
        Object potion = Play.call(type("Item"), "copy", catalogue.elementAt(0));
        Object revive = Play.call(type("Item"), "copy", catalogue.elementAt(16));
        Play.call(potion, "setCount", 2);
        Play.call(revive, "setCount", 1);
        Play.call(canvas, "addItem", potion);
        Play.call(canvas, "addItem", revive);
        Object hero = actor();
        put(hero, "hp", 10);
        command(3);
        key(FIRE);
        assertEquals(12, state());
        key(FIRE);
        // Read as the medicine acts: the next turns may already hurt him (a skill on all hits).
        waitFor("the potion", () -> n(hero, "hp") > 10, 10000);
        assertEquals(Math.min(60, num(hero, "getMaxHp")), n(hero, "hp"));
        assertEquals(1, num(potion, "getCount"));
        // A revive medicine on a living member has no effect (and is used up, as coded).
        heroTurn();
        Object user = actor();
        int hp = n(user, "hp");
        command(3);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        waitFor("the revive medicine used up", () -> !list("usableItems").contains(revive), 10000);
        assertEquals(hp, n(user, "hp"));
    }

    // --- revive: 杰克 falls (at 1 HP, not dodging), 郑宇 brings him back ---

    @Test
    public void g_reviveSkill() {
        Object jack = list("partyUnits").elementAt(1);
        Object hero = jackFalls();
        command(2);
        key(DOWN);
        key(FIRE);
        assertEquals(11, state());
        key(FIRE);
        act();
        assertEquals(14 - 5 - 8, n(hero, "mp"));
        assertFalse(fallen(jack));
        assertTrue(n(jack, "hp") > 0);
        // Nobody is down any more.
        turnOf("郑宇");
        put(hero, "mp", 14);
        command(2);
        key(DOWN);
        key(FIRE);
        assertEquals("队伍中无人战亡!", message());
        key(FIRE);
        key(RSK);
        key(RSK);
        assertEquals(0, state());
    }

    // --- escape: a roll against 20/50/80 % by the enemies' top level against the actor's ---

    @Test
    public void h_escape() {
        int x = i("entryX");
        int y = i("entryY");
        heroTurn();
        int level = n(actor(), "level");
        for (Object e : list("enemyUnits")) {
            put(e, "level", level + 1);
        }
        nextRoll(35);
        command(5);
        waitFor("the roll", () -> state() != 6, 5000);
        assertEquals(5, i("gameMode"));
        heroTurn();
        for (Object e : list("enemyUnits")) {
            put(e, "level", n(actor(), "level"));
        }
        nextRoll(35);
        command(5);
        waitFor("map", () -> i("gameMode") == 4 && !b("wipeActive"), 20000);
        assertEquals(x, i("heroMapX"));
        assertEquals(y, i("heroMapY"));
        assertEquals(0, i("battleExp"));
    }

    /** 杰克's skill on himself while 郑宇, before him in the party, is down (partyUnits holds the living only). */
    @Test
    public void h_selfSkillWhileTheHeroIsDown() {
        Object hero = get("hero");
        Object jack = get("ally1");
        put(hero, "hp", 0); // as an escape leaves a member who fell
        put(jack, "hp", num(jack, "getMaxHp"));
        fight(2, 1);
        assertEquals(jack, turnOf("杰克"));
        assertEquals(1, list("partyUnits").size());
        put(jack, "defenseBonus", 0);
        command(2);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        act();
        assertTrue(n(jack, "defenseBonus") > 0);
        heroTurn();
        assertEquals(jack, actor());
        nextRoll(35);
        command(5);
        waitFor("map", () -> i("gameMode") == 4 && !b("wipeActive"), 20000);
        put(hero, "hp", num(hero, "getMaxHp")); // healed, as medicine or an inn would
    }

    // --- the story's battle; win, level-up, experience for the living only ---

    @Test
    public void i_fixedBattleWinAndLevelUp() {
        // Right of the rocks, up, then along to the spot below the hall, where the event starts.
        walk(RIGHT, () -> i("heroMapX") >= 352);
        walk(UP, () -> i("heroMapY") <= 100);
        walk(LEFT, () -> b("scriptRunning"));
        waitFor("event 2's line", () -> b("dialogBoxShown"), 2000);
        tap(FIRE);
        waitFor("the story's battle", () -> i("gameMode") == 5, 20000);
        int x = i("entryX");
        int y = i("entryY");
        Object bandit = list("enemyUnits").firstElement();
        assertEquals(1, list("enemyUnits").size());
        assertEquals("山贼", f(bandit, "name"));
        assertEquals(2, n(bandit, "level"));
        heroTurn();
        command(5);
        assertEquals(6, state());
        assertFalse(b("escapeAllowed"));
        key(FIRE);
        assertEquals(1, state());
        key(RSK);
        // 杰克 falls, then 郑宇 wins one experience point short of level 2.
        Object jack = list("partyUnits").elementAt(1);
        put(bandit, "hp", 999);
        Object hero = jackFalls();
        int jackExp = n(jack, "exp");
        put(hero, "exp", 24);
        put(bandit, "hp", 1);
        put(bandit, "dodge", 0);
        int silver = i("silver");
        int exp = i("battleExp");
        command(1);
        key(FIRE);
        waitFor("the win", BattleTest::over, 10000);
        assertEquals(1, i("resultPage"));
        key(FIRE);
        // The page of drops, silver and exp; they are granted.
        assertEquals(2, i("resultPage"));
        assertEquals(silver + 50, i("silver"));
        assertEquals(1, count("灵石"));
        key(FIRE);
        // The level-up panel: new stats, full HP and MP, the level-2 skill learned.
        assertEquals(3, i("resultPage"));
        assertEquals(hero, get("shownMember"));
        assertEquals(2, n(hero, "level"));
        assertEquals(24 + exp - 25, n(hero, "exp"));
        assertEquals(jackExp, n(jack, "exp"));
        assertEquals(num(hero, "getMaxHp"), n(hero, "hp"));
        assertEquals(num(hero, "getMaxMp"), n(hero, "mp"));
        assertEquals(3, ((Vector) f(hero, "skills")).size());
        key(FIRE);
        waitFor("map", () -> i("gameMode") == 4, 10000);
        assertEquals(x, i("heroMapX"));
        assertEquals(y, i("heroMapY"));
        assertEquals(1, n(jack, "hp"));
        // The story goes on: the next event, where 惠子 joins and the party goes home.
        waitFor("event 3", () -> b("scriptRunning") && "惠子".equals(get("popupText")) && !b("wipeActive"), 20000);
        tap(FIRE);
        waitFor("惠子 joins", () -> !b("ally2Absent"), 2000);
        tap(FIRE);
        waitFor("the guard's line", () -> "守卫".equals(get("popupText")) && b("dialogBoxShown"), 5000);
        tap(FIRE);
        waitFor("杰克's line", () -> "杰克".equals(get("popupText")) && b("dialogBoxShown"), 2000);
        tap(FIRE);
        waitFor("home", () -> i("currentMapId") == 34 && i("gameMode") == 4 && !b("wipeActive"), 20000);
        assertEquals(4, i("storyEventId"));
    }

    // --- defeat: back to the title, party and bag as for a new game ---

    @Test
    public void j_defeat() {
        for (Object u : new Object[] {get("hero"), get("ally1"), get("ally2")}) {
            put(u, "hp", 1);
            put(u, "dodge", 0);
        }
        // A level-30 wolf acts first; the dice: its target (of 4), then its skill (under 30): a bite on all.
        dice(r -> {
            r.nextInt(4);
            return r.nextInt(100) < 30;
        });
        fight(2, 30);
        waitFor("the defeat", BattleTest::over, 10000);
        assertTrue(list("partyUnits").isEmpty());
        assertEquals(1, i("resultPage"));
        key(FIRE);
        assertEquals(2, i("resultPage"));
        key(49);
        waitFor("title", () -> i("gameMode") == 3, 20000);
        Object hero = get("hero");
        assertEquals(1, n(hero, "level"));
        assertEquals(0, n(hero, "exp"));
        assertTrue(b("ally1Absent") && b("ally2Absent"));
        assertEquals(0, i("silver"));
        assertEquals(0, list("usableItems").size());
        assertEquals(15, list("equipmentItems").size());
        // The next battle starts afresh: first page, first turn, no experience.
        assertEquals(1, i("resultPage"));
        assertEquals(-1, i("turnIndex"));
        assertEquals(0, i("battleExp"));
    }

    private static int chase() {
        return ((int[][]) get("npcMotion"))[0][0];
    }

    private static void assertNotChasing() {
        assertEquals(4, i("gameMode"));
        assertEquals(1, i("mapNpcCount"));
        assertTrue(chase() != 0);
    }
}
