/*
 * JUnit tests that drive one shared BattleCanvas through the Game helpers by pressing keys and
 * then reading the canvas, inventory and item-drop fields. meetEnemies starts a new game, loads a
 * scene, seeds the random source and walks the first hero until a battle begins. win leaves only
 * the targeted enemy alive with 1 HP and attacks, so one hit ends the fight. toDrops also reads
 * through the victory messages, which leaves the canvas in the drops state. The tests check attack
 * and magic damage, magic cost, escape, defeat, experience, level-up, pickups, a full bag and
 * prefixed equipment drops.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest {
    /** 在第 n 个场景里来回走，直到遇敌 */
    private static BattleCanvas meetEnemies(int scene, long seed) throws Exception {
        BattleCanvas game = Game.newGame();
        // sceneIndex is static and is set before startScene so that the requested scene is the one
        // loaded.
        BattleCanvas.sceneIndex = scene;
        game.startScene();
        // The random source is replaced after startScene, so encounters and rolls from here on
        // depend only on the given seed.
        game.random = new Random(seed);
        for (int i = 0; i < game.actors.length; i++) {
            // Every actor is moved to y = 2000, well away from the hero placed at (150, 150), so
            // none of them sits in the hero's path.
            game.actors[i].y = 2000;
        }
        game.heroes[0].position.setPosition(150, 150);
        // This allows up to 100 holds of 8 ticks each; if no battle has started by then, the
        // assert below fails the test.
        for (int i = 0; i < 100 && game.state != BattleCanvas.BATTLE; i++) {
            // Even steps walk right and odd steps walk left, so the hero paces back and forth
            // around its starting point.
            Game.hold(i % 2 == 0 ? Canvas.RIGHT : Canvas.LEFT, 8);
        }
        assertEquals(BattleCanvas.BATTLE, game.state);
        return game;
    }

    /** 只留下目标敌人的1点血，然后攻击 */
    private static void win(BattleCanvas game) {
        for (int i = 0; i < 3; i++) {
            // All three enemy slots are set whatever enemyCount is. The target gets 1 HP and every
            // other slot gets 0.
            game.enemyHp[i] = (short) (i == game.target ? 1 : 0);
        }
        // Menu 0 is the attack entry, so the FIRE press below attacks the target.
        game.battleMenu = 0;
        Game.press(Canvas.FIRE);
    }

    /** 打赢一仗并读完消息，来到掉落 */
    private static BattleCanvas toDrops() throws Exception {
        BattleCanvas game = meetEnemies(1, 9);
        win(game);
        while (game.talking) {
            Game.press(Canvas.FIRE);
        }
        return game;
    }

    @Test
    public void battleAttackMagicEscapeAndEnemiesHitBack() throws Exception {
        BattleCanvas game = meetEnemies(1, 7);
        for (int i = 0; i < game.enemyCount; i++) {
            // Column 0 of an enemy's stats row is its level, and scene 1 should spawn only levels
            // 2 to 3.
            short level = game.npcTable.stats[game.enemyRows[i]][0];
            assertTrue(level >= 2 && level <= 3);
            // 500 HP keeps every enemy alive through the attack and the spell below.
            game.enemyHp[i] = 500;
        }
        Game.paint();
        Hero leon = game.heroes[0];
        // The expected damage uses the same TableParser.damage call with Leon's stat 3, the first
        // enemy's defense, the constant 1 and the enemy's level.
        short damage = TableParser.damage(leon.totalStats[3], game.enemyDefense[0], (short) 1,
                game.npcTable.stats[game.enemyRows[0]][0]);
        Game.press(Canvas.FIRE);
        assertEquals(500 - damage, game.enemyHp[0]);
        // Once the first hero has acted, the turn passes to hero 1.
        assertEquals(1, game.actingHero);

        // DOWN moves to the magic entry. With no skill learned yet, FIRE only shows the no-magic
        // message.
        Game.press(Canvas.DOWN);
        Game.press(Canvas.FIRE);
        assertEquals("没有魔法", game.battleText);
        game.inventory.addSkillLevel((byte) 1, (byte) 1);
        Game.press(Canvas.FIRE);
        assertTrue(game.castMode);
        Game.paint();
        Game.press(Canvas.FIRE);
        // The spell deals exactly 20 more damage and takes 5 from hero 1's stat 7, which started
        // at 999.
        assertEquals(500 - damage - 20, game.enemyHp[0]);
        assertEquals(999 - 5, game.heroes[1].totalStats[7]);

        // The heroes' total HP (stat 5) is summed before the enemy turn, so the drop after it
        // proves that enemies hit back.
        int hp = 0;
        for (int i = 0; i < 3; i++) {
            hp += game.heroes[i].totalStats[5];
        }
        game.battleMenu = 0;
        Game.press(Canvas.FIRE);
        assertNotNull(game.enemyText);
        for (int i = 0; i < 3; i++) {
            hp -= game.heroes[i].totalStats[5];
        }
        assertTrue(hp > 0);

        // 敏捷不够：一半机会失败
        long seed = 0;
        // This finds the first seed whose first nextInt() is odd. The canvas then gets that seed
        // so the half-chance escape roll fails.
        while (Math.abs(new Random(seed).nextInt() % 2) == 0) {
            seed++;
        }
        game.random = new Random(seed);
        // UP from the attack entry wraps to the escape entry.
        Game.press(Canvas.UP);
        Game.press(Canvas.FIRE);
        assertEquals("逃跑失败", game.battleText);
        // A failed escape keeps the turn with hero 1.
        assertEquals(1, game.actingHero);
        // Raising hero 1's stat 9 to 50 makes the retry succeed and return to the map.
        game.heroes[1].totalStats[9] = 50;
        Game.press(Canvas.FIRE);
        assertEquals(BattleCanvas.MAP, game.state);
    }

    @Test
    public void magicRulesOnEnemiesAndOwnSide() throws Exception {
        BattleCanvas game = meetEnemies(1, 3);
        // Only two enemies are kept, so the group spell must hit exactly both.
        game.enemyCount = 2;
        game.enemyHp[0] = game.enemyHp[1] = 500;
        Hero leon = game.heroes[0];
        // 群体雷电斩：两个敌人都受伤
        game.inventory.addSkillLevel((byte) 0, (byte) 1);
        leon.skillUpgraded[0] = 1;
        // Marking skill 0 as upgraded at level 2 gives Leon the group form, which takes 40 from
        // each enemy (500 to 460).
        leon.skillLevels[0] = 2;
        game.battleMenu = 1;
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertEquals(460, game.enemyHp[0]);
        assertEquals(460, game.enemyHp[1]);
        // 德克：石化术使敌人停一回合；缇娜：防御强化
        game.inventory.addSkillLevel((byte) 1, (byte) 0);
        game.inventory.addSkillLevel((byte) 2, (byte) 14);
        // Hero 2's defense (stat 4) is saved so the +5 buff can be checked.
        short defense = game.heroes[2].totalStats[4];
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertTrue(game.enemySkip[game.target]);
        // Stat 7 is set to 4, which is too little for the spell, so casting shows the
        // insufficient-magic text.
        game.heroes[2].totalStats[7] = 4;
        game.battleMenu = 1;
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertEquals("魔法不足", game.battleText);
        game.heroes[2].totalStats[7] = 40;
        // With stat 7 back at 40, a single FIRE casts the already-selected spell.
        Game.press(Canvas.FIRE);
        assertEquals(defense + 5, game.heroes[2].totalStats[4]);
    }

    @Test
    public void allHeroesDownReturnsToTheTitle() throws Exception {
        BattleCanvas game = meetEnemies(1, 11);
        game.enemyHp[0] = game.enemyHp[1] = game.enemyHp[2] = 500;
        // Only Leon is left standing, with 1 HP, and the enemies have 500 HP each, so the enemy
        // turn after his attack defeats the whole party.
        game.heroes[0].totalStats[5] = 1;
        game.heroes[1].totalStats[5] = 0;
        game.heroes[2].totalStats[5] = 0;
        Game.press(Canvas.FIRE);
        assertTrue(game.talking);
        assertEquals("全军覆没", new String(game.colorText.textBuffer));
        // Two more presses read through the defeat message and go back to the title.
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertEquals(BattleCanvas.TITLE, game.state);
    }

    @Test
    public void victoryGivesExperienceAndLevelsUp() throws Exception {
        BattleCanvas game = meetEnemies(1, 5);
        Hero leon = game.heroes[0];
        // Leon's stat 15 is set to 9 so that any gain crosses the threshold of 10 that the
        // level-up subtracts.
        leon.baseStats[15] = 9;
        // Hero 2 starts the fight downed.
        game.heroes[2].totalStats[5] = 0;
        short attack = leon.totalStats[3];
        int exp = 0;
        for (int i = 0; i < game.enemyCount; i++) {
            // Column 5 of an enemy's stats row is the experience it gives, summed here over every
            // enemy in the fight.
            exp += game.npcTable.stats[game.enemyRows[i]][5];
        }
        win(game);
        // Leon reaches level 2. The amount over 10 carries into stat 15, stat 16 becomes 20 and
        // attack rises by 2.
        assertEquals(2, leon.baseStats[14]);
        assertEquals(9 + exp - 10, leon.baseStats[15]);
        assertEquals(20, leon.baseStats[16]);
        assertEquals(attack + 2, leon.totalStats[3]);
        // After victory the downed hero is left at 1 HP with no experience.
        assertEquals(1, game.heroes[2].totalStats[5]);
        assertEquals(0, game.heroes[2].baseStats[15]);
        assertEquals("战斗胜利,获得经验" + exp, new String(game.colorText.textBuffer));
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertEquals("莱昂升级到2级", new String(game.colorText.textBuffer));
        game.inventory.mode = 2;
        // Inventory mode 2 is painted onto an off-screen 176×208 image; the test only needs it to
        // draw without an exception.
        game.inventory.paint(javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void dropsArePickedUpIntoGoldAndBagThenTheMapReturns() throws Exception {
        BattleCanvas game = toDrops();
        assertEquals(BattleCanvas.DROPS, game.state);
        Game.paint();
        int gold = game.inventory.gold;
        int items = 0;
        int found = 0;
        // Six drop slots are scanned. Stat 16 equal to -3 marks a gold drop whose amount is stat
        // 15; any other drop counts as one bag item.
        for (int j = 0; j < 6; j++) {
            if (game.itemDrops.dropLabels[j][0] != null) {
                found++;
                gold += game.itemDrops.dropStats[j][16] == -3 ? game.itemDrops.dropStats[j][15] : 0;
                items += game.itemDrops.dropStats[j][16] == -3 ? 0 : 1;
            }
        }
        assertTrue(found > 0);
        for (int j = 0; j < 6; j++) {
            if (game.itemDrops.dropLabels[j][0] != null) {
                // The cursor is put on slot j's spot at the origin plus (j << 2, j << 1); for j =
                // 2 that is origin + (8, 4).
                game.dropX = ItemDrops.originX + (j << 2);
                game.dropY = ItemDrops.originY + (j << 1);
                Game.paint();
                Game.press(Canvas.FIRE);
                assertTrue(new String(game.colorText.textBuffer).startsWith("获得"));
                // Two presses read through the pickup message.
                Game.press(Canvas.FIRE);
                Game.press(Canvas.FIRE);
                // A pickup changes the drop slots, so setting j to -1 makes the loop rescan from
                // slot 0.
                j = -1;
            }
        }
        assertEquals(gold, game.inventory.gold);
        int bag = 0;
        for (int s = 0; s < 25; s++) {
            // Column 19 of each of the 25 bag slots is its count, so the sum should equal the item
            // drops picked up.
            bag += game.inventory.slotStats[s][19];
        }
        assertEquals(items, bag);
        assertEquals(BattleCanvas.MAP, game.state);
    }

    @Test
    public void aFullBagLeavesAnItemDropOnTheGround() throws Exception {
        BattleCanvas game = toDrops();
        Game.fillBag();
        for (int j = 0; j < 6; j++) {
            // Gold drops (stat 16 = -3) are skipped, because a full bag only blocks item drops.
            if (game.itemDrops.dropLabels[j][0] != null && game.itemDrops.dropStats[j][16] != -3) {
                // The cursor is placed at the drop's spot plus 16 on each axis, and FIRE still
                // reaches the drop.
                game.dropX = ItemDrops.originX + (j << 2) + 16;
                game.dropY = ItemDrops.originY + (j << 1) + 16;
                Game.press(Canvas.FIRE);
                assertEquals("背包已满", new String(game.colorText.textBuffer));
                // The drop stays on the ground after the full-bag message.
                assertNotNull(game.itemDrops.dropLabels[j][0]);
                return;
            }
        }
        fail("no item drop");
    }

    @Test
    public void equipmentDropsTakeThePrefixAndItsResistance() throws Exception {
        // Seeds 1 to 199 are tried in scene 3 until a drop's label carries the chosen prefix; the
        // test fails if none does.
        for (long seed = 1; seed < 200; seed++) {
            BattleCanvas game = meetEnemies(3, seed);
            win(game);
            for (int j = 0; j < 6; j++) {
                String label = game.itemDrops.dropLabels[j][0];
                if (label != null && label.startsWith("冰冷的")) {
                    // That prefix requires stat 13 of the drop to be at least 30.
                    assertTrue(game.itemDrops.dropStats[j][13] >= 30);
                    return;
                }
            }
        }
        fail("no prefixed drop");
    }
}
