/*
 * An Actor for track pickups and fired weapons: kinds 1 to 5 are picked at random in the
 * constructor and share sprite sets loaded once by load, kind 10 is a weapon that steers toward a
 * racer or the player, and kind 11 uses a single weapon sprite. init picks the sprite for the
 * kind, update moves weapons, projects through Actor.update and picks a size frame, and draw
 * paints only within a window ahead of the player.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Pickup extends Actor
{
	static Random random = new Random();

	public static GlyphSet pickupType5, pickupType4,pickupType3,pickupType2, pickupType1, weaponSprite;
	public static GlyphSet[] weapons = new GlyphSet[6];
	static public short count = 0;
	public int dX = 0;
	
	GlyphSet sprite;
	GlyphSet[] sprites;

	boolean pursue = false;
	boolean dodge = false;
	int victim = 0;

	/**Makes sure all pickups are loaded. If they already are, returns immediately.
	 */
	public static void load()
	{
		try
		{
			if (pickupType5 == null)
			{
				// each package adds one to MainCanvas.progressDone, two in all; weapons[0] stays
				// null.
				Stage.loader.loadPackage("/Pickups.pak", true);
				
				pickupType5 = new GlyphSet(Stage.loader.getSprite(5));
				pickupType4 = new GlyphSet(Stage.loader.getSprite(4));
				pickupType3 = new GlyphSet(Stage.loader.getSprite(3));
				pickupType2 = new GlyphSet(Stage.loader.getSprite(2));
				pickupType1 = new GlyphSet(Stage.loader.getSprite(1));

				Stage.loader.unload();
				MainCanvas.progressDone++;

				Stage.loader.loadPackage("/Weapons.pak", true);
				
				weapons[1] = new GlyphSet(Stage.loader.getSprite(2));
				weapons[2] = new GlyphSet(Stage.loader.getSprite(3));
				weapons[3] = new GlyphSet(Stage.loader.getSprite(4));
				weapons[4] = new GlyphSet(Stage.loader.getSprite(5));
				weapons[5] = new GlyphSet(Stage.loader.getSprite(6));
				weaponSprite = new GlyphSet(Stage.loader.getSprite(7));

				Stage.loader.unload();
				MainCanvas.progressDone++;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public Pickup()
	{
		type = 0;
		// nextInt()%5 lies in -4..4, so kind is 1..5; e.g. -7 gives -2, then 2, then 3.
		kind = Math.abs(random.nextInt()%5)+1;
	}
	
	public final void init(int offset, int altitude, int distance)
	{
		super.init(offset, altitude, distance);
		
		switch(kind)
		{
		case 1: sprite = pickupType1;
			break;
		case 2: sprite = pickupType2;
			break;
		case 3: sprite = pickupType3;
			break;
		case 4: sprite = pickupType4;
			break;
		case 5: sprite = pickupType5;
			break;
		case 10: //weapon
			sprites = weapons;
			this.lifetime = 350;
			lap = GameState.lap;
			break;
		case 11: //missile
			sprite = weaponSprite;
			lap = GameState.lap;
			break;
		}
		count++;
	}
	
	public final void update()
	{
		if (!active)
			return;

		if (kind == 10)
		{
			// the racer scan reruns only every third frameTick, and victim ends as the highest
			// pool index ahead of the weapon.
			if (Stage.frameTick%3 == 0)
			{
				//target the last racer ahead of the weapon
				for(int i=0; i<Stage.racerPool.length; i++)
				{
					if(Stage.racerPool[i] != null)
					{
						if(distance < Stage.racerPool[i].distance)
						{
							pursue = true;
							victim = i;
						}
					}
				} 
				if (distance < GameState.distance)
				{
					if(GameState.distance - distance
							< Stage.actors[victim].distance - distance)
					{
						pursue = false;
						dodge = true;
					}
				}
			}
			if (pursue)
			{
				GameState.armed = false;
				dX = (offset - Stage.racerPool[victim].offset);
				// steers one thirty-second of the gap per update, e.g. offset 40000 toward 8000
				// moves to 39000; steering stops once that step is under 500.
				offset = (offset - (dX>>5));
				if (Math.abs(dX>>5) < 500)
				{
					pursue = false;
				}else
				{
					pursue = true;
				}
			}else if (dodge)
			{
				GameState.armed = true;
				dX = (offset - GameState.scrollX);
				offset = (offset - (dX>>5));
				if (Math.abs(dX>>5) < 500)
				{
					dodge = false;
					GameState.armed = true;
				}else
				{
					dodge = true;
					GameState.armed = true;
				}
			}
			else GameState.armed = false;
			// the weapon advances 11264 per update whatever its steering.
			distance += 11264;
			lifetime--;
		}else if(type == 11)
		{
			distance -= 0;
			
		}
		else distance -= 0;
		
		

		super.update();

		// smaller scale means a farther object, e.g. scale 512 gives frame 3, and 0 gives 5,
		// clamped to 4.
		frame = (byte)(5 - (scale*5>>10));
		if (frame < 0)
		{
			frame = 0;
		}
		if (frame >= 5)
		{
			frame = 4;
		}
		
	}
	
	public final void draw(Graphics g)
	{
		// && binds before ||, so a pickup on a later lap than the player is drawn at any distance.
		if((kind != 10 && kind != 11) &&
			(distance > GameState.distance && 
			distance < GameState.distance + 0x12C000 || lap > GameState.lap))
		{
			int yDraw = screenY - sprite.model.baseBounds[3];
			// the sprite is skipped whole when its top row lies below the clip line.
			if (yDraw > clipBottom)
				return;

			g.setClip(0, 0, MainCanvas.width, clipBottom);

			sprite.paint(g, screenX - sprite.model.baseBounds[2]/2,
								yDraw, frame + 1, false);
		}else if(kind == 10)
		{
			// frame is raised to 1 because weapons[0] is never loaded; frame picks the GlyphSet
			// and the image is mirrored while dX is positive.
			if (frame == 0)
				frame=1;
			if(distance > GameState.distance &&
			distance < GameState.distance + 0x12C000 &&
			sprites[1] != null)
			{
				int yDraw = screenY - sprites[frame].model.baseBounds[3];
				if (yDraw > clipBottom)
					return;

				g.setClip(0, 0, MainCanvas.width, clipBottom);

				sprites[frame].paint(g, screenX - sprites[frame].model.baseBounds[2]/2,
								yDraw, 1, dX>0);
			}
		}else if(kind == 11)
		{
			if (distance > GameState.distance && 
			distance < GameState.distance + 0x12C000 && sprite != null)
			{
				int yDraw = screenY - sprite.model.baseBounds[3];
				if (yDraw > clipBottom)
					return;

				g.setClip(0, 0, MainCanvas.width, clipBottom);

				sprite.paint(g, screenX - sprite.model.baseBounds[2]/2,
								yDraw, frame + 1, false);
			}
		}
	}
}
