/*
 * Runs one sprite-sheet character that wanders left and right at random and draws itself. The
 * constructor loads a horizontal strip of equal-width frames and picks a frame sequence.
 * updateBehavior changes the phase, sequence and x position. Something outside must call
 * advanceFrame each tick, because the phase checks only fire when frameIndex is back at 0. paint
 * draws the current frame relative to a view origin.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedActor {
   boolean visible;
   boolean flipped;
   String name;
   /**
    * Only the constructor writes this, and it sets it to 1, so updateBehavior always takes its
    * wandering branch.
    */
   private int state;
   /**
    * Passed straight to drawClipped. The walk phases set it to 0 for leftward moves and 4 for
    * rightward moves, while both use leftFrames.
    */
   int transform;
   /**
    * Points at one of the frame arrays, not a copy. Its entries are frame numbers along the sprite
    * strip.
    */
   private int[] frameSeq;
   private int frameIndex;
   int frameWidth;
   int frameHeight;
   int x;
   int y;
   private int[] leftFrames;
   private int[] currentFrames;
   private int[] idleFrames;
   private int[] attackFrames;
   private int[] hiddenFrames;
   private Image sprite;
   private Random random;
   /**
    * A value of -1 means no action has been chosen yet. The values 0 to 2 start an action, and 10
    * to 12 are the ongoing idle, left-walk and right-walk states.
    */
   byte phase;
   private byte roll;
   byte cooldown;
   byte nextPhase;
   boolean paused;
   int reserve1;
   int reserve2;
   int reserve3;
   int reserve4;
   boolean finished;

   public AnimatedActor(BattleCanvas canvas, String imagePath, String name, int frameWidth, int frameHeight, Random random, int x, int y, boolean flipped, short visibility) {
      this.visible = true;
      this.flipped = false;
      this.leftFrames = new int[]{1, 0, 2, 0};
      this.idleFrames = new int[]{0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1};
      this.attackFrames = new int[]{0, 0, 0, 3, 3, 3, 0, 0, 0, 3, 3, 3};
      this.hiddenFrames = new int[]{0};
      this.phase = -1;
      this.nextPhase = 0;
      this.paused = false;
      this.finished = false;
      this.state = 1;
      this.transform = 0;
      this.frameSeq = new int[20];
      this.cooldown = 0;

      try {
         this.sprite = Image.createImage(imagePath);
      } catch (IOException e) {
         ;
      }

      this.name = name;
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.random = random;
      this.x = x;
      this.y = y;
      this.flipped = flipped;
      // Takes the attack sequence, which uses frame 3, only when the strip is wider than two
      // frames. For example, frameWidth 32 with a 128-pixel image gives 64 < 128.
      if(frameWidth << 1 < this.sprite.getWidth()) {
         this.currentFrames = this.attackFrames;
      } else {
         this.currentFrames = this.idleFrames;
      }

      if(name.equals("障碍")) {
         this.currentFrames = this.hiddenFrames;
      }

      this.setFrames(this.currentFrames);
      // Any visibility value other than 0 or 1 leaves the default of visible.
      if(visibility == 0) {
         this.visible = false;
      } else if(visibility == 1) {
         this.visible = true;
      }

   }

   /**
    * Shares the given array and restarts at its first entry. A phase change therefore always
    * restarts the animation.
    */
   private void setFrames(int[] frames) {
      this.frameSeq = frames;
      this.frameIndex = 0;
   }

   final void advanceFrame() {
      // Wraps to 0 after the last entry, so leftFrames goes 1,0,2,0,1 and so on.
      ++this.frameIndex;
      if(this.frameIndex > this.frameSeq.length - 1) {
         this.frameIndex = 0;
      }

   }

   final void move(int dx, int dy) {
      this.x += dx;
   }

   // Random wandering: phases 0-2 pick an action, 10 idles, 11 walks left, 12 walks right up to maxX.
   final void updateBehavior(int viewX, int viewY, int maxX) {
      switch(this.state) {
      case 0:
      default:
         break;
      case 1:
         if(this.phase == -1) {
            // The remainder lies between -2 and 2, so the absolute value gives an action 0, 1 or 2
            // with equal weight.
            this.phase = (byte)Math.abs(this.random.nextInt() % 3);
         }

         if(this.phase == 0) {
            this.setFrames(this.currentFrames);
            this.phase = 10;
         } else if(this.phase == 1) {
            this.transform = 0;
            this.setFrames(this.leftFrames);
            this.phase = 11;
         } else if(this.phase == 2) {
            this.transform = 4;
            this.setFrames(this.leftFrames);
            this.phase = 12;
         } else if(this.phase == 10) {
            // Rolls once per completed loop of the sequence. A roll of 0 (1 chance in 10) ends
            // idling and picks a new action.
            if(this.frameIndex == 0) {
               this.roll = (byte)Math.abs(this.random.nextInt() % 10);
               if(this.roll < 1) {
                  this.phase = -1;
               }
            }
         } else if(this.phase == 11) {
            if(this.x > 0) {
               this.move(-1, 0);
            } else {
               // On reaching x 0 it turns to walk right. The roll below runs afterwards, so it can
               // override the turn with idling.
               this.phase = 2;
            }

            if(this.frameIndex == 0) {
               this.roll = (byte)Math.abs(this.random.nextInt() % 10);
               // Rolls 0 to 2 (3 chances in 10) stop the walk at the end of a loop.
               if(this.roll < 3) {
                  this.phase = 0;
               }
            }
         } else if(this.phase == 12) {
            if(this.x < maxX) {
               this.move(1, 0);
            } else {
               this.phase = 1;
            }

            if(this.frameIndex == 0) {
               this.roll = (byte)Math.abs(this.random.nextInt() % 10);
               if(this.roll < 3) {
                  this.phase = 0;
               }
            }
         }
      }

   }

   final void paint(Graphics g, int viewX, int viewY) {
      if(this.visible) {
         // The source x is the frame number times the width. For example, frame 3 of a 32-pixel
         // strip starts at 96, always on the first row.
         BattleCanvas.drawClipped(g, this.sprite, this.frameSeq[this.frameIndex] * this.frameWidth, 0, this.frameWidth, this.frameHeight, this.transform, this.x - viewX, this.y - viewY);
      }

   }
}
