/*
 * Covers dialogue and scripted scene events. An NPC's lines are typed into colorText over several
 * ticks, and color codes inside a line change the colour without taking width. The scene-0 event
 * plays once and holds the hero still. The dragon weapon evolves on scenes of level 8 and 18, and
 * the exit opens a board that travels to another scene. standBeside zeroes the view offsets and
 * puts the walking hero 20 pixels left of actor n, so a FIRE press talks to that actor.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class StoryTest {
    /** 主角站到第 n 个人物左边 */
    private static void standBeside(BattleCanvas game, int n) {
        game.tileLayer.offsetX = 0;
        game.tileLayer.offsetY = 0;
        game.heroes[game.walkingHero].position.setPosition(game.actors[n].x - 20, game.actors[n].y);
    }

    @Test
    public void fireBesideAnNpcTypesItsLinesInTheDialogBox() throws Exception {
        BattleCanvas game = Game.newGame();
        standBeside(game, 0);
        Game.press(Canvas.FIRE);
        assertTrue(game.talking);
        // While the actor's lines play, the box shows hero 0's portrait.
        assertSame(game.heroes[0].portrait, game.colorText.icon);
        assertNotNull(game.colorText.icon);
        // Two ticks reveal three characters. FIRE then shows the rest of the line at once, and
        // each later FIRE moves to the next line until the dialog closes.
        Game.tick(2);
        assertEquals(3, game.colorText.charIndex);
        Game.paint();
        Game.press(Canvas.FIRE);
        assertEquals(game.colorText.textLength, game.colorText.charIndex);
        assertEquals("欢迎来到边境小镇.", new String(game.colorText.textBuffer));
        Game.press(Canvas.FIRE);
        assertEquals("出口在小镇的东南角,走进去就能去别处.", new String(game.colorText.textBuffer));
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertFalse(game.talking);

        // With the actor's first line set to null, FIRE beside it opens no dialog.
        game.sceneLoader.dialogTexts[0][0] = null;
        standBeside(game, 0);
        Game.press(Canvas.FIRE);
        assertFalse(game.talking);
    }

    @Test
    public void colourCodesChangeTheColourAndAreNotDrawn() throws Exception {
        BattleCanvas game = Game.newGame();
        // 'a' and 'z' are colour codes. After two ticks one glyph is drawn in white and the cursor
        // is at 52 plus one width. After two more ticks the colour has changed and x has moved
        // only one more width, so the code letter took no space.
        game.showMessage("龙a骨z");
        int width = Font.getDefaultFont().charWidth('龙');
        Game.tick(2);
        Game.paint();
        assertEquals(0xffffff, game.colorText.currentColor);
        assertEquals(52 + width, game.colorText.cursorX);
        Game.tick(2);
        Game.paint();
        assertEquals(9456168, game.colorText.currentColor);
        assertEquals(52 + 2 * width, game.colorText.cursorX);
    }

    @Test
    public void sceneEventPlaysOnceAndHoldsTheHero() throws Exception {
        BattleCanvas game = Game.start();
        // FIRE on the title starts scene 0, whose event begins at once with its first line. While
        // it runs, holding RIGHT leaves x unchanged.
        Game.press(Canvas.FIRE);
        assertTrue(BattleCanvas.eventRunning);
        assertTrue(game.talking);
        assertEquals("使者:a莱昂z,山谷里出现了魔物!", new String(game.colorText.textBuffer));
        Hero hero = game.heroes[0];
        int x = hero.position.getPosX();
        Game.hold(Canvas.RIGHT, 4);
        assertEquals(x, hero.position.getPosX());
        while (game.talking) {
            Game.press(Canvas.FIRE);
        }
        assertFalse(BattleCanvas.eventRunning);
        // When the event ends, sceneFlags[0] is 10. Starting the scene again plays no event and
        // loads two actors instead of three.
        assertEquals(10, BattleCanvas.sceneFlags[0]);
        // 0级场景：龙骨刺变强但不改名
        assertEquals(5 + 3, hero.equipStats[0][3]);
        assertEquals("龙骨刺", hero.equipNames[0]);
        game.startScene();
        Game.tick(1);
        assertFalse(game.talking);
        assertEquals(2, game.actors.length);
    }

    /**
     * Starts the scene, lets one tick begin its event, and presses FIRE until eventRunning clears.
     * The loop never ends if the event does not finish.
     */
    private static void playEvent(BattleCanvas game, int scene) {
        BattleCanvas.sceneIndex = scene;
        game.startScene();
        Game.tick(1);
        while (BattleCanvas.eventRunning) {
            Game.press(Canvas.FIRE);
        }
    }

    @Test
    public void dragonWeaponEvolvesAtLevelsEightAndEighteen() throws Exception {
        BattleCanvas game = Game.newGame();
        // Scene 2 has level 8, so the worn 龙骨刺 becomes 龙骨剑, and a message announces it once the
        // event ends.
        playEvent(game, 2);
        assertEquals("龙骨剑", game.heroes[0].equipNames[0]);
        assertTrue(game.talking);
        assertEquals("龙骨武器进化为龙骨剑", new String(game.colorText.textBuffer));
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertFalse(game.weaponEvolved);

        // 放回背包后由背包中的龙骨剑进化
        Hero leon = game.heroes[0];
        // The evolved weapon goes into the bag, and the hero's slot is emptied with a fresh
        // 22-entry array. The level-18 scene 4 must then find the weapon in the bag, renaming it
        // 龙神剑 and raising column 0 to 1 + 1 + 2.
        game.inventory.addItem(leon.equipNames[0], leon.equipDescriptions[0], leon.equipStats[0], (short) 1);
        leon.equipNames[0] = null;
        leon.equipStats[0] = new short[22];
        playEvent(game, 4);
        assertEquals(10, BattleCanvas.sceneFlags[4]);
        assertEquals("龙神剑", game.inventory.names[0]);
        assertEquals(1 + 1 + 2, game.inventory.slotStats[0][0]);

        // 德克装备时，德克的武器进化
        game.equip((byte) 1, 0, 0);
        BattleCanvas.sceneFlags[2] = 1;
        playEvent(game, 2);
        assertEquals("龙骨剑", game.heroes[1].equipNames[0]);
        assertEquals(1, game.inventory.weaponHolder);
    }

    @Test
    public void exitOpensTheBoardWhichTravelsToTheChosenScene() throws Exception {
        BattleCanvas game = Game.newGame();
        // Actors are moved out of the way and the view is offset to 5, 3. Ten DOWN steps from 130,
        // 140 reach the exit, which opens BOARD.
        for (int i = 0; i < game.actors.length; i++) {
            game.actors[i].y = 2000;
        }
        game.tileLayer.offsetX = 5;
        game.tileLayer.offsetY = 3;
        game.heroes[0].position.setPosition(130, 140);
        Game.hold(Canvas.DOWN, 10);
        assertEquals(BattleCanvas.BOARD, game.state);
        Game.paint();
        // The right soft key closes the board without travel. Reopened, DOWN, DOWN, UP moves the
        // choice one step, and FIRE travels to scene 1. That scene has level 3, 猎人 as its first
        // actor and the hero at x 40.
        Game.soft(BattleCanvas.SOFT_RIGHT);
        assertEquals(BattleCanvas.MAP, game.state);
        game.state = BattleCanvas.BOARD;
        Game.press(Canvas.DOWN);
        Game.press(Canvas.DOWN);
        Game.press(Canvas.UP);
        Game.press(Canvas.FIRE);
        assertEquals(BattleCanvas.MAP, game.state);
        assertEquals(1, BattleCanvas.sceneIndex);
        assertEquals(3, game.sceneLoader.level);
        assertEquals("猎人", game.actors[0].name);
        assertEquals(40, game.heroes[0].position.getPosX());
    }
}
