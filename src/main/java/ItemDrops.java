/*
 * Chooses drops from a table of up to 350 items, each an 18-value row in dropData whose column 0
 * is the item level (0 marks an empty row) plus two strings in dropNames. rollSlots fills six
 * slots with nothing, gold or a copied item row; rollDrop copies one random item into currentStats
 * and currentNames. Both pass the copy through applyBonus, so random +3 bonuses never change the
 * table. drawIcons and drawHover read the slot arrays to draw each occupied slot, offset by (4i,
 * 2i) pixels, and to show its label under the cursor.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 敌人物品掉落
 */

public final class ItemDrops {

	// 各掉落槽类型（0无，1金币，2物品）
	private short[][] dropType;
   /**
    * Positive levels serve rollDrop with n > 0 and rollSlots; negative levels serve rollDrop with
    * n < 0, and of those only -1 also serves rollSlots.
    */
   short[][] dropData;  // 物品属性表
   String[][] dropNames;

   /**
    * Per-slot copies of an item row; for gold, column 15 holds the amount and column 16 is -3;
    * drawIcons picks the item icon from column 16.
    */
   short[][] dropStats;
   String[][] dropLabels;

	/**
	 * Kept apart from eligibleRows so rollSlots and rollDrop never share a pick list; both hold
	 * row numbers and match the 350-row table.
	 */
	private  short[]  candidates;   // 满足等级条件的物品行号（用于掉落槽）

	/**
	 * Slot count for rollSlots; the drawing loops and array sizes use the literal 6, so they must
	 * all agree.
	 */
	private  byte slotCount;
   // 满足等级条件的物品行号
   private short[] eligibleRows;
   private short candidateCount = 0;
   private short eligibleCount;

	// 当前选出的物品属性和名称
	short[] currentStats;
	String[] currentNames;

	/**
	 * Screen anchor that drawHover uses for slot 0, separate from the x and y given to drawIcons.
	 */
	static int originX=50;
  static int originY=140;

	// 游戏画布
	private BattleCanvas game;
  private Image icon15,icon10,goldIcon,icon14,weaponIcon,icon08,pointIcon;
  /**
   * 对象构造
   * @param game 游戏画布
   */
  public ItemDrops(final BattleCanvas game) {

    this.game = game;

    this.candidateCount = 0;

    this.eligibleRows = new short[350];
    this.currentStats = new short[18];
    this.currentNames = new String[2];

    this.slotCount = 6;
    this.candidates = new short[350];
    dropStats = new short[6][18];
    dropLabels = new String[6][2];

    dropData = new short[350][18];
    dropNames = new String[350][2];
    dropType = new short[6][2];

  }


   /**
    *清除掉落物品属性
    * @param  index 物品掉落索引
    *
    */
   final void clearSlot(final byte index) {
      for ( int i = 0; i < 2; i++) {
          dropLabels[index][i] = null;
      }
      for ( int i = 0; i < 18; i++) {
          dropStats[index][i] = 0;
      }
       // Type 0 makes drawIcons skip the slot and hitTest report no hit.
       this.dropType[index][0] = 0;
   }


   /**
    *  随机选取一件满足等级条件的物品（n为正时取1到n级，n为负时取n到-1级）
    *  @param  n 可掉落物品级别上限
    */
	 final void rollDrop(final short n) {
	   int i = 0;
      this.eligibleCount = 0;
      for (i = 0; i < this.eligibleRows.length; i++) {
          this.eligibleRows[i] = 0;
      }
      for (i = 0; i < this.currentStats.length; i++) {
          this.currentStats[i] = 0;
      }
      for (i = 0; i < this.currentNames.length; i++) {
          this.currentNames[i] = null;
      }

      // n > 0 collects levels 1..n and n < 0 collects n..-1; for n = 3 with rows at levels 2, 5
      // and -1, only the level 2 row qualifies.
      for (i = 0; i < 350; i++) {
          if (this.dropData[i][0] == 0) {
              continue;
          }
          if (n > 0 && this.dropData[i][0] > 0 && this.dropData[i][0] <= n) {
              this.eligibleRows[this.eligibleCount] = (short)i;
              this.eligibleCount++;
          }
          else if (n < 0 && this.dropData[i][0] < 0 && this.dropData[i][0] >= n) {
              this.eligibleRows[this.eligibleCount] = (short)i;
              this.eligibleCount++;
          }

      }


      // Needs at least one collected row, since the count is the divisor; abs of the remainder
      // gives an index in 0..count-1.
      final short i2 = (short) Math.abs(this.game.random.nextInt() % this.eligibleCount);


      final short n2 = this.eligibleRows[i2];
      for (i = 0; i < 2; i++) {
          this.currentNames[i] = this.dropNames[n2][i];
      }
      // Copies element by element, so applyBonus below changes currentStats and not the table row.
      for (i = 0; i < 18; i++) {
          this.currentStats[i] = this.dropData[n2][i];
      }
      this.applyBonus(this.currentStats );
    }


