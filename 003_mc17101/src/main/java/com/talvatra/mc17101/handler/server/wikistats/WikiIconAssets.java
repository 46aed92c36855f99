package com.talvatra.mc17101.handler.server.wikistats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The bundled icon sprite sheet that is uploaded to the wiki as {@code BTB-WikiStats-Icons-v3.png}. */
final class WikiIconAssets {

    static final String SPRITE_RESOURCE = "/assets/mc17101/wikistats/icons.png";
    private static final int MAX_SPRITE_BYTES = 4 * 1024 * 1024;

    private WikiIconAssets() {}

    static Sprite loadBundledSprite() throws IOException {
        try (InputStream stream = WikiIconAssets.class.getResourceAsStream(SPRITE_RESOURCE);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            if (stream == null) throw new IOException("The bundled wiki icon sprite is missing");
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
                if (buffer.size() > MAX_SPRITE_BYTES) throw new IOException("The bundled wiki icon sprite is too large");
            }
            byte[] png = buffer.toByteArray();
            if (png.length < 8 || (png[0] & 0xff) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
                throw new IOException("The bundled wiki icon sprite is not a PNG");
            }
            return new Sprite(png, MediaWikiClient.hex("SHA-256", png));
        }
    }

    static final class Sprite {
        private final byte[] png;
        private final String fingerprint;

        private Sprite(byte[] png, String fingerprint) {
            this.png = png;
            this.fingerprint = fingerprint;
        }

        byte[] getPng() { return png.clone(); }
        String getFingerprint() { return fingerprint; }
    }
}
