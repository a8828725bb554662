import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Glyphs are stored at 1 bit per pixel. Rendered glyphs go into a shared static round-robin cache
 * keyed by char, color, outline color and effect.
 */
final class BitmapFont {
    private char[] charTable;
    byte glyphSize;
    byte rowBytes;
    int[] pixelBuffer;
    byte[] bitmapData;
    public static Image[] glyphImages;
    public static String cachedChars;
    public static int[] cachedColors;
    public static int cacheIndex;
    public static int cacheSize;
    public static int[] cachedOutlineColors;
    public static int[] cachedEffects;
    byte effectType;
    int outlineColor;

    /**
     * Layout is one byte of glyph size, a four-byte big-endian char count, two big-endian bytes
     * per char, then one packed bitmap per char.
     */
    public final void loadFromBytes(byte[] data) {
        BufferSlice reader = new BufferSlice(data);
        this.glyphSize = (byte)reader.read();
        int charCount = reader.read() << 24 | reader.read() << 16 | reader.read() << 8 | reader.read();
        this.charTable = new char[charCount];
        int i = 0;
        while (i < charCount) {
            this.charTable[i] = (char)(((reader.data[reader.pos++] & 255) << 8) | (reader.data[reader.pos++] & 255));
            ++i;
        }
        // rowBytes holds a whole glyph rounded up to whole bytes, so size 10 gives 100 bits and 13
        // bytes.
        i = (this.glyphSize * this.glyphSize) % 8 == 0 ? 0 : 1;
        this.rowBytes = (byte)(this.glyphSize * this.glyphSize / 8 + i);
        this.pixelBuffer = new int[this.glyphSize * this.glyphSize];
        int bitmapSize = charCount * this.rowBytes;
        this.bitmapData = new byte[bitmapSize];
        byte[] dst = this.bitmapData;
        i = 0;
        int length = bitmapSize;
        try {
            byte[] src = reader.data;
            int srcPos = reader.pos;
            byte[] dst2 = dst;
            int dstOff = 0;
            int len = length;
            try {
                ByteUtil.copy(src, srcPos, dst2, dstOff, len);
                reader.pos += length;
            }
            catch (Exception exception) {
            }
        }
        catch (Exception exception) {
        }
        // The reader is emptied so its buffer is not kept after loading.
        reader.pos = 0;
        reader.data = null;
        return;
    }

    public final int indexOfChar(char c) {
        int i;
        i = -1;
        int j = 0;
        while (j < this.charTable.length) {
            if (this.charTable[j] == c) {
                i = j;
                break;
            }
            ++j;
        }
        // Returns the byte offset of the glyph in bitmapData, or -1 when the char is absent.
        if (i > 0) {
            i *= this.rowBytes;
        }
        return i;
    }

    public final void applyOutline(int[] opaques, int i) {
        // Only fully transparent pixels take the outline, so glyph pixels are never covered here.
        if ((opaques[i] & -16777216) == 0) {
            opaques[i] = this.outlineColor;
        }
    }