    /**
     *  为6个掉落槽随机生成掉落（无、金币或物品，物品最高level级）
     * @param level  可掉落物品级别上限
     */
	 final void rollSlots(final byte level) {
      this.candidateCount = 0;
      for (int i = 0; i < this.candidates.length; i++) {
          this.candidates[i] = 0;
      }
      for (int i = 0; i < this.slotCount; i++) {
          for (int j = 0; j < this.dropType[0].length; j++) {
              this.dropType[i][j] = 0;
          }
          for (int k = 0; k < this.dropStats[0].length; k++) {
              this.dropStats[i][k] = 0;
          }
          for (int l = 0; l < this.dropLabels[0].length; l++) {
              this.dropLabels[i][l] = null;
          }
      }
      short qIds = 0;
		  for (qIds = 0; qIds < 350; qIds++) {
		      if (this.dropData[qIds][0] == 0 ) {
		          continue;
		      }
		     // 等级在-1到level之间的物品
		      if (this.dropData[qIds][0] >= -1 && this.dropData[qIds][0] <= level) {
		          // Candidates span level -1 up to level, skipping empty rows, so every negative
		          // level other than -1 is left out.
		          this.candidates[this.candidateCount] = (short)qIds;
		          this.candidateCount++;
		      }
		  }

      for (int i = 0; i < this.slotCount; i++) {
          // A roll of 0..99 gives nothing for 0..59, gold for 60..79 and an item for 80..99, which
          // is 60, 20 and 20 percent.
          this.dropType[i][0] = (short) Math.abs(this.game.random.nextInt() % 100);


          if (this.dropType[i][0] < 60) {
              this.dropType[i][0] = 0;
          }
          if (this.dropType[i][0] >= 60 && this.dropType[i][0] < 80) {
              this.dropType[i][0] = 1;
          }
          else if (this.dropType[i][0] >= 80) {
              this.dropType[i][0] = 2;
          }
          switch (this.dropType[i][0]) {
              case 0: {
                  break;
              }
              case 1: {     // 金币掉落
                  // Gold grows by one per 10 levels: level 25 gives 25 / 10 + 1 = 3, and the label
                  // ends in 3.
                  this.dropStats[i][15] = (short)(level / 10 + 1);
                  this.dropStats[i][16] = -3;
                  this.dropLabels[i][0] = "金币" + this.dropStats[i][15];
                  break;
              }
              case 2: {     // 物品掉落
                  // Needs a non-empty candidate list, as its count is the divisor.
                  final short i2 = (short) Math.abs(this.game.random.nextInt() % this.candidateCount);
                  final short n = this.candidates[i2];
                  for (int n2 = 0; n2 < 2; n2++) {
                      this.dropLabels[i][n2] = this.dropNames[n][n2];
                  }
                  for (int n3 = 0; n3 < 18; n3++) {
                      this.dropStats[i][n3] = this.dropData[n][n3];
                  }
                  // The bonus goes on the slot's own copy, so each slot rolls its own extras.
                  this.applyBonus(this.dropStats[i]);
                  break;
              }
          }
      }
   }

   /**
    *  按物品等级随机追加属性（10级起3次，25级起6次，35级起9次，每次某项+3）
    * @param props  物品属性
    */
	private void applyBonus(final short[] props) {
      // Column 0 is the item level; below 10, negative levels included, no bonus is added.
      final short n = props[0];
      int n3 = 0;
      if (n >= 10 && n < 25) {
          n3 = 3;
      }
      else if (n >= 25 && n < 35) {
          n3 = 6;
      }
      else if (n >= 35) {
          n3 = 9;
      }
        for (int j = 0; j < n3; ++j) {
          // Each roll adds 3 to one of columns 4, 1, 10, 5, 7 or 9; a level 30 item gets 6 rolls,
          // 18 points spread at random.
          switch (Math.abs(this.game.random.nextInt() % 6)) {
            case 0: {
                props[4] += 3;
                break;
            }
            case 1: {
                props[1] += 3;
                break;
            }
            case 2: {
                props[10] += 3;
                break;
            }
            case 3: {
                props[5] += 3;
                break;
            }
            case 4: {
                props[7] += 3;
                break;
            }
            case 5: {
                props[9] += 3;
                break;
            }
          }
      }
   }

