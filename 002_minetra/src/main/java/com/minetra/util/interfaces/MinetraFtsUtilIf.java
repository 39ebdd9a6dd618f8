package com.minetra.util.interfaces;

/**
 * The full-text utility handed out by
 * {@link com.minetra.core.interfaces.MinetraDriverIf#getFtsUtil()}. No caller in this code base
 * uses a member of it, so it declares none.
 */
public interface MinetraFtsUtilIf {
}
