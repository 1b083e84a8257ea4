/*
 * Holds one item's numeric attributes and builds them in generate, which stores the given base
 * values and then may add a name prefix with matching bonuses. The constructor sizes every array
 * and marks bonusKinds and sockets entries as -1 (empty); generate then fills entries from index 0
 * upward, taking all randomness from the Random passed in, so a seeded Random gives the same item.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * 装备数据
 */

public final class Equipment {

    /**
     * These defaults last only until generate overwrites all five values.
     */
    short level = 5;
    short price = 220;
    short weight = 8;
    short durability = 100;
    short enhance = 0;

    int slot;
    int quantity;
    byte equipSlot = -1;
    int typeIndex = 0;
    byte cooldown = 30;
    boolean identified = false;
    String baseName;
    short rarity;
    boolean stackable = true;

    /**
     * Four values; prefixes 1 to 4 set one entry to 30, prefixes 5 to 8 set all four to 30, 50 or
     * 75.
     */
    short[] statBonuses;

    /**
     * -1 marks an unset entry; rollBonusKinds writes values 0 to 5 from index 0, and prefixes 7
     * and 8 also put 7 at index 3.
     */
    byte[] bonusKinds;

    boolean[] bonusFlags;
    int[] bonusValues;
    boolean[] affixFlags;

    byte[] skillLevels;
    short[] resistances;

    /**
     * -1 marks an unset entry; prefixes 1 to 4 write one value in 16..19 at index 0, while
     * rollSockets writes values in 11..20.
     */
    byte[] sockets;

    byte enchantTier =0 ;

    Image icon;

    int iconIndex;
    byte maxEnchant = 9;

    /**
     * 对象构造
     */
    public Equipment() {
        this.statBonuses = new short[4];
        this.bonusKinds = new byte[4];
        this.bonusFlags = new boolean[18];
        this.bonusValues = new int[18];
        this.affixFlags = new boolean[18];
        this.skillLevels = new byte[29];
        this.resistances = new short[22];
        this.sockets = new byte[10];

        // Must follow the allocations above, since both initializers loop over the new arrays.
        this.initBonusKinds();
        this.initSockets();
    }

    /**
     * 初始化
     *
     */
    private void initSockets() {
        for (int i = 0; i < this.sockets.length; ++i) {
            this.sockets[i] = -1;
        }
    }

    /**
     * 初始化
     *
     */
    private void initBonusKinds() {
        for (int i = 0; i < this.bonusKinds.length; ++i) {
            this.bonusKinds[i] = -1;
        }
    }



    /**
     *  装备生成，并随机添加名称前缀和附加属性
     * @param name 基本名称
     * @param level 等级
     * @param price 价格
     * @param weight 重量
     * @param durability 耐久度
     * @param enhance 强化数
     * @param rarity 品质
     * @param random 随机数
     */
    final void generate(final String name, final short level, final short price, final short weight, final short durability, final short enhance,
                        final short rarity, final Random random) {
        this.baseName = name;
        this.level = level;
        this.price = price;
        this.weight = weight;
        this.durability = durability;
        this.enhance = enhance;
        this.rarity = rarity;

        // nextInt() % 10 lies in -9..9, so abs gives 0..9; only 7, 8 and 9 pass the check below, a
        // 3 in 10 chance.
        final byte roll = (byte) Math.abs( random.nextInt() % 10);
        byte prefix = 0;

          // 5级以上有30%几率获得前缀，等级越高可选前缀越多
          if (level >= 5 && roll > 6) {
              // One more prefix per 10 levels: level 5..14 gives 4, level 25 gives 6, level 45
              // gives 8; from level 55 the count passes 8, and draws of 9 or more match no case,
              // leaving the item without a prefix.
              final int prefixCount = 4 + (level - 5) / 10;

              prefix = (byte) (Math.abs(random.nextInt() % prefixCount) + 1);
          } else {
              prefix = 0;
          }

          // Prefix 0, from failing the level or roll check, keeps the base name and every default.
          switch (prefix) {
              case 0: {
                  break;
              }
              case 1: {
                  this.baseName = new StringBuffer().append("冰冷的").append(this.baseName).toString();
                  this.statBonuses[2] = 30;
                  this.bonusKinds[0] =  3;
                  this.sockets[0] = 18;

                  break;
              }
              case 2: {
                  this.baseName = new StringBuffer().append("燃烧的").append(this.baseName).toString();
                  this.statBonuses[1] = 30;
                  this.bonusKinds[0] = 2;
                  this.sockets[0] = 16;

                  break;
              }
              case 3: {
                  this.baseName = new StringBuffer().append("瘟疫的").append(this.baseName).toString();
                  this.statBonuses[3] = 30;
                  this.bonusKinds[0] = 4;
                  this.sockets[0] = 19;

                  break;
              }
              case 4: {
                  this.baseName = new StringBuffer().append("雷霆的").append(this.baseName).toString();
                  this.statBonuses[0] = 30;
                  this.bonusKinds[0] = 1;
                  this.sockets[0] = 17;

                  break;
              }
              case 5: {
                  this.baseName = new StringBuffer().append("黄金的").append(this.baseName).toString();
                  // Prefixes 5 to 8 raise all four stat bonuses and fill 2, 4, 7 or 10 sockets and
                  // 2 or 3 bonus kinds.
                  this.setStatBonuses((short) 30);
                  this.rollSockets(2, random);
                  this.rollBonusKinds(2, random);

                  break;
              }
              case 6: {
                  this.baseName = new StringBuffer().append("精英的").append(this.baseName).toString();
                  this.setStatBonuses((short) 50);
                  this.rollSockets(4, random);
                  this.rollBonusKinds(2, random);

                  break;
              }
              case 7: {
                  this.baseName = new StringBuffer().append("英雄的").append(this.baseName).toString();
                  this.setStatBonuses((short) 75);
                  this.rollSockets(7, random);
                  this.rollBonusKinds(3, random);
                  this.bonusKinds[3] = 7;

                  break;
              }
              case 8: {
                  this.baseName = new StringBuffer().append("神圣的").append(this.baseName).toString();
                  this.setStatBonuses((short) 75);
                  this.rollSockets(10, random);
                  this.rollBonusKinds(3, random);
                  this.bonusKinds[3] = 7;

                  break;
              }
          }

    }

    private void rollSockets(final int n, final Random random) {
          for (int i = 0; i < n; ++i) {
              // n must not exceed the 10 sockets; abs of nextInt() % 10 is 0..9, so each value
              // lands in 11..20.
              this.sockets[i] = (byte) (Math.abs( random.nextInt()% 10) +11);
          }
    }

    private void rollBonusKinds(final int n, final Random random) {
          for (int i = 0; i < n; ++i) {
              // nextInt() % 5 lies in -4..4, plus 1 gives -3..5, and abs folds it to 0..5; for
              // example -4 becomes 3. n must not exceed 4.
              this.bonusKinds[i] = (byte) Math.abs(random.nextInt() % 5 + 1);
          }
      }

    private void setStatBonuses(final short n) {
          for (int i = 0; i < this.statBonuses.length; ++i) {
              this.statBonuses[i] = n;
          }
      }

}
