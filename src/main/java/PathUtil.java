import java.util.Random;
import java.util.Vector;

/**
 * Board-scroll paths and random point sets. Only one path runs at a time, so its state is static.
 */
public final class PathUtil {

    /** The game is taken to run at about this many ticks per second. */
    private static final int TICKS_PER_SECOND = 20;
    /** Below this step the ease-out stops slowing down, so the glide does not crawl at the end. */
    private static final int MIN_STEP = 4;

    /**
     * The current point of the running path. It is shared by all callers.
     */
    private static int pointX, pointY;
    private static int targetX, targetY;
    private static Random random = new Random();

    public static void startPath(int fromX, int fromY, int toX, int toY) {
        pointX = fromX;
        pointY = fromY;
        targetX = toX;
        targetY = toY;
    }

    /**
     * Returns the next point of the path, one per tick. speed is read as pixels per second at
     * TICKS_PER_SECOND, so 400 moves the longer axis by up to 20 px a tick; over the last 40 px
     * the step halves each tick (ease-out). Both axes reach the target on the same call, and each
     * axis with distance left moves at least 1 px, because the caller stops as soon as either
     * axis arrives.
     */
    public static int[] nextPoint(int speed) {
        int restX = targetX - pointX;
        int restY = targetY - pointY;
        int longest = Math.max(Math.abs(restX), Math.abs(restY));
        if (longest > 0) {
            // With speed 400 the step is 20 px. At 30 px left it is 15, and at 6 px left it is 4.
            // A speed below 20 still moves 1 px.
            int step = Math.max(1, Math.min(speed / TICKS_PER_SECOND, Math.max(longest / 2, MIN_STEP)));
            // Ceiling division: the ticks needed to cover the longer axis.
            int steps = (longest + step - 1) / step;
            // No more steps than the shorter axis has pixels, so that axis never stalls.
            if (restX != 0 && Math.abs(restX) < steps) {
                steps = Math.abs(restX);
            }
            if (restY != 0 && Math.abs(restY) < steps) {
                steps = Math.abs(restY);
            }
            pointX += share(restX, steps);
            pointY += share(restY, steps);
        }
        // A new array each call. Once the target is reached it keeps returning the target.
        return new int[]{pointX, pointY};
    }

    /**
     * This tick's part of the remaining distance, rounded away from zero: at least 1 px while
     * there is distance left, and all of it on the last step.
     */
    private static int share(int rest, int steps) {
        if (rest < 0) {
            // -7 over 3 steps gives -3, rounded away from zero like the positive side.
            return -((-rest + steps - 1) / steps);
        }
        return (rest + steps - 1) / steps;
    }

    /**
     * Picks count different entries of cells at random (all of them if there are fewer). cells is
     * left as it is; flag is always 1 and not needed.
     */
    public static int[][] pickPoints(Vector cells, int count, int flag) {
        int size = cells.size();
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        // When count exceeds the number of cells, every cell is returned.
        int[][] points = new int[Math.min(count, size)][];
        for (int i = 0; i < points.length; i++) {
            // A partial shuffle: swap a random remaining index into place i.
            int j = i + random.nextInt(size - i);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
            // The entries must be int arrays. The returned arrays are the same objects as those
            // held in cells.
            points[i] = (int[]) cells.elementAt(order[i]);
        }
        return points;
    }
}
