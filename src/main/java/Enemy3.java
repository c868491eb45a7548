import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One enemy of kind 0-3. frameData holds six values per frame, read at frameIndex * 6 + field.
 * stateFrames holds {firstFrame, frameCount} pairs, read at state * 2; for example, kind 0 state 7
 * is frames 17-23.
 */
public final class Enemy3
{
	public int health;		// 100 (maximum)
	public int x, y;
	public int width, height;
	public int attackWidth, attackHeight;
	public int srcX, srcY;	// [x, y] - current source coordinates in spritesheet
	public int attackSrcX, attackSrcY;
	public int state;
	public int prevState;
	public boolean facingRight;
	public boolean stateFinished;	// for deciding if it's time to change to a new state
	public boolean inSpecialState;
	private static Image boImage, skImage, renImage;
	public Image spriteImage;
	public long frameStartTime;
	public long attackStartTime;
	public int frameTime;
	public int attackFrameTime;
	public int frameCount;	// number of frames left in the current sequence
	public int attackFrameCount;	// number of frames left in the weapon sequence

	public int kind;
	public int frameIndex = 0;
	public int attackFrameIndex = 0;
	public int moveDelta;	// horizontal movement of the enemy in this update
	public int attackOffset;	// horizontal offset of the weapon from the enemy
	public int projX, projY;	// positions of the projectile
	public int stateCounter;
	public boolean attackOutward;	// the weapon is moving outward
	public boolean projFacingRight;
	public boolean projFlip;	// alternates the projectile's drawing frame
	public boolean attacking;	// the weapon attack is running
	public boolean throwing;	// for animation of the projectile
	public boolean nearPlayer;	// the player is within 176 pixels horizontally and 50 vertically
	public boolean pendingKnockdown;
	
	public static Enemy2 player;
	public static int distToPlayer = 0;	// horizontal distance in pixels between the centres of the enemy and the player
	public static long now;
	public static int frameElapsed;
	public static int attackElapsed;
	private int stepCount;	// the length of the self-moving of the enemy (<5: enemy can continue moving)
	public boolean frameHold;

	/** {source_x, source_y, width, height, duration(ms), active}[kind]. */
	public static final short [][] frameData =
	{
		// Ninja Boss
		{92, 21, 38, 67, 400, 0, 132, 25, 36, 63, 400, 0, 			// 0
			92, 21, 38, 67, 100, 0, 0, 17, 46, 71, 100, 0, 			// 2
			92, 21, 38, 67, 100, 0, 49, 22, 43, 66, 100, 0, 			// 4
			168, 30, 28, 58, 100, 0, 197, 32, 69, 56, 100, 1, 		// 6
			266, 32, 48, 56, 100, 0, 314, 0, 37, 88, 100, 0, 			// 8
			351, 15, 61, 73, 100, 0, 412, 51, 102, 37, 100, 1, 		// 10
			522, 21, 33, 67, 100, 0, 556, 15, 82, 62, 100, 0, 			// 12
			411, 8, 112, 26, 2000, 0,  								// 14
			556, 15, 82, 62, 100, 0, 411, 8, 112, 26, 100, 0, 		// 15
			639, 24, 68, 64, 100, 0, 707, 21, 67, 67, 100, 0, 			// 17
			774, 29, 59, 59, 100, 0, 833, 35, 67, 53, 100, 0, 			// 19
			900, 36, 44, 52, 100, 0, 944, 32, 56, 56, 100, 0, 			// 21
			1000, 33, 39, 55, 100, 1, 639, 24, 68, 64, 100, 1, 		// 23
			707, 21, 67, 67, 100, 1, 774, 29, 59, 59, 100, 0, 			// 25
			833, 35, 67, 53, 100, 1, 900, 36, 44, 52, 100, 0, 			// 27
			944, 32, 56, 56, 100, 0, 639, 0, 70, 20, 100, 1, 			// 29: frames 30-35 are the weapon
			709, 0, 30, 20, 100, 1, 745, 0, 55, 20, 100, 1, 			// 31
			802, 0, 71, 20, 100, 1, 879, 0, 39, 19, 100, 1, 			// 33
			926, 0, 48, 18, 100, 1, 											// 35
			92, 21, 38, 67, 100, 0, 0, 17, 46, 71, 100, 0, 			// 36
			92, 21, 38, 67, 100, 0, 46, 22, 44, 66, 100, 0,			// 38
		},

		// Security guard
		{0, 4, 34, 51, 400, 0, 68, 5, 37, 50, 400, 0, 			// 0
			0, 4, 34, 51, 100, 0, 33, 2, 35, 53, 100, 0, 			// 2
			68, 5, 37, 50, 100, 0, 105, 0, 51, 55, 100, 0, 			// 4
			156, 4, 57, 51, 100, 1, 213, 5, 35, 50, 100, 0, 			// 6
			245, 12, 30, 37, 100, 0, 156, 4, 57, 51, 100, 1, 			// 8
			275, 4, 34, 51, 100, 0, 210, 18, 54, 37, 200, 0, 			// 10
			365, 43, 71, 12, 2000, 0,  								// 12
		},

		// Speedy ninja
		{1, 13, 50, 53, 400, 0, 51, 9, 52, 56, 400, 0, 			// 0
			103, 14, 67, 52, 100, 0, 171, 10, 62, 55, 100, 0, 			// 2
			847, 12, 37, 54, 100, 0, 258, 0, 47, 66, 100, 0, 			// 4
			312, 17, 48, 49, 100, 1, 359, 17, 48, 49, 100, 0, 			// 6
			407, 16, 58, 49, 100, 1, 570, 11, 47, 55, 100, 0, 			// 8
			407, 16, 58, 49, 100, 1, 465, 9, 32, 56, 100, 0, 			// 10
			503, 22, 62, 44, 100, 0, 503, 1, 69, 12, 2000, 0,  			// 12
			620, 23, 50, 42, 100, 0, 670, 8, 50, 58, 100, 0, 			// 14
			721, 18, 47, 48, 100, 0, 768, 18, 78, 48, 100, 0,  			// 16
		},

		// Nunchaku Ninja
		{124, 76, 35, 80, 400, 0, 159, 76, 48, 80, 400, 0, 			// 0
			2, 1, 76, 73, 100, 0, 80, 0, 67, 74, 100, 1, 				// 2
			147, 2, 64, 72, 100, 0, 211, 2, 71, 73, 100, 1, 			// 4
			360, 1, 42, 74, 200, 0, 287, 7, 69, 68, 200, 0, 			// 6
			3, 75, 118, 30, 200, 1, 0, 106, 121, 35, 200, 1, 			// 8
			0, 141, 121, 36, 200, 1, 0, 177, 122, 34, 200, 1,  		// 10
			312, 121, 44, 89, 1000, 0, 209, 78, 54, 72, 100, 0,		// 12
			360, 1, 42, 74, 30, 0, 425, 67, 74, 75, 30, 0,			// 14
			403, 1, 93, 64, 30, 0, 356, 77, 62, 65, 30, 0,			// 16
			227, 158, 85, 53, 30, 0, 423, 142, 58, 52, 100, 1,		// 18
			123, 160, 94, 51, 1000, 1, 209, 78, 54, 72, 100, 0,		// 20
			358, 146, 64, 65, 100, 0, 269, 77, 87, 42, 2000, 0,		// 22
			124, 76, 35, 80, 400, 0, 159, 76, 48, 80, 400, 0,		// 24
		},
	};
	
