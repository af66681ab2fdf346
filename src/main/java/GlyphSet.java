/*
 * Wraps a SpriteSheet model for glyph sizes and frame drawing, and draws text glyphs from three
 * font images shared by every instance and loaded by the first constructor that finds them
 * missing. drawGlyph picks one image by font group and copies a horizontal strip of it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class GlyphSet extends AbstractState
{
	private byte[] data = null;

	SpriteSheet model;

	byte state = 0;

	private static Image fontImage, bigFontImage, yellowFontImage;

	public GlyphSet() {
		super();
		if (fontImage == null)
			loadImages();
	}

	public GlyphSet(SpriteSheet model) {
		super();
		setModel(model);
		if (fontImage == null)
			loadImages();
	}

	/**
	 * A failed load is printed and leaves images null, so a later constructor tries again and
	 * drawGlyph draws nothing meanwhile.
	 */
	private static void loadImages() {
		try {
			fontImage = Image.createImage("/01_font.png");
			bigFontImage = Image.createImage("/02_bigfont.png");
			yellowFontImage = Image.createImage("/03_fontyellow.png");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setModel(SpriteSheet model) {
		if (model == null)
			throw new NullPointerException();
		this.model = model;
		data = null;
		state = 1;
	}

	final void setState(int i) {
		state = (byte) i;
	}

	/**
	 * Glyphs are stacked one per h-pixel strip, so charId 3 with h 9 copies the full-width strip
	 * starting at y 27; unknown groups draw nothing.
	 */
	static void drawGlyph(Graphics g, int x, int y, int fontGroup, int h, int charId) {
		try {
			switch (fontGroup) {
			case 0:
				// Draw regular font
				g.drawRegion(fontImage, 0, charId * h, fontImage.getWidth(), h,
						Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
				break;
			case 1:
				// Draw yellow font
				g.drawRegion(yellowFontImage, 0, charId * h, yellowFontImage.getWidth(), h,
						Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
				break;
			case 2:
				// Draw big regular font
				g.drawRegion(bigFontImage, 0, charId * h, bigFontImage.getWidth(), h,
						Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	final void paint(Graphics g, int x, int y, int frame, boolean flip) {
		model.drawFrame(g, x, y, frame, flip);
	}

	final int getGlyphWidth() {
		return model.baseBounds[2];
	}

	final int getGlyphHeight() {
		return model.baseBounds[3];
	}

	/**
	 * With no data array, the model's frame count stands in.
	 */
	final int getDataLength() {
		return data == null ? model.frameCount : data.length;
	}

	public final String toString() {
		return super.toString() + "\n" + model;
	}
}
