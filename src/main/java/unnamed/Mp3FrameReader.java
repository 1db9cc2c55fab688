package unnamed;

/**
 * Reads MPEG audio frames from the stream. readFrameHeader must run first, because it fixes the
 * version, layer and sample rate for all later frames.
 */
public final class Mp3FrameReader {
	/**
	 * Indexed [layer-1][mpegVersion-1]; mpegVersion 3 stands for MPEG 2.5.
	 */
	private static final int[][] samplesTable = new int[][] {
		{ 384, 384, 384 },
		{ 1152, 1152, 1152 },
		{ 1152, 576, 576 }
	};
	// V1 L1, V1 L2, V1 L3, V2 L1, V2 L2 && V2 L 3
	private static final int[][] bitrateTable = new int[][] {
		{ 32, 32, 32 },
		{ 64, 48, 40 },
		{ 96, 56, 48 },
		{ 128, 64, 56 },
		{ 160, 80, 64 },
		{ 192, 96, 80 },
		{ 224, 112, 96 },
		{ 256, 128, 112 },
		{ 288, 160, 128 },
		{ 320, 192, 160 },
		{ 352, 224, 192 },
		{ 384, 256, 224 },
		{ 416, 320, 256 },
		{ 448, 384, 320 },
	};
	private static final int[][] bitrateTableLowLayer = new int[][] {
		{ 32, 8 },
		{ 48, 16 },
		{ 56, 24 },
		{ 64, 32 },
		{ 80, 40 },
		{ 96, 48 },
		{ 112, 56 },
		{ 128, 64 },
		{ 144, 80 },
		{ 160, 96 },
		{ 176, 112 },
		{ 192, 128 },
		{ 224, 144 },
		{ 256, 160 },
	};
	private static final int[][] sampleRateTable = new int[][] {
		// 1
		{ 44100, 48000, 32000 },
		// 2
		{ 22050, 24000, 16000 },
		// 2.5
		{ 11025, 12000, 8000 },
	};

	private HttpStreamReader source;
	private int mpegVersion;
	private int layer;
	private int bitrate;
	private int sampleRate;
	private int padding;
	private int samplesPerFrame;
	// заголовок первого кадра, прочитанный в readFrameHeader
	private int[] pendingHeader;

	public Mp3FrameReader(HttpStreamReader source) {
		this.source = source;
	}

