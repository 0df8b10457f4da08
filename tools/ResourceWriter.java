import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: blank placeholder art (one flat colour
 * per image), the string table "/s", the asset pack "/a", the level maps "/l0" to "/l5" and the
 * stage pack "/c". The formats are the ones GameCanvas and SpriteData read.
 * Run by hand from the project root: java tools/ResourceWriter.java
 */
public class ResourceWriter {

    /**
     * The path is relative to the working directory, hence running from the project root.
     */
    static final File OUT = new File("src/main/resources");
    static int imageCount;

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        writeImages();
        writeStrings();
        writeAssetPack();
        writeLevels();
        writeStages();
    }

    // -----------------------------------------------------------------------
    // Images
    // -----------------------------------------------------------------------

    static void image(String path, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Golden-ratio hues give every image its own colour.
        int rgb = Color.HSBtoRGB((imageCount++ * 0.618034f) % 1f, 0.6f, 0.85f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        // The leading '/' of the resource path is dropped to get the file name.
        ImageIO.write(img, "png", new File(OUT, path.substring(1)));
    }

    /** Width and height of the sheet of each actor type, 0-15 (imagePaths). */
    static final int[][] SHEET_SIZES = {{24, 44}, {32, 48}, {24, 24}, {24, 44}, {24, 44}, {24, 44}, {24, 44},
            {24, 44}, {12, 12}, {32, 40}, {28, 36}, {36, 32}, {20, 48}, {36, 56}, {32, 24}, {12, 12}};

    /**
     * Entry i here goes with SHEET_SIZES[i], so the two arrays must keep the same length and
     * order.
     */
    static final String[] IMAGE_PATHS = {"/ra.png", "/st.png", "/tr.png", "/hh.png", "/wr.png", "/fa.png",
            "/so.png", "/ma.png", "/or.png", "/st2.png", "/st5.png", "/st3.png", "/st4.png", "/ro.png",
            "/rock.png", "/or_01.png"};

    /** Sizes of /title_1.png to /title_16.png, by where GameCanvas draws them. */
    static final int[][] TITLE_SIZES = {{94, 30}, {30, 30}, {14, 14}, {40, 16}, {20, 10}, {240, 3}, {8, 8},
            {56, 10}, {160, 26}, {10, 8}, {6, 8}, {200, 6}, {94, 30}, {56, 10}, {120, 21}, {120, 21}};

    static void writeImages() throws IOException {
        image("/logo.png", 120, 60);
        image("/logo_2007.png", 240, 250);
        for (int i = 0; i < TITLE_SIZES.length; i++) {
            image("/title_" + (i + 1) + ".png", TITLE_SIZES[i][0], TITLE_SIZES[i][1]);
        }
        image("/value_0.png", 40, 16);
        image("/value_1.png", 40, 16);
        // The bitmap font: 62 glyph cells of 8x11, 16 to a row.
        image("/f.png", 128, 44);
        // 128 x 44 is 16 cells across by 4 rows, since 62 glyphs need four rows of 16.
        image("/bf.png", 128, 44);
        for (int i = 0; i < IMAGE_PATHS.length; i++) {
            image(IMAGE_PATHS[i], SHEET_SIZES[i][0], SHEET_SIZES[i][1]);
        }
        // Tile sheets of 16 px tiles, four to a sheet.
        for (int level = 1; level <= 6; level++) {
            // The names run from /t11.png to /t62.png: level number, then sheet 1 or 2.
            image("/t" + level + "1.png", 64, 16);
            image("/t" + level + "2.png", 64, 16);
        }
    }

    // -----------------------------------------------------------------------
    // String table "/s": a u16 count, then readUTF strings
    // -----------------------------------------------------------------------

    static void writeStrings() throws IOException {
        // 92 entries so that index 91 exists. Every entry left unset stays "", so writeUTF never
        // sees null.
        String[] s = new String[92];
        java.util.Arrays.fill(s, "");
        // Drawn with the bitmap font: the words of its glyph string.
        s[1] = "\u8bbe\u7f6e";
        s[4] = "\u5f00";
        s[5] = "\u5173";
        s[16] = "\u7ee7\u7eed\u6e38\u620f";
        s[18] = "\u8bbe\u7f6e";
        s[19] = "\u65b0\u7684\u5192\u9669";
        s[20] = "\u4e3b\u83dc\u5355";
        s[21] = "\u9000\u51fa";
        s[44] = "\u7ee7\u7eed\u6e38\u620f";
        s[45] = "\u65b0\u7684\u5192\u9669";
        s[46] = "\u8bbe\u7f6e";
        s[47] = "\u6392\u884c\u699c";
        s[48] = "\u5173\u4e8e";
        s[49] = "\u9000\u51fa";
        s[50] = "\u5e2e\u52a9";
        s[51] = "\u64cd\u4f5c";
        s[52] = "\u58f0\u97f3";
        s[56] = "\u58f0\u97f3";
        s[58] = "\u64cd\u4f5c";
        s[59] = "\u6392\u884c\u699c";
        // Drawn with the system font.
        s[6] = "Kh\u00f4ng";
        s[7] = "C\u00f3";
        s[8] = "Tr\u1edf v\u1ec1";
        s[9] = "Ch\u1ecdn";
        s[10] = "Tr\u1edf v\u1ec1";
        s[11] = "Ch\u1ecdn";
        s[12] = "Ti\u1ebfp t\u1ee5c";
        s[24] = "B\u1eadt \u00e2m thanh?";
        s[26] = "Tho\u00e1t tr\u00f2 ch\u01a1i?";
        s[29] = "M\u00e0n 1: C\u1ed5ng th\u00e0nh";
        s[30] = "M\u00e0n 2: Khu r\u1eebng";
        s[31] = "M\u00e0n 3: Hang \u0111\u1ed9ng";
        s[32] = "M\u00e0n 4: Th\u00e0nh c\u1ed5";
        s[33] = "M\u00e0n 5: Th\u00e1p qu\u1ef7";
        s[34] = "M\u00e0n 6: Ngai v\u00e0ng";
        s[35] = "C\u1ed5ng th\u00e0nh|Qu\u1ef7 d\u1eef \u0111\u00e3 tr\u00e0n v\u00e0o th\u00e0nh.|H\u00e3y m\u1edf \u0111\u01b0\u1eddng!";
        s[36] = "Khu r\u1eebng|L\u0169 qu\u1ef7 \u1ea9n n\u00e1u sau r\u1eb7ng c\u00e2y.";
        s[37] = "Hang \u0111\u1ed9ng|B\u00f3ng t\u1ed1i che gi\u1ea5u k\u1ebb th\u00f9.";
        s[38] = "Th\u00e0nh c\u1ed5|Nh\u1eefng b\u1ee9c t\u01b0\u1eddng c\u0169 c\u00f2n v\u01b0\u01a1ng m\u00e1u.";
        s[39] = "Th\u00e1p qu\u1ef7|Con \u0111\u01b0\u1eddng l\u00ean \u0111\u1ec9nh th\u00e1p.";
        s[40] = "Ngai v\u00e0ng|Ch\u00faa qu\u1ef7 \u0111ang ch\u1edd.";
        s[41] = "V\u1ec1 menu";
        s[42] = "Ch\u01a1i l\u1ea1i";
        s[60] = "K\u1ebft qu\u1ea3";
        s[61] = "Th\u1eddi gian";
        s[62] = "M\u00e1u";
        s[63] = "V\u1eadt ph\u1ea9m";
        s[64] = "Ti\u00eau di\u1ec7t";
        s[65] = "X\u1ebfp h\u1ea1ng";
        s[66] = "4/6: \u0111i tr\u00e1i, ph\u1ea3i|2/8: \u0111i l\u00ean, xu\u1ed1ng|5: \u0111\u00e1nh|1/3: nh\u1ea3y"
                + "|B\u1ea5m 4/6 hai l\u1ea7n: l\u01b0\u1edbt|*: t\u1ea1m d\u1eebng";
        s[67] = "Li\u00ean chi\u00eau:|5 r\u1ed3i 5 l\u1ea7n n\u1eefa|5 r\u1ed3i 2: \u0111\u00e1nh h\u1ea5t"
                + "|5 r\u1ed3i 4/6: \u0111\u00f2n m\u1ea1nh";
        s[69] = "Ph\u00edm m\u1ec1m tr\u00e1i: ch\u1ecdn|Ph\u00edm m\u1ec1m ph\u1ea3i: tr\u1edf v\u1ec1"
                + "|Ph\u00edm 5: \u0111\u00e1nh|Ph\u00edm 1/3: nh\u1ea3y";
        s[70] = "Tr\u1edf v\u1ec1";
        s[71] = "Trang sau";
        s[89] = "Th\u00e0nh ph\u1ed1 ch\u00ecm trong b\u00f3ng t\u1ed1i.|L\u0169 qu\u1ef7 t\u1eeb v\u1ef1c s\u00e2u"
                + "|\u0111\u00e3 tr\u1ed7i d\u1eady.||M\u1ed9t th\u1ee3 s\u0103n qu\u1ef7|c\u1ea7m ki\u1ebfm l\u00ean \u0111\u01b0\u1eddng."
                + "||H\u00e3y \u0111\u00e1nh b\u1ea1i ch\u00fang|v\u00e0 c\u1ee9u l\u1ea5y th\u00e0nh ph\u1ed1.";
        s[90] = "Ch\u00faa qu\u1ef7 \u0111\u00e3 g\u1ee5c ng\u00e3.|\u00c1nh s\u00e1ng tr\u1edf l\u1ea1i"
                + "|tr\u00ean th\u00e0nh ph\u1ed1.||C\u1ea3m \u01a1n b\u1ea1n \u0111\u00e3 ch\u01a1i!";
        // The dialog text of the first stage.
        s[91] = "L\u0169 qu\u1ef7 \u1edf ph\u00eda tr\u01b0\u1edbc!|B\u1ea5m ph\u00edm m\u1ec1m ph\u1ea3i \u0111\u1ec3 \u0111i ti\u1ebfp.";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count is a u16, and writeUTF limits each string to 65535 encoded bytes.
        out.writeShort(s.length);
        for (String t : s) {
            out.writeUTF(t);
        }
        write("/s", bytes.toByteArray());
    }

    // -----------------------------------------------------------------------
    // Asset pack "/a": the sprites of actor types 0-17 as SpriteData.load reads them
    // -----------------------------------------------------------------------

    static final int STILL = 0, WALK_X = 1, WALK_Y = 2, RISE = 3, FALL = 4, DASH = 5;

    /** Per type: animation count, walk-x animations, walk-y animations, attack animations. */
    static final int[][][] ANIMS = {
            {{28}, {1}, {8}, {0, 6, 7, 11, 15, 16, 17, 23, 25}},
            {{7}, {}, {}, {}},
            {{20}, {}, {}, {16}},
            {{31}, {0, 2}, {1, 3}, {5, 7, 10, 11, 13}},
            {{15}, {9}, {10}, {0}},
            {{17}, {0}, {1}, {3, 5}},
            {{17}, {0}, {1}, {3}},
            {{19}, {1}, {2}, {3, 4}},
            {{4}, {1}, {2}, {}},
            {{1}, {}, {}, {}},
            {{4}, {}, {}, {}},
            {{1}, {}, {}, {}},
            {{6}, {}, {}, {}},
            {{13}, {0}, {1}, {2, 3}},
            {{5}, {}, {}, {}},
            {{0}, {}, {}, {}},
            {{2}, {}, {}, {}},
            {{9}, {}, {}, {}}};

    static boolean has(int[] list, int v) {
        for (int x : list) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    static void writeAssetPack() throws IOException {
        int count = ANIMS.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each type gets one byte and one long, all zero, ahead of the sprite data.
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            out.writeByte(0);
            out.writeLong(0);
        }
        for (int type = 0; type < count; type++) {
            out.writeShort(0);
            // Type 15 is the bitmap font. SHEET_SIZES covers only types 0 to 15, so writeSprite
            // gives types 16 and 17 a 16 x 16 size.
            if (type == 15) {
                writeFont(out);
            } else {
                writeSprite(out, type);
            }
        }
        write("/a", bytes.toByteArray());
    }

    static void writeSprite(DataOutputStream out, int type) throws IOException {
        int w = type < 16 ? SHEET_SIZES[type][0] : 16;
        int h = type < 16 ? SHEET_SIZES[type][1] : 16;
        out.writeInt(type);
        out.writeShort(0);
        // Regions: the body, and an arm drawn in front on attack frames.
        out.writeShort(2);
        // A region is x, y, w, h. The arm region is at most 20 wide and 6 tall.
        short[] regions = {0, 0, (short) w, (short) h, 0, 0, (short) Math.min(w, 20), 6};
        for (short v : regions) {
            out.writeShort(v);
        }
        // Frame 0 stands, frame 1 strikes. Triggers (17) get a tall zone as their body.
        int[] body = type == 17 ? new int[] {-16, -127, 16, 0} : new int[] {-w / 2, -h, w / 2, 0};
        // Part offsets and boxes are signed bytes, so -w / 2 and -h must stay within -128..127.
        // The tallest sheet, 56, fits, as does the trigger's -127.
        out.writeShort(2);
        out.writeShort(3);
        out.writeByte(0x80);
        out.writeByte(1);
        out.write(new byte[] {0, 0, (byte) (-w / 2), (byte) -h});
        writeBytes(out, body);
        out.writeByte(0xc0);
        out.writeByte(2);
        out.write(new byte[] {0, 0, (byte) (-w / 2), (byte) -h});
        out.write(new byte[] {1, 0, (byte) (w / 2 - 4), (byte) (-h * 2 / 3)});
        writeBytes(out, body);
        // Frame 1 writes a second box after its body box, from x 4 to 44 and y -34 to -14.
        writeBytes(out, new int[] {4, -34, 44, -14});
        // Animations: steps of {frame, duration} and a motion record.
        int[][] a = ANIMS[type];
        out.writeShort(a[0][0]);
        for (int anim = 0; anim < a[0][0]; anim++) {
            // An animation listed as both walk-x and walk-y gets the walk-x motion.
            int motion = has(a[1], anim) ? WALK_X : has(a[2], anim) ? WALK_Y : STILL;
            int[] steps = {0, 3, 0, 3};
            if (has(a[3], anim)) {
                // The strike frame lasts one update, so one swing hits once.
                steps = new int[] {0, 2, 1, 1, 0, 2};
            } else if (type == 0 && anim == 2) {
                // Hero animations 2, 4 and 13 get the rise, fall and dash motions; animation 12
                // only has shorter steps.
                steps = new int[] {0, 2, 0, 2, 0, 2};
                motion = RISE;
            } else if (type == 0 && anim == 4) {
                steps = new int[] {0, 2, 0, 2};
                motion = FALL;
            } else if (type == 0 && anim == 12) {
                steps = new int[] {0, 1, 0, 1};
            } else if (type == 0 && anim == 13) {
                steps = new int[] {0, 2, 0, 2, 0, 2};
                motion = DASH;
            }
            // A step count, then that many {frame, duration} pairs, so each steps array must have
            // even length.
            out.writeByte(steps.length / 2);
            writeBytes(out, steps);
            out.writeByte(motion);
        }
        // Motion records {velX, velY, accelX, accelY} in 8.8 fixed point; loot moves faster.
        int walk = type == 8 ? 1024 : 768;
        // Record i is the motion numbered i above. Walk-y is two thirds of walk-x: 512 against
        // 768, or 682 for loot. Rise and fall are 5 px (1280 / 256) and the dash is 8 px.
        short[] motions = {0, 0, 0, 0, (short) walk, 0, 0, 0, 0, (short) (walk * 2 / 3), 0, 0, 0, -1280, 0, 0,
                0, 1280, 0, 0, 2048, 0, 0, 0};
        // Stores the last record index rather than the count: 24 / 4 - 1 = 5.
        out.writeByte(motions.length / 4 - 1);
        for (short v : motions) {
            out.writeShort(v);
        }
    }

    /** The bitmap font: a region rect and a one-part frame per glyph 0-61; slot 3 is the advance. */
    static void writeFont(DataOutputStream out) throws IOException {
        out.writeInt(15);
        out.writeShort(0);
        out.writeShort(62);
        for (int g = 0; g < 62; g++) {
            // Glyph g sits at column g % 16 and row g / 16 of 8 x 11 cells, so glyph 30 is at
            // (112, 11). Each region is 7 x 10, one pixel short of its cell.
            out.writeShort(g % 16 * 8);
            out.writeShort(g / 16 * 11);
            out.writeShort(7);
            out.writeShort(10);
        }
        out.writeShort(62);
        out.writeShort(62);
        for (int g = 0; g < 62; g++) {
            out.writeByte(0);
            out.writeByte(1);
            // Each glyph frame has one part: region g at the anchor.
            out.write(new byte[] {(byte) g, 0, 0, 0});
        }
        // No animations, then a motion byte of 0, which stands for one record of eight zero bytes.
        out.writeShort(0);
        out.writeByte(0);
        out.write(new byte[8]);
    }

    static void writeBytes(DataOutputStream out, int[] values) throws IOException {
        for (int v : values) {
            out.writeByte(v);
        }
    }

    // -----------------------------------------------------------------------
    // Packs: a u16 entry count, a 4-byte end offset per entry, then the entries
    // -----------------------------------------------------------------------

    static void writePack(String path, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The offsets are running totals, so entry i spans from the end of entry i - 1 (0 for the
        // first) to its own end. GameCanvas.levelDataSize reads them this way in RulesTest.
        out.writeShort(entries.size());
        int end = 0;
        for (byte[] e : entries) {
            end += e.length;
            out.writeInt(end);
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        write(path, bytes.toByteArray());
    }

    static void write(String path, byte[] data) throws IOException {
        // Overwrites any file already there.
        try (FileOutputStream f = new FileOutputStream(new File(OUT, path.substring(1)))) {
            f.write(data);
        }
    }

    // -----------------------------------------------------------------------
    // Maps "/l0" to "/l5": per round three layers of w x h tile bytes
    // -----------------------------------------------------------------------

    static final byte[] ROUND_COUNTS = {3, 3, 2, 3, 3, 2};
    /** 80 x 22 tiles; rows 13 to 20 are the walkable band, feet at y 209 to 336. */
    static final int MAP_W = 80, MAP_H = 22, BAND_TOP = 13, BAND_BOTTOM = 20;

    /**
     * Levels have 3, 3, 2, 3, 3 and 2 rounds, 16 in all; writeStages numbers them 0 to 15 across
     * levels.
     */
    static void writeLevels() throws IOException {
        for (int level = 0; level < 6; level++) {
            List<byte[]> rounds = new ArrayList<>();
            for (int r = 0; r < ROUND_COUNTS[level]; r++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Three layers per round; tile() makes layer 2 the ground kinds.
                out.writeByte(3);
                for (int layer = 0; layer < 3; layer++) {
                    out.writeShort(MAP_W);
                    out.writeShort(MAP_H);
                    out.writeByte(0);
                    out.writeByte(0);
                    for (int y = 0; y < MAP_H; y++) {
                        for (int x = 0; x < MAP_W; x++) {
                            // writeByte keeps the low 8 bits, so 0x80 and 0x81 are written as they
                            // are.
                            out.writeByte(tile(layer, x, y));
                        }
                    }
                }
                rounds.add(bytes.toByteArray());
            }
            writePack("/l" + level, rounds);
        }
    }

    static int tile(int layer, int x, int y) {
        boolean band = y >= BAND_TOP && y <= BAND_BOTTOM;
        if (layer == 2) {
            // Ground kinds: 0 walks, 4 blocks.
            return band ? 0 : 4;
        }
        if (layer == 1) {
            // Walls above and below the band, every other one mirrored (bit 7); 127 is empty.
            return band ? 127 : (x % 2 == 0 ? 0x80 : 0) | (x + y) % 4;
        }
        // Layer 0 fills the band with tile 1, mirroring every third column; above and below the
        // band it is 0.
        return band ? (x % 3 == 0 ? 0x81 : 1) : 0;
    }

    // -----------------------------------------------------------------------
    // Stage pack "/c": per global round its actor records, then its chunk table
    // -----------------------------------------------------------------------

    static final int FEET = 336;
    static List<byte[]> records;
    static ByteArrayOutputStream chunks;

    /** One record: u16 length, type, animation, flag word, speed, params length, x, y, box, params. */
    static int actor(int type, int anim, int flags, int x, int y, int[] box, int... params) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(16 + params.length * 2);
        out.writeByte(type);
        out.writeByte(anim);
        out.writeInt(flags);
        // Every actor gets speed 20.
        out.writeByte(20);
        out.writeByte(params.length * 2);
        out.writeShort(x);
        out.writeShort(y);
        for (int v : box) {
            out.writeShort(v);
        }
        for (int v : params) {
            out.writeShort(v);
        }
        records.add(bytes.toByteArray());
        // The returned index is the record's place in the round. Trigger 5 and chunk 0 in round 2
        // refer to the capture actor by it.
        return records.size() - 1;
    }

    static int actor(int type, int anim, int x, int y, int... params) throws IOException {
        // Default box: 32 wide and 48 tall, standing on (x, y).
        return actor(type, anim, 0, x, y, new int[] {x - 16, y - 48, x + 16, y}, params);
    }

    /** A fighter with its nine params: hp, param1, damage1, score, damage2, drop, damage3, palette, param8. */
    static void fighter(int level, int type, int anim, int x, int y, int drop, int palette) throws IOException {
        // On level 0: damage 8, 10 and 14 for the three damage params, and 30 hp. Each level adds
        // 2 damage and 10 hp, and the score is always 100.
        int damage = 8 + 2 * level;
        actor(type, anim, x, y, 30 + 10 * level, 0, damage, 100, damage + 2, drop, damage + 6, palette, 12);
    }

    /** A trigger (type 17) whose stage box spans the band from x to x2. */
    static int trigger(int anim, int x, int x2, int... params) throws IOException {
        // The box runs from y 200 down to the feet line, covering the walkable band.
        return actor(17, anim, 0, x, FEET, new int[] {x, 200, x2, FEET}, params);
    }

    static void writeStages() throws IOException {
        List<byte[]> stages = new ArrayList<>();
        // round counts across levels and picks the case in stage().
        int round = 0;
        for (int level = 0; level < 6; level++) {
            for (int r = 0; r < ROUND_COUNTS[level]; r++) {
                records = new ArrayList<>();
                chunks = new ByteArrayOutputStream();
                int kills = stage(level, round);
                // The round ends at the far right once the round's fighters are down.
                trigger(6, 1200, 1232, 0, kills);
                // The end trigger is added last, so it is always the round's final record.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeShort(records.size());
                for (byte[] rec : records) {
                    out.write(rec);
                }
                byte[] table = chunks.toByteArray();
                // An empty chunk table is written as a single zero byte.
                if (table.length == 0) {
                    out.writeByte(0);
                } else {
                    out.write(table);
                }
                stages.add(bytes.toByteArray());
                round++;
            }
        }
        writePack("/c", stages);
    }

    /**
     * Places the hero, the round's fighters, props and decor, using only types whose sheets the
     * round has loaded; returns the kills the round end needs.
     */
    static int stage(int level, int round) throws IOException {
        // The hero is always record 0, starting in animation 14, which the tests read as idle.
        actor(0, 14, 0x10, 40, 280, new int[] {24, 232, 56, 280});
        switch (round) {
            case 0:
                // Level 1 has a dialog at x 150, then a wave spawner walls the way until two kills;
                // opening it restarts the kill count, so the round end counts the fighter behind it.
                trigger(3, 150, 166, 0, 0, 0, 91, 1);
                actor(1, 0, 120, 230);
                fighter(level, 4, 0, 380, 260, 0, 0);
                fighter(level, 4, 0, 640, 300, 0, 0);
                trigger(1, 700, 716, 0, 2, 11803);
                actor(2, 10, 850, 290);
                fighter(level, 4, 0, 1000, 280, 1, 0);
                return 1;
            case 1:
                // A ride zone from x 450, ended by the trigger at x 800 after one kill; the fighter
                // at 1050 is fought on foot, so the hero dismounts before the round ends.
                actor(1, 3, 200, 225);
                fighter(level, 3, 0, 350, 280, 1, 1);
                trigger(7, 450, 650);
                trigger(8, 800, 900, 0, 1);
                fighter(level, 3, 0, 700, 250, 1, 0);
                actor(2, 10, 1000, 300);
                fighter(level, 3, 0, 1050, 280, 0, 0);
                return 3;
            case 2: {
                // A boss capture: touching the trigger plays chunk 0, whose actor crosses the view.
                fighter(level, 3, 0, 400, 270, 1, 0);
                // Its index becomes trigger 5's param and the actor id in the chunk below.
                int capture = actor(16, 0, 4, 620, 280, new int[] {604, 232, 636, 280});
                trigger(5, 560, 576, capture);
                fighter(level, 3, 0, 800, 300, 0, 0);
                actor(1, 5, 1000, 230);
                DataOutputStream out = new DataOutputStream(chunks);
                // One chunk whose length, 30, is the step of its last key; it moves one actor, the
                // capture, along three path keys.
                out.writeByte(1);
                out.writeShort(30);
                out.writeByte(1);
                out.writeShort(capture);
                out.writeByte(3);
                pathKey(out, 0, 0, 620, 280);
                // Out to x 820 by step 15 and back to 620 by step 30; test08d waits for posX to
                // pass 700.
                pathKey(out, 15, 1, 820, 280);
                pathKey(out, 30, 0, 620, 280);
                return 2;
            }
            case 3:
                fighter(level, 5, 0, 400, 270, 1, 0);
                fighter(level, 3, 0, 800, 300, 0, 0);
                actor(2, 10, 600, 290);
                return 2;
            case 4:
                fighter(level, 7, 10, 400, 270, 1, 1);
                fighter(level, 4, 0, 800, 300, 0, 0);
                return 2;
            case 5:
                actor(9, 0, 250, 228);
                fighter(level, 7, 12, 500, 280, 1, 0);
                fighter(level, 4, 0, 850, 260, 0, 0);
                return 2;
            case 6:
                actor(11, 0, 300, 226);
                fighter(level, 3, 0, 500, 280, 1, 0);
                actor(2, 10, 800, 300);
                return 1;
            case 7:
                fighter(level, 4, 0, 450, 260, 1, 1);
                fighter(level, 7, 10, 850, 290, 0, 0);
                return 2;
            case 8:
                actor(12, 2, 250, 226);
                fighter(level, 6, 2, 450, 280, 1, 0);
                fighter(level, 3, 0, 850, 260, 0, 0);
                return 2;
            case 9:
                fighter(level, 5, 0, 500, 280, 1, 1);
                actor(2, 10, 800, 300);
                return 1;
            case 10:
                fighter(level, 4, 0, 450, 260, 0, 0);
                fighter(level, 5, 0, 850, 290, 1, 0);
                return 2;
            case 11:
                actor(10, 1, 250, 226);
                fighter(level, 7, 10, 450, 280, 1, 0);
                fighter(level, 3, 0, 850, 260, 0, 0);
                return 2;
            case 12:
                fighter(level, 6, 2, 450, 280, 1, 1);
                fighter(level, 4, 0, 850, 260, 0, 0);
                return 2;
            case 13:
                fighter(level, 5, 0, 450, 280, 1, 0);
                fighter(level, 4, 0, 850, 260, 0, 0);
                return 2;
            case 14:
                actor(14, 3, 300, 230);
                fighter(level, 3, 0, 450, 280, 1, 0);
                fighter(level, 4, 0, 850, 260, 0, 0);
                return 2;
            default:
                actor(14, 1, 250, 230);
                fighter(level, 6, 2, 450, 280, 1, 1);
                // Only the last round of the last level uses type 13.
                fighter(level, 13, 0, 850, 280, 0, 0);
                return 2;
        }
    }

    /** An 8-byte path key as Actor.followPath reads it: step, action, x, y, flags. */
    static void pathKey(DataOutputStream out, int step, int action, int x, int y) throws IOException {
        // 1 + 1 + 1 + 2 + 2 + 1 = 8 bytes.
        out.writeByte(step);
        out.writeByte(action);
        out.writeByte(0);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(0);
    }
}
