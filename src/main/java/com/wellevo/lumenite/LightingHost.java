/*
 * Lets an object hold and expose a LevelLighting through a getter and setter pair.
 */
package com.wellevo.lumenite;

public interface LightingHost {

  LevelLighting lumenite$lighting();

  void lumenite$lighting(LevelLighting lighting);
}
