/*
 * Checks single game rules by calling GameCanvas and SpriteData directly on the test classpath.
 * Those classes are loaded apart from the MIDlet, so their statics are a separate copy that no
 * running game touches. Each test sets the statics a rule reads, then checks its result: key
 * mapping and the key queue, packing of the save record, rectangle and tile tests, glyph lookup in
 * bitmap text, mirroring of sprite parts, and sizes and numbers read from packs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, on a copy of the game's classes outside the running MIDlet. */
public class RulesTest {

    @BeforeClass
    public static void device() throws Exception {
        // GameCanvas's fonts need the emulator's device.
        Emulator.start();
    }

    @Test
    public void keysMapQueueAndDoubleTap() {
        // Key code -6 (Emulator.LEFT_SOFT) and '*' map to the same button bit.
        assertEquals(131072, GameCanvas.mapKeyToButton(-6));
        assertEquals(131072, GameCanvas.mapKeyToButton('*'));
        assertEquals(65536, GameCanvas.mapKeyToButton('#'));
        assertEquals(1048576, GameCanvas.mapKeyToButton('5'));
        // '1' and '3' map to separate bits; together they give 160.
        assertEquals(160, GameCanvas.mapKeyToButton('1') | GameCanvas.mapKeyToButton('3'));
        GameCanvas.resetKeyQueue();
        for (int i = 1; i <= 5; i++) {
            assertTrue(GameCanvas.enqueueKey(i));
        }
        // The queue takes five keys and refuses the sixth with false; dequeueKey gives back the
        // oldest, 1.
        assertFalse(GameCanvas.enqueueKey(6));
        assertEquals(1, GameCanvas.dequeueKey());
        GameCanvas.resetKeyQueue();
        GameCanvas.keyVirtualState = 8;
        GameCanvas.pollKeys();
        // A state that just appeared reads as tapped on the first poll and as held, not tapped, on
        // the next.
        assertTrue(GameCanvas.isTapped(8));
        GameCanvas.pollKeys();
        assertFalse(GameCanvas.isTapped(8));
        assertTrue(GameCanvas.isHeld(8));
        // A queued 0 clears the state, so the poll reports 8 as released; queuing 8 again reports
        // a new tap.
        GameCanvas.enqueueKey(0);
        GameCanvas.pollKeys();
        assertEquals(8, GameCanvas.keysReleased);
        GameCanvas.enqueueKey(8);
        GameCanvas.pollKeys();
        assertEquals(8, GameCanvas.keysTapped);
    }

    @Test
    public void saveRecordKeepsUnlockedLevelsAndFiveDigitScores() {
        GameCanvas.unlockedLevels = 3;
        GameCanvas.packScores(new int[] {12345, 0, 99999, 7, 500, 42});
        assertEquals(3, GameCanvas.saveBuffer[0]);
        // Byte 0 keeps unlockedLevels and each score takes five bytes, one per decimal digit, so
        // 12345 is stored as 1, 2, 3, 4, 5.
        assertEquals("12345", "" + GameCanvas.saveBuffer[1] + GameCanvas.saveBuffer[2] + GameCanvas.saveBuffer[3]
                + GameCanvas.saveBuffer[4] + GameCanvas.saveBuffer[5]);
        GameCanvas.unlockedLevels = 1;
        GameCanvas.unpackScores();
        assertEquals(3, GameCanvas.unlockedLevels);
        assertEquals("[12345, 0, 99999, 7, 500, 42]", java.util.Arrays.toString(GameCanvas.highScores));
    }

