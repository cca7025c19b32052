/*
 * Represents one ship of length 1 to 4 on a 10 by 10 board. It loads a regular sprite and a hit
 * sprite for each orientation, plus a set of animated part sprites, from MainMenuCanvas, and it
 * tracks the ship's cell position, orientation and per-cell hits. Callers place it with setX, setY
 * and setHorizontal, then call updatePosition with the board's pixel tables to move every sprite
 * to the cell's screen location. paint draws the regular sprite until markSunk switches it to the
 * hit sprite. hit, covers, canSinkAt and getAdjacentCells answer board queries in cell
 * coordinates, and release hands the sprites back and leaves the object unusable.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class ShipSprite {

	// ship sprites
	private Sprite horizontalSprite;
	private Sprite verticalSprite;
	/**
	 * Hit sprites are drawn instead of the regular ones once markSunk has run; updatePosition
	 * places them with their own offset tables, and their visibility is never changed in this
	 * class.
	 */
	private Sprite horizontalHitSprite;
	private Sprite verticalHitSprite;

	// boom sprites
	private Sprite[] parts;

	// offsets for ships from cell origin
	private static short[] horizontalOffsets = new short[] {
		0, 0,		/* no size */
		-6, -7,	/* 1x */
		-6, -8,	/* 2x */
		-3, -21,	/* 3x */
		-5, -20,	/* 4x */
	};
	/**
	 * Used instead of horizontalOffsets when GameProfile.theme is 2. Only the 4x entry differs.
	 */
	private static short[] horizontalOffsetsAlt = new short[] {
		0, 0,		/* no size */
		-6, -7,	/* 1x */
		-6, -8,	/* 2x */
		-3, -21,	/* 3x */
		-1, -16,	/* 4x */
	};

	// offsets for ships from cell origin
	private static short[] verticalOffsets = new short[] {
		0, 0,		/* no size */
		-5, -8,	/* 1x */
		-8, -6,	/* 2x */
		-15, -13,	/* 3x */
		-19, -13,	/* 4x */
	};
	/**
	 * Used when GameProfile.theme is 2; its values match verticalOffsets.
	 */
	private static short[] verticalOffsetsAlt = new short[] {
		0, 0,		/* no size */
		-5, -8,	/* 1x */
		-8, -6,	/* 2x */
		-15, -13,	/* 3x */
		-19, -13,	/* 4x */
	};

	// offsets for ship hits from cell origin
	private static short[] horizontalHitOffsets = new short[] {
		0, 0,		/* no size */
		-4, -5,	/* 1x */
		-3, -7,	/* 2x */
		-6, -7,	/* 3x */
		-5, -7,	/* 4x */
	};

	// offsets for ship hits from cell origin
	private static short[] verticalHitOffsets = new short[] {
		0, 0,		/* no size */
		-4, -5,	/* 1x */
		-9, -5, /* 2x */
		-14, -4,	/* 3x */
		-21, -3,	/* 4x */
	};

	// offsets for animated hits from ship sprite position
	private static short[][] partOffsetsH = new short[][] {
		new short[] {
		}, new short[] {
			-5, 10,  8, 15,
		}, new short[] {
			-3, 10, 15, 17, -3, 20,
		}, new short[] {
			-11, 40, 38, 60, 15, 37, 0, 52,
		}, new short[] {
			-5, 33, 2, 46, 23, 32, 22, 52, 21, 59, 58, 54,
		},
	};

	// offsets for animated hits from ship sprite position
	private static short[][] partOffsetsV = new short[][] {
		new short[] {
		}, new short[] {
			-5, 18, 7, 6,
		}, new short[] {
			-11, 19, -6, 30, 15, 10,
		}, new short[] {
			28, 36, -12, 50, 10, 22, -4, 60,
		}, new short[] {
			20, 50, -10, 78, 32, 20, 12, 25, 32, 37, -10, 65,
		},
	};

	/**
	 * Number of cells, 1 to 4. It also indexes the offset tables, where the entries for length n
	 * sit at 2*n and 2*n+1, and it selects the row of partOffsetsH or partOffsetsV that holds one
	 * x,y pair per part sprite.
	 */
	private int length;
	/**
	 * One flag per cell, counted from the ship's start cell (along x when horizontal, along y when
	 * vertical); hit sets them and isSunk and canSinkAt read them.
	 */
	private boolean[] hits;
	/**
	 * Board cell of the ship's first cell on a 10-column grid; -1 means not placed yet, and paint
	 * then draws nothing.
	 */
	private int x, y;
	/**
	 * Defaults to false, so a new ship is vertical.
	 */
	private boolean horizontal;
	/**
	 * Drawing flag set by markSunk; it is separate from isSunk, which derives its answer from
	 * hits.
	 */
	private boolean sunk;


	/**
	 * Each skin and length pair maps to four fixed sprite ids and a part count of 2, 3, 4 or 6 for
	 * lengths 1 to 4, which matches the number of pairs in that length's partOffsets row. A skin
	 * outside 0 to 2 or a length outside 1 to 4 leaves the sprites null, so the setVisible calls
	 * below throw NullPointerException.
	 */
	public ShipSprite(int skin, int length) {
		switch (skin) {
			case 0:
				switch (length) {
					case 1:
						horizontalSprite = MainMenuCanvas.createSprite(103);
						verticalSprite = MainMenuCanvas.createSprite(106);
						horizontalHitSprite = MainMenuCanvas.createSprite(114);
						verticalHitSprite = MainMenuCanvas.createSprite(110);
						parts = new Sprite[2];
						for (int i = 0; i < parts.length; i++)
							parts[i] = MainMenuCanvas.createSprite(81);
						break;
					case 2:
						horizontalSprite = MainMenuCanvas.createSprite(79);
						verticalSprite = MainMenuCanvas.createSprite(88);
						horizontalHitSprite = MainMenuCanvas.createSprite(84);
						verticalHitSprite = MainMenuCanvas.createSprite(91);
						parts = new Sprite[3];
						for (int i = 0; i < 2; i++)
							parts[i] = MainMenuCanvas.createSprite(66);
						parts[2] = MainMenuCanvas.createSprite(81);
						break;
					case 3:
						horizontalSprite = MainMenuCanvas.createSprite(29);
						verticalSprite = MainMenuCanvas.createSprite(55);
						horizontalHitSprite = MainMenuCanvas.createSprite(54);
						verticalHitSprite = MainMenuCanvas.createSprite(59);
						parts = new Sprite[4];
						for (int i = 0; i < 2; i++)
							parts[i] = MainMenuCanvas.createSprite(81);
						for (int i = 2; i < parts.length; i++)
							parts[i] = MainMenuCanvas.createSprite(66);
						break;
					case 4:
						horizontalSprite = MainMenuCanvas.createSprite(16);
						verticalSprite = MainMenuCanvas.createSprite(25);
						horizontalHitSprite = MainMenuCanvas.createSprite(50);
						verticalHitSprite = MainMenuCanvas.createSprite(44);
						parts = new Sprite[6];
						for (int i = 0; i < 2; i++)
							parts[i] = MainMenuCanvas.createSprite(66);
						for (int i = 2; i < parts.length; i++)
							parts[i] = MainMenuCanvas.createSprite(81);
						break;
				}
				break;
			case 1:
				switch (length) {
					case 1:
						horizontalSprite = MainMenuCanvas.createSprite(102);
						verticalSprite = MainMenuCanvas.createSprite(105);
						horizontalHitSprite = MainMenuCanvas.createSprite(113);
						verticalHitSprite = MainMenuCanvas.createSprite(109);
						parts = new Sprite[2];
						for (int i = 0; i < parts.length; i++)
							parts[i] = MainMenuCanvas.createSprite(81);
						break;
					case 2:
						horizontalSprite = MainMenuCanvas.createSprite(78);
						verticalSprite = MainMenuCanvas.createSprite(87);
						horizontalHitSprite = MainMenuCanvas.createSprite(83);
						verticalHitSprite = MainMenuCanvas.createSprite(90);
						parts = new Sprite[3];
						for (int i = 0; i < 2; i++)
							parts[i] = MainMenuCanvas.createSprite(66);
						parts[2] = MainMenuCanvas.createSprite(81);
						break;
					case 3:
						horizontalSprite = MainMenuCanvas.createSprite(28);
						verticalSprite = MainMenuCanvas.createSprite(52);
						horizontalHitSprite = MainMenuCanvas.createSprite(65);
						verticalHitSprite = MainMenuCanvas.createSprite(58);
						parts = new Sprite[4];
						for (int i = 0; i < 2; i++)
							parts[i] = MainMenuCanvas.createSprite(81);
						for (int i = 2; i < parts.length; i++)
							parts[i] = MainMenuCanvas.createSprite(66);
						break;
					case 4:
						horizontalSprite = MainMenuCanvas.createSprite(15);
						verticalSprite = MainMenuCanvas.createSprite(24);
						horizontalHitSprite = MainMenuCanvas.createSprite(49);
						verticalHitSprite = MainMenuCanvas.createSprite(46);
						parts = new Sprite[6];
						for (int i = 0; i < 2; i++)
							parts[i] = MainMenuCanvas.createSprite(66);
						for (int i = 2; i < parts.length; i++)
							parts[i] = MainMenuCanvas.createSprite(81);
						break;
				}
				break;
			case 2:
				switch (length) {
					case 1:
						horizontalSprite = MainMenuCanvas.createSprite(101);
						verticalSprite = MainMenuCanvas.createSprite(104);
						horizontalHitSprite = MainMenuCanvas.createSprite(112);
						verticalHitSprite = MainMenuCanvas.createSprite(108);
						parts = new Sprite[2];
						for (int i = 0; i < parts.length; i++)
							parts[i] = MainMenuCanvas.createSprite(81);
						break;
					case 2:
						horizontalSprite = MainMenuCanvas.createSprite(77);
						verticalSprite = MainMenuCanvas.createSprite(86);
						horizontalHitSprite = MainMenuCanvas.createSprite(82);
						verticalHitSprite = MainMenuCanvas.createSprite(89);
						parts = new Sprite[3];
						for (int i = 0; i < 2; i++)
							parts[i] = MainMenuCanvas.createSprite(66);
						parts[2] = MainMenuCanvas.createSprite(81);
						break;
					case 3:
						horizontalSprite = MainMenuCanvas.createSprite(27);
						verticalSprite = MainMenuCanvas.createSprite(51);
						horizontalHitSprite = MainMenuCanvas.createSprite(64);
						verticalHitSprite = MainMenuCanvas.createSprite(57);
						parts = new Sprite[4];
						for (int i = 0; i < 2; i++)
							parts[i] = MainMenuCanvas.createSprite(81);
						for (int i = 2; i < parts.length; i++)
							parts[i] = MainMenuCanvas.createSprite(66);
						break;
					case 4:
						horizontalSprite = MainMenuCanvas.createSprite(14);
						verticalSprite = MainMenuCanvas.createSprite(23);
						horizontalHitSprite = MainMenuCanvas.createSprite(48);
						verticalHitSprite = MainMenuCanvas.createSprite(45);
						parts = new Sprite[6];
						for (int i = 0; i < 2; i++)
							parts[i] = MainMenuCanvas.createSprite(66);
						for (int i = 2; i < parts.length; i++)
							parts[i] = MainMenuCanvas.createSprite(81);
						break;
				}
				break;
		}
		// Both regular sprites start hidden; setHorizontal or setVisible must show one before it
		// appears.
		horizontalSprite.setVisible(false);
		verticalSprite.setVisible(false);
		this.length = length;
		// -1 marks the ship as not placed, which paint checks.
		x = y = -1;
		hits = new boolean[length];
		for (int i = 0; i < hits.length; i++)
			hits[i] = false;
		sunk = false;
	}


	/**
	 * Hands the same sprite ids back to MainMenuCanvas, chosen by GameProfile.theme and not by the
	 * skin passed to the constructor. The ship cannot be used after this because every sprite
	 * reference is null.
	 */
	public final void release() {
		switch (GameProfile.theme) {
			case 0:
				switch (length) {
					case 1:
						MainMenuCanvas.releaseSprite(103);
						MainMenuCanvas.releaseSprite(106);
						MainMenuCanvas.releaseSprite(114);
						MainMenuCanvas.releaseSprite(110);
						MainMenuCanvas.releaseSprite(81);
						break;
					case 2:
						MainMenuCanvas.releaseSprite(79);
						MainMenuCanvas.releaseSprite(88);
						MainMenuCanvas.releaseSprite(84);
						MainMenuCanvas.releaseSprite(91);
						MainMenuCanvas.releaseSprite(66);
						MainMenuCanvas.releaseSprite(81);
						break;
					case 3:
						MainMenuCanvas.releaseSprite(29);
						MainMenuCanvas.releaseSprite(55);
						MainMenuCanvas.releaseSprite(54);
						MainMenuCanvas.releaseSprite(59);
						MainMenuCanvas.releaseSprite(81);
						MainMenuCanvas.releaseSprite(66);
						break;
					case 4:
						MainMenuCanvas.releaseSprite(16);
						MainMenuCanvas.releaseSprite(25);
						MainMenuCanvas.releaseSprite(50);
						MainMenuCanvas.releaseSprite(44);
						MainMenuCanvas.releaseSprite(66);
						MainMenuCanvas.releaseSprite(81);
						break;
				}
				break;
			case 1:
				switch (length) {
					case 1:
						MainMenuCanvas.releaseSprite(102);
						MainMenuCanvas.releaseSprite(105);
						MainMenuCanvas.releaseSprite(113);
						MainMenuCanvas.releaseSprite(109);
						MainMenuCanvas.releaseSprite(81);
						break;
					case 2:
						MainMenuCanvas.releaseSprite(78);
						MainMenuCanvas.releaseSprite(87);
						MainMenuCanvas.releaseSprite(83);
						MainMenuCanvas.releaseSprite(90);
						MainMenuCanvas.releaseSprite(66);
						MainMenuCanvas.releaseSprite(81);
						break;
					case 3:
						MainMenuCanvas.releaseSprite(28);
						MainMenuCanvas.releaseSprite(52);
						MainMenuCanvas.releaseSprite(65);
						MainMenuCanvas.releaseSprite(58);
						MainMenuCanvas.releaseSprite(81);
						MainMenuCanvas.releaseSprite(66);
						break;
					case 4:
						MainMenuCanvas.releaseSprite(15);
						MainMenuCanvas.releaseSprite(24);
						MainMenuCanvas.releaseSprite(49);
						MainMenuCanvas.releaseSprite(46);
						MainMenuCanvas.releaseSprite(66);
						MainMenuCanvas.releaseSprite(81);
						break;
				}
				break;
			case 2:
				switch (length) {
					case 1:
						MainMenuCanvas.releaseSprite(101);
						MainMenuCanvas.releaseSprite(104);
						MainMenuCanvas.releaseSprite(112);
						MainMenuCanvas.releaseSprite(108);
						MainMenuCanvas.releaseSprite(81);
						break;
					case 2:
						MainMenuCanvas.releaseSprite(77);
						MainMenuCanvas.releaseSprite(86);
						MainMenuCanvas.releaseSprite(82);
						MainMenuCanvas.releaseSprite(89);
						MainMenuCanvas.releaseSprite(66);
						MainMenuCanvas.releaseSprite(81);
						break;
					case 3:
						MainMenuCanvas.releaseSprite(27);
						MainMenuCanvas.releaseSprite(51);
						MainMenuCanvas.releaseSprite(64);
						MainMenuCanvas.releaseSprite(57);
						MainMenuCanvas.releaseSprite(81);
						MainMenuCanvas.releaseSprite(66);
						break;
					case 4:
						MainMenuCanvas.releaseSprite(14);
						MainMenuCanvas.releaseSprite(23);
						MainMenuCanvas.releaseSprite(48);
						MainMenuCanvas.releaseSprite(45);
						MainMenuCanvas.releaseSprite(66);
						MainMenuCanvas.releaseSprite(81);
						break;
				}
				break;
		}
		horizontalSprite = null;
		verticalSprite = null;
		horizontalHitSprite = null;
		verticalHitSprite = null;
		for (int i = 0; i < parts.length; i++)
			parts[i] = null;
		parts = null;
	}


	/**
	 * Only the sprite of the current orientation changes, so the other one keeps whatever
	 * visibility it had.
	 */
	public final void setVisible(boolean state) {
		if (horizontal)
			horizontalSprite.setVisible(state);
		else
			verticalSprite.setVisible(state);
	}


	public final void setX(int posX) {
		x = posX;
	}


	public final void setY(int posY) {
		y = posY;
	}


	public final int getX() {
		return x;
	}


	public final int getY() {
		return y;
	}


	/**
	 * Column of the ship's last cell; for example, a horizontal ship at x=2 with length 3 returns
	 * 4.
	 */
	public final int getEndX() {
		if (horizontal)
			return x + length - 1;
		else
			return x;
	}


	/**
	 * Row of the ship's last cell; for example, a vertical ship at y=6 with length 4 returns 9.
	 */
	public final int getEndY() {
		if (horizontal)
			return y;
		else
			return y + length - 1;
	}


	/**
	 * Draws nothing until both coordinates have been placed. The part sprites are not drawn here.
	 */
	public final void paint(Graphics g) {
		if (horizontal) {
			if (x == -1 || y == -1)
				return;
			if (sunk)
				horizontalHitSprite.paint(g);
			else
				horizontalSprite.paint(g);
		} else {
			if (x == -1 || y == -1)
				return;
			if (sunk)
				verticalHitSprite.paint(g);
			else
				verticalSprite.paint(g);
		}
	}


	public final boolean isHorizontal() {
		return horizontal;
	}


	/**
	 * Switching orientation swaps which regular sprite is visible and pulls the ship back inside
	 * the 10-cell board. For example, a horizontal ship of length 4 at x=7 gives 7+4=11 >= 10, so
	 * x becomes 6. Passing the current value returns early and leaves visibility as it is.
	 */
	public final void setHorizontal(boolean horizontal) {
		if (this.horizontal == horizontal)
			return;
		this.horizontal = horizontal;
		if (this.horizontal) {
			horizontalSprite.setVisible(true);
			verticalSprite.setVisible(false);
			if ((x + length) >= 10)
				x = 10 - length;
		} else {
			horizontalSprite.setVisible(false);
			verticalSprite.setVisible(true);
			if ((y + length) >= 10)
				y = 10 - length;
		}
	}


	public final int getLength() {
		return length;
	}


	/**
	 * Moves every sprite to the pixel location of cell (x, y). The value offset = x + 10*y indexes
	 * the caller's per-cell pixel tables, so both tables need an entry for every board cell, and
	 * offsetX and offsetY shift the whole board. Call it again after any change to x, y, the
	 * orientation or GameProfile.theme.
	 */
	public final void updatePosition(int offsetX, int offsetY, int[] spriteOffsetX, int[] spriteOffsetY) {
		int offset = (x + y * 10);
		if (horizontal) {
			int skinOffsetX = 1, skinOffsetY = 1;
			// The skin offsets depend on the current theme, and theme 2 reads the alternate
			// tables. For example, a horizontal length-3 ship outside theme 2 reads
			// horizontalOffsets[6] and [7], so it sits 3 px left of and 21 px above the cell's
			// pixel origin.
			if (GameProfile.theme == 2) {
				skinOffsetX = horizontalOffsetsAlt[2 * length];
				skinOffsetY = horizontalOffsetsAlt[2 * length + 1];
			} else {
				skinOffsetX = horizontalOffsets[2 * length];
				skinOffsetY = horizontalOffsets[2 * length + 1];
			}
			horizontalSprite.setPosition(offsetX + spriteOffsetX[offset] + skinOffsetX,
					offsetY + spriteOffsetY[offset] + skinOffsetY);
			// The hit sprite is positioned even while it is not drawn, so it is already in place
			// the moment markSunk takes effect.
			horizontalHitSprite.setPosition(offsetX + spriteOffsetX[offset] + horizontalHitOffsets[2 * length],
					offsetY + spriteOffsetY[offset] + horizontalHitOffsets[2 * length + 1]);
		} else {
			int skinOffsetX = 1, skinOffsetY = 1;
			if (GameProfile.theme == 2) {
				skinOffsetX = verticalOffsetsAlt[2 * length];
				skinOffsetY = verticalOffsetsAlt[2 * length + 1];
			} else {
				skinOffsetX = verticalOffsets[2 * length];
				skinOffsetY = verticalOffsets[2 * length + 1];
			}
			verticalSprite.setPosition(offsetX + spriteOffsetX[offset] + skinOffsetX,
					offsetY + spriteOffsetY[offset] + skinOffsetY);
			verticalHitSprite.setPosition(offsetX + spriteOffsetX[offset] + verticalHitOffsets[2 * length],
					offsetY + spriteOffsetY[offset] + verticalHitOffsets[2 * length + 1]);
		}
		// Parts are placed relative to the regular sprite's new position, so this loop must run
		// after the setPosition calls above. Part i reads the pair at i*2 and i*2+1 from the row
		// for this length.
		for (int i = 0; i < parts.length; i++)
			if (horizontal)
				parts[i].setPosition(horizontalSprite.getX() + partOffsetsH[length][i * 2],
						horizontalSprite.getY() + partOffsetsH[length][i * 2 + 1]);
			else
				parts[i].setPosition(verticalSprite.getX() + partOffsetsV[length][i * 2],
						verticalSprite.getY() + partOffsetsV[length][i * 2 + 1]);
	}


	/**
	 * Returns the pixel x of the sprite that paint would draw, which is the hit sprite once the
	 * ship is sunk.
	 */
	public final int getSpriteX() {
		if (sunk)
			if (horizontal)
				return horizontalHitSprite.getX();
			else
				return verticalHitSprite.getX();
		else
			if (horizontal)
				return horizontalSprite.getX();
			else
				return verticalSprite.getX();
	}


	public final int getSpriteY() {
		if (sunk)
			if (horizontal)
				return horizontalHitSprite.getY();
			else
				return verticalHitSprite.getY();
		else
			if (horizontal)
				return horizontalSprite.getY();
			else
				return verticalSprite.getY();
	}


	/**
	 * True only when every cell has been hit. It ignores the sunk field, so it can be true before
	 * markSunk is called.
	 */
	public final boolean isSunk() {
		boolean sunk = true;
		for (int i = 0; i < hits.length; i++)
			sunk &= hits[i];
		return sunk;
	}


	/**
	 * Switches paint, getSpriteX and getSpriteY to the hit sprites; nothing in this class sets the
	 * field back to false.
	 */
	public final void markSunk(boolean sunk) {
		this.sunk = true;
	}


	/**
	 * Marks the cell at board coordinate (x, y) as hit and returns true if the ship covers it.
	 * Hitting the same cell again returns true again and changes nothing. The parameters shadow
	 * the fields, hence this.x and this.y.
	 */
	public final boolean hit(int x, int y) {
		if (horizontal) {
			if (y != this.y || x < this.x || x >= this.x + length)
				return false;
			// x - this.x is the cell's index along the ship, from 0 to length-1, which the range
			// check above guarantees.
			hits[x - this.x] = true;
		} else {
			if (x != this.x || y < this.y || y >= this.y + length)
				return false;
			hits[y - this.y] = true;
		}
		return true;
	}


	/**
	 * Checks if the ship can be finally sunk with the specified
	 * cell coordinate argument.
	 */
	public final boolean canSinkAt(int x, int y) {
		// count unhit cells
		int unhits = 0;
		for (int i = 0; i < hits.length; i++)
			if (!hits[i]) unhits++;
		// A shot can only finish the ship when exactly one cell is left unhit; with none or
		// several left, the answer is false.
		if (unhits != 1)
			return false;

		// finds coinciding cell
		int unhit = -1;
		// Finds which ship cell, if any, lies at (x, y). For example, a horizontal length-3 ship
		// at (2,5) with hits [true,false,true] and query (3,5) gives unhit=1, which is unhit, so
		// the result is true; query (4,5) gives unhit=2, which is already hit, so the result is
		// false.
		if (horizontal) {
			if (this.y == y)
				for (int i = 0; i < length; i++)
					if (this.x + i == x) {
						unhit = i;
						break;
					}
		} else {
			if (this.x == x)
				for (int i = 0; i < length; i++)
					if (this.y + i == y) {
						unhit = i;
						break;
					}
		}
		if (unhit != -1 && !hits[unhit])
			return true;
		else
			return false;
	}


	/**
	 * Same range test as hit, but nothing is marked.
	 */
	public final boolean covers(int x, int y) {
		if (horizontal) {
			if (y != this.y || x < this.x || x >= this.x + length)
				return false;
		} else {
			if (x != this.x || y < this.y || y >= this.y + length)
				return false;
		}
		return true;
	}


	/**
	 * Steps each part sprite's animation by one frame.
	 */
	public final void advanceFrames() {
		for (int i = 0; i < parts.length; i++)
			parts[i].nextFrame();
	}


	/**
	 * Lists the ship's own cells first, then its neighbours clipped to the 0..9 board, with no
	 * duplicates, in an array sized for the worst case and later trimmed. For example, a
	 * horizontal length-2 ship at (0,0) yields (0,0) and (1,0), the right neighbour (2,0), no left
	 * or top cells, and the bottom cells (0,1), (1,1) and (2,1), six cells in total.
	 */
	public final Cell[] getAdjacentCells() {
		Cell[] cells = new Cell[9 + length * 3];
		int count = 0;
		if (horizontal) {
			for (int i = 0; i < length; i++) {
				cells[count] = new Cell(x + i, y);
				count++;
			}
			if (x > 0) { // left
				cells[count] = new Cell(x - 1, y);
				count++;
			}
			// The right neighbour exists only when the last cell, x+length-1, is left of column 9.
			if ((x + length - 1) < 9) { // right
				cells[count] = new Cell(x + length, y);
				count++;
			}
			if (y > 0) {// top
				// The rows above and below span one cell past each end so the diagonals are
				// included; cells off the board are skipped.
				for (int i = -1; i < length + 1; i++) {
					if (((x + i) < 0) || ((x + i) > 9)) continue;
					cells[count] = new Cell(x + i, y - 1);
					count++;
				}
			}
			if (y < 9) {// bottom
				for (int i = -1; i < length + 1; i++) {
					if (((x + i) < 0) || ((x + i) > 9)) continue;
					cells[count] = new Cell(x + i, y + 1);
					count++;
				}
			}
		} else {
			for (int i = 0; i < length; i++) {
				cells[count] = new Cell(x, y + i);
				count++;
			}
			if (y > 0) { // top
				cells[count] = new Cell(x, y - 1);
				count++;
			}
			if ((y + length - 1) < 9) { // bottom
				cells[count] = new Cell(x, y + length);
				count++;
			}
			if (x > 0) {// left
				for (int i = -1; i < length + 1; i++) {
					if (((y + i) < 0) || ((y + i) > 9)) continue;
					cells[count] = new Cell(x - 1, y + i);
					count++;
				}
			}
			if (x < 9) {// right
				for (int i = -1; i < length + 1; i++) {
					if (((y + i) < 0) || ((y + i) > 9)) continue;
					cells[count] = new Cell(x + 1, y + i);
					count++;
				}
			}
		}
		// Trimming gives callers an array with no null entries.
		if (count < cells.length) {
			Cell[] resized = new Cell[count];
			for (int i = 0; i < resized.length; i++)
				resized[i] = cells[i];
			cells = resized;
		}
		return cells;
	}

}
