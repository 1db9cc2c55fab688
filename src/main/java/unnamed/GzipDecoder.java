/*
 * Decompresses a whole gzip byte array into a new array in one call. decompress skips the header,
 * reads the uncompressed size from the trailer to size the output, then decodes each deflate block
 * with readBits and readSymbol over trees built by buildHuffman from fixed or transmitted code
 * lengths. The bit reader's state lives in static fields reset by each call, so calls must not
 * overlap. Errors are thrown as a checked Exception that is not declared.
 */
package unnamed;

public final class GzipDecoder
{
	/**
	 * Indexed by length symbol minus 257. For example, symbol 266 gives index 9: base 13 plus 1
	 * extra bit, so 13 or 14. Indexes above 28 are rejected before lookup.
	 */
	private static final int[] LENGTH_EXTRA_BITS =
	{
			0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99
	};
	private static final int[] LENGTH_BASE =
	{
			3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0
	};
	/**
	 * Indexed by distance code. Code 4, for example, gives base 5 plus 1 extra bit, so 5 or 6.
	 */
	private static final int[] DISTANCE_EXTRA_BITS =
	{
			0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
	};
	private static final int[] DISTANCE_BASE =
	{
			1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
	};
	/**
	 * The order in which a dynamic block header lists the lengths of the code-length alphabet.
	 */
	private static final int[] CODE_LENGTH_ORDER =
	{
			16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15
	};

	/**
	 * bitBuffer holds the current byte, bitOffset is the next unread bit in it (0 means a fresh
	 * byte is needed), and position is the next byte to load.
	 */
	private static int bitBuffer;

	private static int bitOffset;

	private static int position;

