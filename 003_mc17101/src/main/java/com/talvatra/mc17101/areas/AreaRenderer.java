package com.talvatra.mc17101.areas;

import java.util.Collection;

/**
 * A way to render the areas out, pushed one by one when they appear, disappear or change.
 */
public interface AreaRenderer {

    /** Pushes every known area.
     *
     * @param areas the set
     */
    void pushAll(Collection<Area> areas);

    /** Draws an area that has appeared or changed.
     *
     * @param area the area
     */
    void push(Area area);

    /** Takes an area away.
     *
     * @param id the id
     */
    void remove(String id);
}
