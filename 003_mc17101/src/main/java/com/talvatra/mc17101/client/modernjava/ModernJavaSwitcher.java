package com.talvatra.mc17101.client.modernjava;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The switch-off, run in its own process: it keeps trying to rename the
 * lwjgl3ify jar, which works once the game has closed, unless the request file
 * is withdrawn first. Uses only the standard library.
 */
public final class ModernJavaSwitcher {
	/** Twelve hours, then it gives up. */
	private static final long GIVE_UP_MILLIS = 12L * 60 * 60 * 1000;

	private ModernJavaSwitcher() {
	}

	public static void main(String[] args) throws InterruptedException {
		// The arguments come from ModernJava.spawnSwitcher in this order.
		if (args.length < 3) {
			log("usage: <jar> <new name> <request file>");
			return;
		}
		File from = new File(args[0]);
		File to = new File(args[1]);
		File request = new File(args[2]);

		log("waiting to rename " + from + " to " + to.getName());
		long deadline = System.currentTimeMillis() + GIVE_UP_MILLIS;
		// Polls once a second until the twelve-hour deadline.
		while (System.currentTimeMillis() < deadline) {
			// The game took the switch-off back.
			if (!request.isFile()) {
				log("request withdrawn, leaving " + from.getName() + " as it is");
				return;
			}
			if (!from.exists()) {
				// Already switched over, or gone: there is nothing left to wait for.
				log(to.exists() ? "already renamed" : "the jar is gone");
				// Deleting the request lets the game see that no switch-off is pending.
				request.delete();
				return;
			}
			try {
				// Fails while the game still holds the jar; tried again a second later.
				Files.move(from.toPath(), to.toPath());
				request.delete();
				log("renamed");
				return;
			} catch (IOException stillHeld) {
				Thread.sleep(1000);
			}
		}
		log("gave up after twelve hours");
	}

	private static void log(String line) {
		// Standard output goes to the log file the game redirected it to.
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line);
	}
}
