/*
 * Measures and draws text whose glyphs are frames of a tile map, one glyph for each byte value
 * from 32 upward, each made from an upper frame and a lower frame 224 frames later. The
 * constructor works out an advance width for each glyph from the two frames' horizontal extents,
 * and the drawing and measuring methods add the shared letter spacing to it.
 */
import javax.microedition.lcdui.Graphics;

class TextLayout
{
	byte glyphWidths[];
	int offset;

	TextLayout(FontSource font, int baseOffset)
	{
		offset = baseOffset;
		// 224 entries cover bytes 32 to 255 after charIndex subtracts 32.
		glyphWidths = new byte[224];

		// Each glyph is built from an upper tile and a lower tile 224 entries further on
		for (int i = 1; i < 224; i++)
		{
			int topBase = i + baseOffset;
			int topLo = font.getOffsetX(topBase);
			int bottomLo = font.getOffsetX(topBase + 224);
			int topHi = topLo + font.getFrameWidth(topBase);
			int bottomHi = bottomLo + font.getFrameWidth(topBase + 224);

			// A lower frame of zero width does not count, so the width comes from the upper frame
			// alone.
			if (bottomLo == bottomHi)
			{
				glyphWidths[i] = (byte)(topHi - topLo + GameBase.widthBias);
			}
			else
			{
				int left = topLo < bottomLo ? topLo : bottomLo;
				int right = topHi > bottomHi ? topHi : bottomHi;
				glyphWidths[i] = (byte)(right - left + GameBase.widthBias);
			}
		}

		// Entry 33 is the glyph for 'A', so space and entry 128 get two-thirds of its width; a
		// width of 12 gives 8 plus the bias.
		glyphWidths[128] = glyphWidths[0] = (byte)(glyphWidths[33] * 2 / 3 + GameBase.widthBias);
	}

	int charIndex(int value)
	{
		int index = (value &= 255) - ' ';
		// Masking gives 0 to 255, and control bytes fold onto the space glyph, so the result is
		// always 0 to 223; for example 'A' (65) gives 33.
		if (value < ' ') index = 0;
		return index;
	}

	int drawText(Graphics g, byte[] text, int start, int maxLen, int x, int y, boolean monospace)
	{
		int spacing = GameBase.letterSpacing;
		// Shifting by the first glyph's left edge puts that glyph's leftmost pixel at x.
		int baseOffset = -glyphLeft(text[start] & 255);
		int end = maxLen + start;

		for (int pos = start; pos < end && text[pos] != 0; pos++)
		{
			int glyph = charIndex(text[pos]);
			int tileIndex = offset + glyph;
			if (ScriptActor.tileMap.getFrameWidth(tileIndex) != 0)
			{
				ScriptActor.tileMap.paintFrame(g, tileIndex, baseOffset + x, y, false);
				ScriptActor.tileMap.paintFrame(g, tileIndex + 224, baseOffset + x, y, false);
			}

			// Entry 16 is the glyph for '0', the fixed advance used in monospace mode.
			x += (monospace ? glyphWidths[16] : glyphWidths[glyph]) + spacing;
		}

		return x;
	}

	int charWidth(int value)
	{
		return glyphWidths[charIndex(value)] + GameBase.letterSpacing;
	}

	int textWidth(byte[] text, int start, int maxLen)
	{
		int spacing = GameBase.letterSpacing;
		int width = 0;
		int end;

		// A negative maxLen measures to the end of the array or the first zero byte.
		if (maxLen < 0)
		{
			end = text.length;
		}
		else
		{
			end = start + maxLen;
		}

		for (int pos = start; pos < end && text[pos] != 0; pos++)
		{
			width += glyphWidths[charIndex(text[pos])] + spacing;
		}

		return width;
	}

	int glyphLeft(int value)
	{
		int glyph = charIndex(value);
		if (glyph == 0)
		{
			return ScriptActor.tileMap.getOffsetX(offset + charIndex(65));
		}

		int topLo = ScriptActor.tileMap.getOffsetX(offset + glyph);
		int bottomLo = ScriptActor.tileMap.getOffsetX(offset + glyph + 224);
		return topLo < bottomLo ? topLo : bottomLo;
	}

	int lineHeight()
	{
		// Uses the height of the 'A' upper frame scaled by 10/8, so a height of 16 gives 20.
		return ScriptActor.tileMap.getFrameHeight(offset + 65 - 32) * 10 >> 3;
	}
}
