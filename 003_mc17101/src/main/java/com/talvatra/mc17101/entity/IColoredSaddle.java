package com.talvatra.mc17101.entity;

/**
 * Exposes an entity's saddle colour.
 */
public interface IColoredSaddle {

    int btb$getSaddleColor();

    void btb$setSaddleColor(int color);
}
