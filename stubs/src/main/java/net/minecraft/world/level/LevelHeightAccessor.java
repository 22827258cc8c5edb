// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: only what the mod and host call.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** getHeight */
    int m_141928_();

    /** getMinBuildHeight */
    int m_141937_();

    /** getMaxBuildHeight */
    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    /** getSectionsCount */
    default int m_151559_() {
        return m_141928_() >> 4;
    }

    /** getMinSection */
    default int m_151560_() {
        return m_141937_() >> 4;
    }

    /** getSectionYFromSectionIndex */
    default int m_151568_(int index) {
        return index + m_151560_();
    }
}
