/*
 * Shared static drawing state: an int buffer, an active flag and a DirectGraphics handle.
 */
import com.nokia.mid.ui.DirectGraphics;

// 图形状态类：保存图形渲染状态
public class GfxState {

    private static int[] pixelBuffer = new int[2048];
    public int lastIndex = -1;
    public static boolean active = false;
    public static DirectGraphics directGraphics;

}
