package com.wellevo.lumenite;

/** The extra light setting; {@link Lumenite#extraLight} starts as {@link #NONE}. */
public enum ExtraLight {
  NONE
}