	/** {firstFrame, frameCount}[] */
	public static final int [] [] stateFrames =
	{
		// Ninja Boss
		{0, 2, 2, 4, 6, 3, 9, 3, 12, 1, 13, 2, 15, 2, 17, 7, 24, 6, 30, 6, 36, 4,},
		// Security guard
		{0, 2, 2, 3, 5, 2, 7, 3, 10, 1, 11, 2,},
		// Speedy ninja
		{0, 2, 2, 3, 5, 2, 7, 2, 9, 2, 11, 1, 12, 2, 14, 2, 16, 2,},
		// Nunchaku Ninja
		{0, 2, 2, 2, 4, 2, 6, 6, 12, 1, 13, 1, 14, 7, 21, 3, 24, 2,},
	};
	
	/** New enemy */
	public Enemy3(int kind, int enemyId, Enemy2 _player)
	{
		// Kind 9 is mapped to kind 0 before any table lookup, so it shares the boss's frames,
		// image and choices.
		this.kind = kind;
		
		// Kind 9 uses the data of kind 0
		if (this.kind == 9) this.kind = 0;
		
		// player is static, so every enemy uses the player passed to the most recent constructor.
		player = _player;
		
		init(this);
	}

	private static void init(Enemy3 enemy)
	{
		enemy.health = 100;
		enemy.nearPlayer = false;
		enemy.stepCount = 0;
		enemy.facingRight = true;
		enemy.attackOffset = 0;
		enemy.attackOutward = true;
		enemy.attacking = false;
		enemy.throwing = false;
		enemy.stateCounter = 0;
		
		switch (enemy.kind)
		{
		case 0:
			// Images for kinds 0-2 are static, loaded once and shared by all enemies of that kind.
			// Kind 3's is kept per enemy, so each new kind 3 enemy loads it again.
			if (boImage == null) boImage = GameUtil.loadImage("/Resource/bo");
			enemy.spriteImage = boImage;
			enemy.spriteImage.getWidth();
			break;
			
		case 1:
			if (skImage == null) skImage = GameUtil.loadImage("/Resource/sk");
			enemy.spriteImage = skImage;
			enemy.spriteImage.getWidth();
			break;
			
		case 2:
			if (renImage == null) renImage = GameUtil.loadImage("/Resource/ren");
			enemy.spriteImage = renImage;
			enemy.spriteImage.getWidth();
			break;
			
		case 3:
			if (enemy.spriteImage == null) enemy.spriteImage = GameUtil.loadImage("/Resource/bi");
			enemy.spriteImage.getWidth();
			break;
		}
		
		// state is set to 0 first so that setState records prevState as 0.
		enemy.state = 0;
		enemy.setState(enemy.state);
	}
	
	/** 
	 * Check whether there is a non-empty tile in front of the enemy.
	 */
	private static boolean canMove(Enemy3 enemy)
	{
		// Probes the tile column at x + moveDelta + 15 in the row containing y, the enemy's feet,
		// since drawing puts the sprite above y. An empty tile (0) and a column outside the map
		// both count as blocked.
		int under = 0;
		
		/* Check for ground in front of the enemy */
		int tx = (enemy.x + enemy.moveDelta + 15) / TileMap.tileWidth;
		if (tx >= 0 && tx < TileMap.mapWidth)
		{
			under = TileMap.getTileImage(tx, enemy.y / TileMap.tileHeight);
			if (under == 0) return false;
			else return true;
		}
		else return false;
	}
	
	/**
	 * Walk on, and turn back after a few steps or when the enemy cannot move forward.
	 */
	private static void reverseDirection(Enemy3 enemy)
	{
		if (enemy.kind == 3) enemy.setState(8);
		else enemy.setState(1);
		
		// This is called from update's frame step while moveDelta is still 0, so canMove probes
		// the tile under x + 15 whatever the facing. The pre-increment turns the enemy on the
		// fifth call (stepCount reaches 5), or sooner on no ground, then counting restarts from 0.
		if (++enemy.stepCount > 4 || !canMove(enemy))	// The length of self-walking
		{
			enemy.facingRight = !enemy.facingRight;
			enemy.stepCount = 0;
		}
	}
	
