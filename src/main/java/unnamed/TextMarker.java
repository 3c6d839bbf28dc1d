/*
 * Draws an image at its position plus a caller offset, using an anchor and an alignment. When
 * Config.screenMode is on it also outlines the image in yellow and prints its byte value over it.
 * visible gates all drawing, and getDepth reports posY plus yOffset. The constructor does not set
 * image, so it must be assigned before paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 带编号的图片标记，调试模式下显示边框和编号
 */
public class TextMarker implements Drawable {
	/**
	 * 36 is Graphics.BOTTOM | Graphics.LEFT, so by default posY marks the image's bottom edge.
	 */
	public byte anchor = 36; // 锚点
	public byte alignment; // 图片的对齐方式
	public byte value; // 显示的值
	public byte yOffset = 0; // 纵向偏移值
	public boolean highlighted = false;
	public Image image;
	public int posX = 0, posY = 0;
	public boolean visible = true;

	/**
	 * 创建一个文本标签
	 */
	public TextMarker(byte value, int x, int y, byte anchor, byte yOffset,
			byte alignment) {
		this.value = value;
		this.posX = x;
		this.posY = y;
		this.anchor = anchor;
		this.yOffset = yOffset;
		this.alignment = alignment;
	}

	public void paint(Graphics g, int offsetX, int offsetY) {
		if (!visible) {
			return;
		}
		ImageRenderer.drawImage(image, g, posX + offsetX, posY + offsetY, anchor,
				alignment);

		// The outline reads the image's width and height, so it needs a non-null image.
		if (Config.screenMode) {
			g.setColor(0xffff33);
			// The cases are the MIDP anchor combinations, and 0 is treated like TOP | LEFT (20).
			// Any other anchor draws no box. The label is centred horizontally with its baseline on
			// the box's middle row.
			switch (anchor) {
			case 20:
			case 0:
				g.drawRect(posX + offsetX, posY + offsetY,
						image.getWidth() - 1, image.getHeight() - 1);
				g.drawString(String.valueOf(value),
						posX + offsetX + image.getWidth() / 2, posY + offsetY + image.getHeight() / 2,
						Graphics.HCENTER | Graphics.BASELINE);
				break;
			// 3 is HCENTER | VCENTER, so the box is centred on the point. Example: a 20 by 10
			// image at (50, 40) with no offset gives a box from (40, 35) of size 20 by 10, with
			// the number at (50, 40).
			case 3:
				g.drawRect(posX + offsetX - image.getWidth() / 2, posY
						+ offsetY - image.getHeight() / 2,
						image.getWidth(), image.getHeight());
				g.drawString(String.valueOf(value),
						posX + offsetX, posY + offsetY,
						Graphics.HCENTER | Graphics.BASELINE);
				break;
			// 6 is VCENTER | LEFT: the box runs right from the point, centred on it vertically.
			case 6:
				g.drawRect(posX + offsetX, posY + offsetY - image.getHeight() / 2,
						image.getWidth(), image.getHeight());
				g.drawString(String.valueOf(value),
						posX + offsetX + image.getWidth() / 2,
						posY + offsetY, Graphics.HCENTER
								| Graphics.BASELINE);
				break;
			// 10 is VCENTER | RIGHT: the box ends at the point.
			case 10:
				g.drawRect(posX + offsetX - image.getWidth(), posY
						+ offsetY - image.getHeight() / 2, image.getWidth(), image
						.getHeight());
				g.drawString(String.valueOf(value),
						posX + offsetX - image.getWidth() / 2,
						posY + offsetY, Graphics.HCENTER
								| Graphics.BASELINE);
				break;
			// 17 is TOP | HCENTER: the box hangs below the point, centred across it.
			case 17:
				g.drawRect(posX + offsetX - image.getWidth() / 2, posY
						+ offsetY, image.getWidth(), image.getHeight());
				g.drawString(String.valueOf(value),
						posX + offsetX, posY + offsetY + image.getHeight() / 2,
						Graphics.HCENTER | Graphics.BASELINE);
				break;
			// 24 is TOP | RIGHT: the box lies below the point and to its left.
			case 24:
				g.drawRect(posX + offsetX - image.getWidth(), posY + offsetY,
						image.getWidth() - 1, image.getHeight() - 1);
				g.drawString(String.valueOf(value),
						posX + offsetX - image.getWidth() / 2, posY + offsetY + image.getHeight() / 2,
						Graphics.HCENTER | Graphics.BASELINE);
				break;
			// 33 is BOTTOM | HCENTER: the box sits above the point, centred across it.
			case 33:
				g.drawRect(posX + offsetX - image.getWidth() / 2, posY
						+ offsetY - image.getHeight(), image.getWidth(), image.getHeight());
				g.drawString(String.valueOf(value),
						posX + offsetX, posY + offsetY - image.getHeight() / 2,
						Graphics.HCENTER | Graphics.BASELINE);
				break;
			// 36 is BOTTOM | LEFT: the box rises from the point and extends to its right.
			case 36:
				g.drawRect(posX + offsetX, posY + offsetY
						- image.getHeight(), image.getWidth() - 1, image
						.getHeight() - 1);
				g.drawString(String.valueOf(value),
						posX + offsetX + image.getWidth() / 2, posY - image.getHeight() / 2 + offsetY,
						Graphics.HCENTER | Graphics.BASELINE);
				break;
			// 40 is BOTTOM | RIGHT: the box lies above the point and to its left.
			case 40:
				g.drawRect(posX + offsetX - image.getWidth(), posY + offsetY
						- image.getHeight(), image.getWidth() - 1, image
						.getHeight() - 1);
				g.drawString(String.valueOf(value),
						posX + offsetX - image.getWidth() / 2, posY + offsetY - image.getHeight() / 2,
						Graphics.HCENTER | Graphics.BASELINE);
				break;
			}
		}
	}

	/**
	 * 获取此气泡底部的范围
	 */
	public final int getDepth() {
		// With the default bottom anchor posY is the image's bottom, so yOffset moves the reported
		// edge up or down.
		return this.posY + this.yOffset;
	}

	public final void hide() {
		visible = false;
	}
	
	public final void show() {
		visible = true;
	}
	
	public final boolean isVisible() {
		return visible;
	}
}
