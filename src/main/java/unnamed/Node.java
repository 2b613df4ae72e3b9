package unnamed;

/**
 * A cell in GameScreen's path search: cost from the start, estimate to the target, their total.
 */
final class Node {
    boolean closed;
    int     parent;
    int     cost;
    int     col;
    int     row;
    int     estimate;
    int     total;
}
