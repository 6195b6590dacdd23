import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Placeholder-art generator. It writes every resource the game reads except the level packs
 * (RP17-RP36, written by GenLevels): the PNGs loaded by path and the packs RP1-RP5, RP7, RP8 and
 * RP11-RP16. There is no artwork: every image is one plain colour, sized so the screens lay out
 * on 240 x 320. Sprite sets, animation sets and MIDI tracks carry just the frames, animations and
 * notes the code needs.
 *
 * Run from the project root:
 *   javac -d target/gen tools/*.java && java -cp target/gen GenResources src/main/resources
 *
 * Formats (see ResourcePack): a pack is u8 flags, u16 count, count sizes, count cache bytes, s32
 * data length and the entries back to back. A sprite set is u16 imgId, u8 0, s16 length, u16 ft
 * = 0 (all fields, 2 bytes each), u16 frame count, then one row per field (offset x, offset y,
 * source x, y, width, height, four unused) of one value per frame. An animation set is u8 count,
 * then per animation u8 flags (bit 0 = loop), u8 steps, and per step u8 frame, u16 ms, s8 dx,
 * s8 dy. Images are indexed PNGs with a one-colour PLTE, so a palette entry (3 bytes) can hold
 * exactly the PLTE bytes of the image it is swapped into.
 */
public class GenResources {

	public static void main(String[] args) throws Exception {
		String dir = args.length > 0 ? args[0] : "src/main/resources";
		writeImages(dir);
		writePack(dir + "/RP1", pack1());
		writePack(dir + "/RP2", pack2());
		writePack(dir + "/RP3", pack3());
		writePack(dir + "/RP4", pack4());
		writePack(dir + "/RP5", pack5());
		writePack(dir + "/RP7", pack7());
		writePack(dir + "/RP8", pack8());
		writePack(dir + "/RP11", trackPack(0x4a7a3a)); // lane 4
		writePack(dir + "/RP12", pack12());            // lane 1 and the backdrop 12289
		writePack(dir + "/RP13", trackPack(0x3a6a9a)); // lane 0
		writePack(dir + "/RP14", trackPack(0x7a5a3a)); // lane 3
		writePack(dir + "/RP15", trackPack(0x5a3a7a)); // lane 2
		writePack(dir + "/RP16", pack16());
		GenLevels.write(dir);
	}

	/** PNGs loaded by path: {path, width, height, colour}. */
	static final Object[][] IMAGES = {
		{"mainMenuTitle1.png", 200, 40, 0xff8000},  // splash and menu title, y = 30 in the menu
		{"loading.png", 120, 60, 0x3060c0},         // centred; the bar sits below it
		{"best.png", 40, 20, 0xff0000},             // results, at (192, 230)
		{"mobile/star1.png", 16, 16, 0xffffa0},     // loaded, never drawn
		{"mobile/star2.png", 16, 16, 0xffffc0},
		{"mobile/soundAsk.png", 200, 30, 0x40a040}, // bottom of the splash
		{"mobile/logoBg.png", 176, 144, 0x204060},  // centred; logo frames at x 35/88/140, y ~100
		{"mobile/logo0.png", 40, 40, 0xff4040},
		{"mobile/logo1.png", 40, 40, 0x40ff40},
		{"mobile/logo2.png", 48, 48, 0xffd800},     // splash logo (centred), also logo frame 2
		{"mobile/logo3.png", 40, 40, 0x4040ff},
		{"mobile/logo4.png", 40, 40, 0xff40ff},
		{"mobile/logo5.png", 40, 40, 0x40ffff},
		{"mobile/logo6.png", 40, 40, 0xffff40},
		{"mobile/logo7.png", 40, 40, 0xc08040},
		{"mobile/exitBg.png", 200, 120, 0x602020},  // exit question, centred
	};

