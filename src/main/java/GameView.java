/*
 * A GameCanvas subclass built with key events left on, whose show and hide notifications pass
 * straight to GameCanvas. The private constructor means only code inside the class can create it.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas
{

	static final short[] zeros = new short[]{0, 0, 0, 0};

	/**
	 * requests four monospace fonts through Font.getFont, in small and medium sizes.
	 */
	static
	{
		boolean[] ttfTruths = new boolean[]{false, true, false, false};

		int[] platformVersions = new int[]{13, 13, 13, 13};

		Font[] font = new Font[]
		{
			Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL)
		};

		new Random();

		int[] texturePalette = new int[]
		{
			0,
			5, 3,
			6
		};
	}

	private GameView()
	{
		super(false);
	}

	protected final void hideNotify()
	{
		super.hideNotify();
	}

	protected final void showNotify()
	{
		super.showNotify();
	}
}