	public static byte[] decompress(byte[] data)
	{
		if (data == null)
		{
			return null;
		}
		bitOffset = 0;
		bitBuffer = 0;
		position = 0;
		// readBits assembles bytes low first, so both identification bytes are compared as one
		// 16-bit value. The compression-method byte must then be 8 (deflate).
		if (readBits(data, 16) != 35615)
		{
			throw GzipDecoder.<RuntimeException>rethrow(new Exception("Invalid GZIP format"));
		}
		if (readBits(data, 8) != 8)
		{
			throw GzipDecoder.<RuntimeException>rethrow(new Exception("Invalid GZIP format"));
		}
		int flags = readBits(data, 8);
		// Skips the four-byte modification time, the extra-flags byte and the OS byte. Because
		// bitOffset stays 0, the following readBits calls consume whole bytes.
		position += 6;
		if ((flags & 4) != 0)
		{
			position += readBits(data, 16);
		}
		if ((flags & 8) != 0)
		{
			while (position < data.length && data[position++] != 0)
			{
			}
		}
		if ((flags & 16) != 0)
		{
			while (position < data.length && data[position++] != 0)
			{
			}
		}
		if ((flags & 2) != 0)
		{
			position += 2;
		}
		int headerEnd = position;
		// At least the eight-byte trailer must follow the header.
		if (headerEnd > data.length - 8)
		{
			throw invalidFormat();
		}
		// the uncompressed size is stored in the last four bytes
		position = data.length - 4;
		// A size with its top bit set reads as negative and is rejected. With 100 bytes after the
		// header, for example, at most 103200 output bytes are allowed.
		int outputSize = readBits(data, 16) | (readBits(data, 16) << 16);
		// deflate cannot expand a byte of input into more than 1032 bytes of output
		if (outputSize < 0 || outputSize > (data.length - headerEnd) * 1032L)
		{
			throw invalidFormat();
		}
		byte[] bytes = new byte[outputSize];
		int out = 0;
		position = headerEnd;
		int last;
		do
		{
			last = readBits(data, 1);
			int blockType = readBits(data, 2);
			if (blockType == 0)
			{
				// Drops the rest of the current byte so that the stored length starts on a byte
				// boundary. The 16-bit value after it is read and discarded.
				bitOffset = 0;
				int size = readBits(data, 16);
				readBits(data, 16);
				if (size > data.length - position || size > bytes.length - out)
				{
					throw invalidFormat();
				}
				System.arraycopy(data, position, bytes, out, size);
				position += size;
				out += size;
			}
			else
			{
				byte[] codeLengths;
				int[][] trees = new int[2][];
				if (blockType == 2)
				{
					// The header fields store these counts minus 257, 1 and 4.
					int literalCount = readBits(data, 5) + 257;
					int distanceCount = readBits(data, 5) + 1;
					int codeLengthCount = readBits(data, 4) + 4;
					codeLengths = new byte[19];
					for (int i = 0; i < codeLengthCount; ++i)
					{
						codeLengths[CODE_LENGTH_ORDER[i]] = (byte) readBits(data, 3);
					}
					int[] codeTree = buildHuffman(codeLengths, 18);
					// The literal/length and distance code lengths are one sequence, so a repeat
					// may run from one into the other.
					byte[] lengths = readCodeLengths(data, codeTree, literalCount + distanceCount);
					codeLengths = new byte[literalCount];
					System.arraycopy(lengths, 0, codeLengths, 0, literalCount);
					trees[0] = buildHuffman(codeLengths, literalCount - 1);
					codeLengths = new byte[distanceCount];
					System.arraycopy(lengths, literalCount, codeLengths, 0, distanceCount);
					trees[1] = buildHuffman(codeLengths, distanceCount - 1);
				}
				else
				{
					// Fixed code lengths: symbols 0-143 use 8 bits, 144-255 use 9, 256-279 use 7
					// and 280-287 use 8, and all 32 distance codes use 5.
					codeLengths = new byte[288];
					for (int i = 0; i < 144; ++i)
					{
						codeLengths[i] = 8;
					}
					for (int i = 144; i < 256; ++i)
					{
						codeLengths[i] = 9;
					}
					for (int i = 256; i < 280; ++i)
					{
						codeLengths[i] = 7;
					}
					for (int i = 280; i < 288; ++i)
					{
						codeLengths[i] = 8;
					}
					trees[0] = buildHuffman(codeLengths, 287);
					codeLengths = new byte[32];
					for (int i = 0; i < codeLengths.length; ++i)
					{
						codeLengths[i] = 5;
					}
					trees[1] = buildHuffman(codeLengths, 31);
				}
				int symbol;
				// Symbol 256 ends the block, symbols below it are literal bytes, and symbols above
				// it start a length/distance match.
				while ((symbol = readSymbol(data, trees[0])) != 256)
				{
					if (symbol > 256)
					{
						symbol -= 257;
						if (symbol > 28)
						{
							throw invalidFormat();
						}
						int length = LENGTH_BASE[symbol];
						int extra;
						if ((extra = LENGTH_EXTRA_BITS[symbol]) > 0)
						{
							length += readBits(data, extra);
						}
						int distanceCode = readSymbol(data, trees[1]);
						if (distanceCode >= DISTANCE_BASE.length)
						{
							throw invalidFormat();
						}
						int distance = DISTANCE_BASE[distanceCode];
						if ((extra = DISTANCE_EXTRA_BITS[distanceCode]) > 0)
						{
							distance += readBits(data, extra);
						}
						if (distance > out || length > bytes.length - out)
						{
							throw invalidFormat();
						}
						// Because from stays fixed while each copied chunk doubles the repeated
						// run, distance 1 with length 4 copies 1, then 2, then the last 1 byte.
						int from = out - distance;
						// overlapping matches are copied in chunks that double each time
						for (; distance < length; length -= distance, distance <<= 1)
						{
							System.arraycopy(bytes, from, bytes, out, distance);
							out += distance;
						}
						System.arraycopy(bytes, from, bytes, out, length);
						out += length;
					}
					else
					{
						if (out >= bytes.length)
						{
							throw invalidFormat();
						}
						bytes[out++] = (byte) symbol;
					}
				}
			}
		}
		while (last == 0);
		return bytes;
	}

	/**
	 * Returns length bits, least significant first. For example, with bitOffset 5 and length 5,
	 * three bits come from the current byte and two from the next, leaving bitOffset at 2. Running
	 * out of input throws.
	 */
	private static int readBits(byte[] bytes, int length)
	{
		int value;
		if (bitOffset == 0)
		{
			if (position >= bytes.length)
			{
				throw invalidFormat();
			}
			bitBuffer = bytes[position++] & 255;
			value = bitBuffer;
		}
		else
		{
			value = bitBuffer >> bitOffset;
		}
		for (int shift = 8 - bitOffset; shift < length; shift += 8)
		{
			if (position >= bytes.length)
			{
				throw invalidFormat();
			}
			bitBuffer = bytes[position++] & 255;
			value |= bitBuffer << shift;
		}
		bitOffset = bitOffset + length & 7;
		return value & ((1 << length) - 1);
	}

