// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: a block's light properties, and the
// state base class that the mod's BlockStateBaseMixin extends.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final int lightBlock;
    protected final int lightEmission;
    protected final boolean canOcclude;
    protected final boolean useShapeForLightOcclusion;
    /** Bit d set: the face toward Direction d is full. */
    protected final int fullFaces;

    protected BlockBehaviour(int lightBlock, int lightEmission, boolean canOcclude, boolean useShapeForLightOcclusion,
                             int fullFaces) {
        this.lightBlock = lightBlock;
        this.lightEmission = lightEmission;
        this.canOcclude = canOcclude;
        this.useShapeForLightOcclusion = useShapeForLightOcclusion;
        this.fullFaces = fullFaces;
    }

    public abstract static class BlockStateBase {
        private final Block owner;

        protected BlockStateBase(Block owner) {
            this.owner = owner;
        }

        /** getBlock */
        public Block m_60734_() {
            return owner;
        }

        /** getLightBlock */
        public int m_60739_(BlockGetter level, BlockPos pos) {
            // Fixed per block here, ignoring level and pos; vanilla asks the block, whose answer
            // may depend on them.
            return ((BlockBehaviour) owner).lightBlock;
        }

        /** getLightEmission */
        public int m_60791_() {
            return ((BlockBehaviour) owner).lightEmission;
        }

        /** canOcclude */
        public boolean m_60815_() {
            return ((BlockBehaviour) owner).canOcclude;
        }

        /** useShapeForLightOcclusion */
        public boolean m_60787_() {
            return ((BlockBehaviour) owner).useShapeForLightOcclusion;
        }

        /** getFaceOcclusionShape */
        public VoxelShape m_60655_(BlockGetter level, BlockPos pos, Direction direction) {
            // A full or empty cube chosen by one face bit; vanilla cuts the face from the block's
            // occlusion shape, which may be partial.
            return (((BlockBehaviour) owner).fullFaces >> direction.ordinal() & 1) != 0 ? Shapes.m_83144_() : Shapes.m_83040_();
        }

        /** isAir */
        public boolean m_60795_() {
            return owner.isAir();
        }
    }
}
