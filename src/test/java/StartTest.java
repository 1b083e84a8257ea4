/*
 * Covers starting a game and moving on the map. It tests the title's new-game choice, arrow
 * movement with its direction frames and tile-step view scrolling, and the map edges, walls,
 * elements and actors that stop the hero. It also checks wandering actors and SceneLoader over the
 * five shipped scenes. clearWay moves every actor to y 2000 and zeroes the tile offsets. That lets
 * each movement check put the walking hero at a known point with nothing nearby.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleStartsNewGameInSceneZeroWithMusic() throws Exception {
        BattleCanvas game = Game.start();
        // soundMode is 0 while the title is driven and is set back to 1 at the end.
        game.soundMode = 0;
        Game.paint();
        Game.press(Canvas.DOWN);
        Game.press(Canvas.UP);
        Game.press(Canvas.FIRE);
        assertEquals(BattleCanvas.MAP, game.state);
        assertEquals(0, BattleCanvas.sceneIndex);
        assertArrayEquals(new String[]{"莱昂", "德克", "缇娜"},
                new String[]{game.heroes[0].roleName, game.heroes[1].roleName, game.heroes[2].roleName});
        assertEquals("龙骨刺", game.heroes[0].equipNames[0]);
        assertEquals(11, game.heroes[0].totalStats[3]);
        // Only the walking hero, hero 0 here, carries the position flag.
        assertTrue(game.heroes[0].position.hasFlag());
        assertFalse(game.heroes[1].position.hasFlag());
        Game.paint();
        game.soundMode = 1;
    }

    /** 让人物离开主角的路 */
    private static Hero clearWay(BattleCanvas game, int x, int y) {
        for (int i = 0; i < game.actors.length; i++) {
            game.actors[i].y = 2000;
        }
        game.tileLayer.offsetX = 0;
        game.tileLayer.offsetY = 0;
        Hero hero = game.heroes[game.walkingHero];
        hero.position.setPosition(x, y);
        return hero;
    }

    @Test
    public void arrowsWalkWithTheDirectionsFramesAndTheViewMovesByTiles() throws Exception {
        BattleCanvas game = Game.newGame();
        Hero hero = clearWay(game, 40, 40);
        // Holding RIGHT for 5 takes x from 40 to 50. Once it stops, the stand-right frames are
        // showing.
        Game.hold(Canvas.RIGHT, 5);
        assertEquals(50, hero.position.getPosX());
        assertSame(hero.standRightFrames, hero.position.getData());
        // A press with one update shows the walk-left frames. After the key is released, a short
        // UP hold ends on the stand-up frames.
        game.keyPressed(Game.code(Canvas.LEFT));
        game.update();
        assertSame(hero.walkLeftFrames, hero.position.getData());
        game.keyReleased(Game.code(Canvas.LEFT));
        Game.hold(Canvas.UP, 1);
        assertSame(hero.standUpFrames, hero.position.getData());
        // At y 152, one DOWN step reaches y 154, and the view then scrolls one tile. offsetY
        // becomes 1 and the hero's screen y is 154 - 16 = 138.
        hero.position.setPosition(40, 152);
        Game.hold(Canvas.DOWN, 1);
        assertEquals(1, game.tileLayer.offsetY);
        assertEquals(154 - 16, hero.position.getPosY());
        Game.paint();
    }

    /**
     * Puts the hero at (x, y), holds the action once, and asserts neither coordinate changed.
     */
    private static void assertRefused(BattleCanvas game, int x, int y, int action) {
        Hero hero = clearWay(game, x, y);
        Game.hold(action, 1);
        assertEquals(x, hero.position.getPosX());
        assertEquals(y, hero.position.getPosY());
    }

    @Test
    public void wallsElementsActorsAndTheMapEdgeStopTheHero() throws Exception {
        BattleCanvas game = Game.newGame();
        // x 0 and y 0 are the left and top map edges.
        assertRefused(game, 0, 40, Canvas.LEFT);
        assertRefused(game, 40, 0, Canvas.UP);
        // 栅栏 (128,160,48,16)
        assertRefused(game, 130, 130, Canvas.DOWN);
        // 场景元素 (32,176) 32x32，挡住下部
        assertRefused(game, 30, 164, Canvas.DOWN);
        assertEquals(-1, game.sceneLoader.tableEntries[2][0]);
        Hero hero = clearWay(game, 60, 60);
        // An actor placed 10 pixels to the hero's right keeps x at 60 through three RIGHT steps,
        // so actors block like walls.
        game.actors[0].x = 70;
        game.actors[0].y = 60;
        Game.hold(Canvas.RIGHT, 3);
        assertEquals(60, hero.position.getPosX());
    }

    @Test
    public void eachNodeIsAWanderingAnimatedActorDrawnOverTheMap() throws Exception {
        BattleCanvas game = Game.newGame();
        assertEquals(3, game.actors.length);
        assertEquals("村长", game.actors[0].name);
        assertEquals("使者", game.actors[2].name);
        int[] start = new int[game.actors.length];
        for (int i = 0; i < start.length; i++) {
            start[i] = game.actors[i].x;
        }
        boolean moved = false;
        // Up to 200 updates run, stopping early once any actor's x differs from its start.
        for (int t = 0; t < 200 && !moved; t++) {
            game.update();
            for (int i = 0; i < start.length; i++) {
                moved |= game.actors[i].x != start[i];
            }
        }
        assertTrue(moved);
        Game.paint();
    }

    @Test
    public void sceneLoaderReadsEveryShippedScene() throws Exception {
        Game.newGame();
        SceneLoader loader = new SceneLoader();
        // These are the expected levels for scenes 0 to 4. The flags mark even scenes with 1, and
        // each even scene then reports eventRunning and two cues while odd scenes report none.
        byte[] levels = {0, 3, 8, 12, 18};
        BattleCanvas.sceneFlags = new byte[]{1, 0, 1, 0, 1};
        for (int n = 0; n < 5; n++) {
            BattleCanvas.sceneIndex = n;
            loader.loadScene();
            assertEquals(levels[n], loader.level);
            assertTrue(loader.nodeCount > 0 && loader.dialogTexts[0][0] != null);
            assertEquals(loader.mapHeight, loader.mapTiles.length);
            // Every scene's table ends with an entry whose column 0 is 1, and its mapTiles has one
            // row per unit of mapHeight.
            assertEquals(1, loader.tableEntries[loader.tableCount - 1][0]);
            assertEquals(n % 2 == 0, BattleCanvas.eventRunning);
            assertEquals(n % 2 == 0 ? 2 : 0, loader.cueCount);
        }
        BattleCanvas.sceneIndex = 2;
        loader.loadScene();
        assertEquals(8192, loader.tableEntries[loader.tableCount][5]);
    }
}