    public final void drawChar(Graphics g, char c, int x, int y, int rotation) {
        // Positions outside a 240 by 320 area are dropped before any clip test.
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
        // Forcing alpha keeps every set pixel nonzero, which the effect pass and applyOutline rely
        // on.
        foreColor |= -16777216; // ensure opaque
        Image img = null;
        int idx;
        // The first slot with this char may hold another style, so later slots are searched, and
        // idx ends at -1 if none match.
        if ((idx = cachedChars.indexOf(c)) >= 0 &&
            (cachedColors[idx] != foreColor || cachedOutlineColors[idx] != outline || cachedEffects[idx] != effect)) {
            boolean matched = true;
            while (idx >= 0 && idx < cacheSize) {
                idx = cachedChars.indexOf(c, idx);
                if (idx < 0) {
                    continue;
                }
                if (cachedColors[idx] == foreColor && cachedOutlineColors[idx] == outline && cachedEffects[idx] == effect) {
                    matched = false;
                    break;
                }
                ++idx;
            }
            if (matched) {
                idx = -1;
            }
        }
        // A matched slot may still hold no image, and rendering then proceeds below.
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
            // If '?' is also absent, the offset stays -1 and the failing array access is
            // swallowed, so nothing is drawn.
            glyphOffset = this.indexOfChar('?');
        }
        try {
            int fromColor = foreColor;
            byte toColor = effect;
            int glyphStart = glyphOffset;
            int pixelMask = 0;
            int bitmapIdx = glyphStart;
            // Bits are read least significant first, row by row, and the length check keeps
            // padding bits of the last byte out.
            for (; bitmapIdx < glyphStart + this.rowBytes; ++bitmapIdx) {
                byte rowByte = this.bitmapData[bitmapIdx];
                int bitIdx = 0;
                while (bitIdx < 8) {
                    if (pixelMask < this.pixelBuffer.length) {
                        this.pixelBuffer[pixelMask++] = (rowByte & (1 << bitIdx)) != 0 ? fromColor : 0;
                    }
                    ++bitIdx;
                }
            }
            int[] imgPixels = this.pixelBuffer;
            int imgSize = this.glyphSize;
            // A non-negative effect adds a one-pixel border, so size 12 gives a 14 by 14 image.
            // Effect 4 outlines above, below, left and right, and 0 to 3 cast one diagonal shadow.
            if (toColor > -1) {
                int[] src2 = this.pixelBuffer;
                byte effType = toColor;
                int width2 = this.glyphSize + 2;
                byte glyph = this.glyphSize;
                int[] newPixels = new int[width2 * width2];
                int py = 0;
                while (py < this.glyphSize) {
                    int px = 0;
                    while (px < this.glyphSize) {
                        int srcI;
                        if (src2[srcI = py * glyph + px] != 0) {
                            // This write is unconditional, so a glyph pixel replaces any outline
                            // an earlier pixel placed here.
                            newPixels[(py + 1) * width2 + px + 1] = src2[srcI];
                            if (effType == 4) {
                                this.applyOutline(newPixels, ((py + 1) - 1) * width2 + px + 1);
                                this.applyOutline(newPixels, py * width2 + px + 1);
                                this.applyOutline(newPixels, ((py + 1) + 1) * width2 + px + 1);
                                this.applyOutline(newPixels, (py + 1) * width2 + (px + 1 - 1));
                                this.applyOutline(newPixels, (py + 1) * width2 + px + 1 + 1);
                            } else if (effType == 0) {
                                this.applyOutline(newPixels, ((py + 1) + 1) * width2 + px + 1 + 1);
                            } else if (effType == 1) {
                                this.applyOutline(newPixels, ((py + 1) + 1) * width2 + (px + 1 - 1));
                            } else if (effType == 2) {
                                this.applyOutline(newPixels, py * width2 + (px + 1 - 1));
                            } else if (effType == 3) {
                                this.applyOutline(newPixels, py * width2 + px + 1 + 1);
                            }
                        }
                        ++px;
                    }
                    ++py;
                }
                imgPixels = newPixels;
                imgSize = this.glyphSize + 2;
            }
            Image newImg;
            Image newImg2 = newImg = Image.createRGBImage(imgPixels, imgSize, imgSize, true);
            // The slot advances before writing, overwriting the oldest entry, and cachedChars must
            // be at least cacheSize long for setCharAt.
            cacheIndex = (cacheIndex + 1) % cacheSize;
            StringBuffer chars = new StringBuffer(cachedChars);
            chars.setCharAt(cacheIndex, c);
            cachedChars = chars.toString();
            cachedColors[cacheIndex] = foreColor;
            cachedOutlineColors[cacheIndex] = this.outlineColor;
            cachedEffects[cacheIndex] = this.effectType;
            glyphImages[cacheIndex] = newImg2;
            g.drawImage(newImg2, x, y, rotation);
        }
        catch (Exception ignored) {
        }
    }
}
