/*
 * Cuts a bitmap into tiles of at most 300x300 and hands out one per call: left to right along a
 * row, then row by row downwards, until it returns null. xPos, yPos and the two remaining-size
 * counters carry the position between calls, and reset starts again from the top left.
 */
package uk.co.sysatro.picjoker.ui.bitmap;

import android.graphics.Bitmap;

/**
 * Gives the pixels of a {@link Bitmap} out block by block.
 */
public class BitmapPixelsProvider {


    private static final int BLOCK_SIZE_PARAM = 300;
    private int widthToRead;
    private int heightToRead;
    public int xPos;
    public int yPos;
    private Bitmap bmp;
    private boolean isLastBlock = false;

    public BitmapPixelsProvider(Bitmap bmp) {
        this.bmp = bmp;
        widthToRead = bmp.getWidth();
        heightToRead = bmp.getHeight();
    }

    public BitmapBlockColor getNextBlockColor() {
        BitmapBlock b = getNextBlockBitmap();
        if (b == null) return null;
        return new BitmapBlockColor(b);
    }

    public BitmapBlock getNextBlockBitmap() {
        BitmapBlock bBlock;
        if (widthToRead == 0 && heightToRead == 0) {
            bBlock = null;
        } else {
            bBlock = new BitmapBlock();
            bBlock.x = xPos;
            bBlock.y = yPos;
            // Worked example for a 700x400 bitmap: the first row gives blocks 300, 300 and 100
            // wide at x 0, 300 and 600, each 300 high. The second row repeats those widths at y
            // 300 with height 100, and the call after that returns null.
            bBlock.width = calculateSize(BLOCK_SIZE_PARAM, widthToRead);
            bBlock.height = calculateSize(BLOCK_SIZE_PARAM, heightToRead);
            bBlock.bitmap = Bitmap.createBitmap(bmp, bBlock.x, bBlock.y, bBlock.width, bBlock.height);
            getNextValues(bBlock);
        }
        return bBlock;
    }

    public int calculateSize(int size, int left) {
        return left >= size ? size : left;
    }

    public void getNextValues(Block bBlock) {
        widthToRead = widthToRead - bBlock.width;
        // At the end of a row the width counter is refilled and the height counter drops by the
        // row's height. Once no height is left, both counters are zeroed, which getNextBlockBitmap
        // reads as the end.
        if (widthToRead < 1) {
            widthToRead = bmp.getWidth();
            heightToRead -= bBlock.height;
            xPos = 0;
            yPos += bBlock.height;
        } else {
            xPos += bBlock.width;
        }
        if (heightToRead < 1) {
            widthToRead = 0;
            heightToRead = 0;
        }
    }

    public void reset() {
        widthToRead = bmp.getWidth();
        heightToRead = bmp.getHeight();
        xPos = 0;
        yPos = 0;
    }


    abstract static class Block {
        public int width;
        public int height;
        public int x;
        public int y;
    }

    public static class BitmapBlock extends Block {
        public Bitmap bitmap;
    }

    public static class BitmapBlockColor extends Block {
        public int colors[];

        public BitmapBlockColor(BitmapBlock bB) {
            this.height = bB.height;
            this.width = bB.width;
            this.x = bB.x;
            this.y = bB.y;
            colors = new int[width * height];
            // The pixels are copied into colors with a row stride equal to the block width, then
            // the block bitmap is recycled, so a BitmapBlock cannot be read again once it has been
            // wrapped.
            bB.bitmap.getPixels(colors, 0, width, 0, 0, width, height);
            bB.bitmap.recycle();
        }
    }


}
