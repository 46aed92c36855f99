package com.talvatra.mc17101.areas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules of a map area: its size, its id from the label, and the style of its level. */
class AreaTest {

    @Test
    void sizeFromTwoCornersOrAnOutline() {
        Area box = new Area();
        box.x = new double[] {10, 0};
        box.z = new double[] {0, 5};
        assertEquals(50L, box.blocks());
        Area triangle = new Area();
        triangle.x = new double[] {0, 10, 0};
        triangle.z = new double[] {0, 0, 10};
        assertEquals(50L, triangle.blocks());
        assertTrue(new Area().isComposed());
    }

    @Test
    void slugFoldsSwedishLettersAndGivesAValidId() {
        assertEquals("las-angsbo", Area.slug("  Lås Ängsbo!! "));
        assertTrue(Area.validId(Area.slug("Östra Åby")));
        assertEquals("", Area.slug("?!"));
        assertFalse(Area.validId(""));
        assertEquals(Area.MAX_ID, Area.slug("x".repeat(40)).length());
    }

    @Test
    void styleFollowsTheLevelAndACountryHasNoParent() {
        Area area = new Area();
        area.level = Area.LEVEL_COUNTRY;
        area.parent = "world";
        area.applyStyle();
        assertEquals(3, area.weight);
        assertNull(area.parent);
        assertEquals(Area.LEVEL_REGION, Area.parentLevelOf(Area.LEVEL_PLACE));
        assertNull(Area.parentLevelOf("planet"));
    }
}
