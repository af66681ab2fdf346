/*
 * Turns strings into packed int arrays of glyph and control codes and draws them with GlyphSet's
 * bitmap fonts, alongside key-state bookkeeping and small numeric helpers. layoutTextWidth
 * upper-cases the text, maps each character to a glyph index, measures it with narrowWidths or
 * wideWidths, wraps rows at gaps when a width limit is given and writes a header with the widest
 * row and the break count. The three draw methods walk such an array, advancing x by each entry's
 * low byte and moving down 10 pixels per break, while getTextWidth and getRowsHeight read the
 * header back.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextLayout
{
   // Keys
	private static final int[][]      keyMap = { {-3}, {-4}, { -1}, { -2}, { -5}, { -6}, { -7}, { 48}, { 49}, { 50}, { 51}, { 52}, { 53}, { 54}, { 55}, { 56}, { 57}
	};


	// Special Flags
	public static final int           BLINK  = 0x00040000;
	/**
	 * Marks an entry as a control code: 0x00080000 plus a width is a gap, 0x00080100 a row break
	 * and 0x00080400 the end; WIDTH masks the low byte, every entry's advance.
	 */
	public static final int           BREAKS = 0x00080000;
	public static final int           WIDTH  = 0x000000FF;
	
	// Key states
	static int                        held = 0, released = 0, pressed = 0,
		              lastHeld = 0, lastPressed = 0;

	/**
	 * A game-action code and its keypad digit share a flag, so -1 and '2' both give 2; unlisted
	 * keys give 0.
	 */
	static int flagForKey(int key) {
		switch(key) { 
		case -1: case '2':
			return 0x00000002;
		case -2: case '8':
			return 0x00000040;
		case -3: case '4':
			return 0x00000004;
		case -4: case '6':
			return 0x00000020;
		case -5: case '5':
			return 0x00000100;
		case -6:
			return 0x00000200;
		case -7:
			return 0x00000400;
		default:
		}
		return 0;
	}

	static int getLastHeld() {
		return lastHeld;
	}

	static int getLastPressed() {
		return lastPressed;
	}

	/**
	 * Publishes the frame's state, then drops keys released since the last commit: held 0x6 with
	 * released 0x2 gives lastHeld 0x6 and held 0x4.
	 */
	static synchronized void commitKeys() {
		lastHeld = held;
		lastPressed = pressed;
		
		held &= ~released;
		released = 0;
		pressed = 0;
	}

	public static Font getFont(int id) {
		Font f = null;
		switch(id) { 
		case 0:
			f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			break;
		case 1:
			f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			break;
		case 2:
			f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			break;
		case 3:
			f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			break;
		default:
			break;
		}
		return f;
	}

	private static boolean[] trueArray =
		{true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false};
	private static int[]     zeroes = {0, 0, 0};

	/**
	 * scale divides computeScale's result and is 8 until initScale runs; clipMask picks the frame
	 * bit that hides blinking glyphs.
	 */
	private static int       scale   = 0x00000008, clipMask = 4;
	// Tab stop positions
	public static int[]      tabStops = null;
	/**
	 * Font set 0 draws with entry 1, set 1 with entry 0 and set 2 with entry 2; a null entry draws
	 * nothing.
	 */
	public static GlyphSet[] glyphSets = new GlyphSet[3];

	/*
	 * Layout format: [0] = width | rows << 16, [1] = font set, then glyph and
	 * control codes terminated by 0x00080400.
	 */
	public static int[] layoutText(String word, int fontSet) {
		return layoutTextWidth(word, fontSet, 0);
	}

	/**
	 * maxWidth 0 lays out without wrapping; negative or below the space width returns null, as
	 * does any exception, such as the null widths table of a font set other than 0, 1 and 2 once a
	 * glyph is measured.
	 */
	public static int[] layoutTextWidth(String word, int fontSet, int maxWidth) {
		try {		
			int            pos, width, max, widthLines, advance;
			int            spaceWidth = 0;
			boolean        emphasis = false;
			char           charAt;
			String         originalWord;
			int[]          layout;
			int[]          widths = null;

			switch(fontSet) {
			case 0: // Small sized with narrow letters
				widths = narrowWidths;
				spaceWidth = 9;
				break;
			case 2: // Same as small
				widths = narrowWidths;
				spaceWidth = 9;
				break;
			case 1: // Regular sized with wide letters
				widths = wideWidths;
				spaceWidth = 14;
				break;
			default:
				break;
			}
	
			// Fail if line wrapping selected and maxWidth is less than one whole letter
			if(maxWidth < 0) {
				return null;
			} else if(maxWidth > 0 && maxWidth < spaceWidth) {
				return null;
			}
	
			// Give extra room for manual row breaks in text
			if(maxWidth > 0)
				layout = new int[word.length() + 3 + ((spaceWidth * word.length()) / maxWidth)];
			else
				layout = new int[word.length() + 3];
	
			// The array holds one slot per character, 3 for header and terminator, plus
			// spaceWidth*length/maxWidth for wrap breaks: 20 characters at maxWidth 60 in the
			// narrow font give 26.
			pos          = 2;
			width        = 0;
			max          = 0;
			widthLines   = 0;
			advance      = 0;
			originalWord = word;
			word         = word.toUpperCase();
			
			int col=0;
			
			for(int i = 0; i < word.length(); i++) {
				charAt = word.charAt(i);
	
				// Toggle emphasis
				if(charAt == '\b')
					emphasis = (emphasis ? false : true);
				else {
					boolean wordWrapped = false;
					int code;
		
					// Characters not matched below stay 0x00080000, a 4-pixel gap, so spaces and
					// unknown symbols both become gaps.
					col = 0x00080000;
		
						if(charAt >= 'A' && charAt <= 'Z')
							col = charAt - 65;
						else if(charAt >= '0' && charAt <= '9')
							col = 26 + (charAt - 48);
						else if(charAt == ',') // Comma
							col = 36;
						else if(charAt == '.') // Round
							col = 37;
						else if(charAt == ':') // Colon
							col = 38;
						else if(charAt == '"') // Quote
							col = 39;
						else if(charAt == '/') // Slash
							col = 40;
						else if(charAt == '?') // Qust
							col = 41;
						else if(charAt == '!') // Bang!
							col = 42;
						else if(charAt == '\'') // Apostrophe
							col = 43;
						else if(charAt == '(') // ()
							col = 44;
						else if(charAt == ')') // ()
							col = 45;
						else if(charAt == '\u00a1') // Inverted bang
							col = 46;
						else if(charAt >= '\u00bf' && charAt <= '\u00df') {
							if(originalWord.charAt(i) == '\u00df') {
								charAt = originalWord.charAt(i);
							}
							col = 47 + (charAt - '\u00bf');
						} else if(charAt == '\n')
							col = 0x00080100;
						else if(charAt == '\t')
							col = 0x00080200;
		
						// Set base and add to width
						if((col & BREAKS) == 0) {
							// The index goes above the low byte, which holds the glyph width plus
							// one: 'B' in the narrow font gives 0x0106.
							code = (col & 0x000000FF) << 8 | (widths[col] + 1);
							advance = widths[col] + 1;
						} else {
							if(col == 0x00080000) {
								advance = 4;
							} else if(col == 0x00080200) {
								// The first stop past the current width becomes a gap of that
								// advance, so ascending stops give the next one; with none left
								// the tab becomes a row break.
								boolean tabFound = false;
				
								if(tabStops != null) {
									for(int x = 0; x < tabStops.length; x++) {
										if(width < tabStops[x]) {
											advance  = tabStops[x] - width;
											col      = 0x00080000;
											tabFound = true;
											break;
										}
									}
								}
				
								if(!tabFound) {
									advance = 0;
									col     = 0x00080100;
								}
							} else {
								advance = 0;
							}
				
							code = col;
						}
	
						width += advance;
			
						// A line break ends the row without wrapping too
						if(maxWidth > 0 || col == 0x00080100) {
							wordWrapped = width > maxWidth || col == 0x00080100;
		
							if(wordWrapped) {
								boolean broke = false;
				
								// Try and find a previous space to preserve word
								if(col != 0x00080100) {
									// The overflowing advance is backed out and rest counts down
									// through earlier entries; at a gap, rest is the finished
									// row's width, the gap becomes a break and width keeps the
									// entries from the gap on. Reaching rest 0 means the row has
									// no gap.
									width -= advance;
									int rest = width;
									
									for(int tmp = pos - 1; tmp >= 2; tmp--) {
										rest -= layout[tmp] & WIDTH;

										if((layout[tmp] & 0x0008FF00) == 0x00080000) {
											layout[tmp] = 0x00080100;
											broke = true;
				
											if(rest > max)
												max = rest;
											
											width -= rest;
											break;
										} else if(rest <= 0) {
											break;
										}
									}
								}
				
								// No gap found, or an explicit break: end the row here and start
								// the next one empty.
								if(!broke) {
									layout[pos++] = 0x00080100;
				
									if(width > max)
										max = width;
									
									width = 0;
								}
					
								// widthLines counts breaks, so the row count is widthLines + 1.
								width += advance;
								widthLines++;
							}
						} else {
							if(width > max)
								max = width;
						}
		
						if((code & BREAKS) != 0) {
							// Breaks were already written by the wrap code, so they are not stored
							// again; gaps keep their advance.
							if(code != 0x00080100) {
								if(emphasis)
									layout[pos++] = (code | (advance & WIDTH)) | BLINK;
								else
									layout[pos++] = (code | (advance & WIDTH));
							}
						} else {
							if(emphasis)
								layout[pos++] = code | BLINK;
							else
								layout[pos++] = code;
						}
					
				}
			}
	
			if(width > max)
				max = width;
	
			layout[pos] = 0x00080400;
	
			// Widest row plus 2 goes in the low 16 bits and the low 8 bits of the break count
			// above them.
			layout[0] = ((max + 2) & 0xFFFF) | ((widthLines & 0x000000FF) << 16);
			layout[1] = (fontSet & 0x000000FF);
	
			return layout;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/*
	 * buf[0] = width and row count, buf[1] = font set, then glyph codes
	 */
	public static int drawRows(Graphics g, int[] buf, int xOrg, int y) {
		// Returns x after the last glyph, or -1 for an unknown font set. The first row keeps the
		// caller's clip; each later row gets a full-width strip 9 pixels tall.
		int   i, t, x = xOrg, font;

		GlyphSet lastData = null;

		switch(buf[1]) {
		case 0:
			font     = 0;
			lastData = glyphSets[1];
			break;
		case 1:
			lastData = glyphSets[0];
			font     = 2;
			break;
		case 2:
			font     = 1;
			lastData = glyphSets[2];
			break;
		default:
			return -1;
		}

		// Draw dialog
		if(lastData != null) {
			for(i = 2; i < buf.length; i++) {
				t = buf[i];
				
				// Check for special
				if((t & BREAKS) == 0) {
					// Emphasised glyphs blink
					if((MainCanvas.frameCount & clipMask) != 0 || (t & BLINK) == 0) {
						// Emphasised glyphs are skipped while bit 2 of the frame counter is clear,
						// so a counter stepping by one shows them 4 frames and hides them 4.
						GlyphSet.drawGlyph(g, x, y, font, 9, (t >> 8));
					}

					x += t & 0x000000FF;
				} else {
					if((t & 0x0008FF00) == 0x00080000)
						x += t & 0x000000FF;
					else if(t == 0x00080100) { // newline
						y += 10;
						x = xOrg;
						g.setClip(0, y, MainCanvas.width, 9);
					} else if(t == 0x00080400) {
						return x;
					}
				}
			}
		}

		return x;
	}

	public static int drawRowsInRange(Graphics g, int[] buf, int xOrg, int y, int xMarg) {
		// Same walk as drawRows, except the first row is clipped inside xMarg on both sides.
		int   i, t, x = xOrg, font;

		GlyphSet lastData = null;

		switch(buf[1]) {
		case 0:
			font     = 0;
			lastData = glyphSets[1];
			break;
		case 1:
			lastData = glyphSets[0];
			font     = 2;
			break;
		case 2:
			font     = 1;
			lastData = glyphSets[2];
			break;
		default:
			return -1;
		}

		// Keep the first row inside the horizontal margins
		g.setClip(xMarg, y, MainCanvas.width - (xMarg << 1), 9);

		// Draw dialog

		if(lastData != null) {
			for(i = 2; i < buf.length; i++) {
				t = buf[i];

				// Check for special
				if((t & BREAKS) == 0) {
					// Emphasised glyphs blink
					if((MainCanvas.frameCount & clipMask) != 0 || (t & BLINK) == 0) {
						GlyphSet.drawGlyph(g, x, y, font, 9, (t >> 8));
					}

					x += t & 0x000000FF;
				} else {
					if((t & 0x0008FF00) == 0x00080000)
						x += t & 0x000000FF;
					else if(t == 0x00080100) { // newline
						y += 10;
						x = xOrg;
						g.setClip(0, y, MainCanvas.width, 9);
					} else if(t == 0x00080400) {
						return x;
					}
				}
			}
		}

		return x;
	}

	public static int drawRowsClipped(Graphics g, int[] buf, int xOrg, int y, int yMin,
	                                     int yMax) { // return xPos
		// Draws only the parts of rows inside yMin..yMax but still advances x, so the returned x
		// matches drawRows.
		int   i, t, x = xOrg, font;
		int   _y, _yAll, _yH;
		boolean _visible;

		GlyphSet lastData;
		switch(buf[1]) {
		case 0:
			font     = 0;
			lastData = glyphSets[1];
			break;
		case 1:
			lastData = glyphSets[0];
			font     = 2;
			break;
		case 2:
			font     = 1;
			lastData = glyphSets[2];
			break;
		default:
			return -1;
		}

		_y       = y;

		// Clip the row to the visible range [yMin, yMax]
		_visible = true;
		_yAll    = _y;
		_yH      = 9;

		// A row at y 95 with yMin 100 is clipped to start at 100 and be 4 pixels tall; with yMax
		// 100 instead its height is 5.
		if((_y + _yH < yMin) || (_y > yMax)) {
			_visible = false;
		} else {
			if((_y < yMin) && (_y + 9 >= yMin)) {
				_yAll = yMin;
				_yH   = 9 - (yMin - _y);
			}

			if((_y + 9 > yMax)) {
				_yH = yMax - _y;
			}
		}

		if(_visible)
			g.setClip(0, _yAll, MainCanvas.width, _yH);

		// Draw dialog
		if(lastData != null) {
			for(i = 2; i < buf.length; i++) {
				t = buf[i];
				
				// Check for special
				if((t & BREAKS) == 0) {
					// Emphasised glyphs blink
					if(_visible) {
						if((MainCanvas.frameCount & clipMask) != 0 || (t & BLINK) == 0) {
							GlyphSet.drawGlyph(g, x, _y, font, 9, (t >> 8));
						}
					}

					x += t & 0x000000FF;
				} else {
					if((t & 0x0008FF00) == 0x00080000)
						x += t & 0x000000FF;
					else if(t == 0x00080100) { // newline
						_y += 10;
						x     = xOrg;

						_visible = true;
						_yAll    = _y;
						_yH      = 9;

						if((_y + _yH < yMin) || (_y > yMax)) {
							_visible = false;
						} else {
							if((_y < yMin) && (_y + 9 >= yMin)) {
								_yAll = yMin;
								_yH   = 9 - (yMin - _y);
							}

							if((_y + 9 > yMax)) {
								_yH = yMax - _y;
							}
						}

						if(_visible) {
							g.setClip(0, _yAll, MainCanvas.width, _yH);
						}
					} else if(t == 0x00080400) {
						return x;
					}
				}
			}
		}

		return x;
	}

	public static int getTextWidth(int[] layout) {
		return layout != null ? layout[0] & 0xFFFF : 0;
	}

	public static int getRowsHeight(int[] layout) {
		if(layout != null) {
			// Each row is 9 pixels with a 1-pixel gap: 3 rows give 29, matching the draw methods'
			// 10-pixel step.
			final int rows = ((layout[0] >> 16) & 255) + 1;

			switch(layout[1] & 255) {
			case 0:
			case 2:
				return 9 * (rows) + (rows - 1);
			case 1:
				return 9 * (rows) + (rows - 1);
			default:
				break;
			}
		}
		return 0;
	}

	public static int getRowsHeightSpaced(int[] layout) {
		if(layout != null) {
			final int rows = ((layout[0] >> 16) & 255) + 1;

			switch(layout[1] & 255) {
			case 0:
			case 2:
				return 9 * (rows) + (rows - 1);
			case 1:
				return 9 * (rows) + (rows - 1);
			default:
				break;
			}
		}
		return 0;
	}

	// Blends two RGB colors, alpha runs from 0 (from) to 256 (to)
	public static int blendColor(int from, int to, int alpha) {
		if(alpha <= 0)
			return from;
		if(alpha >= 256)
			return to;
		// Each channel moves by (to - from) * alpha >> 8, so 0x000000 towards 0xFF0000 at alpha
		// 128 gives 0x7F0000.
		int red   = (from & 0xFF0000) >> 16;
		int green = (from & 0xFF00) >> 8;
		int blue  = from & 0xFF;
		return (red + ((((to & 0xFF0000) >> 16) - red) * alpha >> 8) & 0xFF) << 16
			| (green + ((((to & 0xFF00) >> 8) - green) * alpha >> 8) & 0xFF) << 8
			| blue + (((to & 0xFF) - blue) * alpha >> 8) & 0xFF;
	}

	// Little-endian
	public static int bytesToInt(byte[] bytes) {
		// Needs at least 4 bytes; 0x78, 0x56, 0x34, 0x12 give 0x12345678.
		return (bytes[3] & 0xFF) << 24 | (bytes[2] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | bytes[0] & 0xFF;
	}

	// Little-endian
	public static byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value & 0xFF);
		bytes[1] = (byte) (value >> 8 & 0xFF);
		bytes[2] = (byte) (value >> 16 & 0xFF);
		bytes[3] = (byte) (value >> 24 & 0xFF);
		return bytes;
	}

	// Inserts a decimal point before the last digits
	public static String formatDecimal(int value, int decimals) {
		String text = "" + value;
		int length = text.length();
		// 12345 with 2 decimals gives 123.45; values under 4 characters return LanguageStrings
		// string 1.
		if(text.length() > 3)
			return text.substring(0, length - decimals) + "." + text.substring(length - decimals, length);
		return LanguageStrings.getString(1);
	}

	public static void initScale() {
		// scale is set first because computeScale divides by it; the literal is an int, so aCoeff
		// is -42, and computeScale(256) gives 5632/256 = 22 as the new scale.
		scale  = 0x000100;
		aCoeff = 0XFFFFFFD6; // subtract
		bCoeff = 0X00000040;
		scale  = computeScale(256);
	}

	private static long aCoeff;
	private static long bCoeff;

	/**
	 * Evaluates (aCoeff*a^3 >> 16) + (bCoeff*a^2 >> 8) in long arithmetic and divides by scale;
	 * before initScale both coefficients are 0.
	 */
	public static int computeScale(int a) {
		long x = a;
		long x2, res;
		x2  = x * x;
		res = (aCoeff * x * x2) >> 16;
		res += (bCoeff * x2) >> 8;
		if(scale > 0)
			return (int) (res / scale);
		else
			return 0x00010000;
	}

	/**
	 * Advances for indices 0..79, used by font sets 0 and 2; wideWidths serves set 1.
	 */
	public static final int[] narrowWidths = {
			5, 5, 5, 5, 5, 5, 5, 5, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5,
			5, 5, 5, 2, 2, 2, 3, 3, 6, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 3, 3, 5, 5, 5, 5,
			5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5
	};

	public static final int[] wideWidths = {
			8, 8, 8, 8, 8, 8, 8, 8, 2, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 8, 8, 8, 8, 8,
			8, 8, 8, 2, 2, 2, 5, 5, 8, 2, 2, 3, 3, 2, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 4, 6, 6, 8, 8, 8, 8,
			8, 8, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8
	};
}
