/*
 * Groups two vectors; both fields are package-private and start null.
 */
package net.dorlevia.fsim.types.flight;

import net.dorlevia.fsim.types.vecmath.vector;

public final class VectorPair {
    vector first;
    vector second;
}
