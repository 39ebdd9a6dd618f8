package minetra.engine;

import com.minetra.util.interfaces.MinetraFtsUtilIf;

/**
 * The full-text utility that Driver.getFtsUtil hands out; MinetraFtsUtilIf declares no members.
 */
public final class FtsUtilImpl implements MinetraFtsUtilIf {
}