	/** Decide a state to act when near the player */
	private static void actNearPlayer(Enemy3 enemy)
	{
		/* Face the player once the current state has finished */
		if (enemy.stateFinished)
		{
			// The centres are compared; with equal centres the enemy faces right.
			if (enemy.x + enemy.width / 2 > player.posX + player.frameWidth / 2)
			{
				enemy.facingRight = false;
			}
			else enemy.facingRight = true;
			
			/* Decide a state to act */
			GameUtil.rollRandom();
			// No new state is chosen while the enemy is in its kind's hurt state.
			if (isHurt(enemy)) return;
			switch (enemy.kind)
			{
			case 0:	// Ninja boss
				chooseBossAction(enemy);
				break;
				
			case 1:	// Security
				chooseGuardAction(enemy);
				break;
				
			case 2:	// Ninja
				chooseNinjaAction(enemy);
				break;
				
			case 3: // Nunchaku Ninja
				chooseNunchakuAction(enemy);
				break;
			}
		}
	}
	
	/** Nunchaku Ninja - picks the next state from the distance to the player. */
	private static void chooseNunchakuAction(Enemy3 enemy)
	{
		// distToPlayer is the centre-to-centre distance, and nearPlayer already limits it to 176.
		if (distToPlayer > 100)	// Very far away
		{
			if (GameUtil.chance(40)) enemy.setState(3);
			else if (GameUtil.chance(85)) enemy.setState(8);
			else enemy.setState(0);
		}
		else if (distToPlayer > 70)	// Far away
		{
			if (GameUtil.chance(20)) enemy.setState(6);
			else if (GameUtil.chance(70)) enemy.setState(8);
			else if (GameUtil.chance(90)) enemy.setState(3);
			else enemy.setState(0);
		}
		else
		{
			if (enemy.prevState == 4 || enemy.prevState == 5)
			{
				if (GameUtil.chance(50)) enemy.setState(6);
				else if (GameUtil.chance(70)) enemy.setState(8);
				else if (GameUtil.chance(85)) enemy.setState(1);
				else enemy.setState(2);
			}
			else
			{
				if (GameUtil.chance(20)) enemy.setState(0);
				else if (GameUtil.chance(40)) enemy.setState(8);
				else if (GameUtil.chance(70)) enemy.setState(1);
				else if (GameUtil.chance(90)) enemy.setState(2);
				else enemy.setState(6);
			}
		}
	}
	
	/** Ninja Boss - picks the next state from the distance to the player. */
	private static void chooseBossAction(Enemy3 enemy)
	{
		if (distToPlayer < 20)	// Very close
		{
			if (enemy.prevState == 4)
			{
				if (GameUtil.chance(15)) enemy.setState(0);
				else if (GameUtil.chance(30)) enemy.setState(1);
				else if (GameUtil.chance(50)) enemy.setState(8);
				else enemy.setState(2);
			}
			else
			{
				if (GameUtil.chance(20)) enemy.setState(0);
				else if (GameUtil.chance(50)) enemy.setState(1);
				else if (GameUtil.chance(95)) enemy.setState(2);
				else enemy.setState(8);
			}
		}
		else if (distToPlayer < 70)	// Considerable far
		{
			if (GameUtil.chance(20)) enemy.setState(0);
			else if (GameUtil.chance(30)) enemy.setState(1);
			else if (GameUtil.chance(40)) enemy.setState(2);
			else if (GameUtil.chance(70)) enemy.setState(3);
			else if (GameUtil.chance(80)) enemy.setState(8);
			else if (GameUtil.chance(95)) enemy.setState(0);
			else enemy.setState(7);	// Weapon attack
		}
		else 	// far
		{
			if (GameUtil.chance(20)) enemy.setState(0);
			else if (GameUtil.chance(40)) enemy.setState(1);
			else if (GameUtil.chance(50)) enemy.setState(8);
			else enemy.setState(7);	// Weapon attack
		}
	}
	
	/** Security - picks the next state from the distance to the player. */
	private static void chooseGuardAction(Enemy3 enemy)
	{
		if (distToPlayer < 20)	// Very close
		{
			if (GameUtil.chance(50)) enemy.setState(1);
			else if (GameUtil.chance(80)) enemy.setState(2);
			else enemy.setState(3);
		}
		else if (distToPlayer > 30)	// Farther away
		{
			if (GameUtil.chance(50)) enemy.setState(0);
			else enemy.setState(1);
		}
		else	// between 20 and 30
		{
			// This branch covers distances 20 to 30 inclusive.
			if (enemy.prevState == 4)
			{
				if (GameUtil.chance(15)) enemy.setState(0);
				else if (GameUtil.chance(30)) enemy.setState(1);
				else if (GameUtil.chance(65)) enemy.setState(2);
				else enemy.setState(3);
			}
			else if (GameUtil.chance(50)) enemy.setState(0);
			else if (GameUtil.chance(75)) enemy.setState(2);
			else enemy.setState(3);
		}
	}
	
