/*
 * Builds a set of frame images and per-frame geometry from a packed binary stream, then draws a
 * frame by its 1-based number. The constructor reads a header of typed chunks, then one record per
 * frame with its origin, optional size, box and anchor blocks, and usually an image. That image's
 * PNG bytes are rebuilt around a fixed signature and trailer before decoding. With a tile size
 * chunk only frame 0 carries an image, and when the tiled chunk is also present that atlas is cut
 * into one image per frame. drawFrame uses the bounds from getFrameRect to place or mirror a frame
 * within the base width.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet
{
	private static final byte[] PNG_HEADER =
	{ -119, 80, 78, 71, 13, 10, 26, 10, };
	private static final byte[] PNG_TRAILER =
	{
	0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 /* length 0, IEND, CRC */};
	/**
	 * One image per frame, indexed by frame number minus one; holds a single atlas image when a
	 * tile size is given without the tiled chunk.
	 */
	Image[] images = null;
	/**
	 * Always {0, 0, width, height} from the stream header; the fallback rectangle for frames
	 * without their own bounds.
	 */
	short[] baseBounds = null;
	/**
	 * Per frame {originX, originY, width, height}, or null when the frame uses baseBounds.
	 */
	short[][] frameBounds = null;
	/**
	 * Per frame, the box from its type 1 block or else the header's default box; the array stays
	 * null if neither ever appears.
	 */
	short[][] frameBoxes = null;
	byte[][] frameBlobs = null;
	byte[] frameIds = null;
	short[][] anchorPairs = null;
	short[][][] frameAnchors = null;
	int frameCount = 0;
	short[] tileSize = null;

	/**
	 * Maps a 1-based frame number, using the absolute value of a negative one, to its own bounds
	 * or to baseBounds; frame 0 returns GameView.zeros.
	 */
	private short[] getFrameRect(int frame)
	{
		if (frame == 0)
			return GameView.zeros;
		else if (frame < 0)
			frame = -frame;
		--frame;
		if (frameBounds == null)
			return baseBounds;
		short[] frameRect = frameBounds[frame];
		if (frameRect != null)
			return frameRect;
		return baseBounds;
	}

	SpriteSheet(InputStream inputStream) throws IOException
	{
		// Header layout: a frame count byte, base width and height as unsigned shorts, then a
		// count of typed chunks.
		frameCount = ResourcePackage.readByte(inputStream);
		baseBounds = new short[]
		{ 0, 0, (short) ResourcePackage.readUnsignedShort(inputStream),
				(short) ResourcePackage.readUnsignedShort(inputStream), };
		short chunkCount = ResourcePackage.readByte(inputStream);
		short[] defaultBox = null;
		byte[] headerExtra = null;
		int tiled = 0;
		for (int chunk = 0; chunk < chunkCount; ++chunk)
		{
			byte chunkType = (byte) inputStream.read();
			int chunkSize;
			// A negative type byte announces a two-byte size and any other a one-byte size; known
			// types read their fields directly, while unknown ones are skipped by that size.
			if (chunkType < 0)
				chunkSize = ResourcePackage.readUnsignedShort(inputStream);
			else
				chunkSize = ResourcePackage.readByte(inputStream);
			switch (chunkType)
			{
			case 2:
				// The chunk size counts bytes and each pair takes two, so a size of 6 yields 3
				// pairs.
				anchorPairs = new short[chunkSize / 2][2];
				for (int p = 0; p < anchorPairs.length; ++p)
				{
					anchorPairs[p][0] = ResourcePackage.readByte(inputStream);
					anchorPairs[p][1] = ResourcePackage.readByte(inputStream);
				}
				break;
			case 1:
				defaultBox = new short[]
				{ ResourcePackage.readByte(inputStream),
						ResourcePackage.readByte(inputStream),
						ResourcePackage.readByte(inputStream),
						ResourcePackage.readByte(inputStream) };
				break;
			case 5:
				tiled = 1;
				break;
			case 3:
				tileSize = new short[2];
				tileSize[0] = ResourcePackage.readByte(inputStream);
				tileSize[1] = ResourcePackage.readByte(inputStream);
				break;
			case -1:
				// Each entry is an id byte and a length byte followed by that many bytes; a zero
				// length leaves a null entry.
				short idCount = ResourcePackage.readByte(inputStream);
				frameIds = new byte[idCount];
				frameBlobs = new byte[idCount][];
				for (int idx = 0; idx < idCount; ++idx)
				{
					frameIds[idx] = (byte) ResourcePackage
							.readByte(inputStream);
					short blobLen = ResourcePackage.readByte(inputStream);
					if (blobLen > 0)
					{
						frameBlobs[idx] = new byte[blobLen];
						ResourcePackage.readFully(inputStream,
								frameBlobs[idx], 0, frameBlobs[idx].length);
					} else
						frameBlobs[idx] = null;
				}
				break;
			case -2:
				// Kept so it can be spliced into every rebuilt PNG right after the image's first
				// 25 stored bytes.
				headerExtra = new byte[chunkSize];
				ResourcePackage.readFully(inputStream, headerExtra, 0,
						headerExtra.length);
				break;
			default:
				ResourcePackage.skipBytes(inputStream, chunkSize);
				break;
			}
		}
		// A tile size without the tiled flag keeps only the one atlas image; otherwise every frame
		// gets a slot.
		images = new Image[(tileSize != null && tiled == 0) ? 1
				: frameCount];
		Image tileAtlas = null;
		frameBounds = new short[frameCount][];
		for (int id = 0; id < frameBounds.length; ++id)
			frameBounds[id] = null;
		for (int frame = 0; frame < frameCount; ++frame)
		{
			short originX = ResourcePackage.readByte(inputStream);
			short originY = ResourcePackage.readByte(inputStream);
			// A nonzero origin creates bounds with zero size; a later size block or the decoded
			// image fills in the width and height.
			if ((originX | originY) != 0)
				frameBounds[frame] = new short[]
				{ originX, originY, 0, 0 };
			short[] frameBox = null;
			short boxCount = ResourcePackage.readByte(inputStream);
			for (int box = 0; box < boxCount; ++box)
			{
				byte blockType = (byte) inputStream.read();
				int blockSize;
				if (blockType < 0)
					blockSize = ResourcePackage.readUnsignedShort(inputStream);
				else
					blockSize = ResourcePackage.readByte(inputStream);
				switch (blockType)
				{
				case 1:
					frameBox = new short[]
					{ ResourcePackage.readByte(inputStream),
							ResourcePackage.readByte(inputStream),
							ResourcePackage.readByte(inputStream),
							ResourcePackage.readByte(inputStream) };
					break;
				case 4:
					short width = ResourcePackage.readByte(inputStream);
					short height = ResourcePackage.readByte(inputStream);
					// A size block sets width and height while keeping any origin already
					// recorded.
					if (frameBounds[frame] == null)
						frameBounds[frame] = new short[]
						{ 0, 0, width, height };
					else
					{
						frameBounds[frame][2] = width;
						frameBounds[frame][3] = height;
					}
					break;
				case 2:
					short[][] anchors = new short[blockSize / 2][2];
					for (int ai = 0; ai < anchors.length; ++ai)
					{
						anchors[ai][0] = ResourcePackage.readByte(inputStream);
						anchors[ai][1] = ResourcePackage.readByte(inputStream);
					}
					if (frameAnchors == null)
					{
						frameAnchors = new short[frameCount][][];
						for (int ai = 0; ai < frameAnchors.length; ++ai)
							frameAnchors[frame] = null;
					}
					frameAnchors[frame] = anchors;
					break;
				default:
					ResourcePackage.skipBytes(inputStream, blockSize);
					break;
				}
			}
			if (frameBox != null || defaultBox != null)
			{
				if (frameBoxes == null)
				{
					frameBoxes = new short[frameCount][];
					for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex)
						frameBoxes[frameIndex] = null;
				}
				// A frame's own box takes precedence over the header default.
				frameBoxes[frame] = (frameBox != null) ? frameBox : defaultBox;
			}
			// With a tile size, frames after the first carry no image data, so image reading is
			// skipped for them.
			if (tileSize != null && frame != 0)
				continue;
			// Rebuild a complete PNG: signature, 25 stored header bytes,
			// optional shared chunk data, the remaining body and IEND.
			int bodyLen = ResourcePackage.readInt(inputStream);
			// For bodyLen 100 and no shared chunk the buffer is 100 + 8 + 12 = 120 bytes:
			// signature at 0 to 7, stored header at 8 to 32, the remaining 75 body bytes at 33 to
			// 107, and the trailer at 108 to 119.
			byte[] png = new byte[bodyLen + PNG_HEADER.length
					+ PNG_TRAILER.length
					+ ((headerExtra != null) ? headerExtra.length : 0)];
			System.arraycopy(PNG_HEADER, 0, png, 0, PNG_HEADER.length);
			int pos = PNG_HEADER.length;
			ResourcePackage.readFully(inputStream, png, pos, 25);
			pos += 25;
			if (headerExtra != null)
			{
				System.arraycopy(headerExtra, 0, png, pos, headerExtra.length);
				pos += headerExtra.length;
			}
			// bodyLen counts the 25 header bytes plus the rest, so bodyLen - 25 bytes remain; the
			// trailer lands right after them, past any shared chunk data.
			ResourcePackage.readFully(inputStream, png, pos, bodyLen - 25);
			System.arraycopy(PNG_TRAILER, 0, png, pos + bodyLen - 25,
					PNG_TRAILER.length);
			images[frame] = Image.createImage(png, 0, png.length);
			// Untiled frames with an origin, or with a size that differs from the base, get their
			// width and height from the decoded image, replacing any size block.
			if (tileSize == null
					&& (frameBounds[frame] != null
							|| images[frame].getWidth() != baseBounds[2]
							|| images[frame].getHeight() != baseBounds[3]))
				if (frameBounds[frame] == null)
					frameBounds[frame] = new short[]
					{ 0, 0, (short) images[frame].getWidth(),
							(short) images[frame].getHeight() };
				else
				{
					frameBounds[frame][2] = (short) images[frame].getWidth();
					frameBounds[frame][3] = (short) images[frame].getHeight();
				}
		}
		// Returns with tileSize still set when the tiled flag is absent, which sends drawFrame
		// down its tile branch.
		if (tileSize == null || tiled == 0)
			return;
		// Slice the single atlas image into per-frame tiles.
		tileAtlas = images[0];
		for (int frame = 0; frame < frameCount; ++frame)
		{
			// Tiles run left to right, then down: a 64-pixel-wide atlas with 16-pixel tiles has 4
			// columns, and frame 5 starts at (16, 16).
			int cols = tileAtlas.getWidth() / tileSize[0];
			int sx = frame % cols * tileSize[0];
			int sy = frame / cols * tileSize[1];
			if (frameBounds[frame] == null)
				frameBounds[frame] = new short[4];
			// A frame without its own size takes the tile size.
			if (frameBounds[frame][2] == 0)
			{
				frameBounds[frame][2] = tileSize[0];
				frameBounds[frame][3] = tileSize[1];
			}
			images[frame] = Image.createImage(tileAtlas, sx, sy,
					frameBounds[frame][2], frameBounds[frame][3], 0);
		}
		// Clearing the tile size makes drawFrame treat the sliced frames like ordinary per-frame
		// images.
		tileSize = null;
		return;
	}

	/**
	 * Frame numbers are 1-based, and 0 draws nothing.
	 */
	final void drawFrame(Graphics g, int x, int y, int frame, boolean flip)
	{
		if (frame == 0)
			return;
		short[] bounds = getFrameRect(frame);
		int img = frame - 1;
		if (tileSize == null)
		{
			// Mirroring reflects the frame within the base width: with base width 32, origin x 4
			// and frame width 20, the image is drawn at x + 8 instead of x + 4; anchor 0 acts as
			// top-left.
			if (flip)
				g.drawRegion(images[img], 0, 0, bounds[2], bounds[3], Sprite.TRANS_MIRROR,
						x + baseBounds[2] - bounds[0] - bounds[2],
						y + bounds[1], 0);
			else
				g.drawImage(images[img], x + bounds[0], y + bounds[1], 0);
		} else
		{
			int cols = images[0].getWidth();
		}
	}
}
