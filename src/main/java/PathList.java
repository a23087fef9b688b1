/**
 * Path finder on a cell grid: grid value 1 blocks a cell, any other value is added to the step
 * cost of entering it, and a turn costs 1 more. A free cell in line after two letters is not entered:
 * the path leaves a word across it. The last path found is listed from the target cell back to the
 * start cell.
 */
final class PathList {
    private static final int[] DX = {0, 1, 0, -1, 1, 1, -1, -1}, DY = {-1, 0, 1, 0, -1, 1, 1, -1};
    private int w, h, straight, diagonal, dirs, count;
    private byte[] grid;
    private int[] xs = new int[0], ys = new int[0];

    void setup(int w, int h, byte[] grid, int straight, int diagonal, int unused, int dirs) {
        this.w = w;
        this.h = h;
        this.grid = grid;
        this.straight = straight;
        this.diagonal = diagonal;
        this.dirs = dirs;
    }

    void search(int sx, int sy, int unused, int tx, int ty) {
        int size = w * h, t = ty * w + tx, qn = 1;
        int[] dist = new int[size], prev = new int[size];
        // Each cell can be queued once per direction it is reached from, plus the start entry.
        long[] q = new long[size * dirs + 1];
        for (int i = 0; i < size; i++) {
            dist[i] = Integer.MAX_VALUE;
        }
        // The start has cost 0, so its entry is the bare cell index.
        q[0] = sy * w + sx;
        dist[sy * w + sx] = 0;
        while (qn > 0) {
            long top = q[0];
            q[0] = q[--qn];
            // Restores the min-heap after the last entry is moved to the top.
            for (int i = 0, c; (c = 2 * i + 1) < qn; i = c) {
                if (c + 1 < qn && q[c + 1] < q[c]) c++;
                if (q[i] <= q[c]) break;
                long s = q[i]; q[i] = q[c]; q[c] = s;
            }
            // The high 32 bits hold the cost and the low ones the cell, so comparing longs orders
            // by cost, then cell.
            int c = (int) top, d = (int) (top >>> 32);
            if (c == t) break;
            // A cell can sit in the queue several times; entries with an outdated cost are
            // skipped.
            if (d > dist[c]) continue;
            for (int k = 0; k < dirs; k++) {
                int x = c % w + DX[k], y = c / w + DY[k], m = y * w + x;
                if (x < 0 || y < 0 || x >= w || y >= h || grid[m] == 1 || !Game.letterAt(x, y) && Game.letterAt(x - DX[k], y - DY[k]) && Game.letterAt(x - 2 * DX[k], y - 2 * DY[k])) continue;
                // A turn adds 1 when the step into c differs from the step out; e.g. straight 10,
                // grid value 2 and a turn give d + 13.
                int nd = d + (k < 4 ? straight : diagonal) + grid[m] + (c != sy * w + sx && c - prev[c] != m - c ? 1 : 0);
                if (nd < dist[m]) {
                    dist[m] = nd;
                    prev[m] = c;
                    int i = qn++;
                    q[i] = (long) nd << 32 | m;
                    for (int p; i > 0 && q[p = (i - 1) / 2] > q[i]; i = p) {
                        long s = q[i]; q[i] = q[p]; q[p] = s;
                    }
                }
            }
        }
        count = 0;
        // An unreached target leaves count 0; xs and ys keep the previous path.
        if (dist[t] == Integer.MAX_VALUE) return;
        for (int c = t; ; c = prev[c]) {
            count++;
            if (c == sy * w + sx) break;
        }
        xs = new int[count];
        ys = new int[count];
        for (int i = 0, c = t; i < count; i++, c = prev[c]) {
            xs[i] = c % w;
            ys[i] = c / w;
        }
    }

    int length() {
        return count;
    }

    int size() {
        return count;
    }

    int getX(int i) {
        return xs[i];
    }

    int getY(int i) {
        return ys[i];
    }
}
