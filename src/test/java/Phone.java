/*
 * Prepares MicroEmulator's default device once per JVM, with no window and an in-memory record
 * store, so tests can call the phone API.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: sets up MicroEmulator's default device headless, so that the phone API works. */
final class Phone {

	private static boolean ready;

	static synchronized void device() throws Exception {
		if (ready)
			return;
		System.setProperty("java.awt.headless", "true");
		// The emulator that Headless creates is private, so it is read by reflection.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(new Headless());
		emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// Set only after initParams returns, so a failed setup is tried again on the next call.
		ready = true;
	}
}