    @Test
    public void rectsOverlapStrictlyAndTileEdgesBelongToTheTileBefore() {
        assertTrue(GameCanvas.rectsOverlap(new short[] {0, 0, 10, 10}, new short[] {9, 9, 20, 20}));
        // Sharing only the edge x = 10 is not an overlap, and the zero-width rect {5, 0, 5, 10}
        // overlaps nothing.
        assertFalse(GameCanvas.rectsOverlap(new short[] {0, 0, 10, 10}, new short[] {10, 0, 20, 10}));
        assertFalse(GameCanvas.rectsOverlap(new short[] {5, 0, 5, 10}, new short[] {0, 0, 20, 20}));
        GameCanvas.mapWidths = new int[] {0, 0, 3};
        GameCanvas.mapHeights = new int[] {0, 0, 2};
        GameCanvas.mapLayers = new byte[][] {null, null, {0, 4, 0, 5, 0, 6}};
        // A 3 x 2 map of 16 px tiles in layer 2: pixel x 32 falls in column 1 (value 4) and x 33
        // in column 2 (value 0).
        assertEquals(4, GameCanvas.tileKindAt(32 << 8, 8 << 8));
        assertEquals(0, GameCanvas.tileKindAt(33 << 8, 8 << 8));
        // (40, 20) is column 2 of row 1, which holds 6.
        assertEquals(6, GameCanvas.tileKindAt(40 << 8, 20 << 8));
        // Points outside the 48 px width give 10.
        assertEquals(10, GameCanvas.tileKindAt(-1 << 8, 8 << 8));
        assertEquals(10, GameCanvas.tileKindAt(49 << 8, 8 << 8));
    }

    @Test
    public void bitmapTextDrawsEveryGlyphButTheMissingOnes() {
        java.util.List<Integer> drawn = new java.util.ArrayList<>();
        GameCanvas.activeSprite = new SpriteData() {
            public void drawSprite(int color, int shape, int x, int y, boolean hflip, boolean vflip) {
                drawn.add(shape);
            }
        };
        // Region slots for 62 glyphs, four shorts each; the stubbed drawSprite only records the
        // glyph drawn.
        GameCanvas.activeSprite.regions = new short[4 * 62];
        GameCanvas.textUsesFont = false;
        GameCanvas.textStyle = 0;
        // 'a' is glyph 0, 'E' 30 and '8' 60; '?' is not in the set.
        GameCanvas.drawTextLine("aE8?", 0, 4, 0, 0, 4);
        assertEquals("[0, 30, 60]", drawn.toString());
    }

    @Test
    public void spritePartsMirrorAroundTheAnchorWhateverTheirStoredFlip() {
        SpriteData sprite = new SpriteData();
        sprite.offsets = new short[] {0};
        sprite.counts = new byte[] {1};
        // One 8x6 part at (10, 20) from the anchor, stored flipped both ways.
        sprite.parts = new byte[] {0, (byte) 0xc0, 10, 20};
        sprite.regions = new short[] {0, 0, 8, 6};
        sprite.image = Image.createImage(16, 16);
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameCanvas.currentGraphics = g;
        GameCanvas.frontGraphics = DirectUtils.getDirectGraphics(g);
        sprite.drawSprite(0, 0, 100, 100, false, false);
        // Unflipped, the part lands at the anchor plus its offset: (100 + 10, 100 + 20).
        assertEquals("110,120", g.getClipX() + "," + g.getClipY());
        sprite.drawSprite(0, 0, 100, 100, true, true);
        // Flipped both ways, it is mirrored around the anchor, whatever its stored flip: x = 100 -
        // 10 - 8 = 82 and y = 100 - 20 - 6 = 74.
        assertEquals("82,74", g.getClipX() + "," + g.getClipY());
    }

    @Test
    public void packEntriesSpanBetweenEndOffsets() {
        GameCanvas.resourceIndexTable = new byte[] {0, 0, 0, 120, 0, 0, 1, 44};
        assertEquals(120, GameCanvas.levelDataSize(0));
        // The table holds big-endian end offsets 120 and 300 (0x012c), so entry 1 spans 300 - 120
        // = 180 bytes.
        assertEquals(180, GameCanvas.levelDataSize(1));
        assertEquals(0x01020304, GameCanvas.readUnsignedAt(new byte[] {1, 2, 3, 4}, 0, 4, true));
        // 0xff and 0xfe combine big-endian into 0xfffe, which reads as -2 when signed.
        assertEquals(-2, GameCanvas.combineShort((byte) 0xff, (byte) 0xfe));
    }
}