	/** Ninja - picks the next state from the distance to the player. */
	private static void chooseNinjaAction(Enemy3 enemy)
	{
		if (distToPlayer > 80)	// Very far away
		{
			if (GameUtil.chance(15)) enemy.setState(8);	// Throw a projectile
			else if (GameUtil.chance(35)) enemy.setState(1);
			else enemy.setState(0);
		}
		else if (distToPlayer > 40)	// Far away
		{
			if (GameUtil.chance(40)) enemy.setState(0);
			else if (GameUtil.chance(70)) enemy.setState(1);
			else if (GameUtil.chance(80)) enemy.setState(2);
			else if (GameUtil.chance(90)) enemy.setState(3);
			else enemy.setState(4);
		}
		else
		{
			if (enemy.prevState == 5)
			{
				if (GameUtil.chance(10)) enemy.setState(2);
				else if (GameUtil.chance(20)) enemy.setState(4);
				else if (GameUtil.chance(50)) enemy.setState(2);
				else if (GameUtil.chance(75)) enemy.setState(3);
				else enemy.setState(4);
			}
			else
			{
				if (GameUtil.chance(25)) enemy.setState(3);
				else if (GameUtil.chance(50)) enemy.setState(4);
				else if (GameUtil.chance(70)) enemy.setState(2);
				else if (GameUtil.chance(90)) enemy.setState(0);
				else enemy.setState(1);
			}
		}
	}

	/** 
	 * Check for state finishing based on the state sequence
	 * @see setState(int)
	 */
	private static void checkStateFinished(Enemy3 enemy)
	{
		// Once finished, later calls return here. update keeps reaching the decision branch on
		// every update, because frameStartTime is not reset, until a decision calls setState.
		if (enemy.stateFinished) return;	// The changes only once

		if (enemy.inSpecialState)	// States that repeat a few times before finishing
		{
			switch (enemy.kind)
			{
			case 0:
				// Ninja boss
				if (enemy.state == 8)
				{
					// setState with the same state restarts the sequence. stateCounter goes 1, 2,
					// 3, so state 8 plays three times in all before state 0.
					if (++enemy.stateCounter < 3) enemy.setState(enemy.state);
					else	// Finished
					{
						enemy.setState(0);
						enemy.stateCounter = 0;
					}
				}
				else enemy.stateFinished = true;
				break;
				
			case 1:	// Security
				enemy.stateFinished = true;
				break;
				
			case 2:
				// Speedy ninja
				if (enemy.state == 1)
				{
					// As for the boss, state 1 plays three times in all before state 0.
					if (++enemy.stateCounter < 3) enemy.setState(enemy.state);
					else	// Finished
					{
						enemy.setState(0);
						enemy.stateCounter = 0;
					}
				}
				else enemy.stateFinished = true;

				break;
				
			case 3:
				// Nunchaku Ninja
				if (enemy.state == 3)
				{
					// The limit here is 2, so state 3 plays twice in all before state 0.
					if (++enemy.stateCounter < 2) enemy.setState(enemy.state);
					else	// Finished
					{
						enemy.setState(0);
						enemy.stateCounter = 0;
					}
				}
				else enemy.stateFinished = true;
				break;
			}
			return;
		}
		
		// Check for other states
		switch (enemy.kind)
		{
		case 0:
			// For state 7, finishing the body frames does not end the state. attacking starts the
			// weapon, and updateAttack calls setState(0) when it returns.
			if (enemy.state == 7)	// Start the weapon attack
			{
				enemy.attacking = true;
			}
			
			else if (enemy.health > 0) enemy.setState(0);
			else enemy.stateFinished = true;
			break;
			
		case 1:
		case 2:
		case 3:
			// Every non-special state is followed by state 0, which is special for all kinds, so a
			// full idle sequence plays before the next decision. With health at 0 or below, no
			// state is set and update skips decisions, so the enemy keeps its last state.
			if (enemy.health > 0)
			{
				enemy.setState(0);
			}
			else enemy.stateFinished = true;
			break;
		}
	}

	/** Change status */
	public final void setState(int state)
	{
		frameIndex = 0;
		// Replaying the same state, as checkStateFinished does, makes prevState equal to state,
		// and the choose methods read that.
		prevState = this.state;
		this.state = state;
		
		// A state past the kind's table (more than stateFrames[kind].length / 2 pairs) returns
		// here with frameIndex already 0 and state and prevState already replaced; frameCount,
		// size and timing stay those of the previous state. For example, kind 1 has 6 pairs, so
		// only states 0-5 load frames.
		if (this.state + 1 > Enemy3.stateFrames[kind].length / 2) return;	// unknown state
		
		// Specify special states
		if (kind == 0)	// Ninja boss
		{
			if (this.state == 8 || this.state == 0
				|| this.state == 1)
			{
				inSpecialState = true;
				stateFinished = false;
			}
			else
			{
				inSpecialState = false;
				stateFinished = false;
				
				if (this.state == 7)	// Weapon attack
				{
					// Initialize attack properties
					attackFrameIndex = 30;
					// Frames 30-35 are the weapon, so the weapon cycle starts at 30 with six
					// frames left. Its timer runs apart from the body animation.
					attackSrcX = frameData[kind][attackFrameIndex * 6];
					attackSrcY = frameData[kind][attackFrameIndex * 6 + 1];
					attackWidth = frameData[kind][attackFrameIndex * 6 + 2];
					attackHeight = frameData[kind][attackFrameIndex * 6 + 3];
					attackFrameTime = frameData[kind][attackFrameIndex * 6 + 4];
					attackStartTime = Ninja.mc.frameStart;
					attackFrameCount = 6;
				}
			}	
		}
		else if (kind == 1)	// Security
		{
			if (this.state == 0 || this.state == 1)
			{
				inSpecialState = true;
				stateFinished = false;
			}
			else
			{
				inSpecialState = false;
				stateFinished = false;
			}
		}
		else if (kind == 2)	// Ninja
		{
			if (this.state == 0 || this.state == 1) 
			{
				inSpecialState = true;
				stateFinished = false;
			}
			else
			{
				inSpecialState = false;
				stateFinished = false;
				
				if (this.state == 8)	// Throw a projectile
				{
					throwing = true;
					if (facingRight)
						projX = x + 10;
					else
						projX = x - 10;
					projFacingRight = facingRight;
					// This runs before the frame fields are loaded below, so height is still the
					// previous state's frame height. The projectile starts 10 px ahead of x and
					// height / 2 + 10 above y.
					projY = y - height / 2 - 10;
				}
			}	
		}
		else if (kind == 3)	// Nunchaku Ninja
		{
			if (this.state == 0 || this.state == 3)
			{
				inSpecialState = true;
				stateFinished = false;
			}
			else
			{
				inSpecialState = false;
				stateFinished = false;
			}
		}
		
		// First frame of the new state
		frameIndex = Enemy3.stateFrames[kind][this.state * 2];
		frameCount = Enemy3.stateFrames[kind][this.state * 2 + 1];
		srcX = Enemy3.frameData[kind][frameIndex * 6];
		srcY = Enemy3.frameData[kind][frameIndex * 6 + 1];
		width = Enemy3.frameData[kind][frameIndex * 6 + 2];
		height = Enemy3.frameData[kind][frameIndex * 6 + 3];
		frameTime = Enemy3.frameData[kind][frameIndex * 6 + 4];
		frameStartTime = Ninja.mc.frameStart;
	}
	
