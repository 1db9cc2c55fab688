package unnamed;

final class GifDecoder {
    private int status;
    int width;
    int height;
    private boolean hasGlobalTable;
    private int globalTableSize;
    private int[] globalTable;
    private int[] localTable;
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
    private int lastX;
    private int lastY;
    private int lastW;
    private int lastH;
    private int[] currentImage;
    private int[] lastImage;
    private byte[] block;
    private int blockSize;
    private int disposal;
    private int lastDisposal;
    private boolean hasTransparency;
    private int delay;
    private int transIndex;
    private short[] prefix;
    private byte[] suffix;
    private byte[] pixelStack;
    private byte[] pixels;
    int frameCount;
    int[][] frames;
    int[] delays;
    private byte[] data;
    private int pos;
    private int dataSize;

    final int decode(byte[] data) {
        if (data != null) {
            GifDecoder decoder = this;
            decoder.block = new byte[256];
            decoder.data = data;
            decoder.dataSize = data.length;
            String sig = "";

            int i;
            for(i = 0; i < 6; ++i) {
                sig = new StringBuffer(String.valueOf(sig)).append((char)decoder.readByte()).toString();
            }

            if (!sig.startsWith("GIF")) {
                decoder.status = 1;
            } else {
                GifDecoder g = decoder;
                decoder.width = g.readShort();
                g.height = g.readShort();
                if (g.width < 0 || g.height < 0 || (long)g.width * g.height > Integer.MAX_VALUE) {
                    g.status = 1;
                }
                i = g.readByte();
                g.hasGlobalTable = (i & 128) != 0;
                g.globalTableSize = 2 << (i & 7);
                g.bgIndex = g.readByte();
                g.readByte();
                if (decoder.hasGlobalTable && decoder.status == 0) {
                    decoder.globalTable = decoder.readColorTable(decoder.globalTableSize);
                    if (decoder.globalTable != null && decoder.bgIndex >= 0) {
                        decoder.bgColor = decoder.globalTable[decoder.bgIndex];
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
            this.pos = this.dataSize - 1;
            int remaining = this.dataSize - this.pos;
            rc = remaining - 1;
        }

        return rc;
    }

    private int[] readColorTable(int size) {
        int nbytes = 3 * size;
        if (this.pos + nbytes < this.dataSize) {
            byte[] c = new byte[nbytes];
            System.arraycopy(this.data, this.pos, c, 0, nbytes);
            this.pos += nbytes;

            int[] tab = new int[256];
            int i = 0;
            int j = 0;
            while (i < size) {
                int r = c[j++] & 255;
                int g = c[j++] & 255;
                int b = c[j++] & 255;
                tab[i++] = -16777216 | r << 16 | g << 8 | b;
            }

            return tab;
        } else {
            this.status = 1;
            return null;
        }
    }

    private void readContents() {
        GifDecoder decoder = this;
        boolean done = false;

        while(!done && decoder.status == 0) {
            switch (decoder.readByte()) {
                case 0:
                    break;
                case 33:
                    switch (decoder.readByte()) {
                        case 249:
                            decoder.readByte();
                            int packed = decoder.readByte();
                            decoder.disposal = (packed & 28) >> 2;
                            if (decoder.disposal == 0) {
                                decoder.disposal = 1;
                            }

                            decoder.hasTransparency = (packed & 1) != 0;
                            decoder.delay = decoder.readShort() * 10;
                            decoder.transIndex = decoder.readByte();
                            decoder.readByte();
                            break;
                        case 255:
                            decoder.readSubBlock();
                            String app = "";

                            for(int k = 0; k < 11; ++k) {
                                app = new StringBuffer(String.valueOf(app)).append((char)decoder.block[k]).toString();
                            }

                            if (app.equals("NETSCAPE2.0")) {
                                decoder.skipNetscapeData();
                            } else {
                                decoder.skipExtension();
                            }
                            break;
                        default:
                            decoder.skipExtension();
                    }
                    break;
                case 44:
                    decoder.frameX = decoder.readShort();
                    decoder.frameY = decoder.readShort();
                    decoder.frameW = decoder.readShort();
                    decoder.frameH = decoder.readShort();
                    int packed = decoder.readByte();
                    decoder.hasLocalTable = (packed & 128) != 0;
                    decoder.interlaced = (packed & 64) != 0;
                    decoder.localTableSize = 2 << (packed & 7);
                    int setTAI = 0;
                    if (decoder.hasLocalTable) {
                        decoder.localTable = decoder.readColorTable(decoder.localTableSize);
                        decoder.activeTable = decoder.localTable;
                    } else {
                        decoder.activeTable = decoder.globalTable;
                        if (decoder.bgIndex == decoder.transIndex) {
                            decoder.bgColor = 0;
                        }
                    }

                    if (decoder.activeTable == null) {
                        decoder.status = 1;
                    } else if (decoder.hasTransparency) {
                        setTAI = decoder.activeTable[decoder.transIndex];
                        decoder.activeTable[decoder.transIndex] = 0;
                    }

                    if (decoder.frameX < 0 || decoder.frameY < 0 || decoder.frameW < 0 || decoder.frameH < 0
                            || (long)decoder.frameW * decoder.frameH > Integer.MAX_VALUE) {
                        decoder.status = 1;
                    }

                    if (decoder.status == 0) {
                        GifDecoder g = decoder;
                        int npix = g.frameW * g.frameH;
                        if (g.pixels == null || g.pixels.length < npix) {
                            g.pixels = new byte[npix];
                        }

                        if (g.prefix == null) {
                            g.prefix = new short[4096];
                        }

                        if (g.suffix == null) {
                            g.suffix = new byte[4096];
                        }

                        if (g.pixelStack == null) {
                            g.pixelStack = new byte[4097];
                        }

                        // LZW decoding of the image data
                        int dataSize = g.readByte();
                        if (dataSize > 11) {
                            g.status = 1;
                            break;
                        }
                        int clear = 1 << dataSize;
                        int end_of_information = clear + 1;
                        int available = clear + 2;
                        int old_code = -1;
                        int code_size = dataSize + 1;
                        int code_mask = (1 << code_size) - 1;

                        int i;
                        for(i = 0; i < clear; ++i) {
                            g.prefix[i] = 0;
                            g.suffix[i] = (byte)i;
                        }

                        int bi = 0;
                        int pi = 0;
                        int top = 0;
                        int first = 0;
                        int count = 0;
                        int bits = 0;
                        int datum = 0;

                        for(i = 0; i < npix;) {
                            if (top == 0) {
                                if (bits < code_size) {
                                    if (count == 0) {
                                        count = g.readSubBlock();
                                        if (count <= 0) {
                                            break;
                                        }

                                        bi = 0;
                                    }

                                    datum += (g.block[bi] & 255) << bits;
                                    bits += 8;
                                    ++bi;
                                    --count;
                                    continue;
                                }

                                int code = datum & code_mask;
                                datum >>= code_size;
                                bits -= code_size;
                                if (code > available || code == end_of_information) {
                                    break;
                                }

                                if (code == clear) {
                                    code_size = dataSize + 1;
                                    code_mask = (1 << code_size) - 1;
                                    available = clear + 2;
                                    old_code = -1;
                                    continue;
                                }

                                if (old_code == -1) {
                                    g.pixelStack[top++] = g.suffix[code];
                                    old_code = code;
                                    first = code;
                                    continue;
                                }

                                int in_code = code;
                                if (code == available) {
                                    g.pixelStack[top++] = (byte)first;
                                    code = old_code;
                                }

                                while(code > clear) {
                                    g.pixelStack[top++] = g.suffix[code];
                                    code = g.prefix[code];
                                }

                                first = g.suffix[code] & 255;
                                if (available >= 4096) {
                                    break;
                                }

                                g.pixelStack[top++] = (byte)first;
                                g.prefix[available] = (short)old_code;
                                g.suffix[available] = (byte)first;
                                ++available;
                                if ((available & code_mask) == 0 && available < 4096) {
                                    ++code_size;
                                    code_mask += available;
                                }

                                old_code = in_code;
                            }

                            --top;
                            g.pixels[pi++] = g.pixelStack[top];
                            ++i;
                        }

                        // clear pixels that the data did not cover
                        for(i = pi; i < npix; ++i) {
                            g.pixels[i] = 0;
                        }

                        decoder.skipExtension();
                        if (decoder.status == 0) {
                            ++decoder.frameCount;
                            int[] n = new int[decoder.width * decoder.height];
                            if (g.lastDisposal > 0) {
                                if (g.lastDisposal == 3) {
                                    int prev = g.frameCount - 2;
                                    if (prev > 0) {
                                        g.lastImage = g.frames[prev - 1];
                                    } else {
                                        g.lastImage = null;
                                    }
                                }

                                if (g.lastImage != null) {
                                    System.arraycopy(g.lastImage, 0, n, 0, g.lastImage.length);
                                    if (g.lastDisposal == 2) {
                                        int fillColor = g.hasTransparency ? 0 : g.lastBgColor;

                                        for(int line = 0; line < g.lastH; ++line) {
                                            int row = g.lastY + line;
                                            if (row < 0 || row >= g.height) {
                                                break;
                                            }

                                            int rowStart = row * g.width;
                                            int start = rowStart + g.lastX;
                                            int end = start + g.lastW;
                                            if (end > rowStart + g.width) {
                                                end = rowStart + g.width;
                                            }

                                            for(int k = start; k < end; ++k) {
                                                n[k] = fillColor;
                                            }
                                        }
                                    }
                                }
                            }

                            // copy the frame into the image, handling interlaced rows
                            int pass = 1;
                            int inc = 8;
                            int iline = 0;

                            for(i = 0; i < g.frameH; ++i) {
                                int index = i;
                                if (g.interlaced) {
                                    if (iline >= g.frameH) {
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

                                index += g.frameY;
                                if (index < g.height) {
                                    int rowStart = index * g.width;
                                    int dx = rowStart + g.frameX;
                                    int dlim = dx + g.frameW;
                                    if (rowStart + g.width < dlim) {
                                        dlim = rowStart + g.width;
                                    }

                                    int sx = i * g.frameW;

                                    while(dx < dlim) {
                                        int colorIndex = g.pixels[sx++] & 255;
                                        int c = g.activeTable[colorIndex];
                                        if (c != 0) {
                                            n[dx] = c;
                                        }

                                        ++dx;
                                    }
                                }
                            }

                            g.currentImage = n;
                            if (decoder.frames == null) {
                                decoder.frames = new int[1][];
                            } else {
                                int[][] grownFrames = new int[decoder.frames.length + 1][];
                                System.arraycopy(decoder.frames, 0, grownFrames, 0, decoder.frames.length);
                                decoder.frames = grownFrames;
                            }

                            decoder.frames[decoder.frames.length - 1] = decoder.currentImage;
                            if (decoder.delays == null) {
                                decoder.delays = new int[1];
                            } else {
                                int[] grownDelays = new int[decoder.delays.length + 1];
                                System.arraycopy(decoder.delays, 0, grownDelays, 0, decoder.delays.length);
                                decoder.delays = grownDelays;
                            }

                            decoder.delays[decoder.delays.length - 1] = decoder.delay;
                            if (decoder.hasTransparency) {
                                decoder.activeTable[decoder.transIndex] = setTAI;
                            }

                            g = decoder;
                            decoder.lastDisposal = g.disposal;
                            g.lastX = g.frameX;
                            g.lastY = g.frameY;
                            g.lastW = g.frameW;
                            g.lastH = g.frameH;
                            g.lastImage = g.currentImage;
                            g.lastBgColor = g.bgColor;
                            g.disposal = 0;
                            g.hasTransparency = false;
                            g.delay = 0;
                            g.localTable = null;
                        }
                    }
                    break;
                case 59:
                    done = true;
                    break;
                default:
                    decoder.status = 1;
            }
        }

    }

    private void skipNetscapeData() {
        do {
            this.readSubBlock();
        } while(this.blockSize > 0 && this.status == 0);

    }

    private int readShort() {
        return this.readByte() | this.readByte() << 8;
    }

    private void skipExtension() {
        do {
            this.readSubBlock();
        } while(this.blockSize > 0 && this.status == 0);

    }
}