	// возвращает смещение первого кадра или -1
	public final int readFrameHeader() {
		byte[] headerBytes = null;
		int[] ubyte = pendingHeader = new int[3];
		
		// 1- читаем 3 байта
		headerBytes = readFully(3);
		if (headerBytes == null || headerBytes.length != 3) return -1;
		// берем значения
		for (int i = 0; i < 3; i++)
			ubyte[i] = headerBytes[i] & 0xFF;
		
		int frameOffset = 0;
		// это тэг ID3 ?
		if (ubyte[0] == 'I' && ubyte[1] == 'D' && ubyte[2] == '3') {
			// читаем еще байты, чтобы определить длину ID3
			headerBytes = readFully(7);
			if (headerBytes == null || headerBytes.length != 7) return -1;
			
			// The ID3v2 size is syncsafe, 7 bits per byte: bytes 00 00 02 01 give 2*128+1 = 257.
			int id3Len = ((headerBytes[3] & 0x7F) << 21) + ((headerBytes[4] & 0x7F) << 14) +
				((headerBytes[5] & 0x7F) << 7) + (headerBytes[6] & 0x7F);
			
			// пропускаем
			
			{
			long skipped = 0;
			boolean ok = true;
			while (skipped < (long)id3Len) {
				long count = source.skip((long)id3Len - skipped);
				if (count < 0) {
					ok = false;
					break;
				}
				skipped += count;
			}
			
			if (!ok) return -1;
			// 10 bytes of ID3 header precede the skipped body.
			frameOffset = 10 + id3Len;
			}
			
			// читаем теперь первые байты с фремом
			headerBytes = readFully(3);
			if (headerBytes == null || headerBytes.length != 3) return -1;
			// берем значения
			for (int i = 0; i < 3; i++)
				ubyte[i] = headerBytes[i] & 0xFF;
		}

		// Frame sync: 0xFF followed by three set high bits.
		if (!(ubyte[0] == 0xFF && ubyte[1] >> 5 == 0x7)) {
			return -1;
		}
		
		// 00 - 2.5
		// 01 - reserved
		// 10 - 2
		// 11 - 1
		switch ((ubyte[1] & 0x18) >> 3) {
			case 0x3 : mpegVersion = 1; break;
			case 0x2 : mpegVersion = 2; break;
			case 0x0 : mpegVersion = 3; break;
			default : return -1;
		}
		
		// 00 - reserved
		// 01 - layer 3
		// 10 - layer 2
		// 11 - layer 1
		switch ((ubyte[1] & 0x6) >> 1) {
			case 0x3 : layer = 1; break;
			case 0x2 : layer = 2; break;
			case 0x1 : layer = 3; break;
			default : return -1;
		}
		
		// битрейты
		// 0000 - бесплатный
		// 1111 - зарезервирован
		int bitrateIndex = ubyte[2] >> 4;
		// Index 0 (free format) and 15 (reserved) are rejected, so row 0 of the tables is index 1.
		if (bitrateIndex < 1 || bitrateIndex > 14) {
			return -1;
		}
		// теперь битрейт становится под 0-13
		bitrateIndex--;
		
		// битрейт
		if (mpegVersion == 1) {
			switch (layer) {
				case 1 : bitrate = bitrateTable[bitrateIndex][0]; break;
				case 2 : bitrate = bitrateTable[bitrateIndex][1]; break;
				case 3 : bitrate = bitrateTable[bitrateIndex][2]; break;
			}
		} else {
			switch (layer) {
				case 1 : bitrate = bitrateTableLowLayer[bitrateIndex][0]; break;
				case 2 : case 3 : bitrate = bitrateTableLowLayer[bitrateIndex][1]; break;
			}
		}
		
		// sample rate
		// 00 - 44100 ; 01 - 48000 ; 10 - 32000
		// 11 - зарезервирован
		int sampleRateIndex = (ubyte[2] & 0xC) >> 2;
		// Value 3 is reserved and lies past every row.
		if (sampleRateIndex >= sampleRateTable[mpegVersion - 1].length) {
			return -1;
		}
		sampleRate = sampleRateTable[mpegVersion - 1][sampleRateIndex];
		
		padding = (ubyte[2] & 0x2) >> 1;
		
		// количество сэмплов в кадре
		samplesPerFrame = samplesTable[layer - 1][mpegVersion - 1];
		return frameOffset;
	}
	// теперь читаем все
	public final byte[] readFrame() {
		// The first call reuses the header kept by readFrameHeader. Later calls read a new header
		// and update only bitrate and padding. An ID3v1 "TAG" or lost sync ends reading with null.
		byte[] headerBytes = null;
		int offset = 0;
		
		if (pendingHeader == null) { // заголовок следующего кадра читаем из потока
			// читаем 3 байта
			headerBytes = readFully(3);
			if (headerBytes == null) return null;
			if (headerBytes.length < 3) return null;
			if ((headerBytes[0] & 0xFF) == 'T' && (headerBytes[1] & 0xFF) == 'A' && (headerBytes[2] & 0xFF) == 'G') return null;
			
			if (!((headerBytes[0] & 0xFF) == 0xFF && ((headerBytes[1] & 0xFF) >> 5) == 0x7)) return null;
			
			offset = (headerBytes[2] & 0xFF) >> 4;
			padding = ((headerBytes[2] & 0xFF) & 0x2) >> 1;

		} else { // заголовок уже прочитан в readFrameHeader
			if (!(pendingHeader != null && pendingHeader.length >= 3)) return null;
			if (pendingHeader[0] == 'T' && pendingHeader[1] == 'A' && pendingHeader[2] == 'G') return null;
			
			offset = pendingHeader[2] >> 4;
			
			// тут пересоздаем заголовочный массив
			headerBytes = new byte[3];
			headerBytes[0] = (byte)pendingHeader[0];
			headerBytes[1] = (byte)pendingHeader[1];
			headerBytes[2] = (byte)pendingHeader[2];
			
			pendingHeader = null;
		}

		// вычисление размера всего фрейма
		if (offset < 1 || offset > 14) {
			return null;
		}
		// теперь битрейт становится под 0-13
		offset--;
		
		// битрейт
		if (mpegVersion == 1) {
			switch (layer) {
				case 1 : bitrate = bitrateTable[offset][0]; break;
				case 2 : bitrate = bitrateTable[offset][1]; break;
				case 3 : bitrate = bitrateTable[offset][2]; break;
			}
		} else {
			switch (layer) {
				case 1 : bitrate = bitrateTableLowLayer[offset][0]; break;
				case 2 : case 3 : bitrate = bitrateTableLowLayer[offset][1]; break;
			}
		}
		
		// Vn * FrameLengthInSamples (1/8 coef // 1000 milli-kb-to-b // /sampleRate + padding);
		// Layer I counts in 4-byte slots: (12 * bitrate / sampleRate + padding) * 4
		offset = layer == 1 ? (12 * bitrate * 1000 / sampleRate + padding) * 4 :
			(samplesPerFrame / 8) * bitrate * 1000 / sampleRate + padding;
		
		// читаем оставшиеся данные
		byte[] data = readFully(offset - 3);
		// A short read at stream end leaves the tail of frame zeroed.
		if (data == null) return null;
		// создаем целый массив
		byte[] frame = new byte[offset];
		// сначала заголовок
		System.arraycopy(headerBytes, 0, frame, 0, 3);
		// потом данные
		System.arraycopy(data, 0, frame, 3, data.length);
		return frame;
	}
	
	// читает по указанному размеру
	private byte[] readFully(int size) {
		// Returns null when nothing was read and a shorter array when the stream ends early. Any
		// negative count from the source ends the loop.
		byte[] res = new byte[size];
		int len = 0;
		while (len < size) {
			int count = source.read(res, len, size - len);
			if (count < 0) {
				break;
			}
			len += count;
		}
		if (len <= 0) return null;
		// если прочитали меньше - пересоздавать массив
		if (len < size) {
			byte[] tmp = res;
			res = new byte[len];
			System.arraycopy(tmp, 0, res, 0, len);
		}
		
		return res;
	}
}