	/** Perform animation / movement of the enemy for updating. */
	public static void update(Enemy3 enemy)
	{
		// now, frameElapsed, attackElapsed and distToPlayer are static and hold values for the
		// enemy being updated. The decision and attack helpers read them within this call.
		now = Ninja.mc.frameStart;
		frameElapsed = (int)(now - enemy.frameStartTime);
		attackElapsed = (int)(now - enemy.attackStartTime);
		
		// This is reset before the frame step, so setState and reverseDirection see 0, and the
		// switch below sets the value for whatever state is current after any change.
		enemy.moveDelta = 0;	// no movement unless the state sets one
		
		// Horizontal distance between the centres of the enemy and the player
		distToPlayer = Math.abs(enemy.x + enemy.width / 2 - player.posX - player.frameWidth / 2);
		
		// Check for proximity
		if (distToPlayer <= 176 && Math.abs(enemy.y - player.posY) <= 50)
			enemy.nearPlayer = true;
		else
			enemy.nearPlayer = false;
		
		// Move the state to the next frame
		if (frameElapsed > enemy.frameTime)	// Time to change the frame
		{
			// The decrement comes first. A frameCount of 2 shows the first frame and one more, and
			// the next tick ends the sequence. Each frame lasts slightly longer than frameTime ms,
			// since the test is strictly greater.
			if (--enemy.frameCount > 0)	// Animation state keeps going
			{
				enemy.frameIndex++;
				
				/* An active frame clears the hold */
				if (frameData[enemy.kind][enemy.frameIndex * 6 + 5] > 0) enemy.frameHold = false;
				enemy.srcX = frameData[enemy.kind][enemy.frameIndex * 6];
				enemy.srcY = frameData[enemy.kind][enemy.frameIndex * 6 + 1];
				enemy.width = frameData[enemy.kind][enemy.frameIndex * 6 + 2];
				enemy.height = frameData[enemy.kind][enemy.frameIndex * 6 + 3];
				enemy.frameTime = frameData[enemy.kind][enemy.frameIndex * 6 + 4];
				enemy.frameStartTime = now;
			}
			else	// Animation ends; Decide next action
			{
				Enemy3.checkStateFinished(enemy);
				if (enemy.health > 0)	// Enemy is alive
				{
					if (!enemy.nearPlayer)	// Try going back and forth
						reverseDirection(enemy);
					else	// Take an action to this player
						actNearPlayer(enemy);
				}
			}
		}
		
		// Movement of the current state
		switch (enemy.kind)
		{
		case 0:
			if (enemy.state == 1)	// Moving forward
			{
				if (enemy.facingRight)
					enemy.moveDelta = 1;
				else
					enemy.moveDelta = -1;
			}
			else if (enemy.state == 4)	// Moving in the player's direction
			{
				// Follows the player's facing, not the enemy's.
				if (player.facingRight)
					enemy.moveDelta = 1;
				else
					enemy.moveDelta = -1;
			}
			break;
		
		case 1:
			if (enemy.state == 1)	// Moving forward
			{
				if (enemy.facingRight)
					enemy.moveDelta = 1;
				else
					enemy.moveDelta = -1;
			}
			else if (enemy.state == 4)	// Moving in the player's direction
			{
				if (player.facingRight)
					enemy.moveDelta = 1;
				else
					enemy.moveDelta = -1;
			}
			break;
			
		case 2:
			if (enemy.state == 1)	// Moving forward
			{
				if (enemy.facingRight)
					enemy.moveDelta = 1;
				else
					enemy.moveDelta = -1;
			}
			else if (enemy.state == 5)	// Moving in the player's direction
			{
				if (player.facingRight)
					enemy.moveDelta = 1;
				else
					enemy.moveDelta = -1;
			}
			break;
			
		case 3:
			// States 3 and 6 move by 2, which becomes 4 px per update.
			if (enemy.state == 3 || enemy.state == 6)
			{
				if (enemy.facingRight)	// Moving quickly
					enemy.moveDelta = 2;
				else
					enemy.moveDelta = -2;
			}
			else if (enemy.state == 5 || enemy.state == 8)
			{
				if (enemy.state == 5)
				{
					if (player.facingRight)
						enemy.moveDelta = 2;
					else
						enemy.moveDelta = -2;
				}
				
				if (enemy.facingRight)
					enemy.moveDelta = 1;
				else
					enemy.moveDelta = -1;
			}
			break;
		}
		
		// Update attack weapon
		if (enemy.attacking) updateAttack(enemy);

		// update projectile
		if (enemy.throwing) updateProjectile(enemy);
		
		// Movement is applied as twice moveDelta: 1 gives 2 px per update, and kind 3's 2 gives 4
		// px. hitsSolid tests a 20x40 box at the new x, while canMove probes only one moveDelta
		// ahead.
		if (!Ninja.mc.hitsSolid(enemy.x + enemy.moveDelta + enemy.moveDelta, enemy.y, 20, 40))
		{
			if (Enemy3.canMove(enemy))	// Ground ahead
				enemy.x += enemy.moveDelta + enemy.moveDelta;	// (2*) Speed concept
		}
	}
	
