import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleStartsNewGameInSceneZero() throws Exception {
        BattleCanvas game = Game.start();
        Game.paint();
        Game.press(Canvas.FIRE);
        assertEquals(BattleCanvas.MAP, game.state);
        assertEquals(0, BattleCanvas.difficulty2);
        assertEquals("莱昂", game.heroes[0].roleName);
        assertEquals("龙骨刺", game.heroes[0].dialogLines[0]);
        assertTrue(game.heroes[0].position.hasFlag());
        assertFalse(game.heroes[1].position.hasFlag());
        Game.paint();
    }
}
