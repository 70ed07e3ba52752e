/*
 * Loads a packed sprite sheet from a byte buffer and draws it, either as animated sprites or as a
 * bitmap font. load must run first and fills every table. The tables form layers: animations list
 * frame-table entries, each entry names a composite, each composite lists parts, and each part
 * names an image frame or, through a flag, another composite. Image frames are palette-indexed
 * pixels, decoded on demand into a shared static buffer, turned into Images and cached per
 * palette. The text methods treat composite 0 as the glyph set and frame 0's size as the space
 * width and line height; lineStart and lineEnd let drawMultiLineText limit drawText to one line.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

    /**
     * Width and height pair per image frame, read unsigned.
     */
    public byte[] sizes;
    /**
     * Four bytes per part: low frame byte, signed x and y offsets, and a flags byte.
     */
    public byte[] partRects;
    /**
     * Per composite, the number of parts it has; partOffsets holds the index of its first part.
     */
    public byte[] partCounts;
    public short[] partOffsets;
    /**
     * Per composite: signed left and top, then unsigned width and height.
     */
    public byte[] frameBounds;
    public byte[] frameTable;
    public byte[] frameCounts;
    /**
     * First frame-table entry of each animation.
     */
    public short[] animOffsets;
    public int[][] palettes;
    public int paletteCount;
    public int paletteIndex;
    /**
     * Pixel encoding code that decodeFrame switches on.
     */
    public short compression;
    public byte[] pixelData;
    /**
     * Start of each frame's encoded bytes in pixelData, read unsigned, so offsets can reach 65535.
     */
    public short[] rowOffsets;
    /**
     * Shared decode target, so a frame's width times height must not exceed 3072.
     */
    public static int[] pixelBuffer = new int[3072];
    /**
     * For compression -1, the mask of the palette-index bits in each byte.
     */
    public int bitMask;
    /**
     * Active remap table, or -1 for none.
     */
    public int remapSet;
    public int[][] remap;
    public static int textWidth;
    public static int textHeight;
    /**
     * Extra pixels between text lines; it stays 0 until useDefaultSpacing sets it to 1.
     */
    private int lineSpacing;
    /**
     * Character range used by drawText and measureText; -1 means the string's start or end.
     */
    public static int lineStart = -1;
    public static int lineEnd = -1;
    public static byte[] charMap;
    public static int[] lineBreaks = new int[20];
    /**
     * Set by the latest decodeFrame and read when the Image is created right after it.
     */
    public static boolean hasAlpha;
    /**
     * Cached Images, indexed by palette and then by frame.
     */
    public Image[][] images;

    public final void load(byte[] fileBuffer, int index) {
        // Any exception ends loading silently and leaves in place the fields read so far. Six
        // header bytes are skipped unread.
        try {
            System.gc();
            index += 2; // header
            index += 4;
            short count = GameWorld.readShort(fileBuffer, index);
            index += 2;
            // The frame count is kept because palettes and pixel data follow only when it is
            // positive.
            short frameCount = count;
            if (count > 0) {
                sizes = new byte[count << 1]; // 宽高 all frames
                System.arraycopy(fileBuffer, index, sizes, 0, sizes.length);
                index += sizes.length;
            }
            count = GameWorld.readShort(fileBuffer, index);
            index += 2;
            if (count > 0) {
                partRects = new byte[count << 2];
                System.arraycopy(fileBuffer, index, partRects, 0, partRects.length); // 位置信息 all fparts
                index += partRects.length;
            }
            count = GameWorld.readShort(fileBuffer, index);
            index += 2;
            if (count > 0) {
                partCounts = new byte[count];
                partOffsets = new short[count];
                for (int i = 0; i < count; ++i) {
                    partCounts[i] = fileBuffer[index++];
                    // The byte after each part count is skipped.
                    ++index;
                    partOffsets[i] = GameWorld.readShort(fileBuffer, index);
                    index += 2;
                }
                int boundsSize = count << 2; // *= 4 for left, top, width, height
                frameBounds = new byte[boundsSize];
                for (int i = 0; i < boundsSize; ++i) {
                    frameBounds[i] = fileBuffer[index];
                    ++index;
                }
            }
            count = GameWorld.readShort(fileBuffer, index);
            index += 2;
            if (count > 0) {
                // Five bytes per entry: part index, duration, two signed offsets, and a byte whose
                // low four bits are a transform and whose top two bits extend the index.
                frameTable = new byte[count * 5]; // 帧表
                System.arraycopy(fileBuffer, index, frameTable, 0, frameTable.length);
                index += frameTable.length;
            }
            count = GameWorld.readShort(fileBuffer, index);
            index += 2;
            if (count > 0) {
                frameCounts = new byte[count];
                animOffsets = new short[count];
                // The offset short is present only when the frame count is nonzero; otherwise it
                // stays 0.
                for (int i = 0; i < count; ++i) {
                    frameCounts[i] = fileBuffer[index];
                    ++index;
                    if (frameCounts[i] != 0) {
                        animOffsets[i] = GameWorld.readShort(fileBuffer, index);
                        index += 2;
                    }
                }
            }
            // no frames: no palettes or pixel data follow
            if (frameCount <= 0) {
                System.gc();
                return;
            }

            short word = GameWorld.readShort(fileBuffer, index);
            index += 2;
            paletteCount = fileBuffer[index++] & 0xFF;
            int colorCount = fileBuffer[index++] & 0xFF; // color count per palette
            // There are eight palette slots whatever paletteCount says, so paletteCount must not
            // exceed 8. A format code other than the two handled leaves each palette zero-filled.
            palettes = new int[8][];
            for (int i = 0; i < paletteCount; ++i) {
                palettes[i] = new int[colorCount];
                switch (word) {
                    case -30584: // ARGB8888
                        for (int j = 0; j < colorCount; ++j) {
                            palettes[i][j] = GameWorld.readInt(fileBuffer, index);
                            index += 4;
                        }
                        break;
                    case 17476: // ARGB4444, expanded to ARGB8888
                        for (int j = 0; j < colorCount; ++j) {
                            short color = GameWorld.readShort(fileBuffer, index);
                            index += 2;
                            // Each nibble is duplicated into a full byte, e.g. 0xF08C becomes
                            // 0xFF0088CC.
                            palettes[i][j] = (color & 0xF000) << 16 | (color & 0xF000) << 12 | (color & 3840) << 12 | (color & 3840) << 8 | (color & 240) << 8 | (color & 240) << 4 | (color & 15) << 4 | color & 15;
                        }
                        break;
                    default:
                        break;
                }
            }
            compression = GameWorld.readShort(fileBuffer, index);
            index += 2;

            if (compression == -1) {
                // The mask covers the smallest power of two at or above the colour count: 16
                // colours give 15 → 7 → 3 → 1 → 0, so bitMask reaches 16 and becomes 15, and 10
                // colours also give 15.
                --colorCount;
                bitMask = 1;
                while (colorCount != 0) {
                    colorCount >>= 1;
                    bitMask <<= 1;
                }
                --bitMask;
            }

            if (frameCount > 0) { // frame count
                rowOffsets = new short[frameCount];
                int total = 0;
                // The first pass walks the length-prefixed blocks only to total their sizes and
                // record offsets, so pixelData is allocated once; the second pass copies the
                // blocks. For example, lengths 40 and 25 give offsets 0 and 40 and a 65-byte
                // array.
                int scan = index;
                for (int i = 0; i < rowOffsets.length; ++i) {
                    word = GameWorld.readShort(fileBuffer, scan);
                    scan += 2;
                    rowOffsets[i] = (short) total;
                    scan += word;
                    total += word; // add frame data length
                }
                pixelData = new byte[total];

                for (int i = 0; i < rowOffsets.length; ++i) {
                    word = GameWorld.readShort(fileBuffer, index);
                    index += 2;
                    System.arraycopy(fileBuffer, index, pixelData, rowOffsets[i] & 0xFFFF, word);
                    index += word;
                }
            }

            // Remap tables start empty and unused until setRemap fills one and remapSet selects
            // it.
            remap = new int[8][];
            remapSet = -1;

            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Decodes with the current paletteIndex and no flip; returns null for a zero-size frame or
     * when decodeFrame fails.
     */
    public final Image getFrameImage(int frame) {
        int index = frame << 1;
        int width = sizes[index++] & 0xff;
        int height = sizes[index] & 0xff;
        if (width > 0 && height > 0) {
            if (decodeFrame(frame, 0)) {
                return Image.createRGBImage(pixelBuffer, width, height, hasAlpha);
            }
            return null;
        }
        return null;
    }

    /**
     * Fills images[index] for frames first_frame through last_frame, where -1 means the last
     * frame. With reuse_index at 0 or above it copies references from that palette's row, which
     * must already be filled. Otherwise it sets paletteIndex to index so getFrameImage decodes
     * with that palette, then restores it. index must be below paletteCount.
     */
    public final void cacheImages(int index, int first_frame, int last_frame, int reuse_index) {
        if (sizes == null) {
            return;
        }
        if (last_frame == -1) {
            last_frame = (sizes.length >> 1) - 1;
        }
        if (images == null) {
            images = new Image[paletteCount][];
        }
        if (images[index] == null) {
            images[index] = new Image[sizes.length >> 1];
        }
        if (reuse_index >= 0) {
            //reuse the image in already cached palette collection
            for (int i = first_frame; i <= last_frame; ++i) {
                images[index][i] = images[reuse_index][i];
            }
            return;
        }
        int old_index = paletteIndex;
        paletteIndex = index;
        System.gc();
        for (int i = first_frame; i <= last_frame; ++i) {
            images[index][i] = getFrameImage(i);
        }
        System.gc();
        paletteIndex = old_index;
    }

    /**
     * Starts from an identity map, then applies source and target short pairs, four bytes per
     * pair, since the loop and the body each add two. set must be below eight.
     */
    public final void setRemap(int set, byte[] fileBuffer) {
        // There is one table entry per image frame, so orig values must be below the frame count.
        if (remap[set] == null) {
            int size = sizes.length >> 1;
            remap[set] = new int[size];
            for (int i = 0; i < size; i++) {
                remap[set][i] = i;
            }
        }
        if (fileBuffer == null) {
            return;
        }
        int orig, dest;
        for (int i = 0; i < fileBuffer.length; i += 2) {
            orig = GameWorld.readShort(fileBuffer, i);
            i += 2;
            dest = GameWorld.readShort(fileBuffer, i);
            remap[set][orig] = dest;
        }
    }

    /**
     * Reads byte 1 of the entry, unsigned; e.g. animOffsets[anim] = 4 and frame 2 read byte 5 * 6
     * + 1 = 31.
     */
    public final int getFrameDuration(int anim, int frame) {
        return frameTable[5 * (animOffsets[anim] + frame) + 1] & 255;
    }

    public final int getFrameCount(int anim) {
        return frameCounts[anim] & 255;
    }

    private int getPartCount(int composite) {
        return partCounts[composite] & 0x0ff;
    }

    /**
     * Fills r with the frame's box, using the same entry decoding and offset adjustment as
     * drawFrame, but leaves dest unshifted by the reference point.
     */
    public final void computeFrameQuad(int[] r, int anim, int frame, int destX, int destY, int transform, int refPixelX, int refPixelY) {
        int index = 5 * (animOffsets[anim] + frame);
        int pi = frameTable[index] & 0xFF;
        // The top two bits of byte 4 become bits 8 and 9 of the composite index, e.g. byte 0 =
        // 0x12 and byte 4 = 0xC3 give 0x312.
        pi = pi | (frameTable[index + 4] & 192) << 2;
        // Flag 32 scales the entry's offsets by 11/16, truncating toward zero, and their sign
        // follows the mirror bits: 16 becomes 11 and -16 becomes -11.
        if ((transform & 32) != 0) {
            if ((transform & 1) != 0) {
                refPixelX = refPixelX + frameTable[index + 2] * 11 / 16;
            } else {
                refPixelX = refPixelX - frameTable[index + 2] * 11 / 16;
            }
            if ((transform & 2) != 0) {
                refPixelY = refPixelY + frameTable[index + 3] * 11 / 16;
            } else {
                refPixelY = refPixelY - frameTable[index + 3] * 11 / 16;
            }
        }
        // Because & binds tighter than ^, the entry's low four bits are XORed into the caller's
        // transform. A mirrored entry under a mirrored call cancels, and higher bits such as 32
        // come from the caller.
        computePartQuad(r, pi, destX, destY, frameTable[index + 4] & 15 ^ transform, refPixelX, refPixelY);

    }

    public final void computePartQuad(int[] r, int composite, int destX, int destY, int transform, int refPixelX, int refPixelY) {
        int index = composite << 2;
        int pl = frameBounds[index++];
        int pt = frameBounds[index++];
        int pw = frameBounds[index++] & 255;
        int ph = frameBounds[index] & 255;
        // Under a mirror the box's far edge becomes the near one. For example, left -4 and width
        // 10 with refPixelX 0 give pl 4 unmirrored and pl 6 mirrored, so r[0] is destX - 1024 or
        // destX - 1536.
        pl = (transform & 1) != 0 ? refPixelX - -(pl + pw) : refPixelX + -pl;
        pt = (transform & 2) != 0 ? refPixelY - -(pt + ph) : refPixelY + -pt;
        // results are in 8.8 fixed point
        r[0] = destX - (pl << 8);
        r[1] = destY - (pt << 8);
        r[2] = r[0] + (pw << 8);
        r[3] = r[1] + (ph << 8);
    }

    /**
     * Here index is an image frame, and its size is shifted into 8.8 to match computePartQuad.
     */
    public final void computeFrameBox(int[] r, int index, int destX, int destY) {
        int i = index << 1;
        r[0] = destX;
        r[1] = destY;
        r[2] = destX + ((sizes[i + 0] & 0xFF) << 8);
        r[3] = destY + ((sizes[i + 1] & 0xFF) << 8);
    }

    public final void drawFrame(Graphics g, int anim, int frame, int destX, int destY, int transform, int refPixelX, int refPixelY) {
        int index = 5 * (animOffsets[anim] + frame);
        int pi = frameTable[index] & 0xFF;
        pi = pi | (frameTable[index + 4] & 192) << 2;
        if ((transform & 32) != 0) {
            if ((transform & 1) != 0) {
                refPixelX = refPixelX + frameTable[index + 2] * 11 / 16;
            } else {
                refPixelX = refPixelX - frameTable[index + 2] * 11 / 16;
            }
            if ((transform & 2) != 0) {
                refPixelY = refPixelY + frameTable[index + 3] * 11 / 16;
            } else {
                refPixelY = refPixelY - frameTable[index + 3] * 11 / 16;
            }
        }

        // Shifting dest by the reference point places the composite's origin there.
        drawFrameParts(g, pi, destX - refPixelX, destY - refPixelY, frameTable[index + 4] & 15 ^ transform, refPixelX, refPixelY);
    }

    public final void drawFrameParts(Graphics g, int composite, int destX, int destY, int transform, int refPixelX, int refPixelY) {
        // Parts are drawn in list order, so later parts cover earlier ones.
        for (int index = partCounts[composite] & 0x0FF, i = 0; i < index; ++i) {
            drawPart(g, composite, i, destX, destY, transform, refPixelX, refPixelY);
        }
    }

    private void drawPart(Graphics g, int composite, int partIndex, int destX, int destY, int transform, int refPixelX, int refPixelY) {
        int index = (partOffsets[composite] + partIndex) << 2;
        int partFlags = partRects[index + 3] & 255;
        int frameLow = partRects[index + 0] & 0x0ff;
        // partFlags is 0 to 255, so & 0xFFC0 keeps its top two bits, which become bits 8 and 9 of
        // the frame index.
        int frame = frameLow | (partFlags & 0xFFC0) << 2;
        // Under a mirror the part's offset is subtracted, reflecting it about the origin.
        destX = (transform & 1) != 0 ? destX - partRects[index + 1] : destX + partRects[index + 1];
        destY = (transform & 2) != 0 ? destY - partRects[index + 2] : destY + partRects[index + 2];

        // Flag 16 makes the part a nested composite: its frame value is drawn recursively as a
        // composite, with the flags' low bits XORed into the transform.
        if ((partFlags & 16) != 0) {
            drawFrameParts(g, frame, destX, destY, transform ^ partFlags & 0x0F, refPixelX, refPixelY);
            return;
        }
        // A mirrored image extends leftward from the reflected point, so its width is subtracted;
        // offset 5 and width 8, mirrored, start at destX - 13.
        if ((transform & 1) != 0) {
            destX -= sizes[(frame << 1) + 0] & 0xFF;
        }
        if ((transform & 2) != 0) {
            destY -= sizes[(frame << 1) + 1] & 0xFF;
        }
        drawImageFrame(g, frame, destX, destY, transform ^ partFlags & 0x0F);
    }

    public final void drawImageFrame(Graphics g, int frameIndex, int destX, int destY, int transform) {
        // Remapping happens before the size lookup and caching, so cached images are stored under
        // the remapped index.
        if (remapSet >= 0) {
            frameIndex = remap[remapSet][frameIndex];
        }
        int i = frameIndex << 1;
        int fw = sizes[i + 0] & 0xFF;
        int fh = sizes[i + 1] & 0xFF;
        // Zero-size frames draw nothing.
        if (fw > 0 && fh > 0) {
            Image img = null;
            if (images != null
                    && paletteIndex < images.length
                    && images[paletteIndex] != null) {
                img = images[paletteIndex][frameIndex];
            }
            // Maps the mirror bits onto Sprite transforms; TRANS_MIRROR_ROT180 is a vertical flip.
            int t = Sprite.TRANS_NONE;
            if ((transform & 1) != 0) {
                if ((transform & 2) != 0) {
                    t = Sprite.TRANS_ROT180;
                } else {
                    t = Sprite.TRANS_MIRROR;
                }
            } else if ((transform & 2) != 0) {
                t = Sprite.TRANS_MIRROR_ROT180;
            }
            // On a cache miss the frame is decoded unflipped, because drawRegion applies the flip,
            // and cached under the current palette.
            if (img == null) {
                if (decodeFrame(frameIndex, 0)) {
                    img = Image.createRGBImage(pixelBuffer, fw, fh, hasAlpha);
                    if (images == null) {
                        images = new Image[paletteCount][];
                    }
                    if (images[paletteIndex] == null) {
                        images[paletteIndex] = new Image[sizes.length >> 1];
                    }
                    images[paletteIndex][frameIndex] = img;
                } else {
                    return;
                }
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, destX, destY, 0);
        }
    }

    private boolean decodeFrame(int frameIndex, int transform) {
        // Returns false when no pixel data was loaded or the current palette slot is empty;
        // otherwise it decodes into pixelBuffer and returns true.
        if (pixelData == null || rowOffsets == null) {
            return false;
        }
        int index = frameIndex << 1, width = sizes[index++] & 0xFF, height = sizes[index] & 0xFF;
        int[] dstBuffer = pixelBuffer;
        int[] pl = null;
        if ((pl = palettes[paletteIndex]) == null) {
            return false;
        }
        // hasAlpha is static and reset on every decode, so it must be read before the next decode.
        hasAlpha = false;
        byte[] srcBuffer = pixelData;
        int srcPos = rowOffsets[frameIndex] & 0xFFFF;
        int dstPos = 0;
        int pixelCount = width * height;
        int i;
        int j;
        int k;
        int tmp;

        switch (compression) {
            case 22018: // one palette index per byte
                while (dstPos < pixelCount) {
                    dstBuffer[dstPos++] = pl[srcBuffer[srcPos++] & 0xFF];
                }
                break;
            case 10225: // run-length: high bit set means a run of the following index
                int rl;
                while (dstPos < pixelCount) {
                    // For example, bytes 0x83 0x05 give three pixels of colour 5, while 0x05 alone
                    // gives one.
                    if ((rl = srcBuffer[srcPos++] & 255) > 127) {
                        k = pl[srcBuffer[srcPos++] & 255];
                        for (rl -= 128; rl-- > 0; dstBuffer[dstPos++] = k) {
                        }
                    } else {
                        k = pl[rl];
                        dstBuffer[dstPos++] = k;
                    }
                    if ((k & 0xFF000000) != -16777216) {
                        hasAlpha = true;
                    }
                }
                break;
            case 5632: // two palette indices per byte
                while (dstPos < pixelCount) {
                    // The high nibble is the left pixel of each pair.
                    dstBuffer[dstPos++] = pl[srcBuffer[srcPos] >> 4 & 15];
                    dstBuffer[dstPos++] = pl[srcBuffer[srcPos] & 15];
                    ++srcPos;
                }
                break;
            case -1: // low bits are the index, high bits the repeat count
                int sbits = 0;
                // sbits counts the mask's low one bits, which is how far to shift to reach the
                // repeat count.
                while ((bitMask & (1 << sbits)) != 0) {
                    ++sbits;
                }
                while (dstPos < pixelCount) {
                    i = srcBuffer[srcPos++] & 0xFF;
                    j = pl[i & bitMask];
                    i = i >> sbits;
                    // The loop runs count + 1 times: byte 0x35 with mask 15 gives colour 5 four
                    // times.
                    for (k = i; k-- >= 0; dstBuffer[dstPos++] = j) {
                    }
                    if ((j & 0xFF000000) != -16777216) {
                        hasAlpha = true;
                    }
                }
                break;
            default:
                break;
        }//endswitch

        if ((transform & 1) != 0) {
            // Each row swaps pixel j with pixel width-1-j; the middle pixel of an odd width stays
            // put.
            k = width >> 1;
            for (i = 0; i < pixelCount; i += width) {
                j = 0;
                index = width - 1;
                while (j < k) {
                    tmp = dstBuffer[i + j];
                    dstBuffer[i + j] = dstBuffer[i + index];
                    dstBuffer[i + index] = tmp;
                    ++j;
                    --index;
                }
            }
        }
        if ((transform & 2) != 0) {
            // j walks down from the top row and tmp up from the bottom row, swapping whole rows
            // for half the height.
            for (i = 0, j = 0, tmp = width * (height - 1); i < height >> 1; ++i, j += width, tmp -= width) {
                for (k = 0; k < width; ++k) {
                    index = dstBuffer[j + k];
                    dstBuffer[j + k] = dstBuffer[tmp + k];
                    dstBuffer[tmp + k] = index;
                }
            }
        }
        // The run-length modes already tracked alpha while decoding; the others scan until the
        // first pixel whose alpha byte is not 0xFF.
        if (compression != 10225 && compression != -1) {
            k = 0;
            while (k < pixelCount) {
                if ((dstBuffer[k++] & 0xFF000000) != -16777216) {
                    hasAlpha = true;
                    break;
                }
            }
        }
        return true;
    }

    public final void useDefaultSpacing() {
        this.lineSpacing = 1;
    }

    /**
     * Uses the same advance rules as drawText so that alignment matches what is drawn. textHeight
     * starts at one line, so "ab\ncd" with height 10 and spacing 1 gives 21.
     */
    private void measureText(String s) {
        textWidth = 0;
        textHeight = sizes[1] & 0xFF; // 第二个是高（第一个是宽）
        int lineWidth = 0;
        int is = lineStart >= 0
                ? lineStart : 0;
        int ie = lineEnd >= 0
                ? lineEnd : s.length();
        int glyph;
        char c;
        for (int i = is; i < ie; ++i) {
            c = s.charAt(i);
            if (c == 32) { // 空格
                // A space advances by frame 0's width plus the spacing stored as part 0's x
                // offset.
                lineWidth += (sizes[0] & 0xFF) + partRects[1]; // + 字符间距
            } else if (c == 10) { // 换行
                if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }
                lineWidth = 0;
                textHeight += lineSpacing + (sizes[1] & 0xFF); // 行高
            } else {
                if (c < 32) { // 控制字符：1 后跟调色板编号，2 后跟字形编号
                    if (c == 1) {
                        ++i;
                        continue;
                    }
                    if (c != 2) {
                        continue;
                    }
                    glyph = s.charAt(++i);
                } else {
                    glyph = mapChar(c);
                }
                // Glyph numbers beyond composite 0's part count, or whose frame lies outside
                // sizes, fall back to glyph 0.
                if (glyph >= getPartCount(0)) {
                    glyph = 0;
                }
                int index = (partRects[glyph << 2] & 0xFF) << 1;
                if (index >= sizes.length) {
                    index = 0;
                    glyph = 0;
                }
                // A glyph advances by its frame width minus its x offset plus the spacing, e.g. 6
                // - (-1) + 1 = 8.
                lineWidth += (sizes[index] & 255) - partRects[(glyph << 2) + 1] + partRects[1];
            }
        }

        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
        // The spacing after the last glyph is removed.
        if (textWidth > 0) {
            textWidth -= partRects[1];
        }
    }

    public final void drawText(Graphics g, String s, int left, int top, int anchor) {
        // Part 0's y offset shifts every line's top.
        top -= partRects[2];
        // Only the right, centre, bottom and vertical-centre anchors need a measurement; left and
        // top draw from the given point.
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
            measureText(s);
            if ((anchor & Graphics.RIGHT) != 0) {
                left -= textWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                left -= textWidth >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                top -= textHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                top -= textHeight >> 1;
            }
        }
        int x = left;
        int y = top;

        int oldPaletteIndex = paletteIndex;
        int is = lineStart >= 0 ? lineStart : 0;
        int ie = lineEnd >= 0 ? lineEnd : s.length();

        char c;
        for (int i = is; i < ie; ++i) {
            c = s.charAt(i);
            if (c == ' ') {
                x += (sizes[0] & 0xFF) + partRects[1];
            } else if (c == '\n') {
                x = left;
                y += lineSpacing + (sizes[1] & 0xFF);
            } else {
                int glyph;
                if (c < ' ') {
                    if (c == 1) {
                        // Char 1 sets the palette to the next char's code for the rest of the
                        // string, and the old palette is restored at the end.
                        paletteIndex = s.charAt(++i);
                        continue;
                    }
                    if (c != 2) {
                        continue;
                    }
                    glyph = s.charAt(++i);
                } else {
                    glyph = mapChar(c);
                }
                if (glyph >= getPartCount(0)) {
                    glyph = 0;
                }
                int index = (partRects[glyph << 2] & 0xFF) << 1;
                if (index >= sizes.length) {
                    index = 0;
                    glyph = 0;
                }
                // Each glyph is drawn as part glyph of composite 0, without a transform.
                drawPart(g, 0, glyph, x, y, 0, 0, 0);
                x += (sizes[index] & 0xFF) - partRects[(glyph << 2) + 1] + partRects[1];
            }
        }

        paletteIndex = oldPaletteIndex;
    }

    /**
     * charMap must have an entry for every char code drawn.
     */
    private static int mapChar(int c) {
        return charMap[c] & 0xff;
    }

    public final void drawMultiLineText(Graphics g, String s, int left, int top, int anchor) {
        int lineCount = 0; // 行数
        int len = s.length(); // 字符长度
        char c;
        // lineBreaks holds 20 positions including the final end, so the text may contain at most
        // 19 newlines.
        for (int i = 0; i < len; ++i) {
            if ((c = s.charAt(i)) == '\n') {  // 换行
                lineBreaks[lineCount++] = i;
            }
        }
        lineBreaks[lineCount++] = len;
        int lineHeight = lineSpacing + (sizes[1] & 0xFF); // 行高
        // Only all but one line is subtracted here, because each drawText call also applies the
        // anchor to its own single line. For example, three lines of height 11 move up by 22 for
        // BOTTOM and by 11 for VCENTER.
        if ((anchor & Graphics.BOTTOM) != 0) {
            top -= lineHeight * (lineCount - 1);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            top -= lineHeight * (lineCount - 1) >> 1;
        }
        for (int i = 0; i < lineCount; ++i) {
            // Each line starts after the previous newline and ends before its own.
            lineStart = i > 0 ? lineBreaks[i - 1] + 1 : 0;
            lineEnd = lineBreaks[i];
            drawText(g, s, left, top + i * lineHeight, anchor);
        }
        // The range is reset so later drawText and measureText calls cover whole strings.
        lineStart  = -1;
        lineEnd  = -1;
    }

    /**
     * Mixes each RGB channel linearly from color0 at lv 0 to color1 at maxLevel, with truncating
     * division. Input alpha is ignored and the result is opaque; for example, 0x102030 to 0x302010
     * at level 1 of 2 gives 0xFF202020.
     */
    public static int blendColor(int color0, int color1, int lv, int maxLevel) {
        if (lv < 0) {
            lv = 0;
        }
        if (lv > maxLevel) {
            lv = maxLevel;
        }
        //color0
        int c0r = color0 >> 16 & 0xFF;
        int c0g = color0 >> 8 & 0xFF;
        int c0b = color0 & 0xFF;
        //color1
        int c1r = color1 >> 16 & 0xFF;
        int c1g = color1 >> 8 & 0xFF;
        int c1b = color1 & 0xFF;
        int r = c0r + (c1r - c0r) * lv / maxLevel;
        int b = c0b + (c1b - c0b) * lv / maxLevel;
        return -16777216 + (r << 16) + (c0g + (c1g - c0g) * lv / maxLevel << 8) + b;
    }

}
