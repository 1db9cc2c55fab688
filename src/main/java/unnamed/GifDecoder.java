/*
 * Decodes a GIF byte array into fully composited ARGB frames plus a delay for each frame. decode
 * reads the header and global color table, then readContents walks the blocks: a graphics control
 * extension sets disposal, transparency and delay for the next image, and each image descriptor is
 * LZW-decoded into pixels and drawn over a canvas prepared from the previous frame. All reads go
 * through readByte and readSubBlock over the shared data and pos cursor. Once status becomes
 * non-zero the block loop stops. The results are left in width, height, frameCount, frames and
 * delays.
 */
package unnamed;

final class GifDecoder {
    /**
     * 0 while decoding succeeds, 1 for a format error, 2 when decode is given null; decode returns
     * it.
     */
    private int status;
    int width;
    int height;
    private boolean hasGlobalTable;
    private int globalTableSize;
    private int[] globalTable;
    private int[] localTable;
    /**
     * The local table if the current frame has one, otherwise the global table.
     */
    private int[] activeTable;
    private int bgIndex;
    private int bgColor;
    private int lastBgColor;
    private boolean hasLocalTable;
    private boolean interlaced;
    private int localTableSize;
    private int frameX;
    private int frameY;
    private int frameW;
    private int frameH;
    /**
     * Position and size of the previous frame, used to clear its area when its disposal is 2.
     */
    private int lastX;
    private int lastY;
    private int lastW;
    private int lastH;
    private int[] currentImage;
    private int[] lastImage;
    /**
     * Holds the latest sub-block; 256 bytes fits any length a single length byte can give (0 to
     * 255).
     */
    private byte[] block;
    private int blockSize;
    private int disposal;
    private int lastDisposal;
    private boolean hasTransparency;
    private int delay;
    private int transIndex;
    /**
     * LZW dictionary: entry n is the string of entry prefix[n] followed by byte suffix[n]; 4096 is
     * the number of codes a 12-bit code can address.
     */
    private short[] prefix;
    private byte[] suffix;
    /**
     * Holds one decoded string in reverse, popped one pixel at a time.
     */
    private byte[] pixelStack;
    /**
     * Color indexes of the current frame, one byte per pixel in row order; reused across frames
     * and only ever grown.
     */
    private byte[] pixels;
    int frameCount;
    /**
     * One full width*height ARGB canvas per decoded frame, in order; delays holds the matching
     * delay in milliseconds.
     */
    int[][] frames;
    int[] delays;
    private byte[] data;
    /**
     * Read cursor into data; reads at or past dataSize yield -1 rather than throwing.
     */
    private int pos;
    private int dataSize;

    final int decode(byte[] data) {
        if (data != null) {
            this.block = new byte[256];
            this.data = data;
            this.dataSize = data.length;
            String sig = "";

            int i;
            for(i = 0; i < 6; ++i) {
                sig = new StringBuffer(String.valueOf(sig)).append((char)this.readByte()).toString();
            }

            // Only the first three of the six signature characters are checked.
            if (!sig.startsWith("GIF")) {
                this.status = 1;
            } else {
                this.width = this.readShort();
                this.height = this.readShort();
                // The product is formed in long so a large width times height cannot overflow
                // before the comparison. Status 1 here still lets the remaining header bytes be
                // read, but it skips the global table and readContents.
                if (this.width < 0 || this.height < 0 || (long)this.width * this.height > Integer.MAX_VALUE) {
                    this.status = 1;
                }
                i = this.readByte();
                this.hasGlobalTable = (i & 128) != 0;
                // The low three bits give 2 << bits entries: bits 0 give 2 entries, bits 7 give
                // 256.
                this.globalTableSize = 2 << (i & 7);
                this.bgIndex = this.readByte();
                // Skips the pixel aspect ratio byte, which is not used.
                this.readByte();
                if (this.hasGlobalTable && this.status == 0) {
                    this.globalTable = this.readColorTable(this.globalTableSize);
                    // The table always has 256 entries, so any background index from 0 to 255 is
                    // in range; a -1 from reading past the end is skipped.
                    if (this.globalTable != null && this.bgIndex >= 0) {
                        this.bgColor = this.globalTable[this.bgIndex];
                    }
                }
            }

            if (this.status == 0) {
                this.readContents();
                if (this.frameCount < 0) {
                    this.status = 1;
                }
            }
        } else {
            this.status = 2;
        }

        return this.status;
    }

