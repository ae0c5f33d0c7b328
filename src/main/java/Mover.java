/**
 * Animates one board chip between tile cells and through its break sequence. setup must come
 * first, placing it at pixel coordinates derived from its 1-based tile and the shared static
 * origin and cell size. moveDown and moveTo set a target and an acceleration; update, called each
 * frame with the elapsed time, advances the position in 16.16 fixed point, clamps it at the target
 * and commits the new tile once it is reached. Breaking either spends lockLevel or plays a removal
 * that ends with removed set.
 */
public final class Mover {
  byte type;
  byte lockLevel;
  byte variant;
  int tx;
  int ty;
  private int targetTy;
  private int targetTx;
  private boolean moving = false;
  private boolean falling = false;
  short fallDelay = 0;
  boolean arrived = false;
  boolean breaking = false;
  boolean absorbedHit = false;
  boolean removed = false;
  boolean sliding = false;
  private boolean removalStarted = false;
  byte breakFrame = 0;
  private int breakTimer = 0;
  boolean dirty = false;
  boolean collectable = false;
  byte special = -1;
  int xpos;
  int ypos;
  // fixedY/fixedX, velocities and accelerations below are 16.16 fixed point; targetY/targetX are pixels
  private int fixedY;
  private int fixedX;
  private int targetY;
  private int targetX;
  private int vy;
  private int vx;
  private int ay;
  private int ax;
  static int originX;
  static int originY;
  static int cellWidth;
  static int cellHeight;

  public final void setup(byte type, int tx, int ty, byte lockLevel) {
    dirty = false;
    this.type = type;
    this.lockLevel = lockLevel;
    this.tx = tx;
    this.ty = ty;
    targetTy = this.ty;
    targetTx = this.tx;
    variant = 0;
    // Tile coordinates are 1-based: column 1 sits at originX, row 1 at originY.
    xpos = originX + (this.tx - 1) * cellWidth;
    ypos = originY + (this.ty - 1) * cellHeight;
    fixedY = ypos << 16;
    fixedX = xpos << 16;
    targetY = ypos;
    targetX = xpos;
    vy = 0;
    vx = 0;
  }

  public final void moveDown(int rows) {
    falling = true;
    targetTy = ty + rows;
    targetY = originY + (targetTy - 1) * cellHeight;
    fixedY = ypos << 16;
    fixedX = xpos << 16;
    // The acceleration is the distance shifted to 16.16 over 500: two rows of 20 pixels give (40
    // << 16) / 500 = 5242.
    ay = (rows * cellHeight << 16) / 500;
  }

  public final void moveTo(byte col, byte row) {
    fixedY = ypos << 16;
    fixedX = xpos << 16;
    sliding = true;
    targetTx = col;
    targetTy = row;
    ay = ((row - ty) * cellHeight << 16) / 500;
    ax = ((col - tx) * cellWidth << 16) / 500;
    targetY = originY + (targetTy - 1) * cellHeight;
    targetX = originX + (targetTx - 1) * cellWidth;
  }

  /**
   * Returns whether the chip was falling, breaking, arrived or sliding at the start of the call,
   * so a move that ends here still reports true for that call; arrived is set here but not
   * cleared.
   */
  public final boolean update(long delta) {
    moving = falling || breaking || arrived || sliding;
    if (falling && ypos < targetY) {
      // fallDelay counts down by delta, floored at 0, before the fall starts.
      if (fallDelay > 0) {
        fallDelay = fallDelay - delta > 0L ? (short) (fallDelay - delta) : 0;
      } else {
        fixedY += vy;
        // Velocity grows by the acceleration each step, as in the slide below.
        vy = (int) (vy + ay * delta);
        ypos = fixedY >> 16;
        // The clamp stops a large step from passing the target; the next call then sees ypos ==
        // targetY and finishes the fall.
        ypos = ypos > targetY ? targetY : ypos;
      }
    } else if (falling) {
      ypos = targetY;
      arrived = true;
      ty = targetTy;
      vy = 0;
      falling = false;
    }
    if (sliding) {
      // The slide ends when both axes sit on the target; each moving axis is clamped toward its
      // target below.
      if (ypos == targetY && xpos == targetX) {
        vy = 0;
        vx = 0;
        ty = targetTy;
        tx = targetTx;
        sliding = false;
      } else {
        fixedY += vy;
        fixedX += vx;
        vy = (int) (vy + ay * delta);
        vx = (int) (vx + ax * delta);
        ypos = fixedY >> 16;
        xpos = fixedX >> 16;
        if (ax < 0) {
          xpos = xpos < targetX ? targetX : xpos;
        } else if (ax > 0) {
          xpos = xpos > targetX ? targetX : xpos;
        }
        if (ay < 0) {
          ypos = ypos < targetY ? targetY : ypos;
        } else if (ay > 0) {
          ypos = ypos > targetY ? targetY : ypos;
        }
      }
    }
    if (breaking) {
      if (lockLevel > 0) {
        // lockLevel steps down by 18 per breaking pass, with 45 dropping straight to 0, so the hit
        // is absorbed (absorbedHit) instead of removing the chip.
        if (lockLevel == 45) lockLevel = 0;
        else lockLevel -= 18;
        breaking = false;
        absorbedHit = true;
      } else {
        absorbedHit = false;
        if (!removalStarted) {
          // Types 2 to 7 leave by sliding five rows down; other types wait about 100 time units
          // before being marked removed.
          if (type >= 2 && type <= 7) moveTo((byte) tx, (byte) (ty + 5));
          else {
            breakFrame = 0;
            breakTimer = 0;
          }
          removalStarted = true;
        } else if (type >= 2 && type <= 7) {
          // The removal slide is finished once the block above has cleared sliding.
          if (!sliding) {
            breaking = false;
            removed = true;
            removalStarted = false;
          }
        } else if (breakFrame <= 0) {
          // breakTimer accumulates delta; once it reaches 100, breakFrame becomes 1 and the next
          // pass marks the chip removed.
          if (breakTimer >= 100) {
            breakFrame++;
            breakTimer = 0;
          } else {
            breakTimer = (int) (breakTimer + delta);
          }
        } else {
          breaking = false;
          removed = true;
          removalStarted = false;
        }
      }
    }
    return moving;
  }
}
