/*
 * Lays out text for a style registered in styles, either only measuring it or also drawing it onto
 * the shared canvas with the shared paint. measureOrDrawText splits the text at newlines and can
 * word-wrap each paragraph to the style's text width. It computes the bounding width and height
 * from the per-line widths and the style's metrics. When drawing, it clips to the style box and
 * places each line by the style's alignment and padding. Colors are stored with red and blue
 * swapped by swapRedBlue.
 */
package app.murl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

public class TextLayout {
	/**
	 * Per-style layout settings. width and height bound the drawing box; textWidth and textHeight
	 * fall back to the box minus left or top padding when they are 0 or less. ascent, descent and
	 * lineSpacing are used directly as pixel metrics for line placement and are not derived from
	 * the typeface here.
	 */
	public class TextStyle {
		public int styleId;

		public int width;
		public int height;

		public int paddingLeft;
		public int paddingTop;
		public int textWidth;
		public int textHeight;

		public int textColor;
		public int backgroundColor;

		// 0 = left/top, 1 = center, 2 = right/bottom
		public int alignX;
		public int alignY;

		public float textSize;
		public float ascent;
		public float descent;
		public float lineSpacing;
		public boolean bold;

		public Typeface typeface;

		// constructor
		public TextStyle(int width, int height) {
			// Ids come from a static counter, so they are unique across all TextLayout instances
			// in the process.
			this.styleId = nextStyleId++;

			this.width = width;
			this.height = height;

			this.paddingLeft = 0;
			this.paddingTop = 0;
			this.textWidth = 0;
			this.textHeight = 0;

			this.textColor = swapRedBlue(Color.WHITE);
			this.backgroundColor = swapRedBlue(Color.BLACK);

			this.alignX = 0;
			this.alignY = 0;

			this.textSize = 10;
			this.ascent = 0;
			this.descent = 0;
			this.lineSpacing = 0;

			this.bold = false;
		}
	}

	public Canvas canvas;
	public Paint paint;

	public Bitmap bitmap;
	public int width;
	public int height;

	public static int nextStyleId = 1;
	public SparseArray<TextStyle> styles = new SparseArray<TextStyle>();

	/**
	 * Exchanges the red and blue channels and keeps alpha and green, so opaque red 0xFFFF0000
	 * becomes 0xFF0000FF; applying it twice restores the input.
	 */
	public final int swapRedBlue(int color) {
		int alpha = Color.alpha(color);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		return Color.argb(alpha, blue, green, red);
	}
	
