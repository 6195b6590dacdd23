/*
 * Serves numbered entries from pack files named "/RP" plus the pack number, keeping one pack's
 * size table and data in static fields. An id carries the pack number from bit 10 up and the entry
 * index in its low 10 bits. Each accessor first calls selectPack, which reloads the statics
 * through readHeader when the pack changes, then finds the entry by summing the sizes before it.
 * Images can be decoded with a substitute palette, and sprite tables become SpriteFrame arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourcePack {
	private static ResourcePack instance;
	static int currentPack = -1;
	/**
	 * Size of each entry in the current pack
	 */
	static int[] sizes;
	static byte[] data;
	protected static byte[] cache;
	private static boolean[] flags;
	/**
	 * Offset of the PLTE chunk data within the current PNG entry
	 */
	private static int headerLength;

	private static StringBuffer pathBuffer = new StringBuffer(8);

	private static ResourcePack getInstance() {
		if (instance == null) {
			instance = new ResourcePack();
		}
		return instance;
	}

	private ResourcePack() {
	}

	public static SpriteFrame[] readSprites(int handleId) {
		return readSprites(handleId, null);
	}
	
	/**
	 * Entry layout: an image id char, a skipped byte, a short length, a flag char, a char whose
	 * low 12 bits are the frame count, then length - 4 bytes of fields. Each frame has ten fields
	 * in groups of 2, 4 and 4. A group exists when flag bit 0, 1 or 2 is clear, and its fields
	 * take width bits from bit 5 on: clear means 2 bytes, set means 1. Missing fields read 0, and
	 * any error returns null.
	 */
	public static SpriteFrame[] readSprites(int handleId, byte[] palette) {
		SpriteFrame[] loadSprite = null;
		try {
			DataInputStream dis = getStream(handleId);
			char imgId = dis.readChar();
			dis.readByte();
			byte[] address = new byte[dis.readShort() - 4];
			char ft = dis.readChar();
			char os = dis.readChar();
			dis.readFully(address);

			if (flags == null) {
				flags = new boolean[17];
			}
			os &= 0xFFF;
			for (int i = 0; i < 16; i++)
				flags[i] = (ft >> i & 1) == 0;
			int flagIndex = 5;
			int n = 0;
			int[] count = new int[10];
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < (i != 0 ? 4 : 2); j++) {
					// Example: a set bit 1 gives fields 2-5 a count of 0 and uses no width bits
					// for them.
					count[n++] = flags[i] ? flags[flagIndex++] ? 2 : 1 : 0;
				}
			}

			Image image = loadImage(imgId, palette);
			int offset = 0;
			short[] shortsAddress = new short[10];

			loadSprite = new SpriteFrame[os];
			for (int f = 0; f < loadSprite.length; f++) {
				loadSprite[f] = new SpriteFrame(image);
				int globalOffset = 0;
				for (int y = 0; y < shortsAddress.length; y++) {
					short value;
					int a = 0;
					if ((a = count[y] - 1) >= 0) {
						offset = globalOffset + (f << a);
						if (a == 0) {
							value = (short) address[offset];
							if (y > 1 && y != 6 && y != 7) {
								value &= 0xFF;
							}
						} else {
							value = (short) ((address[offset] & 0xFF) << 8
									| address[offset + 1] & 0xFF);
						}
						// Each field stores all frames before the next field begins. With os 3 and
						// a 1-byte field at 0, frame 1 reads offset 1, and the next field starts
						// at 1 + (3 - 1) = 3.
						globalOffset = offset + (os - f << a);
					} else {
						value = 0;
					}
					shortsAddress[y] = value;
				}
				loadSprite[f].setData(shortsAddress);
			}
		} catch (Exception e) {
			loadSprite = null;
		}
		return loadSprite;
	}

	// 从data中流截取出size大小的图像
	public static Image createImage(byte[] arr, int offset, int size) {
		Image image = null;
		try {
			image = Image.createImage(newStream(arr, offset, size));
		} catch (Exception e) {
			image = null;
		}
		return image;
	}

	public static Image loadImage(int id) {
		return loadImage(id, null);
	}

	/**
	 * The palette is swapped in, the image decoded, then swapped back, so the pack data and the
	 * caller's palette both end unchanged.
	 */
	public static Image loadImage(int id, byte[] palette) {
		Image image = null;
		selectPack(id);
		id &= 0x3FF;
		int offset = getOffset(id);
		exchangeBytes(data, offset, palette);
		image = createImage(data, offset, sizes[id]);
		exchangeBytes(data, offset, palette);
		return image;
	}

	private static void exchangeBytes(byte[] buf, int offset, byte[] palette) {
		if (palette != null) {
			DataInputStream dis = newStream(buf, offset, buf.length - offset);
			try {
				findDataOffset(dis);
				int i = 0;
				int pos = offset + headerLength;
				while (i < palette.length) {
					byte tmp = buf[pos];
					buf[pos++] = palette[i];
					palette[i++] = tmp;
				}
			} catch (Exception e) {
			}
		}

	}

	// 返回PLTE块的长度（没有则返回-1），其数据偏移存入headerLength
	private static int findDataOffset(DataInputStream stream)
			throws IOException {
		// Skips the 8-byte PNG signature. headerLength then counts from the entry start to the
		// current chunk's data, passing over each chunk's data and its 4-byte CRC.
		stream.skip(8L);
		headerLength = 8;
		int chunkSize;
		while (true) {
			chunkSize = stream.readInt();
			int type = stream.readInt();
			headerLength += 8;
			if (1347179589 == type) {// PLTE
				return chunkSize;
			}
			if (1229278788 == type) {// IEND
				break;
			}
			stream.skip((chunkSize + 4));
			headerLength += chunkSize + 4;
		}

		return -1;
	}

	public static byte[] getBytes(int id) {
		selectPack(id);
		id &= 0x3FF;
		byte[] arr = new byte[sizes[id]];
		System.arraycopy(data, getOffset(id), arr, 0, arr.length);
		return arr;
	}

	public static DataInputStream getStream(int id) {
		selectPack(id);
		id &= 0x3FF;
		return newStream(data, getOffset(id), sizes[id]);
	}

	// 获取指定id在RP文件中的offset
	private static int getOffset(int id) {
		// Example: id 3 starts at sizes[0] + sizes[1] + sizes[2], and id 0 starts at 0.
		int offset = 0;
		while (--id >= 0) {
			offset += sizes[id];
		}
		return offset;
	}

	// 如果id所在的RP包与当前包不同，则加载该RP包
	static void selectPack(int id) {
		// Example: id 0x805 is entry 5 of pack 2, read from "/RP2"; pack 0 never triggers a load.
		int pack = id >> 10;
		if (pack != 0 && pack != currentPack) {
			readHeader(null);
			if (pack > 0) {
				try {
					StringBuffer sb = pathBuffer;
					sb.setLength(0);
					sb.append('/').append("RP").append(pack);
					String path = sb.toString();
					DataInputStream stream = new DataInputStream(
							getInstance().getClass().getResourceAsStream(path));
					readHeader(stream);
					stream.close();
				} catch (Exception e) {
				}
			}
			currentPack = pack;
		}
	}

	/**
	 * Format: a byte whose bit 0 picks 2- or 4-byte sizes, a char entry count, the sizes, one
	 * cache byte per entry, an int data length, then the data. A null stream unloads the pack and
	 * returns false.
	 */
	public static boolean readHeader(DataInputStream stream) {
		sizes = null;
		cache = null;
		data = null;
		if (stream == null) {
			currentPack = -1;
			return false;
		}
		currentPack = 0;
		try {
			int width = ((stream.read() & 1) + 1) << 1;
			char count = stream.readChar(); // number of entries
			byte[] arr = new byte[width * count];
			stream.readFully(arr);
			sizes = new int[count];
			int total = 0;
			for (int i = 0, n = 0; i < count; i++) {
				for (int j = width - 1; j >= 0; j--) {
					// Sizes are big-endian: width 2 with bytes 0x01 0x2C gives 300.
					sizes[i] |= (0xFF & arr[n++]) << (j << 3);
				}
				total += sizes[i];
			}
			cache = new byte[count];
			stream.readFully(cache);
			data = new byte[stream.readInt()];
			stream.readFully(data);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	static DataInputStream newStream(byte[] b, int off, int len) {
		return new DataInputStream(new ByteArrayInputStream(b, off, len));
	}
}