    private int readByte() {
        int v;
        if (this.pos < this.dataSize) {
            v = this.data[this.pos++] & 255;
        } else {
            v = -1;
        }

        return v;
    }

    /**
     * Reads a length byte, then that many bytes into block, and returns the length; a length of 0
     * is the terminator that ends a chain of sub-blocks.
     */
    private int readSubBlock() {
        this.blockSize = this.readByte();
        int rc;
        if (this.blockSize >= 0 && this.blockSize + this.pos < this.dataSize) {
            System.arraycopy(this.data, this.pos, this.block, 0, this.blockSize);
            this.pos += this.blockSize;
            rc = this.blockSize;
        } else {
            // The data ends inside the block: a format error, which ends every loop that reads on.
            this.status = 1;
            // This leaves remaining at 1, so the method returns 0 and callers treat it like a
            // terminator.
            this.pos = this.dataSize - 1;
            int remaining = this.dataSize - this.pos;
            rc = remaining - 1;
        }

        return rc;
    }

    /**
     * Reads size RGB triples, so size 4 consumes 12 bytes; too few bytes left sets status 1 and
     * returns null.
     */
    private int[] readColorTable(int size) {
        int nbytes = 3 * size;
        if (this.pos + nbytes < this.dataSize) {
            byte[] c = new byte[nbytes];
            System.arraycopy(this.data, this.pos, c, 0, nbytes);
            this.pos += nbytes;

            // Always 256 entries, so any byte-sized pixel index can be looked up even when the
            // file's table is smaller; unused entries stay 0.
            int[] tab = new int[256];
            int i = 0;
            int j = 0;
            while (i < size) {
                int r = c[j++] & 255;
                int g = c[j++] & 255;
                int b = c[j++] & 255;
                // The top byte is set to 255, so every real color is opaque and never equals 0;
                // this lets 0 serve as the transparent marker when frames are drawn.
                tab[i++] = -16777216 | r << 16 | g << 8 | b;
            }

            return tab;
        } else {
            this.status = 1;
            return null;
        }
    }

