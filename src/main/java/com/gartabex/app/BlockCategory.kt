/*
 * Defines the block categories, each with an API string, a display label and the set of content
 * kinds it covers. canMoveTo compares those sets so that only upgrades pass.
 */
package com.gartabex.app

/**
 * What this phone is protecting itself from.
 *
 *  - BETTING  = betting content only
 *  - PORN     = adult content only
 *  - BOTH     = betting and adult content
 *
 * Categories only move UPWARD - see canMoveTo() below.
 */
enum class BlockCategory(
    val apiValue: String,
    val label: String,
    val coverage: Set<String>
) {
    BETTING("betting", "Betting Only", setOf("betting")),
    PORN("porn", "Adult Content Only", setOf("porn")),
    BOTH("both", "Betting + Adult Content", setOf("betting", "porn"));

    /**
     * A category can only move to a category that COVERS everything the
     * current one covers - i.e. an upgrade, never a downgrade.
     *
     * Examples:
     *   BETTING -> BETTING (no-op), PORN (blocked), BOTH (allowed)
     *   PORN    -> PORN (no-op), BETTING (blocked), BOTH (allowed)
     *   BOTH    -> nothing else is allowed, it's already the top tier
     */
    fun canMoveTo(target: BlockCategory): Boolean {
        // The check works purely on coverage sets. BETTING to BOTH asks whether {betting, porn}
        // contains {betting}, which is true. BOTH to BETTING asks whether {betting} contains
        // {betting, porn}, which is false.
        return target.coverage.containsAll(coverage)
    }
}