   /**
    *  物品掉落图标
    */
   final void drawIcons(final Graphics g, final int x, final int y, final int viewX, final int viewY) {
      for (int i = 0; i < 6; ++i) {
          try {
              // Each slot has its own try, so a failed image load skips only that slot and later
              // slots still draw.
              switch (this.dropType[i][0]) {
                  case 0: {
                      break;
                  }
                  case 1: {   // 金币图标
                    // Images load on first use and stay cached in fields for later frames.
                    if(goldIcon == null) goldIcon = Image.createImage( "/icon/pickup_gold.png");
                      // Slot i is shifted 4i pixels right and 2i down, so slot 3 sits 12 right and
                      // 6 down from the slot 0 point.
                      g.drawImage( goldIcon, x - viewX + (i << 2), y - viewY + (i << 1) , 0);
                      break;
                  }
                  case 2: {
                      // Column 16 picks the item icon; values other than 1, 2, 3, 4, 5 and -1 draw
                      // nothing.
                      if(this.dropStats[i][16] == 1){
                        if(weaponIcon == null) weaponIcon = Image.createImage( "/icon/pickup_weapon.png");
                          g.drawImage( weaponIcon, x - viewX + (i << 2), y - viewY + (i << 1), 0);
                      }

                      if(this.dropStats[i][16] == 2){
                        if(icon14 == null) icon14 = Image.createImage( "/icon/14.png");
                          g.drawImage( icon14, x - viewX + (i << 2), y - viewY + (i << 1), 0);
                      }
                      if(this.dropStats[i][16] == 3){
                        if(icon10 == null) icon10 = Image.createImage( "/icon/10.png");
                          g.drawImage( icon10, x - viewX + (i << 2), y - viewY + (i << 1), 0);
                      }
                      if(this.dropStats[i][16] == 5){
                        if(icon15 == null) icon15 = Image.createImage( "/icon/15.png");
                          g.drawImage( icon15, x - viewX + (i << 2), y - viewY + (i << 1), 0);
                      }
                      if(this.dropStats[i][16] == 4){
                        if(icon08 == null) icon08 = Image.createImage( "/icon/08.png");
                          g.drawImage( icon08, x - viewX + (i << 2), y - viewY + (i << 1), 0);
                      }

                       if(this.dropStats[i][16] == -1){
                        if(pointIcon == null) pointIcon = Image.createImage( "/icon/point.png");
                          g.drawImage( pointIcon, x - viewX + (i << 2), y - viewY + (i << 1), 0);
                      }
                      break;
                  }
              }
          } catch (IOException ex) {
              System.out.println("icon load err");
          }
      }
  }



  /**
   *  光标悬浮掉落物品时显示其名称
   * @param   tx  光标X位置
   * @param  ty   光标Y位置
   */
   final void drawHover(final int tx, final int ty, final int size, final int viewX, final int viewY,
   												Graphics g) {
       for (int j = 0; j < 6; ++j) {
           // Tests slots in order with a 15-pixel cursor box at the same per-slot offsets that
           // drawIcons uses, and the break below shows only the first hit.
           if (this.hitTest((byte)j, tx, ty, 15, originX + (j <<  2) - viewX,
           																				 originY + (j << 1) - viewY, 16)) {
               final int stringWidth = g.getFont().stringWidth(this.dropLabels[j][0]);
               g.setColor( 44, 26, 14);
               // The box is the label width plus 12 and starts 16 left and 5 above the slot; the
               // text sits 6 in and 3 down from its corner.
               g.fillRect( originX + (j <<  2) - 16 - viewX, originY + (j <<  1) - 5 - viewY,
              			stringWidth + 12, BattleCanvas.charWidth + 12);
               this.game.drawFrame( originX + (j << 2) - 16 - viewX,
              				originY + (j <<  1) - 5 - viewY, stringWidth + 12, BattleCanvas.charWidth + 12, g);
               g.setColor( 232, 232, 228);
               g.drawString( this.dropLabels[j][0], originX + (j <<  2) - 10 - viewX,
               				originY + (j <<  1) - 2 - viewY, 0);
               break;
           }
       }
   }


    /**
     * 光标范围与掉落物品（16x16）的碰撞检测
     * @param n    掉落物品索引
     * @param tx   光标X位置
     * @param ty   光标Y位置
     * @param zoom 光标范围大小
     * @param cx  掉落物品X位置
     * @param cy  掉落物品Y位置
     * @param   width  未使用
     */

    final boolean hitTest(final byte n, final int tx, final int ty, final int zoom, final int cx, final int cy,
                                         final int width) {
        // True when the slot is occupied, the cursor's left or right edge lies within cx..cx+16,
        // and its top or bottom edge lies within cy..cy+16; for example cx = 50, tx = 40 and zoom
        // 15 give a right edge of 55, which is inside.
        if (this.dropType[n][0] != 0 && ((tx >= cx && tx <= cx + 16) || (tx + zoom >= cx && tx + zoom <= cx + 16)) && ((ty >= cy && ty <= cy + 16) || (ty + zoom >= cy && ty + zoom <= cy + 16))) {
            return true;
        }
        return false;
    }


}
