/*
 * Interface exposing one int cell value through a same-named getter and setter.
 */
package com.wellevo.lumenite;

public interface LightCell {
    int lumenite$cell();

    void lumenite$cell(int cell);
}
