/*
 * Exercises the settings page, menu mode 4, reached from the map and from the title. It covers
 * saving and loading through record stores, the music toggle, switching the walking hero,
 * returning to the title and exiting. settings and row reach a tab and a row only by key presses
 * on Game.canvas. Each test therefore depends on the state Game.newGame or Game.start has just
 * set.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SettingsTest {
    /** 从地图打开设置页的第 tab 个标签 */
    private static BattleCanvas settings(int tab) {
        // Five left soft keys lead from the map to mode 4. RIGHT then steps settingIndex until it
        // equals tab; the loop never ends for a tab that cannot be reached.
        BattleCanvas game = Game.canvas;
        for (int i = 0; i < 5; i++) {
            Game.soft(BattleCanvas.SOFT_LEFT);
        }
        assertEquals(4, game.inventory.mode);
        while (game.inventory.settingIndex != tab) {
            Game.press(Canvas.RIGHT);
        }
        Game.paint();
        return game;
    }

    private static void row(int n) {
        // Presses DOWN until choiceIndex equals n, so n must be a row the page offers.
        while (Game.canvas.choiceIndex != n) {
            Game.press(Canvas.DOWN);
        }
    }

    @Test
    public void saveThenLoadGivesBackEachSavedPart() throws Exception {
        BattleCanvas game = Game.newGame();
        // Setting sceneIndex before startScene loads scene 2. Its level of 8 and its flag are
        // among the values the load must bring back.
        BattleCanvas.sceneIndex = 2;
        game.startScene();
        Game.give("冰晶剑");
        Game.give("力量果实");
        // Each value set here differs from a fresh game, so the later asserts can tell a restored
        // value from a default.
        game.equip((byte) 0, 0, 0);
        game.inventory.addSkillLevel((byte) 2, (byte) 7);
        game.inventory.gold = 321;
        game.heroes[1].baseStats[14] = 7;
        game.walkingHero = 2;
        settings(0);
        row(1);
        // The first FIRE on slot 1 only asks for confirmation and sets confirmed. The second
        // writes record 1 of store 1.
        Game.press(Canvas.FIRE);
        assertTrue(game.confirmed);
        Game.paint();
        Game.press(Canvas.FIRE);
        assertEquals("存档成功", game.slotMessage);
        Game.paint();
        // The raw bytes are kept so a second save of the loaded state can be compared byte for
        // byte.
        byte[] saved = game.recordStores.stores[1].getRecord(1);

        // A new game resets the values set above before slot 1 is loaded from the load tab.
        Game.newGame();
        settings(1);
        row(1);
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertEquals("读档成功", game.slotMessage);
        assertEquals(2, BattleCanvas.sceneIndex);
        assertEquals(8, game.sceneLoader.level);
        assertEquals(1, BattleCanvas.sceneFlags[2]);
        assertTrue(BattleCanvas.eventRunning);
        assertEquals(2, game.walkingHero);
        assertEquals(321, game.inventory.gold);
        assertEquals("力量果实", game.inventory.names[0]);
        assertEquals("龙骨刺", game.inventory.names[1]);
        assertEquals("冰晶剑", game.heroes[0].equipNames[0]);
        assertEquals(7, game.heroes[1].baseStats[14]);
        assertEquals("生命回复", game.heroes[2].skillNames[0]);
        assertEquals(-1, game.heroes[2].skillIds[1]);
        // Loading must rebuild totalStats from the worn weapon as well as restore its name, so
        // stat 3 is again 24 above the base.
        assertEquals(game.heroes[0].baseStats[3] + 24, game.heroes[0].totalStats[3]);
        // Saving the loaded state to slot 2 must give the same bytes as the first save, so every
        // saved field survives the round trip.
        game.save(2);
        assertArrayEquals(saved, game.recordStores.stores[2].getRecord(1));
    }

    @Test
    public void titleLoadTabAloneAndAnEmptyRecord() throws Exception {
        BattleCanvas game = Game.start();
        // Closing store 0, deleting ds0 and building a new RecordStores makes the first load
        // attempt find no record.
        game.recordStores.stores[0].closeRecordStore();
        javax.microedition.rms.RecordStore.deleteRecordStore("ds0");
        game.recordStores = new RecordStores(game);
        // DOWN then FIRE on the title opens the menu directly on the load tab. There RIGHT and the
        // left soft key leave both the tab and mode unchanged.
        Game.press(Canvas.DOWN);
        Game.press(Canvas.FIRE);
        assertEquals(BattleCanvas.MENU, game.state);
        assertEquals(1, game.inventory.settingIndex);
        Game.press(Canvas.RIGHT);
        Game.soft(BattleCanvas.SOFT_LEFT);
        assertEquals(1, game.inventory.settingIndex);
        assertEquals(4, game.inventory.mode);
        Game.paint();
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertEquals("无记录", game.slotMessage);
        // From a title-opened menu, two right soft keys return to TITLE rather than to the map.
        Game.soft(BattleCanvas.SOFT_RIGHT);
        Game.soft(BattleCanvas.SOFT_RIGHT);
        assertEquals(BattleCanvas.TITLE, game.state);
    }

    @Test
    public void musicSwitchesOffAndOn() throws Exception {
        BattleCanvas game = Game.newGame();
        // soundMode starts at 0 so the two FIRE presses toggle it 0 to 1 to 0. It is left at 1 at
        // the end.
        game.soundMode = 0;
        settings(2);
        Game.press(Canvas.FIRE);
        assertEquals(1, game.soundMode);
        Game.paint();
        Game.press(Canvas.FIRE);
        assertEquals(0, game.soundMode);
        game.soundMode = 1;
    }

    @Test
    public void switchHeroReturnToTitleAndExit() throws Exception {
        BattleCanvas game = Game.newGame();
        // A distinct x of 70 shows the switch passes the position on. Hero 1 gets x 70 and the
        // flag, and hero 0 loses the flag.
        game.heroes[0].position.setPosition(70, 80);
        settings(2);
        row(2);
        Game.press(Canvas.FIRE);
        assertEquals(1, game.walkingHero);
        assertTrue(game.heroes[1].position.hasFlag());
        assertFalse(game.heroes[0].position.hasFlag());
        assertEquals(70, game.heroes[1].position.getPosX());
        Game.paint();
        row(1);
        Game.press(Canvas.FIRE);
        assertEquals(BattleCanvas.TITLE, game.state);

        // running is forced true first. On the title, UP then FIRE picks exit, which must clear
        // it.
        game.running = true;
        Game.press(Canvas.UP);
        Game.press(Canvas.FIRE);
        assertFalse(game.running);
    }
}