	static void writeImages(String dir) throws IOException {
		for (int i = 0; i < IMAGES.length; i++) {
			Object[] row = IMAGES[i];
			writeFile(dir + "/" + row[0], png((Integer) row[1], (Integer) row[2], (Integer) row[3]));
		}
	}

	// ---------------------------------------------------------------- packs

	/** RP1: loading bar (1025 + palettes 1029/1030), soft-key bar 1026, 1031. */
	static byte[][] pack1() {
		Pack p = new Pack(8);
		int bar = 0x808080;
		p.sprites(1, bar, new int[][] {box(-80, 40, 160, 10)}); // bar below centre: y = 215
		p.sprites(2, 0x6a8caf, new int[][] {
			box(0, 0, 6, 20),   // [0] left cap
			box(0, 0, 8, 20),   // [1] tile
			box(0, 0, 6, 20),   // [2] right cap
			box(-6, 0, 12, 8),  // [3] up arrow, centred on x
			box(-6, 0, 12, 8),  // [4] down arrow
		});
		p.put(5, rgb(bar)); // palettes: the PLTE bytes of 1025's image
		p.put(6, rgb(bar));
		p.put(7, new byte[4]);
		return p.entries();
	}

	/** RP2: the race. Entries 23-26 are the extra sets for Assets, Chaser and Track. */
	static byte[][] pack2() {
		Pack p = new Pack(27);
		p.put(0, anims(new int[][] {
			{LOOP, 0, 150, 0, 0, 1, 150, 0, 0, 2, 150, 0, 0, 1, 150, 0, 0}, // item bob (y += frame)
			{ONCE, 3, 100, 0, 0, 4, 100, 0, 0, 5, 100, 0, 0},                // item burst
		}));
		p.put(2, anims(new int[][] {
			{ONCE, 0, 300, 0, 0, 1, 300, 0, 0},
			{ONCE, 2, 300, 0, 0, 3, 300, 0, 0},
			{ONCE, 4, 300, 0, 0, 5, 300, 0, 0},
		}));
		p.put(3, anims(new int[][] {
			{LOOP, 0, 200, 0, 0, 1, 200, 0, 0, 2, 200, 0, 0, 3, 200, 0, 0, 4, 200, 0, 0},
		}));
		int[][] marker = new int[10][];
		for (int d = 0; d < 8; d++) {
			marker[d] = new int[] {LOOP, 1 + d, 1000, 0, 0}; // static arrow per direction
		}
		marker[8] = new int[] {LOOP, 9, 300, 0, 0, 10, 300, 0, 0};
		marker[9] = new int[] {ONCE, 11, 200, 0, 0, 12, 200, 0, 0};
		p.put(4, anims(marker));
		p.sprites(6, 0xff60a0, new int[][] { // 2054 items
			box(-8, -8, 16, 16), box(-8, -8, 16, 16), box(-8, -8, 16, 16),
			box(-10, -10, 20, 20), box(-12, -12, 24, 24), box(-6, -6, 12, 12),
		});
		p.sprites(9, 0xffe060, new int[][] {box(4, 4, 20, 20)});         // 2057 counter icon
		p.sprites(10, 0xffffff, new int[][] {box(0, 0, 8, 16)});         // 2058 font
		p.sprites(12, 0x80c0ff, repeat(box(-10, 4, 20, 20), 6));         // 2060 split HUD
		p.sprites(13, 0xffffff, new int[][] {                            // 2061 goal
			box(-15, -60, 30, 30), box(-15, -60, 30, 30), box(-15, -60, 30, 30),
			box(-15, -60, 30, 30), box(-15, -60, 30, 30), box(-15, -30, 30, 30),
		});
		int[][] body = new int[32][];
		for (int i = 0; i < body.length; i++) {
			int r = 10 + 2 * i; // size grows by 2 per lifetime
			body[i] = box(-r, -r, 2 * r, 2 * r);
		}
		p.sprites(14, 0xffd000, body);                                   // 2062 yellow body
		p.sprites(15, 0x404040, repeat(box(-4, -4, 8, 8), 4));           // 2063 lift joints
		p.sprites(16, 0xffe840, repeat(box(-10, -10, 20, 20), 32));      // 2064 face r 10
		p.sprites(17, 0xffe020, repeat(box(-12, -12, 24, 24), 32));      // 2065 face r > 10
		p.sprites(18, 0xfff060, repeat(box(-10, -10, 20, 20), 32));      // 2066 alt r 10
		p.sprites(19, 0xffe850, repeat(box(-12, -12, 24, 24), 32));      // 2067 alt r 11-13
		p.sprites(20, 0xffd830, repeat(box(-14, -14, 28, 28), 32));      // 2068 alt r >= 14
		p.sprites(21, 0xc0c0c0, new int[][] {box(-4, -4, 8, 8)});        // 2069 smoke
		int[][] markers = new int[13][];
		markers[0] = box(-8, -8, 16, 16);
		int[] dx = {0, 1, 1, 1, 0, -1, -1, -1}; // barDir 0 top, 1 top-right ... 7 top-left
		int[] dy = {-1, -1, 0, 1, 1, 1, 0, -1};
		for (int d = 0; d < 8; d++) {
			markers[1 + d] = box(dx[d] * 12 - 3, dy[d] * 12 - 3, 6, 6);
		}
		markers[9] = box(-8, -8, 16, 16);
		markers[10] = box(-6, -6, 12, 12);
		markers[11] = box(-5, -5, 10, 10);
		markers[12] = box(-3, -3, 6, 6);
		p.sprites(22, 0xff2020, markers);                                // 2070 edge markers
		int[][] sparks = new int[15][];
		for (int i = 0; i < sparks.length; i++) {
			int s = 10 - 2 * (i % 5); // three groups of five shrinking sparks
			sparks[i] = box(-s / 2, -s / 2, s, s);
		}
		p.sprites(23, 0xff8040, sparks);                                 // 2071 Assets.sprites
		p.sprites(24, 0x803080, repeat(box(-12, -12, 24, 24), 8));       // 2072 Chaser.frames
		int[][] chaser = new int[6][];
		for (int k = 0; k < 6; k++) {
			chaser[k] = new int[] {LOOP, k, 200, 0, 0, k + 2, 200, 0, 0};
		}
		p.put(25, anims(chaser));                                        // 2073 Chaser slots 0-5
		p.sprites(26, 0xc0e0ff, new int[][] {                            // 2074 Track.parts
			box(-3, -3, 6, 6), box(-2, -2, 5, 5), box(-2, -2, 4, 4),
		});
		return p.entries();
	}