	/**
	 * Returns {width, height} of the laid-out text: null for an unknown style and {0, 0} for null
	 * or empty text. wordWrap 0 keeps lines as given; any other value wraps at textWidth.
	 */
	public final float[] measureOrDrawText(int styleId, String text, int wordWrap, int bgColor, boolean draw) {
		float[] result;

		TextStyle style = this.styles.get(styleId);
		if (style == null)
			return null;

		// text region
		result = new float[2];
		result[0] = 0.0f;
		result[1] = 0.0f;

		// empty text
		if (text == null)
			return result;
		if (text.length() == 0)
			return result;

		// prepare painter
		this.paint.setAntiAlias(true);

		// Paint settings are applied on every call because one paint object serves all styles, and
		// both the paint and the canvas fields must be set before this method runs.
		this.paint.setFakeBoldText(style.bold);

		this.paint.setTypeface(style.typeface);

		// set text size
		this.paint.setTextSize(style.textSize);

		// get vertical pitch (from baseline to baseline)
		float verticalPitch = (style.ascent+style.descent) + style.lineSpacing;

		// separate lines
		String[] paragraphs;
		// The -1 limit keeps trailing empty strings, so "a\n" yields "a" plus an empty paragraph;
		// without wrapping, that empty one becomes a line and adds to the height.
		paragraphs = text.split("\n", -1);
		if (paragraphs.length == 0)
			return result;

		// find maximum line length
		ArrayList<String>lines;
		ArrayList<Float> lineWidth;
		int textWidth;
		int textHeight;

		// This width is used for wrapping and alignment; for example, width 256, paddingLeft 8 and
		// textWidth 0 give 248.
		textWidth = style.textWidth;
		if (textWidth <= 0) {
			textWidth = (style.width-style.paddingLeft);
		}

		// Only the vertical alignment when drawing uses textHeight.
		textHeight = style.textHeight;
		if (textHeight <= 0) {
			textHeight = (style.height-style.paddingTop);
		}

		// line bounds
		Rect textBounds = new Rect();

		// no word wrap
		if (wordWrap == 0) {
			// Each paragraph becomes one line unchanged, even if it is wider than textWidth.
			lines = new ArrayList<String>(Arrays.asList(paragraphs));
			
			lineWidth = new ArrayList<Float>();
			result[0] = 0.0f;
			for (int i = 0; i < lines.size(); i++) {
				this.paint.getTextBounds(lines.get(i), 0, lines.get(i).length(), textBounds);
				// The right edge of the ink bounds serves as the line width, so trailing spaces
				// add nothing here, unlike measureText in the wrap branch.
				float measured = textBounds.right;
				lineWidth.add(measured);
				result[0] = (result[0]<measured) ? measured : result[0];
			}
		}
		else {
			lines = new ArrayList<String>();
			lineWidth = new ArrayList<Float>();
			result[0] = 0.0f;

			float []advancedWidth = new float[1];

			for (int paragraphIndex = 0; paragraphIndex<paragraphs.length; paragraphIndex++) {
				String text_line = paragraphs[paragraphIndex];
				int text_length = text_line.length();

				// Greedy wrap: each pass takes as many characters as fit in textWidth, backs up to
				// a space if that cut a word, and emits the line. For example, with room for 8
				// characters, "hello world" is first cut after "hello wo", inside a word, so the
				// line ends at the space, giving "hello" and then "world". Empty paragraphs
				// produce no line in this mode.
				for (int lineBegin = 0; lineBegin < text_length; ) {
					boolean lineBreak = true;
					int lineEnd;

					int numChars = this.paint.breakText(text_line, lineBegin, text_length, true, textWidth, advancedWidth);
					lineEnd = lineBegin + numChars;

					// A cut at the paragraph end or just before a space needs no backing up.
					if (lineEnd != text_length && text_line.charAt (lineEnd) != ' ') {
						if (lineEnd > lineBegin && text_line.charAt(lineEnd - 1) != ' ') {
							int last = lineEnd-1;
							while (last > lineBegin && text_line.charAt(last) != ' ')
								last--;

							// A single word wider than the line has no earlier space, so it is
							// broken mid-word at the fitted length.
							if (last > lineBegin) {
								lineEnd = last;
								lineBreak = false;
							}
						}
					}

					// Only lines ending at a natural break have trailing spaces trimmed; a
					// backed-up line already ends before its space.
					if (lineBreak) {
						while (lineEnd > lineBegin && text_line.charAt(lineEnd - 1) == ' ')
							lineEnd--;
					}

					// An empty span means not even one character fit, or the paragraph is only
					// spaces. The rest of the paragraph is dropped because lineBegin could not
					// advance otherwise.
					if (lineEnd > lineBegin) {
						String line = text_line.substring(lineBegin, lineEnd);
						float measuredTextWidth = this.paint.measureText(line);

						lines.add(line);
						lineWidth.add(measuredTextWidth);

						result[0] = (result[0]< measuredTextWidth) ? measuredTextWidth : result[0];
					}
					else
						break;

					// skip spaces at the beginning
					for (lineBegin = lineEnd; lineBegin < text_length && text_line.charAt(lineBegin) == ' '; lineBegin++) {}
				}
			}
		}

		// text height
		result[1] = (lines.size() * (style.ascent+style.descent)) + (lines.size() - 1) * style.lineSpacing;

		// render text
		if (draw) {
			// set default text color
			this.paint.setColor(style.textColor);

			// clip to text region
			this.canvas.save();

			// Clipping to the style box keeps lines and background inside width by height, and the
			// save and restore undo the clip. bgColor only decides whether the background is
			// cleared; the fill uses style.backgroundColor, and SRC mode replaces pixels including
			// alpha.
			Rect clipRect = new Rect(0, 0, style.width, style.height);
			this.canvas.clipRect(clipRect);

			// clear background
			if (bgColor != Color.TRANSPARENT)
				this.canvas.drawColor(style.backgroundColor, PorterDuff.Mode.SRC);

			// text start position
			float yPos = 0;

			// yPos first becomes the top of the text block within textHeight: with textHeight 100
			// and a block height of 38, center gives 31, bottom gives 62 and top stays 0.
			// paddingTop and ascent are then added because drawText takes the baseline, not the
			// top.
			switch (style.alignY) {
			case 1: // center
				yPos = (textHeight-result[1])*0.5f + 0;
				break;

			case 2: // bottom
				yPos = textHeight-result[1] + 0;
				break;
			}

			// fix y pos
			yPos += style.paddingTop + style.ascent;

			// Lines advance by ascent+descent+lineSpacing, matching the height formula: 3 lines
			// with ascent 8, descent 2 and spacing 4 give a height of 38. Each line is aligned on
			// its own width within textWidth, so a 100-pixel line centered in 248 starts at
			// paddingLeft + 74.
			for (int i = 0 ; i < lines.size(); i++) {
				float xPos = style.paddingLeft;
				switch (style.alignX) {
				case 1: // center
					xPos += (textWidth-lineWidth.get(i))*0.5f;
					break;

				case 2: // right
					xPos += textWidth-lineWidth.get(i);
					break;
				}

				this.canvas.drawText(lines.get(i), xPos, yPos, this.paint);
				yPos += verticalPitch;
			}

			this.canvas.restore();
		}

		return result;
	}
	
}
