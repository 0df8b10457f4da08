/*
 * Drives the game through its screens with key taps and state waits, checking its statics after
 * each step. The class shares a single MIDlet, booted once, and the test methods run in name
 * order, so each test relies on the game as the previous one left it. For example, test05 waits on
 * the loading that test04 starts, test06 plays in that level, and test09 counts kills made in
 * test08b. Helpers such as toMenu, playLevel and endRound shortcut the game by writing its statics
 * directly. The expected numbers match the resources ResourceWriter writes. test15 ends the
 * MIDlet, so it has to sort last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of shared/JOBS.md, run in order on one MIDlet in a headless emulator; each test
 * starts from where the game is or from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Emulator {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    static void toMenu() throws Exception {
        // Jumps straight to state 7, the state every test returns to as the menu; the two frames
        // let the game apply it before keys arrive.
        setState(7);
        set("GameCanvas", "comboIndex", 0);
        frames(2);
    }

    static int menuIndex() throws Exception {
        return getInt("GameCanvas", "menuIndex");
    }

    /** Loads a level from level select and closes an opening dialog. */
    static void playLevel(int level) throws Exception {
        set("GameCanvas", "unlockedLevels", 6);
        toMenu();
        // Taps DOWN level times from the top entry, so playLevel(5) taps five times to reach the
        // sixth level. This relies on the cursor starting at the top, as test03 sees.
        tap(CENTRE);
        waitState(8, 3000);
        for (int i = 0; i < level; i++) {
            tap(DOWN);
        }
        tap(CENTRE);
        // Loading can take long, hence 20 s for state 10.
        waitState(10, 20000);
        closeDialog();
    }

    static void closeDialog() throws Exception {
        frames(3);
        // Has no time limit: it taps RIGHT_SOFT for as long as dialogOpen stays true, and a dialog
        // may need more than one tap (see test08a).
        while ((Boolean) get("GameCanvas", "dialogOpen")) {
            tap(RIGHT_SOFT);
        }
    }

    static void teleport(int x, int y) throws Exception {
        // Converts pixels to 8.8 fixed point, so 1200 px is stored as 307200.
        put(hero(), "posX", x << 8);
        put(hero(), "posY", y << 8);
    }

    /** Ends the round: the hero stands at the round-end trigger with enough kills. */
    static void endRound() throws Exception {
        set("Actor", "comboCounter", 9);
        // 9 is above the largest kill count, 3, that a stage in ResourceWriter asks for, and x
        // 1200 lies inside its round-end trigger (1200 to 1232).
        teleport(1200, 280);
        waitFor("the round to end", 8000, () -> state() != 10);
    }

    @Test
    public void test01StartShowsPressAnyKeyThenMenu() throws Exception {
        // Waits on the first screen after boot; the 18 sprite frames match the 18 actor types in
        // ResourceWriter's asset pack, and string 45 is the entry it writes at s[45].
        waitState(26, 20000);
        Object[] sprites = (Object[]) get("GameCanvas", "spriteFrames");
        assertEquals(18, sprites.length);
        assertFalse(Arrays.asList(sprites).contains(null));
        assertEquals("\u65b0\u7684\u5192\u9669", ((String[]) get("GameCanvas", "stringTable"))[45]);
        assertNotNull(((Object[]) get("GameCanvas", "fontImages"))[1]);
        tap('0');
        waitState(7, 3000);
    }

    @Test
    public void test02MainMenuWrapsAndRunsEachItem() throws Exception {
        toMenu();
        tap(UP);
        // UP from item 0 wraps to 5 and DOWN wraps back, so the menu has six items.
        assertEquals(5, menuIndex());
        tap(DOWN);
        assertEquals(0, menuIndex());
        int[] targets = {8, 43, 27, 28, 6, 42};
        for (int i = 0; i < targets.length; i++) {
            toMenu();
            for (int k = 0; k < i; k++) {
                tap(DOWN);
            }
            // Even items are chosen with CENTRE and odd ones with LEFT_SOFT, so both select keys
            // are covered; targets[i] is the state item i opens.
            tap(i % 2 == 0 ? CENTRE : LEFT_SOFT);
            waitState(targets[i], 3000);
        }
        toMenu();
        tap(UP);
        tap(UP);
        tap(RIGHT);
        tap(RIGHT);
        // From item 4, two RIGHT taps are expected to end in state 8, the state item 0 opens.
        waitState(8, 3000);
    }

    @Test
    public void test03LevelSelectOffersOnlyUnlockedLevels() throws Exception {
        set("GameCanvas", "unlockedLevels", 2);
        toMenu();
        tap(CENTRE);
        waitState(8, 3000);
        tap(DOWN);
        // With unlockedLevels 2 the cursor reaches index 1 and then wraps to 0, so level 3 and
        // later cannot be picked.
        assertEquals(1, menuIndex());
        tap(DOWN);
        assertEquals(0, menuIndex());
        tap(RIGHT_SOFT);
        waitState(7, 3000);
        tap(CENTRE);
        waitState(8, 3000);
        // Re-entering level select puts the cursor back at 0, so UP wraps to the second level.
        tap(UP);
        tap(CENTRE);
        waitState(9, 3000);
        waitState(10, 20000);
        assertEquals(1, getInt("GameCanvas", "levelIndex"));
        // Starting at the second level counts the first level's rounds as done: ROUND_COUNTS[0] in
        // ResourceWriter is 3.
        assertEquals(3, getInt("GameCanvas", "totalRoundsCompleted"));
    }

    @Test
    public void test04StoryScrollsAndStartsTheLevel() throws Exception {
        set("GameCanvas", "levelIndex", 0);
        toMenu();
        tap(DOWN);
        tap(CENTRE);
        waitState(43, 3000);
        tap(RIGHT_SOFT);
        waitState(7, 3000);
        // The DOWN only reaches item 1 (state 43) if the menu cursor went back to item 0 after
        // leaving the story.
        tap(DOWN);
        tap(LEFT_SOFT);
        waitState(43, 3000);
        tap(CENTRE);
        // Leaves the level loading; test05 continues from here with no setup.
        waitState(9, 3000);
    }

    @Test
    public void test05LoadingFillsTheBarAndLoadsTheLevel() throws Exception {
        // The tile sheets are checked once loadProgress reaches 5, before loading finishes.
        waitFor("the tile sheets", 10000, () -> getInt("GameCanvas", "loadProgress") >= 5);
        assertNotNull(((Object[]) get("GameCanvas", "tileSheets"))[1]);
        waitState(10, 20000);
        assertEquals(80, ((int[]) get("GameCanvas", "mapWidths"))[2]);
        // Round 0 of the stage pack has nine records: hero, dialog trigger, a type-1 prop, three
        // fighters, wave trigger, a type-2 prop and the round-end trigger.
        assertEquals(9, getInt("GameCanvas", "actorCount"));
        assertNotNull(hero());
        assertEquals(200, getInt("Actor", "heroHealth"));
        // The level scope ends in the loading step that sets state 10, just after it.
        waitFor("the loading scopes to end", 3000, () -> getInt("TraceLog", "depth") == 15);
    }

    @Test
    public void test06HeroWalksJumpsDashesAndChainsAttacks() throws Exception {
        closeDialog();
        Object hero = hero();
        int x = px(hero, "posX");
        hold(RIGHT, true);
        frames(8);
        hold(RIGHT, false);
        assertTrue(px(hero, "posX") > x);
        int y = px(hero, "posY");
        hold(DOWN, true);
        frames(6);
        hold(DOWN, false);
        // The y axis grows downward, so holding DOWN raises posY.
        assertTrue(px(hero, "posY") > y);
        waitFor("idle", 3000, () -> (Integer) of(hero, "mode") == 14);
        y = px(hero, "posY");
        tap('1');
        waitFor("the jump", 2000, () -> (Integer) of(hero, "mode") == 4);
        assertTrue(px(hero, "posY") < y);
        waitFor("the landing", 3000, () -> (Integer) of(hero, "mode") == 14);
        // A jump lands back on the row it started from.
        assertEquals(y, px(hero, "posY"));
        tap(RIGHT);
        // Two quick RIGHT taps make the double tap that starts a dash.
        tap(RIGHT);
        waitFor("the dash", 2000, () -> (Integer) of(hero, "mode") == 13);
        waitFor("idle", 3000, () -> (Integer) of(hero, "mode") == 14);
        // press rather than tap, so the next blow can follow as soon as the previous one shows,
        // chaining the combo.
        press(CENTRE);
        waitFor("the first blow", 2000, () -> (Integer) of(hero, "mode") == 0);
        press(CENTRE);
        waitFor("the second blow", 2000, () -> (Integer) of(hero, "mode") == 6);
        press(CENTRE);
        waitFor("the third blow", 2000, () -> (Integer) of(hero, "mode") == 7);
        // The bar is health divided by 5, so 200 health draws 40 px.
        assertEquals(getInt("Actor", "heroHealth") / 5, getInt("GameCanvas", "healthBarWidth"));
    }

    @Test
    public void test07EnemyFightsDiesScoresAndDropsLoot() throws Exception {
        // Puts the hero near the fighter that ResourceWriter places at (380, 260).
        teleport(300, 260);
        put(hero(), "flipX", false);
        waitFor("a fighter", 3000, () -> !actors(4).isEmpty());
        Object enemy = actors(4).get(0);
        // Forces this fighter to drop loot when it dies.
        put(enemy, "type4Drop", 1);
        int health = getInt("Actor", "heroHealth");
        // Waits for the fighter to land a hit before the hero fights back.
        waitFor("the fighter's blow", 10000, () -> getInt("Actor", "heroHealth") < health);
        int hp = (Integer) of(enemy, "type4Hp");
        int score = getInt("Actor", "totalScore");
        long end = System.currentTimeMillis() + 20000;
        while ((Integer) of(enemy, "type4Hp") >= 0 && System.currentTimeMillis() < end) {
            int before = (Integer) of(enemy, "type4Hp");
            tap(CENTRE);
            frames(4);
            int after = (Integer) of(enemy, "type4Hp");
            // Each blow either misses or removes exactly heroDamage; the loop ends once hp is
            // negative or after 20 s.
            assertTrue(after == before || after == before - getInt("Actor", "heroDamage"));
        }
        assertTrue((Integer) of(enemy, "type4Hp") < hp);
        waitFor("the fighter's death", 5000, () -> getInt("Actor", "comboCounter") == 1);
        // 100 is the score param ResourceWriter gives every fighter.
        assertEquals(score + 100, getInt("Actor", "totalScore"));
        waitFor("the loot to be picked up", 8000, () -> getInt("Actor", "itemsCollected") == 1);
        // Loot is actor type 8.
        assertTrue(actors(8).isEmpty());
        // Picked-up loot no longer counts as an enemy.
        assertEquals(actors(4).size(), getInt("Actor", "enemyCount"));
    }

    @Test
    public void test08aDialogOpensInItsZoneAndFreezesPlayUntilRightSoftPresses() throws Exception {
        // From state 11, the third item restarts the round, as the following wait for state 10
        // shows.
        setState(11);
        frames(2);
        tap(DOWN);
        tap(DOWN);
        tap(CENTRE);
        waitState(10, 20000);
        frames(3);
        // No dialog is open right after loading; it only opens once the hero walks into the
        // trigger at x 150.
        assertFalse((Boolean) get("GameCanvas", "dialogOpen"));
        hold(RIGHT, true);
        waitFor("the dialog", 5000, () -> (Boolean) get("GameCanvas", "dialogOpen"));
        frames(1);
        int x = px(hero(), "posX");
        assertTrue(x > 100);
        frames(5);
        hold(RIGHT, false);
        assertEquals(91, getInt("GameCanvas", "dialogStringId"));
        // Holding RIGHT for five more frames leaves posX unchanged while the dialog is open.
        assertEquals(x, px(hero(), "posX"));
        tap(RIGHT_SOFT);
        // The first RIGHT_SOFT leaves the dialog open and the second closes it.
        assertTrue((Boolean) get("GameCanvas", "dialogOpen"));
        tap(RIGHT_SOFT);
        assertFalse((Boolean) get("GameCanvas", "dialogOpen"));
    }

    @Test
    public void test08bWaveSpawnerWallsTheWayAndSendsWaves() throws Exception {
        teleport(620, 280);
        // The wave trigger sits at x 700, and camSnapLimit takes that value while the wall stands.
        waitFor("the wall", 8000, () -> getInt("GameCanvas", "camSnapLimit") == 700);
        hold(RIGHT, true);
        frames(30);
        hold(RIGHT, false);
        assertTrue(px(hero(), "posX") < 700);
        waitFor("two fighters", 3000, () -> actors(4).size() == 2);
        // Setting type4Hp to -1 kills a fighter without a fight.
        put(actors(4).get(0), "type4Hp", -1);
        waitFor("three waves", 10000, () -> getInt("Actor", "waveCount") == 3);
        put(actors(4).get(0), "type4Hp", -1);
        teleport(690, 280);
        // The wall opens after the third wave, once another kill is made.
        waitFor("the way to open", 10000, () -> getInt("GameCanvas", "camSnapLimit") == 3840);
        // The camera scrolls back at most 100 px from the furthest it has gone.
        frames(10);
        // The ten frames let the camera settle on the far point before it is read.
        int far = getInt("GameCanvas", "camX");
        teleport(300, 280);
        frames(20);
        assertTrue(getInt("GameCanvas", "camX") >= far - 100);
    }

    @Test
    public void test08cRideZoneMountsAndDismountsTheHero() throws Exception {
        endRound();
        waitState(10, 20000);
        // endRound moved the game to the second round of the first level (roundInLevel 1).
        assertEquals(1, getInt("GameCanvas", "roundInLevel"));
        teleport(330, 280);
        // Walking near the fighter at x 350 sets targetFound.
        waitFor("a target", 3000, () -> (Boolean) get("Actor", "targetFound"));
        teleport(470, 280);
        // Inside the ride zone, which starts at x 450, the hero mounts and a second type-0 actor
        // appears.
        waitFor("the mount", 3000, () -> (Integer) of(hero(), "mode") == 26);
        assertTrue((Boolean) of(hero(), "riding"));
        assertEquals(2, actors(0).size());
        set("Actor", "comboCounter", 1);
        teleport(820, 280);
        waitFor("the dismount", 3000, () -> (Integer) of(hero(), "mode") == 14);
        assertEquals(1, actors(0).size());
    }

    @Test
    public void test08dBossCapturePlaysItsChunk() throws Exception {
        endRound();
        waitState(10, 20000);
        teleport(540, 280);
        // Touching the trigger at x 560 starts chunk 0, whose path moves the capture actor (type
        // 16) from x 620 to 820 and back.
        waitFor("the capture", 3000, () -> getInt("GameCanvas", "currentChunk") == 0);
        Object capture = actors(16).get(0);
        waitFor("the capture actor to move", 3000, () -> px(capture, "posX") > 700);
        waitFor("the camera to follow it", 3000, () -> getInt("GameCanvas", "camX") > 500);
        waitFor("the chunk to end", 6000, () -> getInt("GameCanvas", "currentChunk") == -1);
        // After the chunk ends, the game is not in a boss fight and the capture actor is gone.
        assertFalse((Boolean) get("GameCanvas", "bossFight"));
        assertTrue(actors(16).isEmpty());
    }

    @Test
    public void test09LevelEndsWithResultsAndTheGameWithTheEnding() throws Exception {
        set("GameCanvas", "unlockedLevels", 1);
        endRound();
        // Ending the last round of the first level shows the results (state 31), and levelIndex
        // already points at the next level.
        waitState(31, 5000);
        assertEquals(1, getInt("GameCanvas", "levelIndex"));
        // The two wave fighters of test08b are the kills made since the level restarted.
        assertEquals(2, getInt("Actor", "totalKills"));
        tap(CENTRE);
        // Confirming the results unlocks the next level and writes roundScore into the last slot,
        // highScores[5].
        assertEquals(2, getInt("GameCanvas", "unlockedLevels"));
        assertEquals(getInt("GameCanvas", "roundScore"), ((int[]) get("GameCanvas", "highScores"))[5]);
        waitState(9, 10000);
        waitState(10, 20000);
        playLevel(5);
        endRound();
        // The sixth level has two rounds, so its first round end goes to state 38 and then loads
        // round two.
        waitState(38, 3000);
        waitState(10, 20000);
        // 3 + 3 + 2 + 3 + 3 = 14 rounds of the first five levels, plus the one just finished.
        assertEquals(15, getInt("GameCanvas", "totalRoundsCompleted"));
        endRound();
        waitState(31, 3000);
        tap(CENTRE);
        // Confirming the results of the last level shows the ending (state 44) and then returns to
        // the menu.
        waitState(44, 3000);
        tap(CENTRE);
        waitState(7, 3000);
    }

    @Test
    public void test10DeathOffersRetryOrMenu() throws Exception {
        playLevel(1);
        set("Actor", "heroHealth", 0);
        // Zero health leads to state 41, where CENTRE retries and RIGHT_SOFT goes to the menu.
        waitState(41, 5000);
        tap(CENTRE);
        waitState(10, 20000);
        // A retry on the second level restores health to 250, not the 200 seen on the first level
        // in test05.
        assertEquals(250, getInt("Actor", "heroHealth"));
        set("Actor", "heroHealth", 0);
        waitState(41, 5000);
        tap(RIGHT_SOFT);
        waitState(7, 3000);
        // Going to the menu from there resets levelIndex to 0.
        assertEquals(0, getInt("GameCanvas", "levelIndex"));
    }

    @Test
    public void test11PauseMenuAndGoingToTheBackground() throws Exception {
        playLevel(0);
        tap(LEFT_SOFT);
        waitState(11, 3000);
        tap(RIGHT_SOFT);
        waitState(10, 3000);
        tap(LEFT_SOFT);
        waitState(11, 3000);
        // CENTRE on the first pause item resumes play, as RIGHT_SOFT does.
        tap(CENTRE);
        waitState(10, 3000);
        Object game = get("DevilHunter", "game");
        // Calls the canvas's hideNotify directly, as the platform does when the app goes to the
        // background; the pause state is asserted with no wait, so the switch happens within the
        // call.
        game.getClass().getMethod("hideNotify").invoke(game);
        assertEquals(11, state());
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        tap(CENTRE);
        waitState(7, 3000);
    }

    @Test
    public void test12SettingsOpensHelpPagesAndTextScreen() throws Exception {
        toMenu();
        tap(DOWN);
        tap(DOWN);
        tap(CENTRE);
        waitState(27, 3000);
        tap(CENTRE);
        waitState(29, 3000);
        set("GameCanvas", "helpPage", 0);
        tap(LEFT_SOFT);
        // LEFT_SOFT turns to the next help page.
        assertEquals(1, getInt("GameCanvas", "helpPage"));
        tap(RIGHT_SOFT);
        waitState(27, 3000);
        tap(DOWN);
        tap(CENTRE);
        waitState(30, 3000);
        tap(RIGHT_SOFT);
        waitState(27, 3000);
        tap(RIGHT_SOFT);
        waitState(7, 3000);
    }

    @Test
    public void test13HighScoresAreSortedHighestFirst() throws Exception {
        set("GameCanvas", "highScores", new int[] {5, 50, 0, 500, 20, 100});
        toMenu();
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        tap(CENTRE);
        waitState(28, 3000);
        frames(2);
        // Opening the high-score screen sorts the array in place, highest first.
        assertEquals("[500, 100, 50, 20, 5, 0]", Arrays.toString((int[]) get("GameCanvas", "highScores")));
        tap(RIGHT_SOFT);
        waitState(7, 3000);
    }

    @Test
    public void test14AboutGoesBack() throws Exception {
        toMenu();
        tap(UP);
        tap(UP);
        tap(CENTRE);
        // UP twice from item 0 reaches item 4.
        waitState(6, 3000);
        tap(RIGHT_SOFT);
        waitState(7, 3000);
    }

    @Test
    public void test15ExitSavesProgressAndEndsTheMidlet() throws Exception {
        toMenu();
        tap(UP);
        tap(CENTRE);
        waitState(42, 3000);
        // RIGHT_SOFT cancels the exit; LEFT_SOFT below confirms it.
        tap(RIGHT_SOFT);
        waitState(7, 3000);
        set("GameCanvas", "unlockedLevels", 4);
        set("GameCanvas", "highScores", new int[] {900, 800, 700, 600, 500, 400});
        tap(UP);
        tap(CENTRE);
        waitState(42, 3000);
        tap(LEFT_SOFT);
        waitFor("the MIDlet to end", 3000, () -> (Boolean) get("GameCanvas", "quitFlag"));
        // Quitting clears DevilHunter.game.
        assertEquals(null, get("DevilHunter", "game"));
        set("GameCanvas", "unlockedLevels", 1);
        set("GameCanvas", "highScores", new int[6]);
        // The statics were overwritten first, so these asserts only pass if readSaveData restores
        // the values saved on exit.
        call("GameCanvas", "readSaveData", new Class<?>[0]);
        assertEquals(4, getInt("GameCanvas", "unlockedLevels"));
        assertEquals("[900, 800, 700, 600, 500, 400]", Arrays.toString((int[]) get("GameCanvas", "highScores")));
    }
}