	/** RP3: the story scenes of LevelBackground. */
	static byte[][] pack3() {
		Pack p = new Pack(4);
		p.put(0, anims(bobbing(21)));
		p.put(1, anims(bobbing(18)));
		p.sprites(2, 0xf0e0a0, grid(21)); // drawn on the dark fill
		p.sprites(3, 0x3060a0, grid(18)); // drawn over the backdrop 12289
		return p.entries();
	}

	/** RP4: results and level select. */
	static byte[][] pack4() {
		Pack p = new Pack(14);
		p.sprites(0, 0xffffff, new int[][] {box(0, 0, 8, 16)}); // 4096 font
		p.sprites(1, 0xffffff, new int[][] {box(0, 0, 8, 16)}); // 4097 font
		int[][] icons = new int[18][];
		icons[0] = box(-8, -8, 16, 16);
		icons[1] = box(-6, 0, 12, 8);      // dialog up arrow
		icons[2] = box(-6, 0, 12, 8);      // dialog down arrow
		icons[3] = box(-2, -10, 4, 20);    // separator
		for (int i = 4; i <= 7; i++) {
			icons[i] = box(-10, -10, 20, 20); // medal, collect, bonus, time
		}
		for (int i = 8; i <= 12; i++) {
			icons[i] = box(20, 110, 200, 120); // level pictures
		}
		icons[13] = box(-8, -8, 16, 16);
		icons[14] = box(4, 155, 14, 30);   // lit left arrow
		icons[15] = box(4, 155, 14, 30);   // left arrow
		icons[16] = box(222, 155, 14, 30); // lit right arrow
		icons[17] = box(222, 155, 14, 30); // right arrow
		p.sprites(2, 0x60a060, icons);
		p.sprites(3, 0x80c0ff, new int[][] {box(-120, 0, 240, 320)}); // menu backdrop
		p.sprites(4, 0x80c0ff, new int[][] {box(0, 80, 20, 10)});     // menu top = 90
		p.put(12, png(16, 16, 0xc0c0c0));
		p.put(13, png(240, 320, 0x90d0a0));
		return p.entries();
	}

