/*
 * Draws a non-negative integer as a row of digit images, choosing each digit's frame by setting
 * the layout's current index to the digit value. The value is wrapped or clamped below maxValue.
 * The field's width is the digit width times digitCount. Alignment mode 2 centers the field on its
 * x, and a non-zero zero mode hides leading zeros.
 */
import javax.microedition.lcdui.Graphics;

public class NumberField extends Sprite {

/******* public members ******/
	public int maxValue;
	public int digitWidth;
	public int digitCount;
	public int value;
	public int[] bounds;
/******* private members ******/
	private int rawValue;
	private int alignMode;
	private int zeroMode;
	private int mode;

/****** constructor **********/
	public NumberField(int x, int y, int maxDigits,
	                   ItemLayer layout) {
		super(x, y);

		bounds = new int[4];
		rawValue = 0;
		alignMode = 0;
		zeroMode = 0;
		mode = 2;

		setLayout(layout);
		getLayout().stop();

		maxValue = Game.power(10, maxDigits);
		digitCount = maxDigits;
		value = 0;

		getLayout().ensureBounds();
		digitWidth = getLayout().rect[2];
		bounds[2] = digitWidth * digitCount;
		bounds[3] = getLayout().rect[3];
		setFlag(1024, false);
	}

	public void setLayout(ItemLayer layoutItem) {

		super.setLayout(layoutItem);

		layoutItem.ensureBounds();
		digitWidth  = layoutItem.rect[2];
		bounds[2] = digitWidth * digitCount;
		bounds[3] = layoutItem.rect[3];
	}

	/**
	 * Keeps the raw input. Example with maxValue 1000: 1234 gives 234 in mode 2 and 999 in any
	 * other mode, and a negative input ends as 0 in both.
	 */
	public void setValue(int i) {
		rawValue = i;
		// mode 2 wraps around, any other mode clamps
		if (mode == 2)
			value = i % maxValue;
		else {
			value = i;
			if (value >= maxValue)
				value = maxValue - 1;
		}
		if (value < 0)
			value = 0;
	}

	public void adjustWidth(int i) {
		bounds = null;
		digitWidth = getLayout().rect[2] + i;
	}

	public void setZeroMode(int i) {
		zeroMode = i;
	}

	public boolean draw(int ox, int oy, Graphics g) {

		int x = ox;
		// Digits are taken from place value maxValue / 10 down to 1. Example with maxValue 1000
		// and value 42: places 100, 10 and 1 give 0, 4 and 2.
		int u = maxValue / 10;
		int v = value;
		int d = 0;

		ItemLayer layoutItem = getLayout();

		if (alignMode == 2)
			x -= getBounds()[2] / 2;

		while (u >= 1) {

			d = (v / u); v -= (d * u);

			// leading zeros are skipped unless zero mode is 0
			if (zeroMode != 0 &&
			    u != 1 && value < (10 * u) && d <= 0) {

				// A skipped zero still advances x when zero mode is 1 and alignment mode is 1, so
				// the digits keep their places. The ones place is always drawn, and inner zeros
				// are never skipped because value is then at least 10 * u.
				if (zeroMode == 1 && alignMode == 1)
					x += digitWidth;

			} else {

				layoutItem.setCurrentIndex(d);
				layoutItem.draw(g, x, oy);
				x += digitWidth;
			}

			u /= 10;
		}

		return true;
	}

	public void setAlign(int align) {
		bounds = null;
		alignMode = align;
	}

	/**
	 * Rebuilds the array if adjustWidth or setAlign dropped it, using the current position, layout
	 * and digit width.
	 */
	public int[] getBounds() {

		if (bounds == null)
			bounds = new int[4];

		bounds[0] = super.position[0] + getLayout().rect[0];
		bounds[1] = super.position[1] + getLayout().rect[1];
		bounds[2] = digitCount * digitWidth;
		bounds[3] = getLayout().rect[3];

		if (alignMode == 2)
			bounds[0] = super.position[0] - bounds[2] / 2;

		return bounds;
	}
}
