/*
 * Holds text and the drawing color for a text display: nextText moves the string queued at
 * pageIndex into textBuffer, and applyColor maps a code character to a color kept in currentColor
 * and set on the Graphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColorText {
	char[] textBuffer;
	String[] pendingText;
	int charIndex;
	int textLength;
	int scrollOffset;
	boolean underline = false;
	boolean bold;
	int cursorX;
	int cursorY;
	int startIndex;
	int endIndex;
	boolean italic;
	int pageIndex;
	int lineIndex;
	int colorIndex;
	int currentColor = 9456168;
	Image icon;

	public ColorText() {
		this.pendingText = new String[10];
	}

	final void nextText() {
		// An empty slot leaves the current buffer in place; a filled slot is consumed once,
		// because it is cleared and charIndex restarts at 0.
		if(this.pendingText[this.pageIndex] != null) {
			this.textBuffer = this.pendingText[this.pageIndex].toCharArray();
			this.textLength = this.textBuffer.length;
			this.pendingText[this.pageIndex] = null;
			this.charIndex = 0;
		}

	}

	/**
	 * Accepts exactly the codes applyColor acts on: 97, 98, 99 and 122, the characters a, b, c and
	 * z.
	 */
	static boolean isColorCode(char code) {
		return code == 97 || code == 98 || code == 99 || code == 122;
	}

	final void applyColor(char code, Graphics graphics) {
		if(code == 97) {
			this.currentColor = 16777215;
			graphics.setColor(this.currentColor);
		} else if(code == 98) {
			this.currentColor = '\uff00';
			graphics.setColor(this.currentColor);
		} else if(code == 99) {
			this.currentColor = 15485659;
			graphics.setColor(this.currentColor);
		} else {
			// Any other code returns without changing currentColor or the Graphics color.
			if(code != 122) {
				return;
			}

			this.currentColor = 9456168;
			graphics.setColor(this.currentColor);
		}

	}

	final void reset() {
		this.italic = false;
		this.cursorX = this.cursorY = 0;
		this.startIndex = this.endIndex = 0;
	}
}
