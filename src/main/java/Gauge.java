/*
 * Draws a track-side marker made of two posts and a crossbar, all sized from the depth between the
 * marker and Stage.playerPos. init fixes its offset and altitude at set values.
 */
import javax.microedition.lcdui.Graphics;

public final class Gauge extends Actor {
   public Gauge() {
      this.type = 8;
   }

   public final void init(int x, int y, int z) {
      super.init(x, y, z);
      this.offset = -71680;
      this.altitude = 61440;
   }

   public final void update() {
      super.update();
   }

   public final void draw(Graphics graphics) {
      if (this.screenY <= this.clipBottom) {
         graphics.setClip(0, 0, MainCanvas.width, this.clipBottom);
         int depth = this.distance - Stage.playerPos;
         int height = 128 * FixedMath.div(65536, depth) >> 10;
         int width = this.scale * 210 >> 10;
         int postWidth = 128 * FixedMath.div(5120, depth) >> 10;
         // Post width has a floor of 1 so the posts never vanish at great depth. The bar width
         // follows scale instead of depth.
         if (postWidth < 1) {
            postWidth = 1;
         }

         int barHeight = 128 * FixedMath.div(10240, depth) >> 10;
         graphics.setColor(6710886);
         graphics.fillRect(this.screenX - postWidth, this.screenY, postWidth, height);
         graphics.fillRect(this.screenX + width, this.screenY, postWidth, height);
         graphics.setColor(16777215);
         graphics.fillRect(this.screenX, this.screenY, width, barHeight);
      }
   }
}
