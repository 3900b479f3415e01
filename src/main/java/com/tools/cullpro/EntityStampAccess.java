package com.tools.cullpro;

/**
 * Accessor for the per-frame stamp the limiter marks visible entities with.
 * Deciding visibility is a field read compared against the current stamp.
 */
public interface EntityStampAccess {

	/** Last stamp written to this entity by {@code EntityRenderLimiter}. */
	int cullpro$getCullStamp();

	/**
	 * Written with the current stamp, which is never 0; visibility compares stamps for equality
	 * only.
	 */
	void cullpro$setCullStamp(int stamp);
}
