package minetra.engine;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provides static helper methods for calculating the difference between two
 * lists of PersistentNode using Myers' diff algorithm.
 */
public final class MyersDiff {

	private MyersDiff() {

	}

	/**
	 * Computes the shortest edit script for transforming aText into bText.
	 * Items of aText that are deleted are added to sourceLCSList, and items of
	 * bText that are inserted are added to targetLCSList.
	 * 
	 * @param aText
	 *            The original list
	 * @param bText
	 *            The new list
	 * @param sourceLCSList
	 *            receives the nodes deleted from aText.
	 * @param targetLCSList
	 *            receives the nodes inserted from bText.
	 * @param comparator
	 *            computes the hashes that are compared
	 * @param limit
	 *            the maximum number of edit steps to explore
	 * @return whether an edit script was found within the limit.
	 */
	public static boolean computeDiff(final ArrayList<PersistentNode> aText,
			final ArrayList<PersistentNode> bText, ArrayList<PersistentNode> sourceLCSList,
			ArrayList<PersistentNode> targetLCSList, DigestHasher comparator,
			int limit) {

		final int aLen = aText.size(); // (M)
		final int bLen = bText.size(); // (N)

		// caches of the hashes computed for aText & bText, since hashing is
		// expensive
		final byte[][] aCmp = new byte[aLen][];
		final byte[][] bCmp = new byte[bLen][];

		// the largest possible size of the edit script:
		final int max = aLen + bLen; // (N + M)

		// the number of point slots in each saved path:
		final int trace_size = max + 2;

		// save paths:
		final ArrayList<long[]> trace = new ArrayList<long[]>();

		// v[max + k] holds the furthest x reached on diagonal k = x - y
		int[] v = new int[2 * max + 2];
		int x = 0, y = 0;

		// The search stops after limit edit steps even when the full script would be longer, and
		// then reports false with the lists partly untouched.
		int loop_end = Math.min(max, limit);

		// d is the number of edit steps taken so far
		for (int d = 0; d <= loop_end; d++) {
			// Only diagonals with the same parity as d are reachable in d steps, hence the step of
			// 2.
			for (int k = -d; k <= d; k += 2) {
				// right or down?
				if (k != -d
						&& (k == d || v[max + k - 1] >= v[max + k + 1])) {
					// right
					x = v[max + k - 1] + 1;

					recordStep(trace, x, x - k, v[max + k - 1],
							v[max + k - 1] - k + 1, trace_size);
				} else {
					// down
					x = v[max + k + 1];

					recordStep(trace, x, x - k, v[max + k + 1], v[max + k + 1]
							- k - 1, trace_size);
				}

				y = x - k;
				// follow the diagonal while the hashes match
				while (x < aLen && y < bLen) {

					// hashes are computed lazily and cached
					if (aCmp[x] == null) {
						byte[] hash = comparator.computeHash(aText.get(x), true);
						aCmp[x] = hash;
					}
					if (bCmp[y] == null) {
						byte[] hash = comparator.computeHash(bText.get(y), true);
						bCmp[y] = hash;
					}

					if (!Arrays.equals(aCmp[x], bCmp[y])) {
						break;
					}
					x++;
					y++;
					recordStep(trace, x, y, x - 1, y - 1, trace_size);
				}

				v[max + k] = x;

				// The first path to reach (aLen, bLen) uses the fewest edits, since d grows by one
				// per round.
				if (x >= aLen && y >= bLen) {
					// reconstruct path
					collectLcs(trace, aText, bText, x, y, sourceLCSList,
							targetLCSList);
					return true;
				}
			}// end k loop
		}// end d loop
		return false;
	}

	private static long encodePoint(final int x, final int y) {
		// x goes into the high 32 bits and y into the low ones; both are non-negative list
		// indices, so y does not sign-extend into x. For example (3, 5) encodes as
		// 0x0000000300000005.
		return ((long) x << 32) | y;
	}

	private static int pointX(long tracePoint) {
		return (int) (tracePoint >> 32);
	}

	private static int pointY(long tracePoint) {
		return (int) tracePoint;
	}

	/**
	 * Each trace holds the encoded points of one path; its last slot stores the
	 * index of the path's last point. Appends (x, y) to the trace ending in
	 * (xOud, yOud), or adds a copy of a trace passing through (xOud, yOud) that
	 * is cut there and continued with (x, y).
	 */
	private static void recordStep(final ArrayList<long[]> trace,
			final int x, final int y, final int xOud, final int yOud, int trace_size) {
		if (trace.size() > 0) {
			for (int i = 0; i < trace.size(); i++) {
				long[] v = trace.get(i);

				int pos = (int) v[v.length - 1];

				int xTemp = pointX(v[pos]);
				int yTemp = pointY(v[pos]);

				if (xTemp == xOud && yTemp == yOud) {
					v[pos + 1] = encodePoint(x, y);
					v[v.length - 1] = pos + 1;
					trace.set(i, v);
					return;
				}

				// When (xOud, yOud) lies inside an existing path, the path is copied up to that
				// point so both branches are kept.
				for (int j = pos; j > -1; j--) {
					xTemp = pointX(v[j]);
					yTemp = pointY(v[j]);
					if (xTemp == xOud && yTemp == yOud) {
						long[] nV = v.clone();
						nV[j + 1] = encodePoint(x, y);

						for (int k = j + 2; k < nV.length - 1; k++) {
							nV[k] = encodePoint(0, 0);
						}

						nV[nV.length - 1] = j + 1;
						trace.add(nV);
						return;
					}
				}
			}
		} else {
			// The first trace starts at (x, y) with its last-point index 0, since a new array
			// holds zeros.
			long[] v = new long[trace_size + 1];
			v[0] = encodePoint(x, y);
			int pos = (int) v[v.length - 1];
			v[pos] = 0;
			trace.add(v);
		}
	}

	private static long[] findTrace(
			final ArrayList<long[]> trace, final int x, final int y) {
		for (int i = 0; i < trace.size(); i++) {
			long[] v = trace.get(i);
			int pos = (int) v[v.length - 1];
			long xTemp = v[pos];
			if (pointX(xTemp) == x && pointY(xTemp) == y) {
				return v;
			}
		}
		return null;
	}

	private static void collectLcs(final ArrayList<long[]> trace,
			final ArrayList<PersistentNode> a, final ArrayList<PersistentNode> b,
			final int x, final int y, ArrayList<PersistentNode> sourceLCSList,
			ArrayList<PersistentNode> targetLCSList) {
		long[] v = findTrace(trace, x, y);

		for (int i = 1; i < v[v.length - 1] + 1; i++) {

			// A step that changes exactly one of x and y is an edit: an x step deletes a[x - 1], a
			// y step inserts b[y - 1]; diagonal steps change both and are skipped.
			boolean insertOrDelete = pointX(v[i]) - pointX(v[i - 1]) == 1 ? true
					: false;
			insertOrDelete = insertOrDelete
					^ (pointY(v[i]) - pointY(v[i - 1]) == 1 ? true : false);

			if (insertOrDelete) {
				if (pointX(v[i]) - pointX(v[i - 1]) == 1) {
					sourceLCSList.add(a.get(pointX(v[i]) - 1));
				} else {
					targetLCSList.add(b.get(pointY(v[i]) - 1));
				}
			}
		}
	}
}