	/** Update states of Ninja Boss's weapon. */
	private static void updateAttack(Enemy3 enemy)
	{
		if (enemy.kind != 0) return;
		
		if (attackElapsed > enemy.attackFrameTime)	// Time to change the frame
		{
			if (--enemy.attackFrameCount > 0)	// Animation state keeps going
			{
				enemy.attackFrameIndex++;
				enemy.attackSrcX = frameData[enemy.kind][enemy.attackFrameIndex * 6];
				enemy.attackSrcY = frameData[enemy.kind][enemy.attackFrameIndex * 6 + 1];
				enemy.attackWidth = frameData[enemy.kind][enemy.attackFrameIndex * 6 + 2];
				enemy.attackHeight = frameData[enemy.kind][enemy.attackFrameIndex * 6 + 3];
				enemy.attackFrameTime = frameData[enemy.kind][enemy.attackFrameIndex * 6 + 4];
				enemy.attackStartTime = now;
			}
			else
			{
				// The weapon frames restart from 30 while the weapon is still travelling.
				enemy.attackFrameIndex = 30;
				enemy.attackFrameCount = 6;
				enemy.attackSrcX = frameData[enemy.kind][enemy.attackFrameIndex * 6];
				enemy.attackSrcY = frameData[enemy.kind][enemy.attackFrameIndex * 6 + 1];
				enemy.attackWidth = frameData[enemy.kind][enemy.attackFrameIndex * 6 + 2];
				enemy.attackHeight = frameData[enemy.kind][enemy.attackFrameIndex * 6 + 3];
				enemy.attackFrameTime = frameData[enemy.kind][enemy.attackFrameIndex * 6 + 4];
				enemy.attackStartTime = now;
			}
		}
		
		if (enemy.facingRight)
		{
			if (enemy.attackOutward)	// The weapon moves outward
			{
				enemy.attackOffset += 10;
				// The offset rises 10 per update and turns only after passing 120, so it peaks at
				// 130. On the way back it stops at -10 and is reset to 0: 13 updates out and 14
				// back. Facing left mirrors this with negative offsets.
				if (enemy.attackOffset > 120)	// At the maximum, turn back
					enemy.attackOutward = !enemy.attackOutward;
			}
			else	// The weapon moves back
			{
				enemy.attackOffset -= 10;
				// Recover
				if (enemy.attackOffset < 0)	// The attack is finished
				{
					enemy.attacking = false;
					enemy.stateFinished = true;
					enemy.setState(0);
					enemy.attackOutward = true;
					enemy.attackOffset = 0;
				}
			}
		}
		else
		{
			if (enemy.attackOutward)	// The weapon moves outward
			{
				enemy.attackOffset -= 10;
				if (enemy.attackOffset < -120)	// At the maximum, turn back
					enemy.attackOutward = !enemy.attackOutward;
			}
			else	// The weapon moves back
			{
				enemy.attackOffset += 10;
				// Recover
				if (enemy.attackOffset > 0)	// The attack is finished
				{
					enemy.attacking = false;
					enemy.stateFinished = true;
					enemy.setState(0);
					enemy.attackOutward = true;
					enemy.attackOffset = 0;
				}
			}
		}
	}
	
	/** Move the projectile forward (Ninja's projectile). */
	private static void updateProjectile(Enemy3 enemy)
	{
		final int speed = 6;	// projectile speed per update
		
		if (!enemy.projFacingRight)	// Moving left
		{
			enemy.projX -= speed;
			// 176 is the same width draw uses for its full clip. Leaving either side ends the
			// throw and parks projX at 0. The projectile moves 6 px per update.
			if (enemy.projX - Ninja.mc.cameraX < 0)	// Projectile is out of screen on left
			{
				enemy.projX = 0;
				enemy.throwing = false;
			}
		}
		else	// Moving right
		{
			enemy.projX += speed;
			if (enemy.projX - Ninja.mc.cameraX > 176)	// Projectile is out of screen
			{
				enemy.projX = 0;
				enemy.throwing = false;
			}
		}
	}
	
	/** Draw the enemy's health bar. */
	private static void drawHealthBar(Graphics g, int cx, int cy, Enemy3 enemy)
	{
		g.setColor(0, 255, 0);
		int healthBarX = enemy.x - cx + 5;
		int healthBarY = enemy.y - enemy.height - 5 - cy;
		// The frame of the health bar
		g.drawRoundRect(healthBarX - 1, healthBarY - 1, 30 + 2, 3 + 1, 3, 3);
		// The health points
		g.setColor(255, 0, 0);
		int maxWidth = 30;
		// Health 100 fills 30 px and 50 gives 15. Integer division gives 0 px for health 1-3.
		int posCurrentHealth = maxWidth * enemy.health / 100;	// 0 - 100 is the full range
		g.fillRoundRect(healthBarX, healthBarY, posCurrentHealth, 3, 3, 3);
	}

