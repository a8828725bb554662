/*
 * Loads a one-bit bitmap font from a byte array and draws single characters on an MIDP Graphics,
 * turning each glyph into an RGB Image when first needed. loadFromBytes must run first, since
 * indexOfChar and drawChar read the character table and packed bitmap it fills. drawChar looks
 * first in a static round-robin image cache keyed by character, colour, outline colour and effect.
 * On a miss it unpacks the glyph into pixelBuffer, optionally pads it and adds an outline or
 * shadow through applyOutline, then caches and draws the result. Callers must size cachedChars and
 * the cache arrays to at least cacheSize before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    private char[] charTable;
    byte glyphSize;
    /**
     * Bytes per glyph in bitmapData; indexOfChar multiplies a table index by this to get a byte
     * offset.
     */
    byte glyphBytes;
    /**
     * Scratch pixels shared by every drawChar call on this font, one int per glyph pixel.
     */
    int[] pixelBuffer;
    byte[] bitmapData;
    /**
     * Parallel cache arrays: slot i holds the image for character cachedChars.charAt(i) drawn with
     * cachedColors[i], cachedOutlineColors[i] and cachedEffects[i]. They are static, so all fonts
     * share them.
     */
    public static Image[] glyphImages;
    public static String cachedChars;
    public static int[] cachedColors;
    public static int cacheIndex;
    public static int cacheSize;
    public static int[] cachedOutlineColors;
    public static int[] cachedEffects;
    byte effectType;
    int outlineColor;

    public final void loadFromBytes(byte[] data) {
        BufferSlice reader = new BufferSlice(data);
        this.glyphSize = (byte)reader.read();
        // Character count is four bytes, big-endian.
        int charCount = reader.read() << 24 | reader.read() << 16 | reader.read() << 8 | reader.read();
        this.charTable = new char[charCount];
        int i = 0;
        while (i < charCount) {
            // Each table entry is a two-byte big-endian character read straight from the reader's
            // array.
            this.charTable[i] = (char)(((reader.data[reader.pos++] & 255) << 8) | (reader.data[reader.pos++] & 255));
            ++i;
        }
        // glyphBytes holds a whole glyph rounded up to whole bytes, so size 10 gives 100 bits and 13
        // bytes.
        int partialByte = (this.glyphSize * this.glyphSize) % 8 == 0 ? 0 : 1;
        this.glyphBytes = (byte)(this.glyphSize * this.glyphSize / 8 + partialByte);
        this.pixelBuffer = new int[this.glyphSize * this.glyphSize];
        int bitmapSize = charCount * this.glyphBytes;
        this.bitmapData = new byte[bitmapSize];
        try {
            try {
                // Packed glyph bits follow the table, glyphBytes per character in table order; any
                // exception from the copy is ignored.
                ByteUtil.copy(reader.data, reader.pos, this.bitmapData, 0, bitmapSize);
                reader.pos += bitmapSize;
            }
            catch (Exception exception) {
            }
        }
        catch (Exception exception) {
        }
        // Rewinds the reader and drops its reference to the source array.
        reader.pos = 0;
        reader.data = null;
    }

    public final int indexOfChar(char c) {
        int i = -1;
        int j = 0;
        while (j < this.charTable.length) {
            if (this.charTable[j] == c) {
                i = j;
                break;
            }
            ++j;
        }
        // Index 0 already gives offset 0; index 3 with glyphBytes 13 gives offset 39.
        if (i > 0) {
            i *= this.glyphBytes;
        }
        return i;
    }

    public final void applyOutline(int[] opaques, int i) {
        if ((opaques[i] & -16777216) == 0) {
            opaques[i] = this.outlineColor;
        }
    }

    public final void drawChar(Graphics g, char c, int x, int y, int rotation) {
        // Positions outside 0..240 by 0..320 are dropped before any clip check.
        if (x < 0 || x > 240) {
            return;
        }
        if (y < 0 || y > 320) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Skips glyphs lying wholly outside the current clip rectangle.
        if (x + this.glyphSize < clipX) {
            return;
        }
        if (x > clipX + clipW) {
            return;
        }
        if (y + this.glyphSize < clipY) {
            return;
        }
        if (y > clipY + clipH) {
            return;
        }
        byte effect = this.effectType;
        int outline = this.outlineColor;
        int foreColor = g.getColor();
        foreColor |= -16777216; // ensure opaque
        Image img = null;
        int idx;
        // The first cached slot for c is used if its attributes match; otherwise later slots are
        // scanned for one that matches, and idx ends at -1 if none does.
        if ((idx = cachedChars.indexOf(c)) >= 0 &&
            (cachedColors[idx] != foreColor || cachedOutlineColors[idx] != outline || cachedEffects[idx] != effect)) {
            boolean missing = true;
            while (idx >= 0 && idx < cacheSize) {
                idx = cachedChars.indexOf(c, idx);
                if (idx < 0) {
                    continue;
                }
                if (cachedColors[idx] == foreColor && cachedOutlineColors[idx] == outline && cachedEffects[idx] == effect) {
                    missing = false;
                    break;
                }
                ++idx;
            }
            if (missing) {
                idx = -1;
            }
        }
        if (idx >= 0) {
            img = glyphImages[idx];
        }
        if (img != null) {
            // rotation is passed as the drawImage anchor.
            g.drawImage(img, x, y, rotation);
            return;
        }
        int glyphOffset;
        if ((glyphOffset = this.indexOfChar(c)) < 0) {
            glyphOffset = this.indexOfChar('?');
        }
        try {
            int pixelIdx = 0;
            int bitmapIdx = glyphOffset;
            // Bits are read least significant first and run on across row ends; size 10 needs 100
            // pixels from 13 bytes, and the check below drops the last 4 bits.
            for (; bitmapIdx < glyphOffset + this.glyphBytes; ++bitmapIdx) {
                byte rowByte = this.bitmapData[bitmapIdx];
                int bitIdx = 0;
                while (bitIdx < 8) {
                    if (pixelIdx < this.pixelBuffer.length) {
                        this.pixelBuffer[pixelIdx++] = (rowByte & (1 << bitIdx)) != 0 ? foreColor : 0;
                    }
                    ++bitIdx;
                }
            }
            int[] imgPixels = this.pixelBuffer;
            int imgSize = this.glyphSize;
            // Any effect of 0 or more pads the glyph by one pixel per side so the outline or
            // shadow fits; effect 4 outlines the pixels above, below, left and right, while 0 to 3
            // add a one-pixel shadow down-right, down-left, up-left or up-right.
            if (effect > -1) {
                int paddedSize = this.glyphSize + 2;
                int[] newPixels = new int[paddedSize * paddedSize];
                int py = 0;
                while (py < this.glyphSize) {
                    int px = 0;
                    while (px < this.glyphSize) {
                        int srcI;
                        if (this.pixelBuffer[srcI = py * this.glyphSize + px] != 0) {
                            newPixels[(py + 1) * paddedSize + px + 1] = this.pixelBuffer[srcI];
                            if (effect == 4) {
                                this.applyOutline(newPixels, ((py + 1) - 1) * paddedSize + px + 1);
                                this.applyOutline(newPixels, py * paddedSize + px + 1);
                                this.applyOutline(newPixels, ((py + 1) + 1) * paddedSize + px + 1);
                                this.applyOutline(newPixels, (py + 1) * paddedSize + (px + 1 - 1));
                                this.applyOutline(newPixels, (py + 1) * paddedSize + px + 1 + 1);
                            } else if (effect == 0) {
                                this.applyOutline(newPixels, ((py + 1) + 1) * paddedSize + px + 1 + 1);
                            } else if (effect == 1) {
                                this.applyOutline(newPixels, ((py + 1) + 1) * paddedSize + (px + 1 - 1));
                            } else if (effect == 2) {
                                this.applyOutline(newPixels, py * paddedSize + (px + 1 - 1));
                            } else if (effect == 3) {
                                this.applyOutline(newPixels, py * paddedSize + px + 1 + 1);
                            }
                        }
                        ++px;
                    }
                    ++py;
                }
                imgPixels = newPixels;
                imgSize = this.glyphSize + 2;
            }
            Image newImg = Image.createRGBImage(imgPixels, imgSize, imgSize, true);
            // Replaces the slot after the last one written, wrapping at cacheSize, whatever it
            // held.
            cacheIndex = (cacheIndex + 1) % cacheSize;
            StringBuffer chars = new StringBuffer(cachedChars);
            chars.setCharAt(cacheIndex, c);
            cachedChars = chars.toString();
            cachedColors[cacheIndex] = foreColor;
            cachedOutlineColors[cacheIndex] = this.outlineColor;
            cachedEffects[cacheIndex] = this.effectType;
            glyphImages[cacheIndex] = newImg;
            g.drawImage(newImg, x, y, rotation);
        }
        catch (Exception ignored) {
        }
    }
}
