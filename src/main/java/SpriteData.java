/*
 * Loads one sprite bank from a stream and draws its animation groups. load reads region
 * rectangles, per-group part lists with optional bounds, block records and frame records, in that
 * order. drawSprite then walks the part list of one group and looks up each part's source
 * rectangle in regions. It applies the requested flips, clips to a 240x320 screen and draws
 * through GameCanvas. load does not set image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteData {

    // 类型id
    public int type;
    // bank id
    public int bankIndex = -1;

    // 压缩标志
    public boolean compressed;

    // 图片
    public Image image;
    // 图块区域 (x, y, 宽, 高)
    public short regions[];
    // 定义
    public short attributes[];
    // 部件数据
    public byte parts[];
    // 网格类型
    public byte kinds[];
    // 网格数据
    public byte blockData[][];
    // 标志
    public byte flags[];
    // 帧
    public short frames[];

    // 计数与偏移
    public byte counts[];
    public short offsets[];

    public static int[] cbuf;
    public static long[] cbuf2;

    public SpriteData() {
    }

    /**
     * The stream must hold the fields in exactly this order, because each count is read just
     * before the data it sizes.
     */
    public void load(DataInputStream dataInputStream, int lastType) throws Exception {
        type = GameCanvas.readInt(dataInputStream);
        bankIndex = GameCanvas.readUnsignedShort(dataInputStream);

        int numRegions = GameCanvas.readUnsignedShort(dataInputStream);

        // Each region takes four slots, so region r starts at index 4r.
        regions = new short[4 * numRegions];
        // Always false here, so the region loop always reads four shorts per entry.
        compressed = false;
        // lastHitStatus is set to a stage number before each loading step, so a failure leaves the
        // last stage reached in that shared field.
        GameCanvas.lastHitStatus = 20;
        int count = compressed ? 2 : 4;
        for(int i = 0; i < numRegions; i++) {
            for (int j = 0; j < count; j++)
                regions[i * count + j] = GameCanvas.readShort(dataInputStream);
        }

        int numAttribs = GameCanvas.readUnsignedShort(dataInputStream);
        // Each group reserves eight bounds slots, and a group whose flag bits are clear keeps
        // zeros there.
        attributes = new short[8 * numAttribs];
        counts = new byte[numAttribs];
        offsets = new short[numAttribs];
        short offset = 0;

        int numParts = GameCanvas.readUnsignedShort(dataInputStream);
        parts = new byte[4 * numParts];

        // Offsets count part entries, not bytes; each entry is four bytes, so offset 3 starts at
        // byte 12.
        for(int i = 0; i < numAttribs; i++) {
            // Bit 0x80 of this byte says the first four bounds follow, and bit 0x40 says the
            // second four follow.
            byte c = GameCanvas.readUnsignedByte(dataInputStream);

            // Read part list
            byte len = GameCanvas.readUnsignedByte(dataInputStream);
            counts[i] = len;
            offsets[i] = offset;
            // With part counts 2 then 3, the offsets become 0 and 2, and the second group's bytes
            // start at 8.
            int partIndex = offset << 2;
            offset += len;
            // Each part is four signed bytes: two for the region index and flip bits, then the x
            // and y offsets.
            for(int k = len << 2; --k >= 0; parts[partIndex++] =
                    GameCanvas.readSignedByte(dataInputStream));

            // Read bounds
            if((c & 0x80) != 0) {
                attributes[8 * i    ] = GameCanvas.readSignedByte(dataInputStream);
                attributes[8 * i + 1] = GameCanvas.readSignedByte(dataInputStream);
                attributes[8 * i + 2] = GameCanvas.readSignedByte(dataInputStream);
                attributes[8 * i + 3] = GameCanvas.readSignedByte(dataInputStream);
            }
            if((c & 0x40) != 0) {
                attributes[8 * i + 4] = GameCanvas.readSignedByte(dataInputStream);
                attributes[8 * i + 5] = GameCanvas.readSignedByte(dataInputStream);
                attributes[8 * i + 6] = GameCanvas.readSignedByte(dataInputStream);
                attributes[8 * i + 7] = GameCanvas.readSignedByte(dataInputStream);
            }

        }

        int numBlocks = GameCanvas.readUnsignedShort(dataInputStream);

        GameCanvas.lastHitStatus = 21;
        kinds = new byte[numBlocks];
        blockData = new byte[numBlocks][];
        flags = new byte[numBlocks];
        GameCanvas.lastHitStatus = 22;
        for(int i = 0; i < numBlocks; i++) {
            byte n = GameCanvas.readUnsignedByte(dataInputStream);
            kinds[i] = n;
            // Each block record holds n byte pairs, so n = 3 reads six bytes.
            blockData[i] = new byte[n * 2];
            GameCanvas.readBytesInto(dataInputStream, blockData[i], 0, n * 2);

            flags[i] = GameCanvas.readUnsignedByte(dataInputStream);
            GameCanvas.lastHitStatus = 23;
        }

        int n = GameCanvas.readUnsignedByte(dataInputStream);
        // The stored count is one less than the number of frames, so n = 0 still reads one
        // four-short frame.
        frames = new short[(n + 1) * 4];
        GameCanvas.lastHitStatus = 24;
        for(int i = 0; i <= n; i++)
        {
            frames[i * 4 + 0] = GameCanvas.readShort(dataInputStream);
            frames[i * 4 + 1] = GameCanvas.readShort(dataInputStream);
            frames[i * 4 + 2] = GameCanvas.readShort(dataInputStream);
            frames[i * 4 + 3] = GameCanvas.readShort(dataInputStream);
        }
    }

    public static boolean clipped = false;
    /**
     * Draws every part of group animGroup with (x, y) as the anchor; the flips mirror both the
     * part offsets and the image.
     */
    public void drawSprite(int color, int animGroup, int x, int y, boolean hflip, boolean vflip)
    {
        byte[] data = parts;
        // Offsets and counts are in part entries, so shifting left by two turns them into byte
        // positions in parts.
        int ls = offsets[animGroup] << 2;
        int le = ls + (counts[animGroup] << 2);

        for(int i = ls; i < le; i += 4)
        {
            short px, py, width, height;
            // The top two bits of the second byte hold flip bits; the low six bits and the first
            // byte form the region index.
            int flipMode = (data[i + 1] & 255) >> 6;
            if(compressed)
            {
                // In the compressed layout each region keeps only width and height, so the index
                // is doubled and the source corner is 0,0.
                int k = ((data[i + 0] & 255) + ((data[i + 1] & 63) << 8)) << 1;
                px = 0;
                py = 0;
                width = regions[k];
                height = regions[k + 1];
            }
            else
            {
                // Example: bytes 5 and 0x81 give flipMode 2 and region 5 + 256 = 261, which starts
                // at regions[1044].
                int k = ((data[i + 0] & 255) + ((data[i + 1] & 63) << 8)) << 2;
                px = regions[k];
                py = regions[k + 1];
                width = regions[k + 2];
                height = regions[k + 3];
            }

            // flipping
            int destX = x;
            int destY = y;
            if(hflip)
            {
                destX -= data[i+2];
                // Mirroring horizontally toggles the value-2 bit, so a part already flipped that
                // way is drawn unflipped.
                flipMode ^= 2;
            }
            else
            {
                destX += data[i+2];
            }
            if(vflip)
            {
                destY -= data[i+3];
                // Vertical mirroring toggles the value-1 bit in the same way.
                flipMode ^= 1;
            }
            else
            {
                destY += data[i+3];
            }

            // A mirrored part is placed from its far edge, so the origin moves back by its size.
            if(hflip) destX -= width;
            if(vflip) destY -= height;

            // 将裁剪区域限制在 240x320 屏幕内
            int cX1 = destX;
            int cY1 = destY;
            int cX2 = cX1 + width;
            int cY2 = cY1 + height;
            // Only the right and bottom edges are clamped; for example, destX 230 with width 20
            // clips to width 10.
            if(cX2 > 240) cX2 = 240;
            if(cY2 > 320) cY2 = 320;
            // Parts that lie wholly beyond the right or bottom edge, or that have no width or
            // height, are skipped.
            if(cX2 > 0 && cY2 > 0 && cX2 - cX1 > 0 && cY2 - cY1 > 0)
            {
                GameCanvas.currentGraphics.setClip(cX1, cY1, cX2 - cX1, cY2 - cY1);
                // Records that a draw has changed the shared clip.
                clipped = true;
                GameCanvas.drawFlippedImage(GameCanvas.frontGraphics, image, px, py, width, height, flipMode, destX, destY, Graphics.TOP | Graphics.LEFT, GameCanvas.currentGraphics);
            }
        }
    }
    
}