	/** Draw an enemy to screen, take into account of the attacked-weapon and projectile. */
	public static void draw(Graphics g, int cx, int cy, Enemy3 enemy)
	{
		// Draw the body of the enemy
		g.setClip(enemy.x - cx, enemy.y - enemy.height - cy, enemy.width, enemy.height);
		// Facing right draws the whole sheet shifted by -srcX and -srcY, so the clip above shows
		// only the frame. Facing left cuts the region and mirrors it with drawRegion.
		if (enemy.facingRight)
			g.drawImage(enemy.spriteImage, enemy.x - enemy.srcX - cx, enemy.y - enemy.srcY - enemy.height - cy, Graphics.LEFT | Graphics.TOP);
		else
			g.drawRegion(enemy.spriteImage, enemy.srcX, enemy.srcY, enemy.width, enemy.height,
						 Sprite.TRANS_MIRROR, enemy.x - cx, enemy.y - enemy.height - cy, Graphics.LEFT | Graphics.TOP);

		// Draw the weapon
		g.setClip(0, 0, 176, 208);
		// The clip is reset before the weapon is drawn so the weapon is not cut to the body frame.
		if (enemy.attacking)
		{
			g.setClip(enemy.x + enemy.attackOffset - cx, enemy.y - enemy.attackHeight - 20 - cy,
					  enemy.attackWidth, enemy.attackHeight);
			if (enemy.facingRight)
				g.drawImage(enemy.spriteImage, -enemy.attackSrcX + enemy.x + enemy.attackOffset - cx,
							enemy.y - enemy.attackSrcY - enemy.attackHeight - 20 - cy, Graphics.LEFT | Graphics.TOP);
			else
				g.drawImage(enemy.spriteImage, -enemy.attackSrcX + enemy.x + enemy.attackOffset - cx,
							enemy.y - enemy.attackSrcY - enemy.attackHeight - 20 - cy, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, 176, 208);
		}

		// Draw the projectile weapon
		if (enemy.throwing)
		{
			// projFlip toggles on every draw, so the two frames alternate per draw call, not per
			// update.
			if (enemy.projFlip)	// Alternate the two projectile frames
			{
				GameUtil.drawProjectile(g, 0, enemy.projX, enemy.projY);
				enemy.projFlip = !enemy.projFlip;
			}
			else
			{
				GameUtil.drawProjectile(g, 1, enemy.projX, enemy.projY);
				enemy.projFlip = !enemy.projFlip;
			}
		}

		// Draw the health bar while hurt
		if (Enemy3.isHurt(enemy))
		{
			drawHealthBar(g, cx, cy, enemy);
		}
	}
	
	/** Return true if the current frame of the enemy can hit. */
	public static boolean hasActiveHitbox(Enemy3 enemy)
	{
		// A flying projectile makes the hitbox active whatever the body frame. Otherwise a
		// finished state or frameHold turns it off before the frame's active flag is read.
		if (enemy.throwing) return true;
		else if (enemy.stateFinished) return false;
		else if (enemy.frameHold) return false;
		else
		{
			if (frameData[enemy.kind][enemy.frameIndex * 6 + 5] > 0)
				return true;
			else return false;
		}
	}
	