	/** RP5: touch-zone geometry. */
	static byte[][] pack5() {
		Pack p = new Pack(2);
		p.sprites(1, 0x808080, new int[][] {
			box(0, 0, 60, 40), box(0, 0, 60, 40), box(0, 0, 60, 50), box(0, 0, 60, 40),
		});
		return p.entries();
	}

	/** RP7: the shared font sheet and its four palettes. */
	static byte[][] pack7() {
		Pack p = new Pack(6);
		int ink = 0xffffff;
		p.sprites(0, ink, new int[][] {box(0, 0, 8, 12)});
		for (int i = 2; i <= 5; i++) {
			p.put(i, rgb(ink));
		}
		return p.entries();
	}

	/** RP8: menu icons, dialogs and popups. */
	static byte[][] pack8() {
		Pack p = new Pack(4);
		int[][] hops = new int[11][];
		for (int k = 0; k < hops.length; k++) {
			int dx = (k % 3 - 1) * 3; // a hop that lands where it started
			hops[k] = new int[] {ONCE, 2 * k, 200 + 40 * k, 0, 0, 2 * k + 1, 150, dx, -6,
					2 * k + 1, 150, -dx, 6, 2 * k, 300, 0, 0};
		}
		p.put(0, anims(hops));
		p.put(1, anims(new int[][] {
			{ONCE, 7, 150, 0, 0, 6, 150, 0, 0}, // 0 popup opens
			{ONCE, 6, 100, 0, 0},               // 1 unused
			{ONCE, 6, 150, 0, 0, 7, 150, 0, 0}, // 2 popup closes
			{ONCE, 1, 150, 0, 0, 0, 150, 0, 0}, // 3 dialog opens
			{LOOP, 0, 500, 0, 0},               // 4 dialog body
			{ONCE, 0, 150, 0, 0, 1, 150, 0, 0}, // 5 dialog closes
		}));
		int[][] icons = new int[43][];
		for (int i = 0; i < 30; i++) {
			icons[i] = box(-8, -16, 16, 16); // icon standing on its anchor
		}
		int[] layout = {
			20, 140, 20, 200, 20, 260, 220, 140, 220, 200, 220, 260, 120, 88, // 30-36: menu
			30, 290, 66, 290, 102, 290, 138, 290, 174, 290, 210, 290,       // 37-42: level select
		};
		for (int i = 30; i < 43; i++) {
			icons[i] = box(layout[(i - 30) * 2], layout[(i - 30) * 2 + 1], 1, 1);
		}
		p.sprites(2, 0xffa020, icons);
		p.sprites(3, 0x203050, new int[][] {
			box(-110, -240, 220, 200), // [0] dialog body, drawn at (centerX, height)
			box(-60, -180, 120, 100),  // [1] dialog opening/closing
			box(-8, -8, 16, 16),
			box(-8, -8, 16, 16),
			box(20, -230, 200, 10),    // [4] dialog text top: x, y from the bottom, width
			box(20, -50, 200, 10),     // [5] dialog text bottom
			box(-150, -135, 145, 100), // [6] popup body, drawn at (width, height)
			box(-100, -110, 80, 60),   // [7] popup opening/closing
			box(-145, -130, 135, 5),   // [8] popup text top: x from the right edge
			box(-145, -40, 135, 5),    // [9] popup text bottom
		});
		return p.entries();
	}