    private void readContents() {
        boolean done = false;

        // 33 starts an extension, 44 an image descriptor and 59 the trailer that ends the loop; 0
        // is skipped and any other byte is a format error.
        while(!done && this.status == 0) {
            switch (this.readByte()) {
                case 0:
                    break;
                case 33:
                    switch (this.readByte()) {
                        // Graphics control extension: the first byte read is its block size, then
                        // the packed flags.
                        case 249:
                            this.readByte();
                            int packed = this.readByte();
                            // Disposal is bits 2 to 4 of the packed byte. An unspecified 0 is
                            // treated as 1, so the next frame is drawn over this one.
                            this.disposal = (packed & 28) >> 2;
                            if (this.disposal == 0) {
                                this.disposal = 1;
                            }

                            this.hasTransparency = (packed & 1) != 0;
                            // The stored delay is in hundredths of a second, so 5 becomes 50
                            // milliseconds.
                            this.delay = this.readShort() * 10;
                            this.transIndex = this.readByte();
                            // Consumes the block terminator.
                            this.readByte();
                            break;
                        case 255:
                            // Application extension: the first sub-block holds the 11-character
                            // identifier.
                            this.readSubBlock();
                            String app = "";

                            for(int k = 0; k < 11; ++k) {
                                app = new StringBuffer(String.valueOf(app)).append((char)this.block[k]).toString();
                            }

                            // Both branches skip the remaining sub-blocks in the same way.
                            if (app.equals("NETSCAPE2.0")) {
                                this.skipNetscapeData();
                            } else {
                                this.skipExtension();
                            }
                            break;
                        default:
                            this.skipExtension();
                    }
                    break;
                case 44:
                    this.frameX = this.readShort();
                    this.frameY = this.readShort();
                    this.frameW = this.readShort();
                    this.frameH = this.readShort();
                    int packed = this.readByte();
                    this.hasLocalTable = (packed & 128) != 0;
                    this.interlaced = (packed & 64) != 0;
                    // Same size rule as the global table: 2 << bits.
                    this.localTableSize = 2 << (packed & 7);
                    int savedTransColor = 0;
                    if (this.hasLocalTable) {
                        this.localTable = this.readColorTable(this.localTableSize);
                        this.activeTable = this.localTable;
                    } else {
                        this.activeTable = this.globalTable;
                        // Without a local table, a background index that is also the transparent
                        // index turns the background color into 0, which disposal 2 then fills
                        // with.
                        if (this.bgIndex == this.transIndex) {
                            this.bgColor = 0;
                        }
                    }

                    if (this.activeTable == null) {
                        this.status = 1;
                    } else if (this.hasTransparency) {
                        // The transparent entry is set to 0 for this frame only, so its pixels are
                        // skipped when copied onto the canvas; savedTransColor puts it back
                        // afterwards because the global table is shared with later frames.
                        savedTransColor = this.activeTable[this.transIndex];
                        this.activeTable[this.transIndex] = 0;
                    }

                    // A negative size also comes from reading past the end (see readShort); the
                    // long product guards the pixel buffer size against overflow.
                    if (this.frameX < 0 || this.frameY < 0 || this.frameW < 0 || this.frameH < 0
                            || (long)this.frameW * this.frameH > Integer.MAX_VALUE) {
                        this.status = 1;
                    }

                    if (this.status == 0) {
                        int npix = this.frameW * this.frameH;
                        if (this.pixels == null || this.pixels.length < npix) {
                            this.pixels = new byte[npix];
                        }

                        if (this.prefix == null) {
                            this.prefix = new short[4096];
                        }

                        if (this.suffix == null) {
                            this.suffix = new byte[4096];
                        }

                        if (this.pixelStack == null) {
                            this.pixelStack = new byte[4097];
                        }

                        // LZW decoding of the image data
                        int minCodeSize = this.readByte();
                        // Values above 11 are rejected because the root loop below writes clear
                        // entries, which must fit in the 4096-entry tables.
                        if (minCodeSize > 11) {
                            this.status = 1;
                            break;
                        }
                        // Example: minCodeSize 2 gives clear 4, end of information 5, first free
                        // code 6, and 3-bit codes with mask 7.
                        int clear = 1 << minCodeSize;
                        int end_of_information = clear + 1;
                        int available = clear + 2;
                        int old_code = -1;
                        int code_size = minCodeSize + 1;
                        int code_mask = (1 << code_size) - 1;

                        int i;
                        // Each code below clear is a root standing for the single byte equal to
                        // itself.
                        for(i = 0; i < clear; ++i) {
                            this.prefix[i] = 0;
                            this.suffix[i] = (byte)i;
                        }

                        // bi indexes block, pi counts pixels written, top is the pixelStack size,
                        // first is the first byte of the last decoded string, count is the bytes
                        // left in the current sub-block, and datum holds bits unused bits, low
                        // bits first.
                        int bi = 0;
                        int pi = 0;
                        int top = 0;
                        int first = 0;
                        int count = 0;
                        int bits = 0;
                        int datum = 0;

                        for(i = 0; i < npix;) {
                            // A new code is decoded only when the stack is empty; otherwise each
                            // pass pops one pixel.
                            if (top == 0) {
                                if (bits < code_size) {
                                    if (count == 0) {
                                        count = this.readSubBlock();
                                        // A terminator or a failed read ends decoding, and the
                                        // pixels not yet written are cleared below.
                                        if (count <= 0) {
                                            break;
                                        }

                                        bi = 0;
                                    }

                                    // GIF packs codes least significant bit first, so each new
                                    // byte goes above the bits already held.
                                    datum += (this.block[bi] & 255) << bits;
                                    bits += 8;
                                    ++bi;
                                    --count;
                                    continue;
                                }

                                int code = datum & code_mask;
                                datum >>= code_size;
                                bits -= code_size;
                                // A code beyond the next free entry cannot have been defined, so
                                // decoding stops.
                                if (code > available || code == end_of_information) {
                                    break;
                                }

                                if (code == clear) {
                                    code_size = minCodeSize + 1;
                                    code_mask = (1 << code_size) - 1;
                                    available = clear + 2;
                                    old_code = -1;
                                    continue;
                                }

                                // The first code after a clear is a root, output directly with no
                                // new entry.
                                if (old_code == -1) {
                                    this.pixelStack[top++] = this.suffix[code];
                                    old_code = code;
                                    first = code;
                                    continue;
                                }

                                int in_code = code;
                                // A code equal to the next free entry is not yet defined: its
                                // string is the previous string plus that string's first byte, so
                                // that byte is pushed and decoding continues from old_code.
                                if (code == available) {
                                    this.pixelStack[top++] = (byte)first;
                                    code = old_code;
                                }

                                // Walks the prefix chain down to a root, pushing bytes last to
                                // first so that popping emits them in order.
                                while(code > clear) {
                                    this.pixelStack[top++] = this.suffix[code];
                                    code = this.prefix[code];
                                }

                                first = this.suffix[code] & 255;
                                // With the table full no more entries can be added, and decoding
                                // stops.
                                if (available >= 4096) {
                                    break;
                                }

                                this.pixelStack[top++] = (byte)first;
                                // The new entry is the previous string followed by the first byte
                                // of the current one.
                                this.prefix[available] = (short)old_code;
                                this.suffix[available] = (byte)first;
                                ++available;
                                // Code width grows when the next free code no longer fits: with
                                // 3-bit codes, available reaching 8 gives 8 & 7 == 0, so codes
                                // become 4 bits and the mask becomes 7 + 8 = 15.
                                if ((available & code_mask) == 0 && available < 4096) {
                                    ++code_size;
                                    code_mask += available;
                                }

                                old_code = in_code;
                            }

                            --top;
                            this.pixels[pi++] = this.pixelStack[top];
                            ++i;
                        }

                        // clear pixels that the data did not cover
                        for(i = pi; i < npix; ++i) {
                            // Index 0 is used for pixels the data did not reach.
                            this.pixels[i] = 0;
                        }

                        // Consumes the image's remaining data sub-blocks up to a terminator.
                        this.skipExtension();
                        if (this.status == 0) {
                            ++this.frameCount;
                            // Each frame gets its own canvas, all 0 (transparent) unless filled
                            // from an earlier frame.
                            int[] image = new int[this.width * this.height];
                            // lastDisposal 0, before the first frame or after a frame with no
                            // control extension, leaves the canvas blank.
                            if (this.lastDisposal > 0) {
                                if (this.lastDisposal == 3) {
                                    // Disposal 3 restores the frame before the previous one.
                                    // frameCount already counts this frame, so for frame 4 prev is
                                    // 2 and the canvas starts from frames[1], the second frame;
                                    // the first two frames have none and start blank.
                                    int prev = this.frameCount - 2;
                                    if (prev > 0) {
                                        this.lastImage = this.frames[prev - 1];
                                    } else {
                                        this.lastImage = null;
                                    }
                                }

                                if (this.lastImage != null) {
                                    System.arraycopy(this.lastImage, 0, image, 0, this.lastImage.length);
                                    // Disposal 2 clears the previous frame's rectangle to its
                                    // background color, or to 0 if this frame has transparency.
                                    if (this.lastDisposal == 2) {
                                        int fillColor = this.hasTransparency ? 0 : this.lastBgColor;

                                        for(int line = 0; line < this.lastH; ++line) {
                                            int row = this.lastY + line;
                                            // A row past the canvas ends the loop; columns are
                                            // clipped at the right edge.
                                            if (row < 0 || row >= this.height) {
                                                break;
                                            }

                                            int rowStart = row * this.width;
                                            int start = rowStart + this.lastX;
                                            int end = start + this.lastW;
                                            if (end > rowStart + this.width) {
                                                end = rowStart + this.width;
                                            }

                                            for(int k = start; k < end; ++k) {
                                                image[k] = fillColor;
                                            }
                                        }
                                    }
                                }
                            }

                            // copy the frame into the image, handling interlaced rows
                            int pass = 1;
                            int inc = 8;
                            int iline = 0;

                            // An interlaced image sends its rows in four passes: every 8th row
                            // from 0, every 8th from 4, every 4th from 2, then every 2nd from 1.
                            // For frameH 10, source rows 0 to 9 land on rows 0, 8, 4, 2, 6, 1, 3,
                            // 5, 7, 9.
                            for(i = 0; i < this.frameH; ++i) {
                                int index = i;
                                if (this.interlaced) {
                                    if (iline >= this.frameH) {
                                        switch (++pass) {
                                            case 2:
                                                iline = 4;
                                                break;
                                            case 3:
                                                iline = 2;
                                                inc = 4;
                                                break;
                                            case 4:
                                                iline = 1;
                                                inc = 2;
                                        }
                                    }

                                    index = iline;
                                    iline += inc;
                                }

                                index += this.frameY;
                                // Rows below the canvas are dropped, and the destination end is
                                // clipped to the canvas width while sx still starts at the frame
                                // row.
                                if (index < this.height) {
                                    int rowStart = index * this.width;
                                    int dx = rowStart + this.frameX;
                                    int dlim = dx + this.frameW;
                                    if (rowStart + this.width < dlim) {
                                        dlim = rowStart + this.width;
                                    }

                                    int sx = i * this.frameW;

                                    while(dx < dlim) {
                                        int colorIndex = this.pixels[sx++] & 255;
                                        int c = this.activeTable[colorIndex];
                                        // 0 is the transparent entry or an unused table slot, so
                                        // the canvas pixel beneath is kept.
                                        if (c != 0) {
                                            image[dx] = c;
                                        }

                                        ++dx;
                                    }
                                }
                            }

                            this.currentImage = image;
                            // frames and delays each grow by one slot per frame, so after n frames
                            // both have length n, matching frameCount.
                            if (this.frames == null) {
                                this.frames = new int[1][];
                            } else {
                                int[][] grownFrames = new int[this.frames.length + 1][];
                                System.arraycopy(this.frames, 0, grownFrames, 0, this.frames.length);
                                this.frames = grownFrames;
                            }

                            this.frames[this.frames.length - 1] = this.currentImage;
                            if (this.delays == null) {
                                this.delays = new int[1];
                            } else {
                                int[] grownDelays = new int[this.delays.length + 1];
                                System.arraycopy(this.delays, 0, grownDelays, 0, this.delays.length);
                                this.delays = grownDelays;
                            }

                            this.delays[this.delays.length - 1] = this.delay;
                            if (this.hasTransparency) {
                                this.activeTable[this.transIndex] = savedTransColor;
                            }

                            // Keeps this frame's data for the next frame's disposal, then resets
                            // the control-extension values so a following frame without one gets
                            // disposal 0, no transparency and zero delay.
                            this.lastDisposal = this.disposal;
                            this.lastX = this.frameX;
                            this.lastY = this.frameY;
                            this.lastW = this.frameW;
                            this.lastH = this.frameH;
                            this.lastImage = this.currentImage;
                            this.lastBgColor = this.bgColor;
                            this.disposal = 0;
                            this.hasTransparency = false;
                            this.delay = 0;
                            this.localTable = null;
                        }
                    }
                    break;
                case 59:
                    done = true;
                    break;
                default:
                    this.status = 1;
            }
        }

    }

    /**
     * Reads sub-blocks until a zero-length one or an error.
     */
    private void skipNetscapeData() {
        do {
            this.readSubBlock();
        } while(this.blockSize > 0 && this.status == 0);

    }

    /**
     * Little-endian: bytes 64 and 1 give 64 + 256 = 320. If the first byte is past the end the
     * result is -1, and if only the second is, it is negative, so the size checks reject it.
     */
    private int readShort() {
        return this.readByte() | this.readByte() << 8;
    }

    private void skipExtension() {
        do {
            this.readSubBlock();
        } while(this.blockSize > 0 && this.status == 0);

    }
}
