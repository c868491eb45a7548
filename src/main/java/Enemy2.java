/*
 * Animates and moves one sprite-sheet character through a numbered state machine. setState chooses
 * a first frame for a state and stamps frameTime from the canvas clock. Each update then runs that
 * state's method, which moves to the next table entry once the entry's duration in milliseconds
 * has passed, copies its sprite rectangle and sets a move of dx and dy. update applies that move
 * after collision tests on the canvas. render draws the frame, mirrored when facing left, along
 * with a chase trail and a thrown projectile; isAttacking and getHitBox report when and where the
 * current frame can hit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy2 {
   private static final int[] IDLE_ALT_FRAMES = new int[]{40, 200, 7, 200};
   /**
    * Entries of four: a sprite index into SPRITE_RECTS, a duration in ms, a forward dx and a dy.
    * updateSwing negates dy, so a positive value moves up. Entry 0 shows frame 28 for 200 ms and
    * moves 2 px forward and 5 px up on each update.
    */
   public static final int[] SWING_FRAMES = new int[]{28, 200, 2, 5, 27, 200, 2, 5, 26, 200, 2, 5, 25, 200, 3, 5, 24, 200, 3, -5, 23, 200, 4, -5, 22, 200, 5, -5};
   /**
    * Entries of five: frame, duration, forward dx, a field not read here, and a hit flag read by
    * isAttacking. The 13 entries form five combos: steps 0-2, 3-4, 5-7, 8-10 and 11-12. setState
    * picks the first step of a combo and updateCombo ends it after the last; the flagged steps 2,
    * 4, 7, 10 and 12 are the ones getHitBox gives a box.
    */
   public static final int[] COMBO_FRAMES = new int[]{31, 100, 0, 0, 0, 30, 100, 0, 0, 0, 37, 200, 0, 0, 1, 35, 100, 2, 0, 0, 34, 200, 3, 0, 1, 33, 90, 1, 0, 0, 34, 20, 0, 0, 0, 32, 200, 0, 0, 1, 0, 90, 2, 0, 0, 1, 90, 2, 0, 0, 2, 150, 2, 0, 1, 4, 90, 2, 0, 0, 5, 150, 2, 0, 1};
   // sprite sheet rectangles: x, y, width, height per frame
   public static final short[] SPRITE_RECTS = new short[]{10, 0, 35, 62, 46, 7, 35, 50, 83, 13, 60, 48, 143, 14, 60, 48, 207, 7, 27, 54, 235, 13, 47, 49, 283, 8, 26, 53, 312, 8, 59, 53, 10, 61, 13, 68, 31, 64, 61, 61, 94, 81, 44, 35, 140, 74, 31, 34, 175, 69, 43, 36, 220, 66, 45, 44, 271, 67, 39, 51, 313, 82, 24, 35, 338, 62, 31, 55, 3, 130, 95, 86, 101, 126, 39, 59, 142, 121, 43, 26, 195, 122, 27, 30, 227, 123, 50, 27, 154, 151, 24, 35, 186, 156, 29, 29, 216, 155, 31, 31, 252, 153, 25, 35, 283, 119, 28, 67, 311, 124, 29, 46, 344, 121, 25, 55, 1, 215, 44, 53, 52, 217, 43, 63, 124, 192, 41, 52, 168, 206, 75, 38, 246, 212, 35, 32, 284, 210, 51, 34, 336, 190, 33, 54, 236, 191, 58, 12, 0, 281, 57, 42, 98, 249, 52, 56, 152, 248, 23, 57, 176, 248, 17, 58, 197, 247, 25, 58, 223, 250, 24, 55, 248, 249, 18, 56, 268, 249, 25, 57, 295, 252, 20, 56, 314, 252, 20, 56, 339, 247, 31, 61};
   /**
    * Entries of four, laid out like SWING_FRAMES. The jump ends after entry 8, so entry 9 is never
    * shown.
    */
   public static final int[] JUMP_FRAMES = new int[]{16, 100, 0, 0, 15, 100, 0, 0, 14, 100, 5, 6, 13, 100, 5, 6, 12, 100, 5, 7, 11, 100, 3, 7, 10, 100, 3, 7, 18, 200, 4, -6, 18, 500, 4, -6, 22, 200, 0, 0};
   /**
    * Same layout as JUMP_FRAMES, with ten entries. The last one, step 9, shows frame 38 for 500
    * ms, and it is the only leap step that isAttacking reports.
    */
   public static final int[] LEAP_FRAMES = new int[]{16, 100, 0, 0, 15, 100, 0, 0, 14, 100, 5, 6, 13, 100, 5, 6, 12, 100, 5, 7, 11, 100, 3, 7, 10, 100, 3, 7, 9, 200, 4, -6, 17, 100, 4, -6, 38, 500, 4, -6};
   /**
    * Entries of three: frame, duration and forward dx. There are five entries of 100 ms, each
    * moving 5 px.
    */
   public static final int[] ROLL_FRAMES = new int[]{22, 100, 5, 19, 100, 5, 20, 100, 5, 21, 100, 5, 22, 100, 5};
   /**
    * Entries of two, frame and duration, with no movement field.
    */
   public static final int[] IDLE_FRAMES = new int[]{45, 400, 46, 400};
   /**
    * Entries of three, like ROLL_FRAMES: six frames of 100 ms, each moving 5 px.
    */
   public static final int[] WALK_FRAMES = new int[]{39, 100, 5, 40, 100, 5, 41, 100, 5, 42, 100, 5, 43, 100, 5, 44, 100, 5};
   /**
    * Two entries of three: frames 8 and 47, 200 ms each, each moving 3 px toward the facing side.
    */
   public static final int[] ROPE_FRAMES = new int[]{8, 200, 3, 47, 200, 3};
   /**
    * Three entries of three, frame then duration first. Step 2 lasts 800 ms; it is the dash step,
    * which draws the trail and can hit.
    */
   public static final int[] CHASE_FRAMES = new int[]{0, 200, 0, 1, 200, 5, 2, 800, 20};
   public int posX;
   /**
    * posY is the bottom edge of the sprite: render and getHitBox place the frame top at posY -
    * frameHeight.
    */
   public int posY;
   /**
    * frameWidth and frameHeight are copied from SPRITE_RECTS each time frameIndex changes, along
    * with frameSrcX and frameSrcY.
    */
   public int frameWidth;
   public int frameHeight;
   /**
    * A one-shot state clears this when its last entry ends. Its update method then returns at once
    * and leaves dx and dy at 0.
    */
   public boolean active = false;
   public boolean facingRight;
   public int health;
   public int state;
   public int shurikens;
   /**
    * render sets this only while the projectile is in view, and update moves the projectile only
    * while it is set.
    */
   public boolean projectileActive;
   /**
    * Starts at -50, which puts the projectile outside the range render treats as visible.
    */
   public int projectileX = -50;
   public int projectileY = -50;
   public boolean projectileRight;
   public int frameIndex;
   public int frameSrcX;
   public int frameSrcY;
   /**
    * Time of the last frame change, compared with canvas.frameStart to decide when a table entry
    * has run its duration.
    */
   public long frameTime;
   public long comboTime;
   /**
    * Index of the current entry in the table of the active state, not a sprite index.
    */
   public int step = 0;
   /**
    * Last step a jump reached; setState(2) uses it so a leap resumes there.
    */
   public int savedStep = 0;
   public int comboIndex = 0;
   public int dx;
   public int dy;
   public int baseY;
   public GameCanvas canvas;
   public Image image = null;
   public int level;
   public int experience;
   public boolean started;
   /**
    * isAttacking never reports a step equal to this value; updateCombo resets it to -1 during
    * combo 0.
    */
   public int lastHitStep = -1;

   /**
    * No state is set here, so start must run before update or render. That is also when the sprite
    * rectangle is first loaded.
    */
   public Enemy2(GameCanvas game, Image image) {
      this.posX = 0;
      this.posY = 0;
      this.image = image;
      // The width is discarded, but the call throws NullPointerException when image is null, so a
      // null image fails at construction.
      this.image.getWidth();
      this.canvas = game;
      this.level = 0;
      this.experience = 0;
   }

   /**
    * Needs canvas for frameTime. Resets to idle with 100 health and 5 shurikens.
    */
   public final void start() {
      this.facingRight = true;
      this.health = 100;
      // setState(0) loads idle frame 45 and stamps frameTime, which needs canvas.frameStart to be
      // current.
      this.setState(0);
      this.shurikens = 5;
      this.started = true;
   }

   /**
    * Called once per tick. dx and dy are cleared first, so only the state method run on this tick
    * adds movement.
    */
   public final void update() {
      this.dx = 0;
      this.dy = 0;
      switch(this.state) {
      case 0:
         this.updateIdle();
         break;
      case 1:
         this.updateJump();
         break;
      case 2:
         this.updateLeap();
         break;
      case 3:
         this.updateCombo();
         break;
      case 4:
      case 5:
      case 6:
      case 11:
      case 12:
      case 13:
      case 15:
      case 17:
      // These states hold the frame setState chose and add no movement until another setState
      // call.
      default:
         break;
      case 7:
         // State 7 shows frame 7 and just ends after 200 ms.
         if(this.canvas.frameStart - this.frameTime > 200L) {
            this.active = false;
         }
         break;
      case 8:
         this.updateChase();
         break;
      case 9:
         this.updateRoll();
         break;
      case 10:
         this.updateFall();
         break;
      case 14:
         this.updateSwing();
         break;
      case 16:
         this.updateRope();
         break;
      case 18:
         this.updateWalk();
         break;
      case 19:
         this.updateThrow();
      }

      // The projectile moves 7 px per update. After a throw it starts moving only once render has
      // seen it in view.
      if(this.projectileActive) {
         if(this.projectileRight) {
            this.projectileX += 7;
         } else {
            this.projectileX -= 7;
         }
      }

      // The collision box is 20 by 40. If the full move is blocked, only the vertical part is
      // tried. If that is blocked too, horizontal motion is dropped and the player is pushed 10 px
      // right, or 10 px left when the right side is also solid.
      if(!this.canvas.hitsSolid(this.posX + this.dx, this.posY + this.dy, 20, 40)) {
         this.posX += this.dx;
         this.posY += this.dy;
         // Jump and leap may not rise more than 78 px above baseY on a full move, or 72 px on a
         // vertical-only move. y grows downward, so baseY - y is the height gained.
         if((this.state == 1 || this.state == 2) && this.baseY - this.posY > 78) {
            // For example, with baseY 200 a move to y 120 is a rise of 80, so y is clamped to 122.
            this.posY = this.baseY - 78;
         }
      } else if(!this.canvas.hitsSolid(this.posX, this.posY + this.dy, 20, 40)) {
         this.posY += this.dy;
         if((this.state == 1 || this.state == 2) && this.baseY - this.posY > 72) {
            this.posY = this.baseY - 72;
         }
      } else {
         // dx is zeroed so that any later read of dx on this tick shows no horizontal motion.
         this.dx = 0;
         if(!this.canvas.hitsSolid(this.posX + 10, this.posY, 20, 40)) {
            this.posX += 10;
         } else {
            this.posX -= 10;
         }
      }

   }

   // draws the afterimage trail of the chase attack
   private void renderTrail(Graphics g, int mx, int my) {
      int x = this.posX;
      int y = this.posY;
      int str = 2;
      // The number of copies rises and falls with the time spent in the step. At 150 ms str is 3,
      // giving two copies; at 400 ms it is 5, giving four copies. The loop below draws str - 1
      // copies.
      if(this.canvas.frameStart - this.frameTime >= 100L && this.canvas.frameStart - this.frameTime <= 700L) {
         if(this.canvas.frameStart - this.frameTime >= 200L && this.canvas.frameStart - this.frameTime <= 600L) {
            if(this.canvas.frameStart - this.frameTime >= 300L && this.canvas.frameStart - this.frameTime <= 500L) {
               str = 5;
            } else {
               str = 4;
            }
         } else {
            str = 3;
         }
      } else {
         str = 2;
      }

      for(int i = 1; i < str; ++i) {
         // Each copy is clipped 8 px narrower than the frame and placed 10 px further behind the
         // facing side.
         g.setClip(x - mx, y - this.frameHeight - my, this.frameWidth - 8, this.frameHeight);
         if(this.facingRight) {
            x -= 10;
            // Draws the fixed sheet region at (143, 14), sprite rectangle 3, not the current
            // frame.
            g.drawImage(this.image, x - 143 - mx, y - 14 - this.frameHeight - my, 20);
         } else {
            x += 10;
            g.drawRegion(this.image, 143, 14, this.frameWidth, this.frameHeight, 2, x - mx, y - this.frameHeight - my, 20);
         }

         // Restores the full 176 by 208 clip for the next copy and for later drawing.
         g.setClip(0, 0, 176, 208);
      }

   }

   public final void render(Graphics g, int mx, int my) {
      if(this.state == 8 && this.step == 2) {
         // The trail is drawn first so the body covers it.
         this.renderTrail(g, mx, my);
      }

      try {
         // Facing right, the whole sheet is drawn offset so the clip window shows only the frame.
         // Facing left, drawRegion copies the frame with transform 2, the MIDP mirror, and anchor
         // 20 is TOP|LEFT.
         if(this.facingRight) {
            g.setClip(this.posX - mx, this.posY - this.frameHeight - my, this.frameWidth, this.frameHeight);
            g.drawImage(this.image, this.posX - this.frameSrcX - mx, this.posY - this.frameSrcY - this.frameHeight - my, 20);
         } else {
            g.drawRegion(this.image, this.frameSrcX, this.frameSrcY, this.frameWidth, this.frameHeight, 2, this.posX - mx, this.posY - this.frameHeight - my, 20);
         }

         g.setClip(0, 0, 176, 208);
      } catch (Exception ignored) {
         ;
      }

      // A projectile whose screen x lies from -5 to 184 is kept active and drawn, switching
      // between two images on even and odd ticks. Otherwise it is switched off and parked at -100.
      if(this.projectileX - mx >= -5 && this.projectileX - mx < 185) {
         this.projectileActive = true;
         if(Ninja.mc.tick % 2 == 0) {
            GameUtil.drawProjectile(g, 0, this.projectileX, this.projectileY);
         } else {
            GameUtil.drawProjectile(g, 1, this.projectileX, this.projectileY);
         }
      } else {
         this.projectileActive = false;
         this.projectileX = -100;
         this.projectileY = -100;
      }

   }

   public final void setState(int newState) {
      this.state = newState;
      this.active = true;
      this.step = 0;
      // frameTime comes from the canvas clock, so the canvas must be running before any state
      // change.
      this.frameTime = this.canvas.frameStart;
      switch(this.state) {
      case 0:
         this.frameIndex = 45;
         break;
      case 1:
         this.frameIndex = 16;
         break;
      case 2:
         // Jump and leap share their first seven entries, so a leap started after a jump resumes
         // at the step the jump reached. savedStep is cleared here, so the next leap starts at 0
         // unless a jump sets it again.
         this.frameIndex = LEAP_FRAMES[this.savedStep * 4];
         // A jump that ran to its end leaves savedStep at 9, so a leap started then begins on its
         // last, hitting step.
         this.step = this.savedStep;
         this.savedStep = 0;
         break;
      case 3:
         if(this.comboTime == 0L) {
            // The first combo only sets comboTime to 1. Later combos go to the next comboIndex
            // while frameTime - comboTime is under 2000, and otherwise go back to combo 0.
            ++this.comboTime;
            this.comboIndex = 0;
         } else if(this.frameTime - this.comboTime < 2000L) {
            ++this.comboIndex;
            // After combo 4 the sequence wraps to combo 0.
            if(this.comboIndex > 4) {
               this.comboIndex = 0;
            }
         } else {
            this.comboIndex = 0;
         }

         // Each combo starts at its first step in COMBO_FRAMES, and frameIndex matches that
         // entry's frame: 31, 35, 33, 0 and 4.
         if(this.comboIndex == 0) {
            this.frameIndex = 31;
            this.step = 0;
         } else if(this.comboIndex == 1) {
            this.frameIndex = 35;
            this.step = 3;
         } else if(this.comboIndex == 2) {
            this.frameIndex = 33;
            this.step = 5;
         } else if(this.comboIndex == 3) {
            this.step = 8;
            this.frameIndex = 0;
         } else if(this.comboIndex == 4) {
            this.step = 11;
            this.frameIndex = 4;
         }
         break;
      case 4:
         this.frameIndex = 22;
         break;
      case 5:
         this.frameIndex = 6;
         break;
      case 6:
         this.frameIndex = 36;
         break;
      case 7:
         this.frameIndex = 7;
         break;
      case 9:
         this.frameIndex = 22;
         break;
      case 10:
         // Stores the y at which the fall begins in canvas.startY.
         this.canvas.startY = this.posY;
         this.frameIndex = 14;
         break;
      case 11:
         this.frameIndex = 28;
         break;
      case 14:
         this.frameIndex = 28;
         break;
      case 15:
         this.frameIndex = 8;
         break;
      case 16:
         this.frameIndex = 8;
         break;
      case 18:
         this.frameIndex = 39;
         break;
      case 19:
         this.frameIndex = 29;
         if(this.facingRight) {
            // The projectile spawns 47 px right of posX when facing right, or 5 px right of it
            // when facing left, and flies the way the character faces.
            this.projectileX = this.posX + 47;
         } else {
            this.projectileX = this.posX + 5;
         }

         // frameHeight is still the previous frame's height here, because frame 29's rectangle is
         // loaded only after the switch.
         this.projectileY = this.posY - this.frameHeight + 5;
         this.projectileRight = this.facingRight;
         break;
      // States with no case keep the previous frameIndex. State 8 therefore shows the old frame
      // until its first 200 ms entry ends.
      default:
         break;
      }

      // Every state passes through here, so the cached rectangle always matches frameIndex after
      // setState.
      this.frameSrcX = SPRITE_RECTS[this.frameIndex * 4];
      this.frameSrcY = SPRITE_RECTS[this.frameIndex * 4 + 1];
      this.frameWidth = SPRITE_RECTS[this.frameIndex * 4 + 2];
      this.frameHeight = SPRITE_RECTS[this.frameIndex * 4 + 3];
   }

   private void updateFall() {
      // Falls 4 px on each update with no frame change and no end; only another setState leaves
      // this state.
      this.dy = 4;
   }

   private void updateChase() {
      if(!this.active) {
         return;
      }
      // Steps run for 200, 200 and 800 ms; after step 2 the chase ends.
      if(this.canvas.frameStart - this.frameTime > CHASE_FRAMES[this.step * 3 + 1]) {
         ++this.step;
         if(this.step > 2) {
            this.active = false;
            return;
         }

         this.frameTime = this.canvas.frameStart;
         this.frameIndex = CHASE_FRAMES[this.step * 3];
         this.frameSrcX = SPRITE_RECTS[this.frameIndex * 4];
         this.frameSrcY = SPRITE_RECTS[this.frameIndex * 4 + 1];
         this.frameWidth = SPRITE_RECTS[this.frameIndex * 4 + 2];
         this.frameHeight = SPRITE_RECTS[this.frameIndex * 4 + 3];
      }

      // Only step 2 dashes, 10 px per update toward the facing side.
      if(this.canvas.frameStart - this.frameTime < 1500L && this.step > 1) {
         if(this.facingRight) {
            this.dx = 10;
         } else {
            this.dx = -10;
         }

         // The ground is probed below the middle of the 20 px box, using 24 px tiles. For example,
         // posX 110 gives tile column 120 / 24 = 5.
         int bx = this.canvas.findGroundY(this.posX + 10, this.posY - 24);
         byte ground = TileMap.getTileImage((this.posX + 10) / 24, bx / 24);
         boolean grounds = TileMap.isAnimated((this.posX + 10) / 24, bx / 24);
         // On image-82 tiles the player also moves 10 px vertically. The sign depends on facing
         // and on isAnimated for that tile.
         if(ground == 82) {
            if(this.facingRight) {
               if(!grounds) {
                  this.dy = -10;
               } else {
                  this.dy = 10;
               }
            } else if(!grounds) {
               this.dy = 10;
            } else {
               this.dy = -10;
            }
         }
      }

   }

   private void updateThrow() {
      if(!this.active) {
         return;
      }
      // The throw pose lasts 200 ms; the projectile keeps flying on its own fields after it ends.
      if(this.canvas.frameStart - this.frameTime > 200L) {
         this.active = false;
         return;
      }

   }

   private void updateSwing() {
      if(!this.active) {
         return;
      }
      // There are seven entries, steps 0 to 6. When the last one ends, step reaches 7 and the
      // swing stops before any table read past the end.
      if(this.canvas.frameStart - this.frameTime > SWING_FRAMES[this.step * 4 + 1]) {
         if(this.step <= 6) {
            ++this.step;
         }

         if(this.step > 6) {
            this.active = false;
            return;
         }

         this.frameTime = this.canvas.frameStart;
         this.frameIndex = SWING_FRAMES[this.step * 4];
         this.frameSrcX = SPRITE_RECTS[this.frameIndex * 4];
         this.frameSrcY = SPRITE_RECTS[this.frameIndex * 4 + 1];
         this.frameWidth = SPRITE_RECTS[this.frameIndex * 4 + 2];
         this.frameHeight = SPRITE_RECTS[this.frameIndex * 4 + 3];
      }

      // dx and dy are set on every update, so the entry's move repeats each tick for as long as
      // the entry lasts.
      this.dx = SWING_FRAMES[this.step * 4 + 2];
      this.dy = SWING_FRAMES[this.step * 4 + 3];
      if(this.facingRight) {
         this.dx = this.dx;
      } else {
         this.dx = -this.dx;
      }

      // y grows downward, so the negated table value makes positive entries move up. Entry 4's dy
      // of -5 moves 5 px down.
      this.dy = -this.dy;
   }

   private void updateCombo() {
      if(!this.active) {
         return;
      }
      // Each combo plays from its start step up to the end step checked below, then clears active
      // and resets step to 0.
      if(this.canvas.frameStart - this.frameTime > COMBO_FRAMES[this.step * 5 + 1]) {
         ++this.step;
         if(this.comboIndex == 0) {
            // In combo 0 each step change resets lastHitStep.
            this.lastHitStep = -1;
            if(this.step > 2) {
               this.step = 0;
               this.active = false;
               return;
            }
         } else if(this.comboIndex == 1) {
            if(this.step > 4) {
               this.step = 0;
               this.active = false;
               return;
            }
         } else if(this.comboIndex == 2) {
            if(this.step > 7) {
               this.step = 0;
               this.active = false;
               return;
            }
         } else if(this.comboIndex == 3) {
            if(this.step > 10) {
               this.step = 0;
               this.active = false;
               return;
            }
         } else if(this.comboIndex == 4 && this.step > 12) {
            this.step = 0;
            this.active = false;
            return;
         }

         this.frameTime = this.canvas.frameStart;
         this.frameIndex = COMBO_FRAMES[this.step * 5];
         this.frameSrcX = SPRITE_RECTS[this.frameIndex * 4];
         this.frameSrcY = SPRITE_RECTS[this.frameIndex * 4 + 1];
         this.frameWidth = SPRITE_RECTS[this.frameIndex * 4 + 2];
         this.frameHeight = SPRITE_RECTS[this.frameIndex * 4 + 3];
         // dx is set only on the tick a step changes, and update clears it every tick. So each
         // combo step pushes forward just once, by the table's dx.
         this.dx = COMBO_FRAMES[this.step * 5 + 2];
         if(!this.facingRight) {
            this.dx = -this.dx;
         }
      }

   }

   private void updateLeap() {
      if(!this.active) {
         return;
      }
      // Ten entries, steps 0 to 9. The leap ends when step 9's 500 ms have run out.
      if(this.canvas.frameStart - this.frameTime > LEAP_FRAMES[this.step * 4 + 1]) {
         if(this.step <= 9) {
            ++this.step;
         }

         if(this.step > 9) {
            this.active = false;
            return;
         }

         this.frameTime = this.canvas.frameStart;
         this.frameIndex = LEAP_FRAMES[this.step * 4];
         this.frameSrcX = SPRITE_RECTS[this.frameIndex * 4];
         this.frameSrcY = SPRITE_RECTS[this.frameIndex * 4 + 1];
         this.frameWidth = SPRITE_RECTS[this.frameIndex * 4 + 2];
         this.frameHeight = SPRITE_RECTS[this.frameIndex * 4 + 3];
      }

      this.dx = LEAP_FRAMES[this.step * 4 + 2];
      this.dy = LEAP_FRAMES[this.step * 4 + 3];
      if(!this.facingRight) {
         this.dx = -this.dx;
      }

      this.dy = -this.dy;
   }

   private void updateJump() {
      if(!this.active) {
         return;
      }
      if(this.canvas.frameStart - this.frameTime > JUMP_FRAMES[this.step * 4 + 1]) {
         // savedStep follows every step change, so a leap begun mid-jump picks up at the same
         // step.
         ++this.step;
         this.savedStep = this.step;
         if(this.step > 8) {
            this.active = false;
            return;
         }

         this.frameTime = this.canvas.frameStart;
         this.frameIndex = JUMP_FRAMES[this.step * 4];
         this.frameSrcX = SPRITE_RECTS[this.frameIndex * 4];
         this.frameSrcY = SPRITE_RECTS[this.frameIndex * 4 + 1];
         this.frameWidth = SPRITE_RECTS[this.frameIndex * 4 + 2];
         this.frameHeight = SPRITE_RECTS[this.frameIndex * 4 + 3];
      }

      this.dx = JUMP_FRAMES[this.step * 4 + 2];
      // As in updateSwing, dy is negated, so the 6 and 7 px entries lift the character and the
      // later -6 entries bring it down.
      this.dy = JUMP_FRAMES[this.step * 4 + 3];
      if(!this.facingRight) {
         this.dx = -this.dx;
      }

      this.dy = -this.dy;
   }

   private void updateWalk() {
      // Walk loops its six frames and never clears active.
      if(this.canvas.frameStart - this.frameTime > WALK_FRAMES[this.step * 3 + 1]) {
         ++this.step;
         if(this.step > 5) {
            this.step = 0;
         }

         this.frameTime = this.canvas.frameStart;
         this.frameIndex = WALK_FRAMES[this.step * 3];
         this.frameSrcX = SPRITE_RECTS[this.frameIndex * 4];
         this.frameSrcY = SPRITE_RECTS[this.frameIndex * 4 + 1];
         this.frameWidth = SPRITE_RECTS[this.frameIndex * 4 + 2];
         this.frameHeight = SPRITE_RECTS[this.frameIndex * 4 + 3];
      }

      // The move is reset to the table's 5 px on each update.
      this.dx = WALK_FRAMES[this.step * 3 + 2];
      // Facing and an image-82 diagonal only apply when one side is blocked. With both sides free,
      // dx stays at the table's +5 whatever the facing.
      if(!this.canvas.canMoveLeft(this) || !this.canvas.canMoveRight(this)) {
         int bx = this.canvas.findGroundY(this.posX + 10, this.posY - 20);
         byte ground;
         if((ground = TileMap.getTileImage((this.posX + 10) / 24, bx / 24)) == 82) {
            boolean grounds;
            // With isAnimated true, the move follows dx and goes down when facing right. With it
            // false, it goes up when facing right. For example, facing left on an animated tile
            // gives dx -5 and dy -5.
            if(grounds = TileMap.isAnimated((this.posX + 10) / 24, bx / 24)) {
               if(this.facingRight) {
                  this.dy = this.dx;
                  this.dx = this.dx;
               } else {
                  this.dy = -this.dx;
                  this.dx = -this.dx;
               }
            } else if(!grounds) {
               if(this.facingRight) {
                  this.dy = -this.dx;
                  this.dx = this.dx;
               } else {
                  this.dy = this.dx;
                  this.dx = -this.dx;
               }
            }
         } else if(this.facingRight) {
            this.dx = this.dx;
         } else {
            this.dx = -this.dx;
         }
      }

      // Movement stops for this update at the first spawn marked nearPlayer whose box
      // overlaps this one and for which Enemy3.isFacingAwayFromPlayer is true.
      for(int i = 0; i < this.canvas.spawns.length; ++i) {
         if(this.canvas.spawns[i] != null && this.canvas.spawns[i].nearPlayer && GameUtil.overlaps(this.posX + 5, this.posY - this.frameHeight, 10, 40, this.canvas.spawns[i].x + 5, this.canvas.spawns[i].y - this.canvas.spawns[i].height, 15, 40) && Enemy3.isFacingAwayFromPlayer(this.canvas.spawns[i])) {
            // Only dx is cleared, so any slope dy set above still applies on this tick.
            this.dx = 0;
            return;
         }
      }

   }

   private void updateIdle() {
      // Idle and rope loop their two frames forever and never clear active.
      if(this.canvas.frameStart - this.frameTime > IDLE_FRAMES[this.step * 2 + 1]) {
         ++this.step;
         if(this.step > 1) {
            this.step = 0;
         }

         this.frameTime = this.canvas.frameStart;
         this.frameIndex = IDLE_FRAMES[this.step * 2];
         this.frameSrcX = SPRITE_RECTS[this.frameIndex * 4];
         this.frameSrcY = SPRITE_RECTS[this.frameIndex * 4 + 1];
         this.frameWidth = SPRITE_RECTS[this.frameIndex * 4 + 2];
         this.frameHeight = SPRITE_RECTS[this.frameIndex * 4 + 3];
      }

   }

   private void updateRope() {
      if(this.canvas.frameStart - this.frameTime > ROPE_FRAMES[this.step * 3 + 1]) {
         ++this.step;
         if(this.step > 1) {
            this.step = 0;
         }

         this.frameTime = this.canvas.frameStart;
         this.frameIndex = ROPE_FRAMES[this.step * 3];
         this.frameSrcX = SPRITE_RECTS[this.frameIndex * 4];
         this.frameSrcY = SPRITE_RECTS[this.frameIndex * 4 + 1];
         this.frameWidth = SPRITE_RECTS[this.frameIndex * 4 + 2];
         this.frameHeight = SPRITE_RECTS[this.frameIndex * 4 + 3];
      }

      // Moves 3 px per update toward the facing side for the whole time the state lasts.
      this.dx = ROPE_FRAMES[this.step * 3 + 2];
      if(!this.facingRight) {
         this.dx = -this.dx;
      }

   }

   private void updateRoll() {
      if(!this.active) {
         return;
      }
      // Five 100 ms entries; after step 4 the roll ends.
      if(this.canvas.frameStart - this.frameTime > ROLL_FRAMES[this.step * 3 + 1]) {
         ++this.step;
         if(this.step > 4) {
            this.active = false;
            return;
         }

         this.frameTime = this.canvas.frameStart;
         this.frameIndex = ROLL_FRAMES[this.step * 3];
         this.frameSrcX = SPRITE_RECTS[this.frameIndex * 4];
         this.frameSrcY = SPRITE_RECTS[this.frameIndex * 4 + 1];
         this.frameWidth = SPRITE_RECTS[this.frameIndex * 4 + 2];
         this.frameHeight = SPRITE_RECTS[this.frameIndex * 4 + 3];
      }

      this.dx = ROLL_FRAMES[this.step * 3 + 2];
      int bx = this.canvas.findGroundY(this.posX + 10, this.posY - 20);
      byte ground = TileMap.getTileImage((this.posX + 10) / 24, bx / 24);
      boolean grounds = TileMap.isAnimated((this.posX + 10) / 24, bx / 24);
      // dy is worked out from the positive dx before the sign flip below. On image-82 tiles the
      // roll therefore moves 5 px up or down, with the direction set only by facing and
      // isAnimated.
      if(ground == 82) {
         if(this.facingRight) {
            if(!grounds) {
               this.dy = -this.dx;
            } else {
               this.dy = this.dx;
            }
         } else if(!grounds) {
            this.dy = this.dx;
         } else {
            this.dy = -this.dx;
         }
      }

      if(!this.facingRight) {
         this.dx = -this.dx;
      }

   }

   /**
    * Returns true only on hitting steps: step 9 of a leap, flagged combo steps, and chase step 2.
    * State 19 passes the first test but falls to the default case, so it returns false.
    */
   public final boolean isAttacking() {
      boolean ret = false;
      if(this.state != 3 && this.state != 2 && this.state != 8 && this.state != 19) {
         return false;
      } else {
         // Finished animations and any step equal to lastHitStep never count as hits.
         if(this.active && this.lastHitStep != this.step) {
            switch(this.state) {
            case 2:
               if(this.step == 9) {
                  ret = true;
               }
               break;
            case 3:
               if(COMBO_FRAMES[this.step * 5 + 4] > 0) {
                  if(this.lastHitStep != this.step) {
                     ret = true;
                  } else {
                     ret = false;
                  }
               }
               break;
            case 8:
               if(this.step == 2) {
                  ret = true;
               }
               break;
            default:
               break;
            }

            return ret;
         } else {
            return false;
         }
      }
   }

   /**
    * Returns a new array of x, y, width and height. The offsets are measured from the frame's
    * top-left corner. The leap box applies at every leap step, and other states or steps give a
    * zero-size box at that corner.
    */
   public final int[] getHitBox() {
      int[] hb = new int[]{0, 0, 0, 0};
      switch(this.state) {
      case 2:
         hb[0] = 33;
         hb[1] = 27;
         hb[2] = 33;
         hb[3] = 12;
         break;
      case 3:
         if(this.step == 2) {
            hb[0] = 34;
            hb[1] = 32;
            hb[2] = 24;
            hb[3] = 11;
         } else if(this.step == 4) {
            hb[0] = 34;
            hb[1] = 22;
            hb[2] = 11;
            hb[3] = 10;
         } else if(this.step == 7) {
            hb[0] = 52;
            hb[1] = 9;
            hb[2] = 30;
            hb[3] = 20;
         } else if(this.step == 10) {
            hb[0] = 33;
            hb[1] = 23;
            hb[2] = 25;
            hb[3] = 10;
         } else if(this.step == 12) {
            hb[0] = 24;
            hb[1] = 31;
            hb[2] = 31;
            hb[3] = 12;
         }
         break;
      case 8:
         hb[0] = 36;
         hb[1] = 23;
         hb[2] = 21;
         hb[3] = 2;
         break;
      default:
         break;
      }

      hb[0] += this.posX;
      hb[1] += this.posY - this.frameHeight;
      if(!this.facingRight) {
         // Mirrors the box inside the frame. For example, with posX 100, frameWidth 60, offset 36
         // and width 21, x becomes 136 and then 100 + 60 - 136 + 100 - 21 = 103, which leaves 3 px
         // of frame on the far side.
         hb[0] = this.posX + this.frameWidth - hb[0] + this.posX - hb[2];
      }

      return hb;
   }
}
