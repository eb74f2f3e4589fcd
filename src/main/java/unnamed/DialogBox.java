/*
 * Lays out and draws a game text box in one of four states set by the constructors: a plain
 * wrapped box (0), a speaker box with a sliding portrait and name plate (1), a popup over an
 * animated background (2), or a list of options (3). The three text constructors set geometry, run
 * layoutText to cut the text into coloured TextLine segments tagged with a row and x offset, then
 * call applyAnchor to place the box. paint calls drawText, which reveals the segment at
 * currentLine one character per call and, for paged boxes, scrolls rows upward; step slides the
 * portrait in. startOrAdvance and advancePage move firstLine a page at a time and report finished
 * once no rows remain.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import main.Assets;
import main.Draw;
import main.GameCanvas;
import main.GameConfig;
import main.GameScene;

public final class DialogBox extends GameScene {
	public boolean dismissed;
	/**
	 * -1 means layoutText puts no cap on characters per row; otherwise it counts down per measured
	 * character, and a row breaks when it reaches 0, after which it reloads from revealSpeed.
	 */
	public byte charsLeft = -1;
	private byte revealSpeed;
	/**
	 * Frames drawText waits before each scroll step; reset to 25 after every full row.
	 */
	private int pauseTimer = 25;
	/**
	 * Pixels the visible rows are shifted up during a scroll, from 0 to lineHeight - 1; it also
	 * raises the popup background in state 2.
	 */
	private int scrollOffset = 0;
	public boolean showPrompt = true;
	public String text = null;
	/**
	 * Segments in text order, so their rows never decrease along the array.
	 */
	private TextLine[] lines;
	public String[] options;
	private int visibleLines = 3;
	private int firstLine = 0;
	/**
	 * Segments before this index are drawn whole and the one at it is being revealed; lines.length
	 * means all are shown.
	 */
	private int currentLine = 0;
	/**
	 * Length of the prefix of the current segment drawn this call; restarts at 1 for each segment.
	 */
	private int charIndex = 1;
	/**
	 * Records that reveal has reached a segment below the visible rows; startOrAdvance then pages
	 * instead of completing the page.
	 */
	private boolean pageBreak = false;
	private boolean paged = false;
	public boolean finished = false;
	/**
	 * Row of the last segment plus one, or 0 when layout produced no segments.
	 */
	private int totalRows = 0;
	/**
	 * Indexed by the digit after '<' in the text markup; index 0 is the default colour.
	 */
	private int[] colors = { 0, 16777215, 16724736, 255, 16711680, 65280, 16776960, 353051 };
	/**
	 * Set to lineBase + 3 by the text constructors; with the default 17 that is 20 px, so three
	 * visible rows give a 60 px viewHeight.
	 */
	private int lineHeight;
	private int originX = 0;
	private int originY = 0;
	private int width = 0;
	private int viewHeight = 0;
	private int anchorX;
	private int anchorY;
	/**
	 * System face, plain style, small size in MIDP constants; layoutText measures character widths
	 * with it.
	 */
	public static Font font = Font.getFont(0, 0, 8);
	public static int lineBase = 17;
	/**
	 * MIDP anchor bits for the box origin; it keeps 20 (LEFT|TOP) in this class, so applyAnchor
	 * only takes that case.
	 */
	private int anchor = 20;
	private boolean closing = false;
	/**
	 * Selects the paint mode: 0 plain box, 1 speaker box, 2 popup, 3 option list.
	 */
	private byte state = 0;
	private byte backgroundIndex = 0;
	private byte portraitIndex = 0;
	private byte nameIndex = 0;
	private static byte lastPortraitIndex = 0;
	/**
	 * Pixels the portrait, plate and frame are still offset while sliding in; 40 for a new
	 * speaker, lowered 20 per step.
	 */
	private byte slideOffset = 0;
	/**
	 * Static: 0 puts the portrait at the left edge and the name plate at the right, 1 the reverse.
	 */
	private static byte side = 0;
	private short charCount = 0;
	/**
	 * Number of rows layoutText produced, counting an unbroken last row; sizes the popup and
	 * bounds the scroll.
	 */
	private int pageCount;
	/**
	 * Pixel width of the last row laid out, or the screen width when that row is empty.
	 */
	private int textWidth;
	private String speakerName;

	/**
	 * Leaves text null, so paint and step do nothing until a text is set.
	 */
	public DialogBox(GameCanvas canvas) {
		this.canvas = canvas;
		Draw.textReady = false;
	}

	public final void paint(Graphics graphics) {
		if (this.text != null) {
			switch (this.state) {
				case 0 :
					this.drawText(graphics);
					if (this.finished) {
						// Once the last segment is revealed, a continue prompt is drawn near the
						// bottom with anchor 17 (HCENTER|TOP).
						drawString(graphics, "按0键继续", GameConfig.screenWidth / 2, GameConfig.screenHeight - 20, 17);
						return;
					}
					break;
				case 1 :
					// Frame 7 is the box background, pushed down by slideOffset so it rises with
					// the portrait.
					Draw.drawFrame(graphics, this.canvas.gameEngine.sheet, this.canvas.gameEngine.sprites,
							this.canvas.gameEngine.frames, 7, GameConfig.screenWidth / 2,
							GameConfig.screenHeight - 26 + this.slideOffset, 0);
					// Only portrait indices 0 to 3 are drawn; any other value shows the box
					// without a portrait.
					if (this.portraitIndex >= 0 && this.portraitIndex <= 3) {
						if (this.side == 0) {
							// Anchors 36 and 40 are LEFT|BOTTOM and RIGHT|BOTTOM, so the portrait
							// starts slideOffset pixels beyond its edge.
							Draw.drawPortrait(graphics, Assets.portraits[this.portraitIndex], 0 - this.slideOffset,
									GameConfig.screenHeight - 50, 36);
						} else {
							Draw.drawPortrait(graphics, Assets.portraits[this.portraitIndex],
									GameConfig.screenWidth + this.slideOffset, GameConfig.screenHeight - 50, 40);
						}
					}

					if (this.nameIndex != -1) {
						if (this.side == 0) {
							// The name plate sits 48 px in from the edge opposite the portrait and
							// slides with it.
							Draw.drawFrame(graphics, this.canvas.gameEngine.sheet, this.canvas.gameEngine.sprites,
									this.canvas.gameEngine.frames, 9, GameConfig.screenWidth - 48 + this.slideOffset,
									GameConfig.screenHeight - 62, 0);
							Draw.drawText(graphics, this.speakerName, GameConfig.screenWidth - 48 + this.slideOffset,
									GameConfig.screenHeight - 71, 2109531, 9888512, 1);
						} else {
							Draw.drawFrame(graphics, this.canvas.gameEngine.sheet, this.canvas.gameEngine.sprites,
									this.canvas.gameEngine.frames, 9, 48 - this.slideOffset,
									GameConfig.screenHeight - 62, 0);
							Draw.drawText(graphics, this.speakerName, 48 - this.slideOffset,
									GameConfig.screenHeight - 71, 2109531, 9888512, 1);
						}
					}

					// text appears once the portrait has finished sliding in
					if (this.slideOffset == 0) {
						this.drawText(graphics);
						return;
					}
					break;
				case 2 :
					if (this.showPrompt) {
						// The animated background follows the text scroll, 3 px above it, chosen
						// by backgroundIndex.
						Draw.drawAnimated(graphics, this.canvas.gameEngine.sheet, this.canvas.gameEngine.sprites,
								this.canvas.gameEngine.frames, this.canvas.gameEngine.animSet, this.backgroundIndex,
								this.canvas.gameEngine.offsets, GameConfig.screenWidth / 2,
								GameConfig.screenHeight / 2 - this.scrollOffset - 3, 0);
					}

					// Text is held back while the background is shown and Draw.textReady is still
					// false.
					if (this.showPrompt && !Draw.textReady) {
						break;
					}

					this.drawText(graphics);
					return;
				case 3 :
					// The option rows are spaced 40 pixels apart, frames and labels alike.
					int count = this.options.length;
					for (int index = 0; index < count; ++index) {
						Draw.drawFrame(graphics, this.canvas.gameEngine.sheet, this.canvas.gameEngine.sprites,
								this.canvas.gameEngine.frames, 3, 120, 110 + index * 40, 0);
						// The entry matching the engine's selectedIndex gets the highlight colour;
						// each label sits 12 px above its frame's reference point.
						if (index == this.canvas.gameEngine.selectedIndex) {
							graphics.setColor(16711680);
						} else {
							graphics.setColor(16777215);
						}

						drawString(graphics, this.options[index], 120, 98 + index * 40, 17);
					}

					graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					this.canvas.gameEngine.drawOverlay(graphics, 1);
			}

		}
	}

	public final void postUpdate() {
	}

	public final void update() {
	}

	/**
	 * Moves the speaker slide along: 40 becomes 20 then 0 over two calls, after which paint shows
	 * the text; other states ignore it.
	 */
	public final void step() {
		if (this.text != null) {
			switch (this.state) {
				case 1 :
					if (this.slideOffset != 0) {
						this.slideOffset = (byte) (this.slideOffset - 20);
					}
			}

		}
	}

	/**
	 * The empty text only lets paint's null check pass; no layout is done for the option list.
	 */
	public DialogBox(GameCanvas canvas, String[] options, int reserved) {
		this.canvas = canvas;
		this.state = 3;
		this.options = options;
		this.text = "";
	}

	/**
	 * Plain box at (anchorX, anchorY); text is wrapped to width - 18 pixels after the fixed phrase
	 * substitution.
	 */
	public DialogBox(GameCanvas canvas, String text, boolean paged, int anchorX, int anchorY, int width,
			int reserved) {
		this.canvas = canvas;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.originX = 2;
		this.originY = 0;
		this.width = width;
		this.viewHeight = 0;
		this.lineHeight = lineBase + 3;
		this.viewHeight = this.visibleLines * this.lineHeight;
		this.paged = paged;
		this.text = text;
		this.text = this.replaceText(this.text, "随身商店", "材料商店", 0);
		this.state = 0;
		this.layoutText(this.text, this.width - 18);
		this.applyAnchor();
	}

	/**
	 * Replaces each occurrence of target from fromIndex on, resuming after each inserted
	 * replacement; equal target and replacement return the source unchanged. Example: "ab" to "x"
	 * in "abab" gives "xab", then "xx".
	 */
	private String replaceText(String source, String target, String replacement, int fromIndex) {
		String result = source;
		int found;
		while ((found = result.indexOf(target, fromIndex)) != -1 && !target.equals(replacement)) {
			result = result.substring(0, found) + replacement
					+ result.substring(found + target.length(), result.length());
			fromIndex = found + replacement.length();
		}

		return result;
	}

	/**
	 * Speaker box anchored at (0, 271) and never paged, so its text moves on only through
	 * startOrAdvance or advancePage.
	 */
	public DialogBox(GameCanvas canvas, String text, boolean paged, int x, int y, int width, int reserved,
			byte portraitIndex, byte nameIndex, String speakerName) {
		this.canvas = canvas;
		this.anchorX = 0;
		this.anchorY = 271;
		this.portraitIndex = portraitIndex;
		this.nameIndex = nameIndex;
		this.speakerName = speakerName;
		// lastPortraitIndex and side are kept across boxes: a new speaker slides in on the other
		// side, the same speaker stays where he was.
		if (this.lastPortraitIndex != this.portraitIndex) {
			this.slideOffset = 40;
			if (this.side == 1) {
				this.side = 0;
			} else {
				this.side = 1;
			}
		}

		this.lastPortraitIndex = this.portraitIndex;
		this.originX = 2;
		this.originY = 0;
		this.width = width;
		this.viewHeight = 0;
		this.lineHeight = lineBase + 3;
		this.viewHeight = this.visibleLines * this.lineHeight;
		this.paged = false;
		this.text = text;
		if (this.text != null && this.text.indexOf("随身商店") != -1) {
			this.text = this.replaceText(this.text, "随身商店", "材料商店", 0);
		}

		this.state = 1;
		this.layoutText(this.text, this.width - 18);
		this.applyAnchor();
	}

	/**
	 * Popup sized from the row count, always paged and wrapped to screen width - 60.
	 */
	public DialogBox(GameCanvas canvas, String text, boolean option) {
		byte[] margins = new byte[] { 78, 70, 62, 54, 46, 38, 30, 22, 14 };
		this.canvas = canvas;
		Draw.textReady = false;
		this.canvas.gameEngine.offsets[0] = 0;
		this.state = 2;
		this.originX = 2;
		this.originY = 0;
		this.width = GameConfig.screenWidth;
		this.viewHeight = 0;
		this.lineHeight = lineBase + 3;
		this.viewHeight = this.visibleLines * this.lineHeight;
		this.paged = true;
		this.text = text;
		this.layoutText(this.text, this.width - 60);
		// backgroundIndex grows with the row count: 0 rows give 2, 1 gives 3, 2 gives 4, and 3 or
		// more give 5.
		if (this.pageCount == 1) {
			this.backgroundIndex = 3;
		} else {
			this.backgroundIndex = (byte) Math.min(this.pageCount + 2, 5);
		}

		if (this.pageCount > 2) {
			this.backgroundIndex = 5;
		}

		// One row is centred by its measured width; longer text starts at x 14, the last margin
		// entry, and moves up 5 px per row, so 4 rows sit 20 px higher.
		if (this.pageCount <= 1) {
			this.anchorX = (GameConfig.screenWidth - this.textWidth) / 2;
			this.anchorY = GameConfig.screenHeight / 2 - 40;
		} else {
			this.anchorX = margins[margins.length - 1];
			this.anchorY = GameConfig.screenHeight / 2 - 40 - 10 * this.pageCount / 2;
		}

		this.applyAnchor();
	}

	/**
	 * For paged boxes, makes currentLine the first segment below the new window, so everything
	 * inside it counts as revealed.
	 */
	public final void setVisibleLines(int count) {
		this.visibleLines = count;
		this.viewHeight = this.visibleLines * this.lineHeight;
		if (this.paged) {
			boolean found = false;

			for (int i = 0; i < this.lines.length; ++i) {
				if (this.paged && !found && this.lines[i].row >= this.firstLine + this.visibleLines) {
					this.currentLine = i;
					found = true;
				}
			}

			if (!found) {
				this.currentLine = this.lines.length;
			}
		}
	}

	private void addLine(Vector target, int row, int x, int colorIndex, String text) {
		target.addElement(new TextLine(row, x, colorIndex, text));
	}

	/**
	 * Re-lays out the text with at most speed characters per row, then clears both fields so the
	 * cap affects only this layout. With speed 0 the budget is 0 on every character, giving a row
	 * break after each one.
	 */
	public final void setSpeed(byte speed) {
		this.revealSpeed = speed;
		this.charsLeft = this.revealSpeed;
		if (this.text != null && this.width > 0) {
			this.layoutText(this.text, this.width - 18);
		}

		this.revealSpeed = 0;
		this.charsLeft = -1;
	}

	// Splits the text into coloured segments per row; "<n" selects colour n, ">" ends it.
	private void layoutText(String source, int maxWidth) {
		Vector pending = new Vector();
		int lineWidth = 0;
		int row = 0;
		int extraRows = 0;
		int segmentX = 0;
		StringBuffer segment = new StringBuffer();
		int color = 0;

		// Example with 10 px characters and a wide limit: "ab<2cd>ef" gives (row 0, x 0, colour 0,
		// "ab"), (0, 20, 2, "cd") and (0, 40, 0, "ef"), with pageCount 1.
		for (int pos = 0; pos < source.length(); ++pos) {
			char ch;
			if ((ch = source.charAt(pos)) == '<') {
				if (pos != 0 && segment.length() != 0) {
					this.addLine(pending, row, segmentX, color, segment.toString());
					segment.delete(0, segment.length());
					segmentX = lineWidth;
				}

				try {
					// Only the one character after '<' is read; a non-digit or a '<' at the end
					// gives colour 0, and ++pos skips that digit.
					color = Integer.parseInt(source.substring(pos + 1, pos + 2));
				} catch (Exception e) {
					color = 0;
				}

				++pos;
			} else if (ch == '>') {
				if (pos != source.length() - 1 && segment.length() != 0) {
					this.addLine(pending, row, segmentX, color, segment.toString());
					segment.delete(0, segment.length());
					color = 0;
					segmentX = lineWidth;
				}
			} else {
				// A '\n' is measured too but is not added to the segment.
				lineWidth += font.charWidth(source.charAt(pos));
				if (this.charsLeft != -1 && this.charsLeft > 0) {
					this.charsLeft = (byte) (this.charsLeft - 1);
				}

				if (ch != '\n') {
					++this.charCount;
					segment.append(ch);
				}
			}

			// A row ends when the budget hits 0, the width reaches maxWidth, or a '\n' follows
			// text in the segment; the character crossing maxWidth stays on its row, and a '\n'
			// right after a flushed colour segment starts no row.
			if (this.charsLeft != 0 && lineWidth < maxWidth && (ch != '\n' || segment.length() == 0)) {
				if (pos == source.length() - 1 && segment.length() != 0) {
					this.addLine(pending, row, segmentX, color, segment.toString());
					segment.delete(0, segment.length());
					// Counts the unbroken last row, which row alone would miss.
					++extraRows;
				}
			} else {
				if (this.charsLeft == 0) {
					this.charsLeft = this.revealSpeed;
				}

				lineWidth = 0;
				// Stored even when empty, so each broken row has at least one entry.
				this.addLine(pending, row, segmentX, color, segment.toString());
				segmentX = 0;
				segment.delete(0, segment.length());
				++row;
			}
		}

		this.pageCount = row + extraRows;
		this.textWidth = lineWidth == 0 ? GameConfig.screenWidth : lineWidth;
		this.lines = new TextLine[pending.size()];
		boolean found = false;

		for (int i = 0; i < pending.size(); ++i) {
			this.lines[i] = (TextLine) pending.elementAt(i);
			// Paged boxes start with the whole first page treated as already revealed.
			if (this.paged && !found && this.lines[i].row >= this.firstLine + this.visibleLines) {
				this.currentLine = i;
				this.pageBreak = true;
				found = true;
			}

			if (i == pending.size() - 1) {
				this.totalRows = this.lines[i].row + 1;
			}
		}

		if (this.paged && !found) {
			this.currentLine = this.lines.length;
		}

		// With one segment the character budget is switched off again.
		if (this.lines.length > 1) {
			this.charCount = 13;
		} else {
			this.charsLeft = -1;
		}
	}

	/**
	 * Draws the visible rows clipped to the text area and raised by scrollOffset, revealing the
	 * segment at currentLine one character per call.
	 */
	public final void drawText(Graphics graphics) {
		int left = this.originX + 10;
		int top = this.originY + 6;
		graphics.setClip(left, top, GameConfig.screenWidth - left, this.visibleLines * this.lineHeight);
		int maxRow = 0;

		for (int i = 0; i < this.lines.length; ++i) {
			maxRow = Math.max(maxRow, this.lines[i].row);
			if (this.lines[i].row >= this.firstLine && this.lines[i].row < this.firstLine + this.visibleLines) {
				if (i < this.currentLine) {
					graphics.setColor(this.colors[this.lines[i].colorIndex]);
					drawString(graphics, this.lines[i].text, left + this.lines[i].x,
							top + (this.lines[i].row - this.firstLine) * this.lineHeight - this.scrollOffset, 20);
				} else if (i == this.currentLine) {
					// the current segment is revealed one character per frame
					graphics.setColor(this.colors[this.lines[i].colorIndex]);
					if (this.lines[i].text.length() != 0) {
						if (this.charIndex > this.lines[i].text.length() - 1) {
							this.charIndex = this.lines[i].text.length() - 1;
						}

						drawString(graphics, this.lines[i].text.substring(0, this.charIndex),
								left + this.lines[i].x,
								top + (this.lines[i].row - this.firstLine) * this.lineHeight - this.scrollOffset,
								20);
					}

					// Example: for "abc" calls draw "a", then "ab", which moves currentLine on;
					// the next call draws "abc" whole. Empty or one-character segments pass in one
					// call.
					++this.charIndex;
					if (this.charIndex > this.lines[i].text.length() - 1) {
						this.charIndex = 1;
						++this.currentLine;
						if (this.currentLine < this.lines.length) {
							// The next segment is below the window, so reveal waits until the
							// window moves.
							if (this.lines[this.currentLine].row >= this.firstLine + this.visibleLines) {
								this.pageBreak = true;
							}
							break;
						}
						this.finished = true;
					}
					break;
				}
			}
		}

		graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		// maxRow counts only segments visited before the loop stops at one being revealed inside
		// the window; scrolling then pauses 25 frames, moves 1 px per frame for lineHeight frames
		// and advances firstLine.
		if (this.paged && maxRow > this.visibleLines - 1) {
			if (this.pauseTimer != 0) {
				--this.pauseTimer;
				return;
			}

			++this.scrollOffset;
			if (this.scrollOffset >= this.lineHeight) {
				this.scrollOffset = 0;
				++this.firstLine;
				this.pauseTimer = 25;
			}

			// Past pageCount the view rewinds to the top and reveal restarts from the first
			// segment.
			if (this.firstLine > this.pageCount) {
				this.firstLine = 0;
				this.pauseTimer = 25;
				this.scrollOffset = 0;
				this.currentLine = 0;
			}
		}

	}

	/**
	 * Acts only after a page break: moves the window down a page and, for paged boxes, shows the
	 * new page at once; with no rows left it sets finished. Example: 7 rows, 3 visible, firstLine
	 * 0 goes to 3, then 6, then finishes.
	 */
	public final boolean advancePage() {
		if (this.pageBreak) {
			if (this.firstLine + this.visibleLines < this.totalRows) {
				this.firstLine += this.visibleLines;
				this.pageBreak = false;
				if (this.paged) {
					boolean found = false;

					for (int i = 0; i < this.lines.length; ++i) {
						if (this.paged && !found
								&& this.lines[i].row >= this.firstLine + this.visibleLines) {
							this.currentLine = i;
							found = true;
						}
					}

					if (!found) {
						this.currentLine = this.lines.length;
					}
				}
			} else {
				this.finished = true;
			}

			if (this.paged) {
				this.pageBreak = true;
			}
		}

		return this.finished;
	}

	/**
	 * Without a pending break it jumps currentLine to the first segment below the window and arms
	 * pageBreak, so the next call pages as advancePage does; it returns finished either way.
	 */
	public final boolean startOrAdvance() {
		if (!this.pageBreak) {
			// first press: show the rest of the current page at once
			for (int i = 0; i < this.lines.length; ++i) {
				if (this.lines[i].row >= this.firstLine + this.visibleLines) {
					this.currentLine = i;
					this.charIndex = 1;
					this.pageBreak = true;
					break;
				}
			}

			// No segment lies below the window, so everything counts as shown.
			if (!this.pageBreak) {
				this.currentLine = this.lines.length;
				this.pageBreak = true;
				this.charIndex = 1;
			}
		} else {
			if (this.firstLine + this.visibleLines < this.totalRows) {
				this.firstLine += this.visibleLines;
				this.pageBreak = false;
				if (this.paged) {
					boolean found = false;

					for (int i = 0; i < this.lines.length; ++i) {
						if (this.paged && !found && this.lines[i].row >= this.firstLine + this.visibleLines) {
							this.currentLine = i;
							found = true;
						}
					}

					if (!found) {
						this.currentLine = this.lines.length;
					}
				}
			} else {
				this.finished = true;
			}

			if (this.paged) {
				this.pageBreak = true;
			}
		}

		return this.finished;
	}

	/**
	 * Turns (anchorX, anchorY) into the top-left origin: 17, 20, 24 are HCENTER, LEFT, RIGHT with
	 * TOP, and 33, 36, 40 the same with BOTTOM, which subtracts viewHeight. E.g. 17 with anchorX
	 * 120 and width 200 gives originX 20.
	 */
	private void applyAnchor() {
		switch (this.anchor) {
			case 17 :
				this.originX = this.anchorX - (this.width >> 1);
				this.originY = this.anchorY;
				break;
			case 20 :
				this.originX = this.anchorX;
				this.originY = this.anchorY;
				break;
			case 24 :
				this.originX = this.anchorX - this.width;
				this.originY = this.anchorY;
				break;
			case 33 :
				this.originX = this.anchorX - (this.width >> 1);
				this.originY = this.anchorY - this.viewHeight;
				break;
			case 36 :
				this.originX = this.anchorX;
				this.originY = this.anchorY - this.viewHeight;
				break;
			case 40 :
				this.originX = this.anchorX - this.width;
				this.originY = this.anchorY - this.viewHeight;
		}

	}

	/**
	 * Static wrapper around Graphics.drawString, used for the prompt, the options and the text
	 * segments.
	 */
	public static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
		graphics.drawString(text, x, y, anchor);
	}
}
