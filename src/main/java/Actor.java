/*
 * Keeps one track object's position as transverse offset, altitude and distance along the track,
 * and each update projects it to screenX, screenY, a size scale and a bottom clip line relative to
 * Stage.playerPos. Subclasses override draw and read those fields, so update has to run before
 * draw in each frame. Racers and weapons also carry a lap count, which getRank adds to distance to
 * order them against the player.
 */
import javax.microedition.lcdui.Graphics;

public class Actor
{
	public byte type;
	public int kind;
	public boolean active;
	public boolean hidden = false;
	public int offset; //transverse position
	public int altitude; //vertical position
	public int distance;
	public int screenX, screenY;
	public int scale;

	public int timer = 0;
	public int lifetime = 0;
	public int lap = 1;

	public boolean pending = false;
	public int health;
	
	public byte frame;
	public short clipBottom; //bottom clip line on screen

	public Actor()
	{
		active = false;
	}

	public void init(int offset, int altitude, int distance)
	{
		this.offset = offset;
		this.altitude = altitude;
		this.distance = distance;

		frame = 0;
		active = true;
	}

	public void update()
	{
		if (!active)
			return;

		//racers and fired weapons wrap around to the next lap
		if (distance > Stage.trackLength &&
				(type == 50 ||
				(type == 0 && kind == 10)
				))
		{
			// pending forces one wrap at once and stays set while the distance is still past a
			// full track length; otherwise the actor only wraps once it is more than 0x145000 past
			// the player.
			if (pending)
			{
				pending = false;

				distance = distance - Stage.trackLength;
				if (distance > Stage.trackLength)
					pending = true;

				lap++;
			} else
			{
				if (distance > GameState.distance + 0x145000)
				{
					distance -= Stage.trackLength;

					lap++;
				}
			}
		}

		//position is scaled relative to player screen position
		screenX = MainCanvas.width/2;
		screenY = MainCanvas.height - 60;

		int y,offsetY;
		
		//distance relative to the player
		int relDistance = distance - Stage.playerPos;

		// scale is a temporary relDistance/128 here, used to bend the vertical position by the
		// curve, and is replaced below.
		scale = relDistance/128;

		offsetY = Stage.distanceAt(distance) - Stage.trackOffsetY;
		offsetY -= FixedMath.mul(scale, Stage.curve)*32;

		offsetY = 0x5800 + (relDistance - 0x1400)/20 - offsetY - altitude;

		offsetY = 128*FixedMath.div(offsetY, relDistance);

		screenY += offsetY>>10;

		//horizontal position scaled by distance
		scale = FixedMath.div(0x20000, relDistance);

		y = Stage.heightAt(distance);
		y -= FixedMath.mul(relDistance - 0x8000, Stage.baseSlope/32);

		y -= Stage.baseHeight;

		y += Stage.scrollOffset;

		offsetY = y - offset;
		offsetY = FixedMath.mul(offsetY, scale);

		screenX -= offsetY>>10;
		
		clipBottom = 60;

		scale = scale*2/3;
		//lowest cut level among the cut points already passed
		for (int i = 0; i < Stage.cutCount && relDistance >= Stage.cutPoints[i]; i++)
		{
			if (Stage.cutLevels[i] < clipBottom)
				clipBottom = Stage.cutLevels[i];
		}
		// turns the lowest cut level into a screen row, e.g. height 208 and lowest level 20 give
		// 168; the loop stops at the first cut point beyond relDistance.
		clipBottom = (short)(MainCanvas.height - 60 + clipBottom);
	}

	public void draw(Graphics g)
	{
	}

	/**
	 * Get ranking among all players.
	 *
	 * @return rank, 1 means leading
	 */
	public final int getRank()
	{
		int rank = 1;

		int playerLaps = GameState.lap;

		// the player counts as ahead unless this actor leads by at least 34000 in lap-adjusted
		// distance.
		if (distance + lap*Stage.trackLength <
				GameState.distance + 34000 + playerLaps*Stage.trackLength)
			rank++;

		for (int i = 0; i < Stage.actors.length; i++)
		{
			if (Stage.actors[i] != null)
			{
				// equal distance is how the actor skips itself, so another racer at exactly the
				// same distance is not counted either.
				if (Stage.actors[i].distance == distance)
					continue;

				if (Stage.actors[i].type != 50)
					continue;

				if (Stage.actors[i].distance + Stage.actors[i].lap*Stage.trackLength >
						distance + lap*Stage.trackLength)
					rank++;
			}
		}

		return rank;
	}
}