	/** RP11, RP13-RP15: one background tile per lane, as tall as the screen. */
	static byte[][] trackPack(int colour) {
		Pack p = new Pack(1);
		p.sprites(0, colour, new int[][] {box(0, 0, 240, 320)});
		return p.entries();
	}

	static byte[][] pack12() {
		Pack p = new Pack(2);
		p.sprites(0, 0x6a9a4a, new int[][] {box(0, 0, 240, 320)});
		p.put(1, png(240, 320, 0xe7f7ff));
		return p.entries();
	}

	/** RP16: finish jingle, race music (levelId 3), race music (levelId 1), menu music. */
	static byte[][] pack16() {
		return new byte[][] {
			midi(56, new int[] {60, 64, 67, 72, 72}),
			midi(80, new int[] {57, 60, 64, 60, 57, 64, 69, 64}),
			midi(24, new int[] {62, 66, 69, 66, 64, 67, 71, 67}),
			midi(0, new int[] {67, 64, 65, 62, 60, 64, 67, 72}),
		};
	}

	// ---------------------------------------------------------------- tables

	static final int ONCE = 0;
	static final int LOOP = 1;

	/** A frame: offset from the anchor, source box at (0, 0) of the sheet. */
	static int[] box(int x, int y, int w, int h) {
		return new int[] {x, y, 0, 0, w, h};
	}

	static int[][] repeat(int[] frame, int n) {
		int[][] frames = new int[n][];
		for (int i = 0; i < n; i++) {
			frames[i] = frame;
		}
		return frames;
	}

	/** n 24-px frames spread over a 240-px wide scene. */
	static int[][] grid(int n) {
		int[][] frames = new int[n][];
		for (int i = 0; i < n; i++) {
			frames[i] = box(8 + i % 7 * 33, 40 + i / 7 * 80, 24, 24);
		}
		return frames;
	}

	/** n looping animations, animation k bobbing frame k by 2 px. */
	static int[][] bobbing(int n) {
		int[][] a = new int[n][];
		for (int k = 0; k < n; k++) {
			a[k] = new int[] {LOOP, k, 400, 0, -2, k, 400, 0, 2};
		}
		return a;
	}

	// ---------------------------------------------------------------- formats

	/** Collects a pack's entries; images of sprite sets go after the reserved entries. */
	static class Pack {
		Vector<byte[]> list = new Vector<byte[]>();

		Pack(int reserved) {
			for (int i = 0; i < reserved; i++) {
				list.addElement(new byte[0]);
			}
		}

		void put(int entry, byte[] data) {
			list.setElementAt(data, entry);
		}

		/** A sprite set whose sheet is a plain image just big enough for every source box. */
		void sprites(int entry, int colour, int[][] frames) {
			int w = 1;
			int h = 1;
			for (int i = 0; i < frames.length; i++) {
				w = Math.max(w, frames[i][2] + frames[i][4]);
				h = Math.max(h, frames[i][3] + frames[i][5]);
			}
			list.addElement(png(w, h, colour));
			put(entry, spriteSet(list.size() - 1, frames));
		}

		byte[][] entries() {
			byte[][] e = new byte[list.size()][];
			list.copyInto(e);
			return e;
		}
	}

