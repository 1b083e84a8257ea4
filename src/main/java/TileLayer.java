/*
 * Draws a screen-sized window of a byte tile map using 16-pixel tiles from a tileset image, either
 * whole or as a single edge strip. offsetX and offsetY choose which map cell sits at the top-left
 * of the screen. The class also holds two rectangle tests.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {
   private Image tileset;
   int cols;
   int rows;
   int pixelX;
   int pixelY;
   int tileX;
   int tileY;
   private byte[][] tileMap;
   int offsetX = 0;
   int offsetY = 0;

   public TileLayer(int tileX, int tileY, Image tileset, byte[][] tileMap) {
      this.tileX = tileX;
      this.tileY = tileY;
      this.tileset = tileset;
      // Adds one tile to cover a partial column. For example, a screen width of 176 gives 12
      // columns.
      this.cols = BattleCanvas.screenWidth / 16 + 1;
      this.rows = BattleCanvas.screenHeight / 16 + 1;
      this.pixelX = this.tileX << 4;
      this.pixelY = this.tileY << 4;
      this.tileMap = tileMap;
   }

   // region: 0 = whole screen, 1 = left column, 2 = right column, 3 = top row, 4 = bottom row
   final void drawRegion(int region, Graphics g) {
      int tilesPerRow = this.tileset.getWidth() / 16;
      int startCol = 0;
      int startRow = 0;
      int endCol = 0;
      int endRow = 0;
      switch(region) {
      case 0:
         endCol = this.cols;
         endRow = this.rows;
         break;
      case 1:
         endCol = 1;
         endRow = this.rows;
         break;
      case 2:
         startCol = this.cols - 1;
         endCol = this.cols;
         endRow = this.rows;
         break;
      case 3:
         endCol = this.cols;
         endRow = 1;
         break;
      case 4:
         startRow = this.rows - 1;
         endCol = this.cols;
         endRow = this.rows;
      }

      for(int row = startRow; row < endRow; ++row) {
         // Stops the row once the map runs out. Rows past the map's end draw nothing.
         for(int col = startCol; col < endCol && row + this.offsetY < this.tileMap.length && col + this.offsetX < this.tileMap[0].length; ++col) {
            // Map values count from 1, so a value of 11 becomes index 10. With 8 tiles per tileset
            // row, that resolves to row 1, column 2.
            int tile = this.tileMap[row + this.offsetY][col + this.offsetX] - 1;
            int tileRow;
            int tileCol;
            if(tile % tilesPerRow == 0 || tile == 0) {
               tileRow = tile / tilesPerRow;
               tileCol = 0;
            } else if(tile < tilesPerRow) {
               tileRow = 0;
               tileCol = tile;
            } else {
               tileRow = tile / tilesPerRow;
               tileCol = tile % tilesPerRow;
            }

            // Draws at screen tile positions. tileX and pixelX do not shift the output.
            BattleCanvas.drawClipped(g, this.tileset, tileCol << 4, tileRow << 4, 16, 16, 0, col << 4, row << 4);
         }
      }

   }

   static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Strict comparisons make rectangles that only share an edge fail. For example, (0,0,10,10)
      // and (10,0,5,5) give 10 > 10, which is false.
      return x1 + w1 > x2 && x1 < x2 + w2 && y1 < y2 + h2 && y1 + h1 > y2;
   }

   static boolean rectTouch(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Inclusive comparisons count shared edges. The same pair, (0,0,10,10) and (10,0,5,5), gives
      // true here.
      return (x1 <= x2 && x1 + w1 >= x2 || x1 >= x2 && x1 <= x2 + w2) && (y1 <= y2 && y1 + h1 >= y2 || y1 >= y2 && y1 <= y2 + h2);
   }
}
