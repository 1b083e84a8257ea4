/*
 * Checks the game rules that need no menu work. These are the static damage formula, the parsers
 * run on the shipped npc and drop tables, the eligibility filter of NpcTable, and stacking and the
 * gold cap in the inventory. Most cases build a game with Game.start or Game.newGame and then read
 * the parsed arrays directly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
    @Test
    public void enterableValueBranches() {
        // Worked cases: 10 against 3 gives 7, and 10 against 0 gives 9, not 10. 3 against 5 floors
        // at 1. With the same 10 and 3, a third argument of 21 gives 21 and a fourth of 21 gives
        // 1.
        assertEquals(7, TableParser.damage((short) 10, (short) 3, (short) 1, (short) 1));
        assertEquals(9, TableParser.damage((short) 10, (short) 0, (short) 1, (short) 1));
        assertEquals(1, TableParser.damage((short) 3, (short) 5, (short) 1, (short) 1));
        assertEquals(21, TableParser.damage((short) 10, (short) 3, (short) 21, (short) 1));
        assertEquals(1, TableParser.damage((short) 10, (short) 3, (short) 1, (short) 21));
    }

    @Test
    public void parsersReadTheShippedTables() throws Exception {
        BattleCanvas game = Game.start();
        NpcTable npcs = game.npcTable;
        assertEquals("野狼", npcs.names[0]);
        assertArrayEquals(new short[]{2, 20, 7, 1, 2, 3}, npcs.stats[0]);
        assertEquals("龙人战士", npcs.names[9]);
        // The null after index 9 shows the npc table holds ten entries. Likewise, the null at drop
        // row 23 shows the drop rows end at 22.
        assertNull(npcs.names[10]);
        ItemDrops drops = game.itemDrops;
        assertArrayEquals(new String[]{"力量果实", "力量永久加一"}, drops.dropNames[0]);
        assertArrayEquals(new short[]{-1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -1, 0}, drops.dropData[0]);
        assertEquals("勇者之剑", drops.dropNames[10][0]);
        assertEquals(4, drops.dropData[10][17]);
        assertEquals("龙牙剑", drops.dropNames[22][0]);
        assertNull(drops.dropNames[23][0]);
    }

    @Test
    public void tableParserTakesASecondLineAndEqualMarkers() {
        // The row carries 17 numbers, a description, a ';' terminator and CRLF. Each startParse
        // call reads one line whose leading number picks the row, so "2 长剑" fills row 1 with
        // data[1][0] = 2.
        String row = " 0 0 0 4 0 0 0 0 0 0 0 0 0 0 1 1 0 说明 ;\r\n";
        String[][] names = new String[2][2];
        short[][] data = new short[2][18];
        TableParser parser = new TableParser();
        parser.startParse("1 短剑" + row, names, data);
        parser.startParse("2 长剑" + row, names, data);
        assertEquals("长剑", names[1][0]);
        assertEquals(2, data[1][0]);
        // With the same marker for start and end, the result is the text between its first two
        // occurrences.
        assertEquals("b", TableParser.substringBetween("a|b|c", "|", "|", 0));
    }

    @Test
    public void collectEligibleForgetsALargerEarlierCall() throws Exception {
        NpcTable npcs = Game.start().npcTable;
        // The second, smaller call must replace the first's results. Only three ids remain, and
        // each is 1-based, hence the -1, and points to an npc whose column 0 is 2 or 3.
        npcs.collectEligible((byte) 18);
        npcs.collectEligible((byte) 3);
        assertEquals(3, npcs.countEligible());
        for (int i = 0; i < 3; i++) {
            short level = npcs.stats[npcs.eligibleIds[i] - 1][0];
            assertTrue(level >= 2 && level <= 3);
        }
    }

    @Test
    public void bagStacksLikeItemsAndCapsGold() throws Exception {
        BattleCanvas game = Game.newGame();
        Game.give("力量果实");
        Game.give("力量果实");
        Game.give("短剑");
        assertEquals("力量果实", game.inventory.names[0]);
        assertEquals(2, game.inventory.slotStats[0][19]);
        assertEquals("短剑", game.inventory.names[1]);
        assertEquals("攻击+4", game.inventory.statTexts[1]);
        // Starting from 998, a gold drop carrying 5 in column 15 leaves gold at the cap of 999,
        // not above it.
        game.inventory.gold = 998;
        game.inventory.generateItem(new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, -3, 0}, new String[]{"金币5", null});
        assertEquals(999, game.inventory.gold);
    }
}