	/** Sprite set with ft = 0: all ten fields, 2 bytes each; fields 6-9 are 0. */
	static byte[] spriteSet(int imgId, int[][] frames) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(imgId);
			out.writeByte(0);
			out.writeShort(4 + 20 * frames.length);
			out.writeShort(0);
			out.writeShort(frames.length);
			for (int field = 0; field < 10; field++) {
				for (int f = 0; f < frames.length; f++) {
					out.writeShort(field < frames[f].length ? frames[f][field] : 0);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return bytes.toByteArray();
	}

	/** Each row: flags, then frame, ms, dx, dy per step. */
	static byte[] anims(int[][] rows) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(rows.length);
			for (int i = 0; i < rows.length; i++) {
				int steps = (rows[i].length - 1) / 4;
				out.writeByte(rows[i][0]);
				out.writeByte(steps);
				for (int s = 0; s < steps; s++) {
					out.writeByte(rows[i][1 + s * 4]);
					out.writeShort(rows[i][2 + s * 4]);
					out.writeByte(rows[i][3 + s * 4]);
					out.writeByte(rows[i][4 + s * 4]);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return bytes.toByteArray();
	}

	/** Pack file: flags (bit 0: 4-byte sizes), count, sizes, a 0 cache byte each, data. */
	static void writePack(String path, byte[][] entries) throws IOException {
		int total = 0;
		boolean wide = false;
		for (int i = 0; i < entries.length; i++) {
			total += entries[i].length;
			wide |= entries[i].length > 0xFFFF;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(wide ? 1 : 0);
		out.writeShort(entries.length);
		for (int i = 0; i < entries.length; i++) {
			if (wide) {
				out.writeInt(entries[i].length);
			} else {
				out.writeShort(entries[i].length);
			}
		}
		out.write(new byte[entries.length]);
		out.writeInt(total);
		for (int i = 0; i < entries.length; i++) {
			out.write(entries[i]);
		}
		writeFile(path, bytes.toByteArray());
	}

	static void writeFile(String path, byte[] data) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** The 3 PLTE bytes of a plain image of this colour. */
	static byte[] rgb(int colour) {
		return new byte[] {(byte) (colour >> 16), (byte) (colour >> 8), (byte) colour};
	}

	/** A w x h indexed PNG (8-bit, one-colour PLTE), every pixel index 0. */
	static byte[] png(int w, int h, int colour) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			bytes.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream ihdr = new DataOutputStream(header);
			ihdr.writeInt(w);
			ihdr.writeInt(h);
			ihdr.write(new byte[] {8, 3, 0, 0, 0}); // depth 8, indexed, deflate, filter 0, no interlace
			chunk(bytes, "IHDR", header.toByteArray());
			chunk(bytes, "PLTE", rgb(colour));
			// Each row is filter byte 0 followed by w zero indexes.
			Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
			deflater.setInput(new byte[(w + 1) * h]);
			deflater.finish();
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while (!deflater.finished()) {
				idat.write(buffer, 0, deflater.deflate(buffer));
			}
			deflater.end();
			chunk(bytes, "IDAT", idat.toByteArray());
			chunk(bytes, "IEND", new byte[0]);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return bytes.toByteArray();
	}

	/** Length, type, data and the CRC32 of type and data. */
	static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(png);
		byte[] name = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** Format-0 Standard MIDI File: one track, tempo 120, an instrument and eighth notes. */
	static byte[] midi(int program, int[] notes) {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		int[] head = {0x00, 0xff, 0x51, 0x03, 0x07, 0xa1, 0x20, 0x00, 0xc0, program};
		for (int i = 0; i < head.length; i++) {
			track.write(head[i]);
		}
		for (int i = 0; i < notes.length; i++) {
			int[] note = {0x00, 0x90, notes[i], 0x64, 0x30, 0x80, notes[i], 0x40};
			for (int j = 0; j < note.length; j++) {
				track.write(note[j]);
			}
		}
		int[] end = {0x00, 0xff, 0x2f, 0x00};
		for (int i = 0; i < end.length; i++) {
			track.write(end[i]);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeBytes("MThd");
			out.writeInt(6);
			out.writeShort(0);  // format 0
			out.writeShort(1);  // one track
			out.writeShort(96); // ticks per quarter note
			out.writeBytes("MTrk");
			out.writeInt(track.size());
			track.writeTo(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return bytes.toByteArray();
	}
}
