/**
 * One cell of a 10x10 grid: column x and row y, 0 to 9.
 */
public final class Cell {

    /**
     * Nothing here checks the range, so callers keep both values within 0 to 9.
     */
    private final int x, y;


    public Cell(int x, int y) {
        this.x = x;
        this.y = y;
    }


    public final int getX() {
        return x;
    }


    public final int getY() {
        return y;
    }
}
