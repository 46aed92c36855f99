package com.talvatra.mc17101.areas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Area edits sent from the web map as chat lines: keys checked, split parts joined, shapes validated. */
class AreaRequestTest {

    private static final String ADD = "{\"op\":\"add\",\"id\":\"north\",\"label\":\"North\",\"world\":\"world\","
            + "\"x\":[0,10,10],\"z\":[0,0,10],\"color\":\"ff8800\"}";

    @Test
    void splitAddWithAnActiveKeyIsJoinedAndValidated(@TempDir Path dir) throws IOException {
        Files.write(dir.resolve(AreaKeys.LEGACY_FILE), "old-shared-key".getBytes(StandardCharsets.UTF_8));
        final AreaKeys keys = new AreaKeys(dir.toFile());
        String key = keys.keyFor("u1", "Alice");
        AreaRequest.Parser parser = new AreaRequest.Parser(new AreaRequest.KeyCheck() {
            @Override
            public AreaKeys.Entry owner(String offered) {
                return keys.ownerOf(offered);
            }

            @Override
            public boolean retired(String offered) {
                return keys.isRetired(offered);
            }
        });

        assertTrue(parser.accept("!btbarea " + key + " t1 2/2 " + ADD.substring(40), 0L).waiting);
        AreaRequest.Outcome done = parser.accept("!btbarea " + key + " t1 1/2 " + ADD.substring(0, 40), 1L);
        assertEquals(AreaRequest.Op.ADD, done.request.op);
        assertEquals("Alice", done.owner.name);
        assertArrayEquals(new double[] {0, 10, 10}, done.request.area.x);

        assertFalse(parser.accept("!btbareaX " + key + " t 1/1 {}", 2L).ours);
        assertEquals("wrong key", parser.accept("!btbarea nope t 1/1 " + ADD, 2L).error);
        assertEquals("retired key", parser.accept("!btbarea old-shared-key t 1/1 " + ADD, 2L).error);
        assertEquals("bad part numbers", parser.accept("!btbarea " + key + " t 3/2 " + ADD, 2L).error);
        assertEquals("flat shape", AreaRequest.parse(ADD.replace("[0,0,10]", "[0,0,0.5]")).error);
        assertEquals("bad id", AreaRequest.parse(ADD.replace("north", "North!")).error);
    }
}
