package com.wellevo.lumenite;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.extensions.IForgeBlock;

import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/** Whether a block's light emission can be taken from its state alone, decided once per block
    class: the position-aware getLightEmission must be Forge's default or Zeta's mixin delegate
    to its own default. */
final class PositionIndependence {
  private static final String ZETA_DELEGATE_MIXIN = ".IZetaBlockMixin_FAKE";

  private static final String ZETA_DEFAULT_EMISSION =
      "org.violetmoon.zeta.block.ext.IZetaBlockExtensions";

  private static final Map<Class<?>, Boolean> BY_BLOCK_CLASS = new ConcurrentHashMap<>();

  private PositionIndependence() {}

  static boolean check(Block block) {
    // A block for which m_49967_() is true never qualifies. Otherwise the answer is computed at
    // most once per block class and then cached.
    return !block.m_49967_()
        && BY_BLOCK_CLASS.computeIfAbsent(block.getClass(), PositionIndependence::emissionIsDefault);
  }

  /** True when getLightEmission is declared by {@link IForgeBlock} or is Zeta's merged
      delegate; any reflection failure counts as not default. */
  private static boolean emissionIsDefault(Class<?> type) {
    try {
      // getMethod also finds inherited interface defaults, so the declaring class is IForgeBlock
      // only when nothing in the hierarchy overrides it.
      var emission = type.getMethod("getLightEmission",
          BlockState.class, BlockGetter.class, BlockPos.class);
      return emission.getDeclaringClass() == IForgeBlock.class || isZetaDelegate(type, emission);
    } catch (NoSuchMethodException | RuntimeException | LinkageError e) {
      return false;
    }
  }

  private static boolean isZetaDelegate(Class<?> type, Method emission) throws NoSuchMethodException {
    var merged = emission.getAnnotation(MixinMerged.class);
    // Requires both the Zeta merge marker and an unoverridden Zeta default. A missing
    // getLightEmissionZeta throws into the caller, which then returns false.
    return merged != null && merged.mixin().endsWith(ZETA_DELEGATE_MIXIN)
        && type.getMethod("getLightEmissionZeta",
                BlockState.class, BlockGetter.class, BlockPos.class)
            .getDeclaringClass().getName().equals(ZETA_DEFAULT_EMISSION);
  }
}
