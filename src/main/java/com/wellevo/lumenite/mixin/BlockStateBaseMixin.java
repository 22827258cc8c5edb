package com.wellevo.lumenite.mixin;

import com.wellevo.lumenite.LightCell;

import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries the per-state {@link LightCell} word on each
 * {@link BlockBehaviour.BlockStateBase} instance; {@code -1} until assigned.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateBaseMixin implements LightCell {
    /**
     * Starts at -1 so a state that has not yet been given a cell can be told apart from any
     * assigned word.
     */
    @Unique
    private int lumenite$cell = -1;

    @Override
    public int lumenite$cell() {
        return lumenite$cell;
    }

    @Override
    public void lumenite$cell(int cell) {
        lumenite$cell = cell;
    }
}
