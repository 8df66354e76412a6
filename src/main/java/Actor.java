/*
 * Draws and moves one figure in a scene with two banks and a boat: a figure stands in a bank lane,
 * walks to a boat seat, rides, walks off to a bank, or plays an eating animation. The state field
 * selects the behaviour, and both update and paint switch on it: update advances position and
 * tick, and paint draws the frame that tick parity selects. As a figure moves, update shifts it
 * between the game's rightBank, leftBank and boatSlots arrays in step with state. loadImages must
 * run before any constructor, because the constructor reads figureImages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Actor
{
  /**
   * Index into figureImages, also used to choose frame widths and draw offsets in paint; index 0
   * to 5 gives 0 or 1.
   */
  int variant = 0;
  int lane;
  /**
   * 0 standing on a bank, 1 walking to the boat, 2 seated in the boat, 3 walking off the boat, 4
   * eating; other values draw and update nothing.
   */
  int state = 0;
  int x;
  int y;
  static Image[] figureImages;
  static Image oarImage;
  static Image selImage;
  static Image[] eatImages;
  Image image;
  boolean mirrored;
  /**
   * Slot index in boatSlots; in state 2 it also picks the seat offset from boatX.
   */
  int side = 0;
  /**
   * Animation counter: paint uses tick % 2 to pick one of two strip frames, and in state 4 it
   * indexes eatImages.
   */
  int tick;
  /**
   * Counts updates between eating frames.
   */
  int pause;
  /**
   * Shared by every Actor; its parity sets the oar pose. Nothing in this class advances it.
   */
  public static int animTick;
  /**
   * Set in state 1 once the figure reaches the boat threshold; on the next update the figure takes
   * its boat seat.
   */
  boolean turned = false;
  boolean highlighted;
  /**
   * In states 1 and 3 it chooses the walking direction: 1 moves right in state 1, and 0 moves left
   * in state 3. In state 2, 0 draws the figure unmirrored.
   */
  int direction;

  /**
   * Right-bank x for each lane. It must have one entry per lane, like leftBankX.
   */
  short[] rightBankX = { 125, 132, 139, 148, 156, 164 };

  short[] leftBankX = { 36, 28, 21, 12, 4, -4 };

  public static void loadImages()
  {
    // The null check makes loading happen once; later calls reuse the static images.
    if (figureImages == null) {
      figureImages = new Image[] { GameScreen.loadImage("/man"),
        GameScreen.loadImage("/ghost") };
      oarImage = GameScreen.loadImage("/oar");
      selImage = GameScreen.loadImage("/sel");
      eatImages = new Image[] { GameScreen.loadImage("/eat"),
        GameScreen.loadImage("/eat1") };
    }
  }

  /**
   * index must be 0 to 5 to fit the bank arrays; for example index 4 gives variant 1, lane 4, and
   * a start on the right bank at x 156, y 90.
   */
  public Actor(int index) {
    this.variant = (index / 3);
    this.image = figureImages[this.variant];
    this.lane = index;
    this.x = this.rightBankX[index];
    this.y = 90;
    this.mirrored = false;
  }

  public final void paint(Graphics graphics) {
    // Resets the clip to the full screen, because each figure's draw narrows it to one frame.
    graphics.setClip(0, 0, 176, 204);
    // Draws the selection marker just above the figure, and hides it while the boat is moving.
    if ((this.highlighted) && (!StoryGameCanvas.game.moving)) {
      graphics.drawImage(selImage, this.x + 4, this.y - selImage
        .getHeight(), 0);
    }
    switch (this.state) {
    case 0:
      // A standing figure gets x again from its lane on every paint, so it snaps to its bank slot.
      if (this.mirrored)
        this.x = this.leftBankX[this.lane];
      else {
        this.x = this.rightBankX[this.lane];
      }
      if (this.variant == 0) {
        // Each image is a strip of frames: the clip window shows one frame and the draw offset
        // picks which. TRANS_MIRROR mirrors the whole strip, so mirrored draws need a different
        // offset.
        graphics.setClip(this.x, this.y, 15, 30);
        if (this.mirrored) {
          graphics.drawRegion(this.image, 0, 0, this.image
            .getWidth(), this.image.getHeight(), Sprite.TRANS_MIRROR, this.x - 41, this.y, 0);
        }
        else
          graphics.drawImage(this.image, this.x - 14, this.y, 0);
      }
      else if (this.variant == 1) {
        graphics.setClip(this.x, this.y, 16, 28);
        if (this.mirrored) {
          graphics.drawRegion(this.image, 0, 0, this.image
            .getWidth(), this.image.getHeight(), Sprite.TRANS_MIRROR, this.x - 41, this.y, 0);
        }
        else
          graphics.drawImage(this.image, this.x - 15, this.y, 0);
      }
      break;
    case 1:
      if (this.direction == 1) {
        if (this.variant == 0) {
          graphics.setClip(this.x, this.y, 15, 30);
          // Just before seating, the strip is drawn at x itself, so the clip shows its leftmost
          // frame.
          if (this.turned) {
            graphics.drawRegion(this.image, 0, 0, this.image
              .getWidth(), this.image.getHeight(), Sprite.TRANS_MIRROR, this.x, this.y, 0);
          }
          else {
            // Frame offset example: tick 3 gives 3 % 2 * 15 = 15, moving the mirrored strip 15 px
            // further left so the clip shows the next frame.
            graphics.drawRegion(this.image, 0, 0, this.image
              .getWidth(), this.image.getHeight(), Sprite.TRANS_MIRROR, this.x - 41 - 
              this.tick % 2 * 15, this.y, 0);
          }
        }
        else if (this.variant == 1) {
          graphics.setClip(this.x, this.y, 15, 30);
          if (this.turned) {
            graphics.drawRegion(this.image, 0, 0, this.image
              .getWidth(), this.image.getHeight(), Sprite.TRANS_MIRROR, this.x, this.y, 0);
          }
          else {
            graphics.drawRegion(this.image, 0, 0, this.image
              .getWidth(), this.image.getHeight(), Sprite.TRANS_MIRROR, this.x - 43 - 
              this.tick % 2 * 15, this.y, 0);
          }
        }
      }
      else if (this.variant == 0) {
        graphics.setClip(this.x, this.y, 14, 30);
        if (this.turned)
          graphics.drawImage(this.image, this.x, this.y, 0);
        else {
          graphics.drawImage(this.image, this.x - this.tick % 2 * 14, 
            this.y, 0);
        }
      }
      else if (this.variant == 1) {
        graphics.setClip(this.x, this.y, 15, 30);
        if (this.turned)
          graphics.drawImage(this.image, this.x, this.y, 0);
        else {
          graphics.drawImage(this.image, this.x - this.tick % 2 * 15, 
            this.y, 0);
        }
      }
      break;
    case 2:
      // The seat position comes from the boat; for example boatX 60 with side 1 gives x 82. x and
      // y are also stored, so state 3 starts walking from the seat.
      int seatX = StoryGameCanvas.game.boatX;
      if (this.side == 0)
        seatX += 10;
      else {
        seatX += 22;
      }
      this.x = seatX;
      this.y = 99;
      if (this.direction == 0) {
        if (this.variant == 0) {
          graphics.setClip(seatX, 99, 13, 23);
          graphics.drawImage(this.image, seatX - 30 - this.tick % 2 * 13, 99, 
            0);
        }
        else if (this.variant == 1) {
          graphics.setClip(seatX, 99, 14, 23);
          graphics.drawImage(this.image, seatX - 31 - this.tick % 2 * 14, 99, 
            0);
        }

        // Restores the full clip so the oar is not cut by the figure's clip window.
        graphics.setClip(0, 0, 176, 204);
        // The oar switches between mirrored and plain on animTick parity, so all rowers stroke
        // together.
        if (animTick % 2 == 0)
          graphics.drawRegion(oarImage, 0, 0, oarImage.getWidth(), 
            oarImage.getHeight(), Sprite.TRANS_MIRROR, seatX - 11, 116, 0);
        else
          graphics.drawImage(oarImage, seatX + 2, 116, 0);
      }
      else {
        if (this.variant == 0) {
          graphics.setClip(seatX, 99, 13, 23);
          graphics.drawRegion(this.image, 0, 0, this.image.getWidth(), 
            this.image.getHeight(), Sprite.TRANS_MIRROR, seatX - 15 - this.tick % 2 * 
            13, 99, 0);
        }
        else if (this.variant == 1) {
          graphics.setClip(seatX, 99, 14, 23);
          graphics.drawRegion(this.image, 0, 0, this.image.getWidth(), 
            this.image.getHeight(), Sprite.TRANS_MIRROR, seatX - 14 - this.tick % 2 * 
            14, 99, 0);
        }

        graphics.setClip(0, 0, 176, 204);
        if (animTick % 2 == 0)
          graphics.drawRegion(oarImage, 0, 0, oarImage.getWidth(), 
            oarImage.getHeight(), Sprite.TRANS_MIRROR, seatX - 2, 116, 0);
        else
          graphics.drawImage(oarImage, seatX + 11, 116, 0);
      }
      break;
    case 3:
      if (this.direction == 0) {
        if (this.variant == 0) {
          graphics.setClip(this.x, this.y, 14, 30);
          graphics.drawImage(this.image, this.x - this.tick % 2 * 
            14, this.y, 0);
        }
        else if (this.variant == 1) {
          graphics.setClip(this.x, this.y, 15, 30);
          graphics.drawImage(this.image, this.x - this.tick % 2 * 
            15, this.y, 0);
        }
      }
      else if (this.variant == 0) {
        graphics.setClip(this.x, this.y, 15, 30);
        graphics.drawRegion(this.image, 0, 0, this.image.getWidth(), 
          this.image.getHeight(), Sprite.TRANS_MIRROR, this.x - 41 - this.tick % 2 * 
          15, this.y, 0);
      }
      else if (this.variant == 1) {
        graphics.setClip(this.x, this.y, 15, 30);
        graphics.drawRegion(this.image, 0, 0, this.image.getWidth(), 
          this.image.getHeight(), Sprite.TRANS_MIRROR, this.x - 43 - this.tick % 2 * 
          15, this.y, 0);
      }

      break;
    case 4:
      // Only variant 1 draws eating frames; tick < 2 keeps the index inside the two-entry
      // eatImages.
      if ((this.variant == 1) && (this.tick < 2)) {
        if (this.mirrored)
          graphics.drawRegion(eatImages[this.tick], 0, 0, eatImages[this.tick]
            .getWidth(), eatImages[this.tick].getHeight(), Sprite.TRANS_MIRROR, this.x, this.y, 0);
        else
          graphics.drawImage(eatImages[this.tick], this.x, this.y, 0);
      }
      break;
    }
  }

  /**
   * Advances one step. States 0 and 2 do nothing here, because a seated figure's position is set
   * in paint from boatX.
   */
  public final void update() {
    switch (this.state) {
    case 1:
      this.tick += 1;
      if (this.direction == 1) {
        if (this.turned) {
          // Moving right in state 1 means leaving the left bank, so that bank's lane is cleared.
          StoryGameCanvas.game.leftBank[this.lane] = null;
          StoryGameCanvas.game.boatSlots[this.side] = this;
          this.state = 2;
          this.turned = false;
        } else {
          this.x += 2;
          // The left-side boat threshold is x 50; the right side uses 127.
          if (this.x >= 50) {
            this.turned = true;
          }
        }
      }
      else if (this.turned) {
        StoryGameCanvas.game.rightBank[this.lane] = null;
        StoryGameCanvas.game.boatSlots[this.side] = this;
        this.state = 2;
        this.turned = false;
      } else {
        this.x -= 2;
        // Lane 0 starts at 125, so its first step to 123 already passes 127 and it turns at once;
        // lane 5 starts at 164 and needs 19 steps, reaching 126.
        if (this.x <= 127) {
          this.turned = true;
        }
      }

      break;
    case 4:
      // Because of the post-increment, a frame advances only when pause was already 5, so once
      // every six updates; both frames take about 12 updates.
      if (this.pause++ > 4) {
        this.tick += 1;
        this.pause = 0;
        if (this.tick >= 2) {
          this.state = 0;
          // Balances the increment in beginEat, so eatingCount counts the figures still eating.
          StoryGameCanvas.game.eatingCount -= 1;
        }
      }
      break;
    case 3:
      this.tick += 1;
      // Brings y back to the bank height, since the seated y was 99.
      this.y = 90;
      if (this.direction == 0) {
        this.x -= 2;
        // Clamps any overshoot so the figure lands exactly on its bank slot before it is
        // registered there.
        if (this.x <= this.leftBankX[this.lane]) {
          this.x = this.leftBankX[this.lane];
          StoryGameCanvas.game.leftBank[this.lane] = this;
          StoryGameCanvas.game.boatSlots[this.side] = null;
          this.state = 0;
          // mirrored marks the left bank, so state 0 paint takes x from leftBankX.
          this.mirrored = true;
        }
      }
      else {
        this.x += 2;
        if (this.x >= this.rightBankX[this.lane]) {
          this.x = this.rightBankX[this.lane];
          StoryGameCanvas.game.rightBank[this.lane] = this;
          StoryGameCanvas.game.boatSlots[this.side] = null;
          this.state = 0;
          this.mirrored = false;
        }
      }
      break;
    }
  }

  /**
   * Starts the eating animation. The matching eatingCount decrement happens in update when it ends.
   */
  public final void beginEat() {
    // Resetting tick starts the eating frames at eatImages[0].
    this.tick = 0;
    this.pause = 0;
    this.state = 4;
    StoryGameCanvas.game.eatingCount += 1;
  }
}
