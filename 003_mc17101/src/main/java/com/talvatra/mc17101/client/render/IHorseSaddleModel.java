package com.talvatra.mc17101.client.render;

/** A horse model that can draw the saddle's seat on its own. */
public interface IHorseSaddleModel {

    /**
     * Draws the saddle seat.
     *
     * @param partialTicks the render partial tick
     */
    void btb$renderSaddleSeat(float partialTicks);
}