	/** Return the current attack box as {x, y, width, height} in world coordinates. */
	public static int [] getHitbox(Enemy3 enemy)
	{
		int [] collisionBox = new int [4] ;	// [dx][dy][dw][dh]
		// With no matching frame the box has zero size at x - 19999. Mirroring moves it to about x
		// + width + 19999 instead, so in either facing it lies far from the enemy.
		collisionBox[0] = -19999;
		collisionBox[1] = 0;
		collisionBox[2] = 0;
		collisionBox[3] = 0;
		
		switch (enemy.kind)
		{
		case 0:	// Ninja boss
			if (enemy.frameIndex == 7)
			{
				collisionBox[0] = 47;
				collisionBox[1] = 20;
				collisionBox[2] = 20;
				collisionBox[3] = 20;
			}
			else if (enemy.frameIndex == 11)
			{
				collisionBox[0] = 84;
				collisionBox[1] = 15;
				collisionBox[2] = 20;
				collisionBox[3] = 20;
			}
			
			// Ninja boss's weapon
			else if (enemy.frameIndex == 23)
			{
				if (enemy.attackFrameIndex == 30)
				{
					collisionBox[0] = 45;
					collisionBox[1] = 0;
				}
				else if (enemy.attackFrameIndex == 31 || enemy.attackFrameIndex == 32 ||
						 enemy.attackFrameIndex == 33 || enemy.attackFrameIndex == 34 )
				{
					collisionBox[0] = 0;
					collisionBox[1] = 0;
				}
				else if (enemy.attackFrameIndex == 35)
				{
					collisionBox[0] = 16;
					collisionBox[1] = 0;
				}
				
				collisionBox[2] = 30;
				collisionBox[3] = 20;
			}
			else if (enemy.frameIndex == 24)
			{
				collisionBox[0] = 42;
				collisionBox[1] = 0;
				collisionBox[2] = 20;
				collisionBox[3] = 20;
			}
			else if (enemy.frameIndex == 25)
			{
				collisionBox[0] = 44;
				collisionBox[1] = 0;
				collisionBox[2] = 20;
				collisionBox[3] = 20;
			}
			else if (enemy.frameIndex == 27)
			{
				collisionBox[0] = 0;
				collisionBox[1] = 14;
				collisionBox[2] = 20;
				collisionBox[3] = 20;
			}
			
			// Convert to world coordinates; the weapon box is not mirrored
			if (enemy.frameIndex ==23)
			{
				// Frame 23 is the last body frame of state 7 (frames 17-23). Its box follows the
				// weapon through attackOffset, sits 15 px lower and is not mirrored for left
				// facing.
				collisionBox[0] += enemy.x + enemy.attackOffset;
				collisionBox[1] += enemy.y - enemy.height + 15;
			}
			else
			{
				collisionBox[0] += enemy.x;
				collisionBox[1] += enemy.y - enemy.height;
				// Mirrors within the frame as x + width - dx - w. With x 100, width 57, dx 35 and
				// w 23, the box starts at 135 facing right and at 99 facing left.
				if (!enemy.facingRight)
					collisionBox[0] = enemy.x + enemy.width - collisionBox[0] + enemy.x - collisionBox[2];	
			}
			
			break;
			
		case 1:	// Security
			if (enemy.frameIndex == 6 || enemy.frameIndex == 9)
			{
				collisionBox[0] = 35;
				collisionBox[1] = 23;
				collisionBox[2] = 23;
				collisionBox[3] = 5;
			}
			
			// Convert to world coordinates
			collisionBox[0] += enemy.x;
			collisionBox[1] += enemy.y - enemy.height;
			if (!enemy.facingRight)
				collisionBox[0] = enemy.x + enemy.width - collisionBox[0] + enemy.x - collisionBox[2];
			
			break;
			
		case 2:	// Ninja
			if (enemy.frameIndex == 6)
			{
				collisionBox[0] = 44;
				collisionBox[1] = 40;
				collisionBox[2] = 5;
				collisionBox[3] = 9;
			}
			else if (enemy.frameIndex == 8 || enemy.frameIndex == 10)
			{
				collisionBox[0] = 30;
				collisionBox[1] = 24;
				collisionBox[2] = 29;
				collisionBox[3] = 3;
			}
			
			// Convert to world coordinates
			collisionBox[0] += enemy.x;
			collisionBox[1] += enemy.y - enemy.height;
			if (!enemy.facingRight)
				collisionBox[0] = enemy.x + enemy.width - collisionBox[0] + enemy.x - collisionBox[2];
			
			break;
			
		case 3:	// Nunchaku Ninja
			if (enemy.frameIndex == 3)
			{
				collisionBox[0] = 46;
				collisionBox[1] = 30;
				collisionBox[2] = 17;
				collisionBox[3] = 20;
			}
			else if (enemy.frameIndex == 5)
			{
				collisionBox[0] = 44;
				collisionBox[1] = 28;
				collisionBox[2] = 27;
				collisionBox[3] = 17;
			}
			else if (enemy.frameIndex == 8 || enemy.frameIndex == 9 || enemy.frameIndex == 10 || enemy.frameIndex == 11)
			{
				collisionBox[0] = 104;
				collisionBox[1] = 6;
				collisionBox[2] = 14;
				collisionBox[3] = 7;
			}
			else if (enemy.frameIndex == 19)
			{
				collisionBox[0] = 42;
				collisionBox[1] = 4;
				collisionBox[2] = 16;
				collisionBox[3] = 12;
			}
			else if (enemy.frameIndex == 20)
			{
				collisionBox[0] = 72;
				collisionBox[1] = 9;
				collisionBox[2] = 21;
				collisionBox[3] = 17;
			}
			
			// Convert to world coordinates
			collisionBox[0] += enemy.x;
			collisionBox[1] += enemy.y - enemy.height;
			if (!enemy.facingRight)
				collisionBox[0] = enemy.x + enemy.width - collisionBox[0] + enemy.x - collisionBox[2];
			
			break;
		}
		
		return collisionBox;
	}
	
	/** Return true if the enemy and the player face opposite directions. */
	public static boolean isFacingAwayFromPlayer(Enemy3 enemy)
	{
		if (enemy.facingRight != player.facingRight)
			return true;
		else return false;
	}
	
	/** Return true when the current state of the enemy is its hurt state. */
	public static boolean isHurt(Enemy3 enemy)
	{
		// The hurt state is 4 for kinds 0 and 1 and 5 for kinds 2 and 3. actNearPlayer chooses
		// nothing during it, and draw shows the health bar only then.
		boolean hurt = false;
		switch (enemy.kind)
		{
		case 0:	// Ninja boss: 4
		case 1:	// Security: 4
			if (enemy.state == 4) hurt = true;
			break;
			
		case 2:	// Ninja: 5
		case 3:	// Nunchaku Ninja: 5
			if (enemy.state == 5) hurt = true;
			break;
		}
		
		return hurt;
	}
	
	/** Return true when the current state of the enemy is one of its knocked-down states. */
	public static boolean isKnockedDown(Enemy3 enemy)
	{
		boolean knockedDown = false;
		switch (enemy.kind)
		{
		case 0:	// Ninja boss: 5, 6
			if (enemy.state == 6 || enemy.state == 5)
				knockedDown = true;
			break;
			
		case 1:	// Security: 5
			if (enemy.state == 5) knockedDown = true;
			break;
			
		case 2:	// Ninja: 6
			if (enemy.state == 6) knockedDown = true;
			break;
			
		case 3:	// Nunchaku Ninja: 7
			if (enemy.state == 7) knockedDown = true;
			break;
		}
		
		return knockedDown;
	}
	
	/** 
	 * Return the knocked-down state of the enemy's kind.
	 */
	public static int getKnockdownState(Enemy3 enemy)
	{
		int aniId = 0;
		switch (enemy.kind)
		{
		case 0:	// Ninja boss: 5
		case 1:	// Security: 5
			aniId = 5;
			break;
			
		case 2:	// Ninja: 6
			aniId = 6;
			break;
			
		case 3:	// Nunchaku Ninja: 7
			aniId = 7;
			break;
		}
		
		return aniId;
	}
}
