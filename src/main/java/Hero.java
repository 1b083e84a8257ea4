/*
 * Models one playable character whose role type, chosen at construction, picks its starting stats,
 * portrait, scene sprite sheet and, for types 1 and 2, some replacement frame lists. Stats live in
 * parallel 22-entry short arrays: baseStats from initStats and applyBonuses, equipStats with one
 * row per equipment slot, and totalStats, which computeTotals rebuilds from those two and the
 * growth values. Skills sit in 30-slot parallel arrays, with -1 in skillIds marking a free slot.
 * The position buffer supplies the coordinates used by collidesWith and drawSprites and the frame
 * number drawSprites renders.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero {
   PacketBuffer position;
   PacketBuffer buffer;
   Image sceneImage;
   String roleName = "主角";
   int roleType = 0;
   int battleX;
   int battleY;
   /**
    * Every value in these lists lies in 0 to 17, the frame numbers drawSprites can draw; stand
    * lists have four entries and walk lists six.
    */
   byte[] standDownFrames = new byte[]{0, 0, 14, 14};
   byte[] walkDownFrames = new byte[]{1, 0, 0, 2, 0, 0};
   byte[] standLeftFrames = new byte[]{3, 3, 16, 16};
   byte[] walkLeftFrames = new byte[]{4, 3, 3, 5, 3, 3};
   byte[] standRightFrames = new byte[]{11, 11, 17, 17};
   byte[] walkRightFrames = new byte[]{12, 11, 11, 10, 11, 11};
   byte[] standUpFrames = new byte[]{6, 6, 15, 15};
   byte[] walkUpFrames = new byte[]{7, 6, 6, 8, 6, 6};
   byte[] stillFrames = new byte[]{5, 5, 5, 6, 6, 6};
   byte[] pauseFrames = new byte[1];
   byte[] runFrames = new byte[]{4};
   byte[] skillFrames = new byte[]{3};
   byte[] dashFrames = new byte[]{2};
   byte[] comboFrames = new byte[]{1, 1, 0, 0, 0, 0};
   byte[] finisherFrames = new byte[]{3};
   byte[] specialFrames = new byte[]{7};
   /**
    * All three stat arrays share the same 22 indices; initStats gives values only to indices 0 to
    * 16.
    */
   short[] baseStats = new short[22];
   short[] totalStats = new short[22];
   short[] bonusStats = new short[22];
   boolean active = true;
   int lowerLimit = -100;
   int upperLimit = -100;
   byte[] statusFlags = new byte[2];
   boolean ready = true;
   /**
    * skillIds and skillLevels are read together slot by slot in skillLevelFor.
    */
   String[] skillNames = new String[30];
   byte[] skillIds = new byte[30];
   short[] skillLevels = new short[30];
   byte[] skillUpgraded = new byte[30];
   String[] skillLabels = new String[30];
   byte[] skillSlots = new byte[2];
   boolean[] unlocked = new boolean[18];
   int[] unlockCosts = new int[18];
   boolean[] visible = new boolean[18];
   byte[] inventory = new byte[29];
   int frameCounter = 0;
   boolean paused = false;
   String[] equipNames = new String[5];
   String[] equipDescriptions = new String[5];
   String[] equipStatTexts = new String[5];
   String[] equipSkillTexts = new String[5];
   /**
    * One row per equipment slot, each holding the 22 stat indices; computeTotals adds every row
    * into totalStats.
    */
   short[][] equipStats = new short[5][22];
   /**
    * Overwritten on every collidesWith call, so they only hold the last box tested.
    */
   private int hitX;
   private int hitY;
   private int hitWidth;
   private int hitHeight;
   Image portrait;
   byte comboCount;
   byte lastAction;
   boolean loaded;
   int cooldown;
   int delay;
   int phase;
   int elapsed;
   boolean busy;
   private byte strengthGrowth;
   byte intelligenceGrowth;
   byte staminaGrowth;
   private byte defenseGrowth;
   byte agilityGrowth;

   /**
    * initStats runs before computeTotals so totals start from the role's base stats, and the frame
    * overrides run before buffer.setData so the buffer gets the role's stillFrames. The growth
    * values are stored last; computeTotals multiplies by them, but every equipStats entry is still
    * 0 at that point, so totalStats equals baseStats here.
    */
   public Hero(String roleName, int roleType, int x, int y, int battleX, int battleY, byte strengthGrowth, byte intelligenceGrowth, byte staminaGrowth, byte defenseGrowth, byte agilityGrowth) {
      this.comboCount = 0;
      this.lastAction = 0;
      this.loaded = false;
      this.busy = false;
      this.roleName = roleName;
      this.roleType = roleType;
      this.initStats((byte)roleType);
      this.buffer = new PacketBuffer(20);
      // Type 0 keeps the field defaults; type 1 replaces seven frame lists and type 2 only
      // skillFrames and dashFrames.
      switch(this.roleType) {
      case 1:
         this.stillFrames = new byte[]{5, 5, 5, 6, 6, 6};
         this.pauseFrames = new byte[]{3};
         this.runFrames = new byte[]{4};
         this.skillFrames = new byte[1];
         this.dashFrames = new byte[]{2};
         this.comboFrames = new byte[]{2, 2, 2, 4, 4, 4, 4};
         this.finisherFrames = new byte[]{3};
         break;
      case 2:
         this.skillFrames = new byte[]{2};
         this.dashFrames = new byte[]{1};
         break;
      }

      this.buffer.setData(this.stillFrames);
      this.resetSkillSlots();
      this.resetSkillLevels();
      this.clearSkillUpgrades();
      this.clearStatusFlags();
      this.computeTotals();
      this.position = new PacketBuffer(20);
      this.position.setPosition(x, y);
      this.battleX = battleX;
      this.battleY = battleY;
      this.strengthGrowth = strengthGrowth;
      this.intelligenceGrowth = intelligenceGrowth;
      this.staminaGrowth = staminaGrowth;
      this.defenseGrowth = defenseGrowth;
      this.agilityGrowth = agilityGrowth;
   }

   private void clearSkillUpgrades() {
      for(int i = 0; i < this.skillUpgraded.length; ++i) {
         this.skillUpgraded[i] = 0;
      }

   }

   private void resetSkillLevels() {
      for(int i = 0; i < this.skillLevels.length; ++i) {
         this.skillLevels[i] = 1;
      }

   }

   /**
    * After this, no slot matches a skill id of 0 or more, so skillLevelFor returns 0 for such ids
    * until one is stored.
    */
   final void resetSkillSlots() {
      for(int i = 0; i < this.skillIds.length; ++i) {
         this.skillIds[i] = -1;
      }

   }

   private void clearStatusFlags() {
      for(int i = 0; i < this.statusFlags.length; ++i) {
         this.statusFlags[i] = 0;
      }

   }

   /**
    * Every case writes the same indices 0 to 16, so a later call for another type replaces all of
    * them; types other than 0, 1 and 2 leave baseStats unchanged, all zeros for a new Hero.
    */
   final void initStats(byte type) {
      this.ready = true;
      switch(type) {
      case 0:
         this.baseStats[5] = 50;
         this.baseStats[6] = 50;
         this.baseStats[7] = 999;
         this.baseStats[8] = 999;
         this.baseStats[15] = 0;
         this.baseStats[16] = 10;
         this.baseStats[14] = 1;
         this.baseStats[0] = 2;
         this.baseStats[1] = 0;
         this.baseStats[2] = 0;
         this.baseStats[3] = 6;
         this.baseStats[4] = 0;
         this.baseStats[9] = 0;
         this.baseStats[10] = 1;
         this.baseStats[11] = 1;
         this.baseStats[12] = 1;
         this.baseStats[13] = 1;
         break;
      case 1:
         this.baseStats[5] = 60;
         this.baseStats[6] = 60;
         this.baseStats[7] = 999;
         this.baseStats[8] = 999;
         this.baseStats[15] = 0;
         this.baseStats[16] = 8;
         this.baseStats[14] = 1;
         this.baseStats[0] = 3;
         this.baseStats[1] = 0;
         this.baseStats[2] = 0;
         this.baseStats[3] = 8;
         this.baseStats[4] = 0;
         this.baseStats[9] = 0;
         this.baseStats[10] = 1;
         this.baseStats[11] = 1;
         this.baseStats[12] = 1;
         this.baseStats[13] = 1;
         break;
      case 2:
         this.baseStats[5] = 40;
         this.baseStats[6] = 40;
         this.baseStats[7] = 40;
         this.baseStats[8] = 40;
         this.baseStats[15] = 0;
         this.baseStats[16] = 15;
         this.baseStats[14] = 1;
         this.baseStats[0] = 1;
         this.baseStats[1] = 0;
         this.baseStats[2] = 0;
         this.baseStats[3] = 4;
         this.baseStats[4] = 0;
         this.baseStats[9] = 0;
         this.baseStats[10] = 1;
         this.baseStats[11] = 1;
         this.baseStats[12] = 1;
         this.baseStats[13] = 1;
      }

   }

   /**
    * Each call adds the growth values once more, and totalStats only reflects it after
    * computeTotals. Indices 7 and 5 are copied from 8 and 6 afterwards. Example for type 0 with
    * strengthGrowth 2 and staminaGrowth 3: baseStats[0] goes 2 to 4, [3] 6 to 8, [2] 0 to 3, and
    * both [6] and [5] become 53.
    */
   final void applyBonuses() {
      this.baseStats[0] += this.strengthGrowth;
      this.baseStats[3] += this.strengthGrowth;
      this.baseStats[1] += this.intelligenceGrowth;
      this.baseStats[8] += this.intelligenceGrowth;
      this.baseStats[7] = this.baseStats[8];
      this.baseStats[2] += this.staminaGrowth;
      this.baseStats[6] += this.staminaGrowth;
      this.baseStats[5] = this.baseStats[6];
      this.baseStats[4] += this.defenseGrowth;
      this.baseStats[9] += this.agilityGrowth;
   }

   /**
    * Returns the level of the first slot with a matching id, or 0 when none matches; a level above
    * 127 wraps in the byte cast.
    */
   final byte skillLevelFor(byte id) {
      for(int i = 0; i < this.skillIds.length; ++i) {
         if(this.skillIds[i] == id) {
            return (byte)this.skillLevels[i];
         }
      }

      return 0;
   }

   /**
    * First pass: each total is its base plus that index summed over all five slots.
    */
   final void computeTotals() {
      short[] sums = new short[22];

      int i;
      for(i = 0; i < 22; ++i) {
         // level counts equipment slots here.
         for(int level = 0; level < 5; ++level) {
            sums[i] += this.equipStats[level][i];
         }

         this.totalStats[i] = (short)(this.baseStats[i] + sums[i]);
      }

      // Second pass adds growth scaling for each slot with a positive value at index 0, 1 or 2,
      // the same pairing applyBonuses uses: index 0 feeds total 3 by strengthGrowth, index 2 feeds
      // totals 5 and 6 by staminaGrowth, index 1 feeds totals 7 and 8 by intelligenceGrowth.
      // Example: base[3] 6, one slot with [0] 3 and [3] 0, strengthGrowth 2 gives total[3] = 6 + 0
      // + 3*2 = 12. Results are cast to short and wrap past 32767.
      for(i = 0; i < 5; ++i) {
         this.totalStats[3] = this.equipStats[i][0] > 0?(short)(this.totalStats[3] + this.equipStats[i][0] * this.strengthGrowth):this.totalStats[3];
         this.totalStats[5] = this.equipStats[i][2] > 0?(short)(this.totalStats[5] + this.equipStats[i][2] * this.staminaGrowth):this.totalStats[5];
         this.totalStats[6] = this.equipStats[i][2] > 0?(short)(this.totalStats[6] + this.equipStats[i][2] * this.staminaGrowth):this.totalStats[6];
         this.totalStats[7] = this.equipStats[i][1] > 0?(short)(this.totalStats[7] + this.equipStats[i][1] * this.intelligenceGrowth):this.totalStats[7];
         this.totalStats[8] = this.equipStats[i][1] > 0?(short)(this.totalStats[8] + this.equipStats[i][1] * this.intelligenceGrowth):this.totalStats[8];
      }

   }

   /**
    * Tests an 8 by 6 box against the rectangle with inclusive comparisons, so touching edges count
    * as a hit. Example: position (10,20) gives x 16..24 and y 42..48, so a 1 by 1 rectangle at
    * (24,48) collides.
    */
   final boolean collidesWith(int x, int y, int width, int height) {
      // hit box sits at the feet of the sprite
      this.hitX = this.position.getPosX() + 6;
      this.hitY = this.position.getPosY() + 22;
      this.hitWidth = 8;
      this.hitHeight = 6;
      return this.hitY + this.hitHeight >= y && this.hitY <= y + height && this.hitX + this.hitWidth >= x && this.hitX <= x + width;
   }

   /**
    * A portrait already loaded is kept. Types other than 0, 1 and 2 leave it null, and so does an
    * IOException, which is only printed, so a later call tries again.
    */
   final void loadPortrait() {
      try {
         if(this.portrait == null) {
            if(this.roleType == 0) {
               this.portrait = Image.createImage("/Leonade.png");
            } else if(this.roleType == 2) {
               this.portrait = Image.createImage("/Tina.png");
            } else {
               if(this.roleType != 1) {
                  return;
               }

               this.portrait = Image.createImage("/Diko.png");
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   final void drawSprites(Graphics graphics) {
      // Nothing is drawn unless the position buffer's flag is set; the sheet is loaded on the
      // first such call and then kept.
      if(this.position.hasFlag()) {
         try {
            if(this.roleType == 0 && this.sceneImage == null) {
               this.sceneImage = Image.createImage("/scene_leonade.png");
            } else if(this.roleType == 1 && this.sceneImage == null) {
               this.sceneImage = Image.createImage("/scene_hanks.png");
            } else if(this.roleType == 2 && this.sceneImage == null) {
               this.sceneImage = Image.createImage("/scene_tina.png");
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

         // Frames 0 to 9 draw the 20 by 30 cell at x = frame times 20 with 0 as the seventh
         // argument; for example frame 7 draws the cell at x 140.
         if(this.position.buffer.current() == 0) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 0, 0, 20, 30, 0, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 1) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 20, 0, 20, 30, 0, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 2) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 40, 0, 20, 30, 0, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 3) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 60, 0, 20, 30, 0, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 4) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 80, 0, 20, 30, 0, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 5) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 100, 0, 20, 30, 0, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 6) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 120, 0, 20, 30, 0, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 7) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 140, 0, 20, 30, 0, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 8) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 160, 0, 20, 30, 0, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 9) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 180, 0, 20, 30, 0, this.position.getPosX(), this.position.getPosY());
         }

         // Frames 10 to 13 reuse the cells of frames 4, 3, 5 and 6, and frame 17 the cell of frame
         // 16, each with 4 instead of 0 as the seventh argument.
         if(this.position.buffer.current() == 10) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 80, 0, 20, 30, 4, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 11) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 60, 0, 20, 30, 4, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 12) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 100, 0, 20, 30, 4, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 13) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 120, 0, 20, 30, 4, this.position.getPosX(), this.position.getPosY());
         }

         // Frame 14 draws the same cell as frame 9; frames 15 and 16 continue the strip at x 200
         // and 220.
         if(this.position.buffer.current() == 14) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 180, 0, 20, 30, 0, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 15) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 200, 0, 20, 30, 0, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 16) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 220, 0, 20, 30, 0, this.position.getPosX(), this.position.getPosY());
         }

         if(this.position.buffer.current() == 17) {
            BattleCanvas.drawClipped(graphics, this.sceneImage, 220, 0, 20, 30, 4, this.position.getPosX(), this.position.getPosY());
         }
      }

   }
}
