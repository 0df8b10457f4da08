// 追踪日志工具类：提供跟踪输出和内存监控
public class TraceLog {

	/**
	 * Takes the message and prints nothing, so startApp's trace calls produce no output.
	 */
	public static void traceMessage(String text) {
	}

	/**
	 * Sends the exception's message through traceMemory with a marker prefix.
	 */
	public static void traceException(Exception e) {
        traceMemory("   !!! " + e.getMessage());
	}

	public static void traceMemory(String text) {
		// Collecting garbage first makes the printed free-memory figure closer to live usage.
		System.gc();
		long m = Runtime.getRuntime().freeMemory();
		System.out.print("Trace memory (" + m + ") > ");
        System.out.println(text);
	}

    // 测试消耗内存的变量
    public static int depth = 15;
    /**
     * A begin stores free memory at index depth and moves up; starting from 15, sixteen nested
     * begins fit before index 31 is out of range.
     */
    public static long[] memorySamples = new long[31];

    public static void traceScope(String scopename, boolean isBegin) {
        System.gc();
        long m = Runtime.getRuntime().freeMemory();
        long used = 0;
        if(isBegin){
            memorySamples[depth] = m;
            depth ++;
        }
        else {
            depth --;
            // Each end pairs with the latest unmatched begin; for example, free 5000 at begin and
            // 3000 now prints 2000.
            used = memorySamples[depth] - m;
        }
        System.out.print("Trace memory (" + m + ") > ");
        System.out.print(scopename);
        if(!isBegin){
            System.out.print("  ***  Memory alloced: " + used + " *** ");
        }
        System.out.println();
    }

    public static void traceLine(String text) {
        System.gc();
        long m = Runtime.getRuntime().freeMemory();
        System.out.print("Trace memory (" + m + ") > ");
        System.out.println(text);
    }

    /**
     * Ignores both arguments.
     */
    public static void traceNote(boolean condition, String label) {
    }


}
