/*
 * Runs one map actor as a small per-type state machine: the constructor sets size and starting
 * state from the type code, update advances motion, timers and triggers each frame, and render
 * draws a clipped region of one shared sprite sheet. Timers compare GameCanvas.frameStart with
 * stateTime, which setState records, so state changes go through setState. Actors sharing an
 * objectId are linked, a type 1 or type 5 actor starting the matching type 2 or type 3 ones. State
 * 9 marks a finished actor and makes update return at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy {
	public int type;
	public int objectId;
	public int x;
	public int y;
	public int width;
	public int height;
	public int frame;
	public int state;
	/**
	 * Time of the last setState, read as frameStart minus this against thresholds such as 1200 or
	 * 1500 ms.
	 */
	public long stateTime;
	public int animTick;
	/**
	 * Type 4 stops falling once its bottom passes baseY + limitY and stops rising at baseY +
	 * extent.
	 */
	public int limitY;
	public int extent;
	public boolean facingLeft;
	/**
	 * Type 4 puts baseY 20 pixels below its spawn and clips its drawing from there down; type 6
	 * uses it as the bottom edge it rises from.
	 */
	public int baseY;
	public long hitTime;
	public static Image sprite;
	
	
	public Enemy(int actorType, int linkId, int px, int py){
		hitTime = 0L;
		stateTime = Ninja.mc.frameStart;
		type = actorType;
		// type 11 is type 1 facing right
		if(type == 1)
			facingLeft = true;
		else
		if(type == 11)
		{
			type = 1;
			facingLeft = false;
		}
		objectId = linkId;
		x = px;
		y = py;
		state = 0;
		switch(type)
		{
		default:
			break;

		case 1:
			width = 35;
			height = 47;
			break;

		case 2:
			width = 21;
			height = 72;
			break;

		case 3:
			width = 21;
			height = 72;
			limitY = 72;
			extent = 5;
			break;

		case 4:
			width = 18;
			height = 68;
			baseY = y + 20;
			limitY = 55;
			extent = 5;
			break;

		case 5:
			width = 24;
			height = 7;
			break;

		case 6:
			width = 5;
			height = 47;
			limitY = 47;
			extent = 2;
			// Starts in state 2 with y at baseY, so the clip height baseY - y is 0 and nothing
			// shows; spawned at y 100, it gets baseY 147 and later rises back to y 100.
			baseY = y + 47;
			state = 2;
			y = baseY;
			break;

		case 7:
			width = 10;
			height = 20;
			break;

		case 8:
			width = 23;
			height = 49;
			break;
		}
	}

	public final void setState(int newState){
		state = newState;
		stateTime = Ninja.mc.frameStart;
	}

	public final void update() {
		GameCanvas canvas = Ninja.mc;
		// Cycles 0 to 19, so the two-frame walk in state 1 switches image every 10 ticks.
		animTick = canvas.tick % 20;
		if(state == 9)
			return;
		switch(type)
		{
		default:
			break;
		
		case 1:
			// carries the player along while moving
			if(state == 1) {
				if(facingLeft)
					x -= 3;
				else
					x += 3;
				// The player is pinned to the actor: posY is y + 50 here and y + 48 in state 2.
				canvas.player.posX = x;
				canvas.player.posY = y + 50;
				// Probes the tile under the actor's bottom middle; on solid ground y snaps to the
				// row, so y + 50 = 130 gives row 5 and y = 120 + 2 - 46 = 76, otherwise it falls 5
				// pixels a frame.
				if(TileMap.isSolid((x + 18) / TileMap.tileWidth, (y + 50) / TileMap.tileHeight))
				{
					y = ((y + 50) / 24) * 24 + 2 - 46;
				} else
				{
					y += 5;
				}
				if(animTick < 10)
				{
					frame = 0;
					width = 35;
					height = 46;
				} else
				{
					frame = 1;
					width = 36;
					height = 46;
				}
				// Tile kind 30 ends the run: the actor reverses, slows to 1 pixel per frame in
				// state 2, and every waiting type 2 actor with the same objectId starts, since
				// this loop has no break.
				if(TileMap.getTileKind((x + 18) / 24, (y + 50) / 24) == 30)
				{
					setState(2);
					facingLeft = !facingLeft;
					Enemy[] actors = canvas.enemies;
					for(int i = 0; i < actors.length; i++)
					{
						if(actors[i] == null)
							continue;
						if(actors[i].objectId != objectId || actors[i].type != 2 || actors[i].state != 0)
							continue;
						actors[i].setState(1);
					}
				}
				break;
			}
			if(state != 2)
				break;
			if(facingLeft)
				x--;
			else
				x++;
			Ninja.mc.player.posX = x;
			Ninja.mc.player.posY = y + 48;
			if(TileMap.isSolid((x + 18) / TileMap.tileWidth, (y + 50) / TileMap.tileHeight))
			{
				y = ((y + 50) / 24) * 24 + 2 - 46;
			} else
			{
				y += 5;
			}
			if(animTick < 5)
				frame = 0;
			else
			if(animTick < 10)
				frame = 1;
			else
				frame = 3;
			if(Ninja.mc.frameStart - stateTime > 1500L)
			{
				setState(9);
				Ninja.mc.player.setState(4);
				Ninja.mc.player.started = true;
				break;
			}
			break;

		case 2:
			break;

		case 3:
			// shrinks until it disappears
			switch(state)
			{
			default:
				break;

			case 1:
				height--;
				if(height == 0)
					setState(9);
				break;
			}
			break;

		case 4:
			switch(state)
			{
			default:
				break;

			case 0:
				if(Ninja.mc.frameStart - stateTime > 1200L)
					setState(1);
				break;

			case 1:
				y--;
				// Equality works because y moves by exactly 1 and starts below the stop; with
				// height 68 and extent 5 it stops at y = baseY - 63, showing 5 pixels.
				if(y + height == baseY + extent)
					setState(2);
				break;

			case 2:
				// This staggers linked actors. For objectId 23 it fires when tick % 100 ==
				// 30, so at most once per 100 frames.
				if(Ninja.mc.frameStart - stateTime > 500L && canvas.tick % 100 == objectId % 10  * 10)
					setState(3);
				break;

			case 3:
				y += 3;
				// Clamped so exactly limitY, 55 pixels, shows, at y = baseY - 13.
				if(y + height > baseY + limitY)
				{
					y = (baseY + limitY) - height;
					setState(0);
				}
				break;
			}
			break;

		case 5:
			// stepping on it triggers the linked type 3 actor
			switch(state)
			{
			default:
				break;

			case 0:
				// Tests a 20 by 5 strip at the player's feet, so only standing on the switch
				// presses it.
				if(!GameUtil.overlaps(Ninja.mc.player.posX, Ninja.mc.player.posY - 5, 20, 5, x, y, width, height))
					break;
				setState(1);
				// Moving down 2 while shrinking by 2 keeps the bottom edge in place.
				y += 2;
				height -= 2;
				for(int j = 0; j < canvas.enemies.length; j++)
				{
					if(canvas.enemies[j] == null)
						continue;
					if(canvas.enemies[j].objectId != objectId || canvas.enemies[j].type != 3 || canvas.enemies[j].state != 0)
						continue;
					canvas.enemies[j].setState(1);
					// Unlike type 1, only the first matching type 3 actor is started.
					break;
				}

				break;

			case 1:
				if(canvas.frameStart - stateTime > 2000L)
					setState(9);
				break;
			}
			break;

		case 6:
			switch(state)
			{
			default:
				break;

			case 0:
				if(canvas.frameStart - stateTime > 200L)
					setState(1);
				break;

			case 1:
				y++;
				if(y == baseY)
					setState(2);
				break;

			case 2:
				if(canvas.frameStart - stateTime > 1000L && canvas.tick % 100 == objectId % 10 * 10)
					setState(3);
				break;

			case 3:
				y -= 4;
				if(y < baseY - 47)
				{
					y = baseY - 47;
					setState(0);
				}
				break;
			}
			break;

		case 7:
			// restores the player's energy when picked up
			if(state == 0 && GameUtil.overlaps(canvas.player.posX + 10, canvas.player.posY - 40, 10, 40, x, y, width, height))
			{
				setState(9);
				// Health 80 becomes 130 and is clamped to 100.
				canvas.player.health += 50;
				if(canvas.player.health > 100)
					canvas.player.health = 100;
			}
			break;

		case 8:
			// standing in it for more than 1.5 seconds opens the stage's second part
			if(state == 0)
				if(canvas.player.state == 0 && GameUtil.overlaps(canvas.player.posX + 5, canvas.player.posY - 40, 10, 40, x, y, width, height))
				{
					// The first overlapping frame records the entry time; until 1.5 s pass the
					// player's started flag is cleared each frame, and stepping out resets the
					// timer.
					if(hitTime == 0L)
						hitTime = canvas.frameStart;
					else
					if(canvas.frameStart - hitTime > 1500L)
					{
						GameCanvas.doorReached = true;
					} else
					{
						canvas.player.started = false;
					}
				} else
				{
					hitTime = 0L;
				}
			break;
		}
	}

	/**
	 * Each case clips to the actor's on-screen rectangle and shifts the sheet so the wanted region
	 * falls inside it; anchor 20 is Graphics.TOP | LEFT.
	 */
	public final void render(Graphics g, int camX, int camY) {
		if(sprite == null)
			sprite = GameUtil.hudImage;
		switch(type)
		{
		default:
			break;

		case 1:
			switch(state)
			{
			default:
				break;

			case 0:
				g.setClip(x - camX, y - camY, width, height);
				g.drawImage(sprite, (x - camX) - 71, y - camY, 20);
				break;

			case 1:
			case 2:
				if(frame == 0)
				{
					g.setClip(x - camX, y - camY, width, height);
					g.drawImage(sprite, x - camX, y - camY, 20);
					break;
				}
				if(frame == 1)
				{
					g.setClip(x - camX, y - camY, width, height);
					g.drawImage(sprite, (x - camX) - 35, y - camY, 20);
				}
				break;
			}
			break;

		case 2:
			switch(state)
			{
			default:
				break;

			case 0:
				g.setClip(x - camX, y - camY, width, height);
				g.drawImage(sprite, (x - camX) - 38, (y - camY) - 46, 20);
				break;

			case 1:
				if(animTick < 15)
				{
					g.setClip(x - camX, y - camY, width, height);
					g.drawImage(sprite, (x - camX) - 38, (y - camY) - 46, 20);
				}
				// Type 2 finishes here in render, since its update case does nothing, so it only
				// advances while drawn.
				if(Ninja.mc.frameStart - stateTime > 1500L)
				{
					setState(9);
					for(int k = 0; k < 6; k++)
					{
						// nextInt() % 5 ranges from -4 to 4, so the six pairs of effects, 15
						// pixels apart, jitter sideways around x - 5 and x + 5.
						int l = GameUtil.random.nextInt() % 5;
						Ninja.mc.effects.addElement(new Effect(2, (x + l) + 5, y + k * 15));
						Ninja.mc.effects.addElement(new Effect(2, (x + l) - 5, y + k * 15));
					}
				}
				break;
			}
			break;

		case 3:
			switch(state)
			{
			default:
				break;

			case 0:
			case 1:
			case 2:
				g.setClip(x - camX, y - camY, width, height);
				g.drawImage(sprite, (x - camX) - 17, (y - camY) - 47, 20);
				break;
			}
			break;

		case 4:
		    // The clip starts at baseY, hiding anything above it; its height y + height - baseY
		    // shrinks as the actor rises.
		    g.setClip(x - camX, baseY - camY, width, y + height - baseY);
			g.drawImage(sprite, x - camX, (y - camY) - 68, 20);
			break;

		case 5:
			switch(state)
			{
			default:
				break;

			case 0:
			case 1:
				g.setClip(x - camX, y - camY, width, height);
				g.drawImage(sprite, (x - camX) - 74, (y - camY) - 51, 20);
				break;
			}
			break;

		case 6:
		    // Only the part above baseY shows, none when y equals baseY.
		    g.setClip(x - camX, y - camY, width, baseY - y);
			g.drawImage(sprite, (x - camX) - 60, (y - camY) - 46, 20);
			break;

		case 7:
			g.setClip(x - camX, y - camY, width, height);
			g.drawImage(sprite, (x - camX) - 64, (y - camY) - 47, 20);
			break;

		case 8:
			g.setClip(x - camX, y - camY, width, height);
			g.drawImage(sprite, (x - camX) - 83, (y - camY) - 70, 20);
			break;
		}
		g.setClip(0, 0, 176, 208);
	}

	
}