	/**
	 * Walks from the root one input bit at a time. A 0 bit follows the high 16-bit child index and
	 * a 1 bit the low one. A leaf entry has the sign bit set, which ends the loop, and its low 16
	 * bits are the symbol.
	 */
	private static int readSymbol(byte[] data, int[] tree)
	{
		int node = tree[0];
		while (node >= 0)
		{
			if (bitOffset == 0)
			{
				if (position >= data.length)
				{
					throw invalidFormat();
				}
				bitBuffer = data[position++] & 255;
			}
			node = (bitBuffer & (1 << bitOffset)) == 0 ? tree[node >> 16] : tree[node & 65535];
			bitOffset = bitOffset + 1 & 7;
		}
		return node & 65535;
	}

	/**
	 * Symbol 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros, and 18 writes 11-138
	 * zeros; for example, 18 with extra bits 5 gives 16 zeros. A repeat past the end throws, and a
	 * 16 at the start repeats 0.
	 */
	private static byte[] readCodeLengths(byte[] data, int[] tree, int length)
	{
		byte[] out = new byte[length];
		int filled = 0;
		int previous = 0;
		while (filled < length)
		{
			int symbol = readSymbol(data, tree);
			if (symbol >= 16)
			{
				int count;
				if (symbol == 16)
				{
					count = 3 + readBits(data, 2);
					symbol = previous;
				}
				else
				{
					if (symbol == 17)
					{
						count = 3 + readBits(data, 3);
					}
					else
					{
						count = 11 + readBits(data, 7);
					}
					symbol = 0;
				}
				if (count > length - filled)
				{
					throw invalidFormat();
				}
				while (count-- > 0)
				{
					out[filled++] = (byte) symbol;
				}
			}
			else
			{
				out[filled++] = (byte) symbol;
			}
			previous = symbol;
		}
		return out;
	}

	/**
	 * Assigns canonical codes. For example, lengths {2,1,3,3} give nextCode 0, 2 and 6 for 1, 2
	 * and 3 bits, so symbol 1 gets 0, symbol 0 gets 10, and symbols 2 and 3 get 110 and 111.
	 */
	private static int[] buildHuffman(byte[] lengths, int maxSymbol)
	{
		int[] counts = new int[17];
		for (int i = 0; i < lengths.length; ++i)
		{
			counts[lengths[i]] += 1;
		}
		int code = 0;
		// Unused symbols (length 0) must not shift the codes of the others.
		counts[0] = 0;
		int[] nextCode = new int[17];
		for (int bits = 1; bits <= 16; ++bits)
		{
			nextCode[bits] = code = code + counts[bits - 1] << 1;
		}
		// Node 0 is the root and never a child, so a zero child half means the child has not been
		// allocated yet. Running past the array throws.
		int[] tree = new int[(maxSymbol << 1) + 16];
		int nextNode = 1;
		for (int symbol = 0; symbol <= maxSymbol; ++symbol)
		{
			int length = lengths[symbol];
			if (length != 0)
			{
				int symbolCode = nextCode[length];
				nextCode[length] = symbolCode + 1;
				int node = 0;
				for (int bits = length - 1; bits >= 0; --bits)
				{
					if ((symbolCode & (1 << bits)) == 0)
					{
						if (tree[node] >> 16 == 0)
						{
							if (nextNode >= tree.length)
							{
								throw invalidFormat();
							}
							tree[node] |= (nextNode << 16);
							nextNode += 1;
							node = nextNode - 1;
						}
						else
						{
							node = tree[node] >> 16;
						}
					}
					else
					{
						if ((tree[node] & 0xFFFF) == 0)
						{
							if (nextNode >= tree.length)
							{
								throw invalidFormat();
							}
							tree[node] |= nextNode;
							nextNode += 1;
							node = nextNode - 1;
						}
						else
						{
							node = tree[node] & 0xFFFF;
						}
					}
				}
				tree[node] = 0x80000000 | symbol;
			}
		}
		return tree;
	}

	/**
	 * Callers write "throw invalidFormat()" so the compiler sees the branch end. The method itself
	 * throws and never returns.
	 */
	private static RuntimeException invalidFormat()
	{
		return GzipDecoder.<RuntimeException>rethrow(new Exception("Invalid GZIP format"));
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the given Exception is thrown unchanged.
		throw (T) thrown;
	}
}
