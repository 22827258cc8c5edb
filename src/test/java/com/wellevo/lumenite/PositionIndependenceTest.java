/*
 * Checks which blocks PositionIndependence accepts: a plain block passes, while a block whose
 * emission depends on position fails, and so does one that overrides the no-argument flag.
 */
package com.wellevo.lumenite;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Which blocks may cache their light emission on the state. */
class PositionIndependenceTest {

  static class PlainBlock extends Block {
    PlainBlock() {
      super(0, 3, false, false, 0);
    }
  }

  static class PositionalBlock extends PlainBlock {
    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
      // Emission follows x, so two positions in one state can differ.
      return pos.m_123341_() & 15;
    }
  }

  static class DynamicShapeBlock extends PlainBlock {
    @Override
    public boolean m_49967_() {
      // Returning true from this flag alone must make the check fail.
      return true;
    }
  }

  @Test
  void forgesDefaultEmissionIsPositionIndependent() {
    assertTrue(PositionIndependence.check(new PlainBlock()));
  }

  @Test
  void overridesAndDynamicShapesAreNot() {
    assertFalse(PositionIndependence.check(new PositionalBlock()));
    assertFalse(PositionIndependence.check(new DynamicShapeBlock()));
  }
}
