/*
 * Drives the inventory menu of a BattleCanvas with simulated key and soft-key presses, then checks
 * InventoryScreen arrays directly. Each of the 25 bag slots has a name in names, and column 19 of
 * slotStats holds its stack count. For example, two gives of 力量果实 leave a count of 2 in one slot.
 * The helpers slotOf and count scan those arrays. fireOn aims the cursor at a named item before
 * pressing FIRE. Menu state carries from one press to the next within a test, so the order of
 * presses decides which page, action or hero a FIRE reaches.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
    /**
     * Returns the first slot whose name matches, or -1 when the item is absent; tests use -1 to
     * assert an item was used up or discarded. Calling equals on name, not on the slot, keeps
     * empty null slots from throwing.
     */
    private static int slotOf(InventoryScreen inv, String name) {
        for (int s = 0; s < 25; s++) {
            if (name.equals(inv.names[s])) {
                return s;
            }
        }
        return -1;
    }

    /**
     * Sums the column-19 stack counts of all 25 slots to get the number of items held. Comparing
     * this total before and after an action shows whether anything was lost or created.
     */
    private static int count(InventoryScreen inv) {
        int count = 0;
        for (int s = 0; s < 25; s++) {
            count += inv.slotStats[s][19];
        }
        return count;
    }

    /** 在背包里选中某物品并按确认 */
    private static void fireOn(BattleCanvas game, String name) {
        // Zeroing scrollOffset first makes listCursor the absolute slot, since the selected slot
        // is scrollOffset + listCursor. The item must be present, or the cursor becomes -1.
        game.inventory.scrollOffset = 0;
        game.inventory.listCursor = slotOf(game.inventory, name);
        Game.press(Canvas.FIRE);
    }

    @Test
    public void softKeysCycleThePagesAndStepBack() throws Exception {
        BattleCanvas game = Game.newGame();
        Game.give("短剑");
        Game.soft(BattleCanvas.SOFT_LEFT);
        assertEquals(BattleCanvas.MENU, game.state);
        // Each left soft key steps mode from 0 up to 4, and the fifth wraps it back to 0. Painting
        // before and after DOWN draws each page with its cursor both unmoved and moved.
        for (int mode = 0; mode < 5; mode++) {
            assertEquals(mode, game.inventory.mode);
            Game.paint();
            Game.press(Canvas.DOWN);
            Game.paint();
            Game.soft(BattleCanvas.SOFT_LEFT);
        }
        assertEquals(0, game.inventory.mode);
        // FIRE on an item opens its action menu, so bagState becomes 1. The first right soft key
        // only closes that menu; the second leaves MENU for MAP.
        Game.press(Canvas.UP);
        Game.press(Canvas.FIRE);
        assertEquals(1, game.bagState);
        Game.paint();
        Game.soft(BattleCanvas.SOFT_RIGHT);
        assertEquals(0, game.bagState);
        Game.soft(BattleCanvas.SOFT_RIGHT);
        assertEquals(BattleCanvas.MAP, game.state);
    }

    @Test
    public void aFullBagRefusesWhatItCannotHoldAndLosesNothing() throws Exception {
        BattleCanvas game = Game.newGame();
        InventoryScreen inv = game.inventory;
        Game.give("短剑");
        Game.give("短剑");
        // The two swords share one slot, so after fillBag every slot is taken. Any action that
        // needs an extra slot must then be refused.
        Game.fillBag();
        int held = count(inv);
        int sword = slotOf(inv, "短剑");
        // Equipping the sword would send the worn 龙骨刺 back into the bag, which has no room. The
        // swap is refused with 背包已满, and both the hero's weapon and the stack of 2 stay as they
        // were.
        game.equip((byte) 0, 0, sword);
        assertEquals("背包已满", new String(game.colorText.textBuffer));
        assertEquals("龙骨刺", game.heroes[0].equipNames[0]);
        assertEquals(2, inv.slotStats[sword][19]);
        int fruit = slotOf(inv, "果实0");
        // A combine on a stack with itself is refused the same way when the bag is full. The fruit
        // slot keeps its 3, and the total still equals held.
        game.combine(fruit, fruit);
        assertEquals("背包已满", new String(game.colorText.textBuffer));
        assertEquals(3, inv.slotStats[fruit][19]);
        assertEquals(held, count(inv));
    }

    @Test
    public void bagUsesCombinesAndDiscards() throws Exception {
        BattleCanvas game = Game.newGame();
        InventoryScreen inv = game.inventory;
        Game.give("力量果实");
        Game.give("短剑");
        Game.give("短剑");
        Game.give("短剑");
        Game.give("皮帽");
        Game.give("铁剑");
        Game.soft(BattleCanvas.SOFT_LEFT);
        Game.paint();
        // Thirty DOWN presses overshoot the list, but the absolute position stops at 24, the last
        // slot, instead of wrapping or running past the array.
        for (int i = 0; i < 30; i++) {
            Game.press(Canvas.DOWN);
        }
        assertEquals(24, inv.scrollOffset + inv.listCursor);
        Game.paint();

        // 使用：属性点加给德克
        fireOn(game, "力量果实");
        // The second FIRE picks the use action, and the stat fruit then opens the hero chooser
        // (bagState 3). DOWN picks hero 1 and FIRE applies the point, so baseStats[0] becomes 4
        // and the only fruit is gone.
        Game.press(Canvas.FIRE);
        assertEquals(3, game.bagState);
        Game.press(Canvas.DOWN);
        Game.paint();
        Game.press(Canvas.FIRE);
        assertEquals(4, game.heroes[1].baseStats[0]);
        assertEquals(-1, slotOf(inv, "力量果实"));

        // 使用：莱昂装备短剑，龙骨刺回到背包
        fireOn(game, "短剑");
        // FIRE picks use and FIRE again picks hero 0. The three-sword stack drops to 2, and the
        // replaced 龙骨刺 takes its own slot.
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);
        assertEquals("短剑", game.heroes[0].equipNames[0]);
        assertEquals(2, inv.slotStats[slotOf(inv, "短剑")][19]);
        assertTrue(slotOf(inv, "龙骨刺") >= 0);

        // 合成：不同等级不行，同一格要有两个
        fireOn(game, "皮帽");
        // DOWN then FIRE picks combine and enters bagState 2, where the next FIRE names the
        // partner. A different item and the same single-item slot are both rejected, and neither
        // leaves state 2.
        Game.press(Canvas.DOWN);
        Game.press(Canvas.FIRE);
        assertEquals(2, game.bagState);
        Game.paint();
        fireOn(game, "铁剑");
        assertEquals(2, game.bagState);
        fireOn(game, "皮帽");
        assertEquals(2, game.bagState);
        Game.soft(BattleCanvas.SOFT_RIGHT);
        // Combining the two remaining 短剑 consumes two items and yields one, so the total falls by
        // exactly 1. The new item's name follows the 合成得到 prefix of the message and may be stored
        // with a (套) suffix.
        int count = count(inv);
        fireOn(game, "短剑");
        Game.press(Canvas.DOWN);
        Game.press(Canvas.FIRE);
        fireOn(game, "短剑");
        assertTrue(game.talking);
        String made = new String(game.colorText.textBuffer).substring("合成得到".length());
        assertEquals(count - 1, count(inv));
        assertTrue(slotOf(inv, made) >= 0 || slotOf(inv, made + "(套)") >= 0);
        // Two FIRE presses dismiss the result message so the next fireOn reaches the bag again.
        Game.press(Canvas.FIRE);
        Game.press(Canvas.FIRE);

        // 丢弃
        fireOn(game, "皮帽");
        // From the action menu, UP then FIRE discards the single 皮帽, leaving no slot with that
        // name.
        Game.press(Canvas.UP);
        Game.press(Canvas.FIRE);
        assertEquals(-1, slotOf(inv, "皮帽"));
    }

    @Test
    public void equipmentPageWearsPiecesLearnsSkillsAndGivesTheSetBonus() throws Exception {
        BattleCanvas game = Game.newGame();
        InventoryScreen inv = game.inventory;
        Hero leon = game.heroes[0];
        // The new weapon lands in empty slot 0, and its column 16 is read now because equipping
        // moves it out of the bag.
        Game.give("冰晶剑");
        short skill = inv.slotStats[0][16];
        // Two left soft keys reach mode 1. FIRE on the first part opens pageMode 1, which lists
        // fitting bag items in stashNames.
        Game.soft(BattleCanvas.SOFT_LEFT);
        Game.soft(BattleCanvas.SOFT_LEFT);
        Game.press(Canvas.FIRE);
        assertEquals(1, inv.pageMode);
        assertEquals("冰晶剑", inv.stashNames[0]);
        Game.paint();
        // Picking the entry wears the weapon. The old one takes the freed slot 0, the hero learns
        // the weapon's column-16 skill, and totalStats[3] ends 24 above the base.
        Game.press(Canvas.FIRE);
        assertEquals(0, inv.pageMode);
        assertEquals("冰晶剑", leon.equipNames[0]);
        assertEquals("龙骨刺", inv.names[0]);
        assertEquals(skill, leon.skillIds[0]);
        assertEquals(leon.baseStats[3] + 24 + 2 * 0, leon.totalStats[3]);

        String[] set = {"勇者之剑", "勇者手甲", "勇者头盔", "勇者铠甲", "勇者战靴"};
        // Each part is chosen by setting subTab directly. DOWN is then pressed until the entry at
        // stashTop + stashCursor matches the piece; this loop never ends if no such entry is
        // listed. A worn set piece carries the (套) suffix.
        for (int part = 0; part < 5; part++) {
            Game.give(set[part]);
            inv.subTab = part;
            Game.press(Canvas.FIRE);
            while (!inv.stashNames[inv.stashTop + inv.stashCursor].startsWith(set[part])) {
                Game.press(Canvas.DOWN);
            }
            Game.press(Canvas.FIRE);
            assertEquals(set[part] + "(套)", leon.equipNames[part]);
        }
        // With all five pieces worn, stat 4 is expected at the base plus 4, 5, 8 and 200, and stat
        // 1 at the base plus 50.
        assertEquals(leon.baseStats[4] + 4 + 5 + 8 + 200, leon.totalStats[4]);
        assertEquals(leon.baseStats[1] + 50, leon.totalStats[1]);
        Game.paint();

        // 基本魔法到5级变成群体魔法
        for (int i = 0; i < 5; i++) {
            inv.addSkillLevel((byte) 1, (byte) 1);
        }
        assertEquals("天雷闪", game.heroes[1].skillNames[0]);
        assertEquals(1, game.heroes[1].skillUpgraded[0]);
    }

    @Test
    public void characterAndMagicPagesScroll() throws Exception {
        BattleCanvas game = Game.newGame();
        // Skills are raised before the menu opens so the magic page has entries to scroll.
        game.inventory.addSkillLevel((byte) 0, (byte) 3);
        // Three left soft keys reach mode 2. DOWN sets panelState to 2, and RIGHT then sets
        // selected to 1.
        Game.soft(BattleCanvas.SOFT_LEFT);
        Game.soft(BattleCanvas.SOFT_LEFT);
        Game.soft(BattleCanvas.SOFT_LEFT);
        Game.press(Canvas.DOWN);
        assertEquals(2, game.inventory.panelState);
        Game.paint();
        Game.press(Canvas.RIGHT);
        assertEquals(1, game.inventory.selected);
        Game.soft(BattleCanvas.SOFT_LEFT);
        Game.press(Canvas.LEFT);
        Game.paint();
        // Forty DOWN presses overshoot, and magicTopRow stops at 29 - 6 = 23 instead of growing
        // with every press.
        for (int i = 0; i < 40; i++) {
            Game.press(Canvas.DOWN);
        }
        assertEquals(29 - 6, game.magicTopRow);
        Game.paint();
    }

    @Test
    public void compactSlotsClosesGapsAfterRemoving() throws Exception {
        BattleCanvas game = Game.newGame();
        Game.give("短剑");
        Game.give("皮帽");
        Game.give("布衣");
        // clearSlot empties slot 0. After refreshItems the two remaining items move up to slots 0
        // and 1, and slot 2 has no name and a zero count.
        game.inventory.clearSlot(0);
        game.refreshItems();
        assertEquals("皮帽", game.inventory.names[0]);
        assertEquals("布衣", game.inventory.names[1]);
        assertNull(game.inventory.names[2]);
        assertEquals(0, game.inventory.slotStats[2][19]);
    }
}
