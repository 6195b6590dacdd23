import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * TEST ONLY: a Java Sound provider of one silent synthesizer, which opens without an audio line and
 * whose receiver discards every message. There is no sound device here or in CI, and Java's own
 * synthesizer cannot open without one; with this as the default synthesizer MicroEmulator's MIDI
 * player opens its sequencer for real, so the tests can follow the music by the players' states.
 * Registered in META-INF/services and chosen with the property set by {@link #install()}.
 */
public class SilentMidi extends MidiDeviceProvider implements InvocationHandler {
	static final String PROPERTY = "javax.sound.midi.Synthesizer";
	static final MidiDevice.Info INFO = new MidiDevice.Info("Silent", "test", "discards MIDI", "1") {
	};

	private boolean open;

	/** Makes the silent synthesizer the default one; call before the game first loads music. */
	static void install() {
		System.setProperty(PROPERTY, "SilentMidi");
	}

	/** Other tests see no device: Java Sound stays as it is there. */
	public MidiDevice.Info[] getDeviceInfo() {
		return "SilentMidi".equals(System.getProperty(PROPERTY)) ? new MidiDevice.Info[] { INFO } : new MidiDevice.Info[0];
	}

	public MidiDevice getDevice(MidiDevice.Info info) {
		return (MidiDevice) Proxy.newProxyInstance(Synthesizer.class.getClassLoader(),
				new Class[] { Synthesizer.class }, new SilentMidi());
	}

	public Object invoke(Object proxy, Method m, Object[] args) {
		String name = m.getName();
		if (name.equals("getDeviceInfo"))
			return INFO;
		if (name.equals("open") || name.equals("close"))
			open = name.equals("open");
		if (name.equals("isOpen"))
			return Boolean.valueOf(open);
		if (name.equals("getReceiver"))
			return new Receiver() {
				public void send(MidiMessage message, long timeStamp) {
				}

				public void close() {
				}
			};
		if (name.equals("getMaxReceivers") || name.equals("getMicrosecondPosition"))
			return m.getReturnType() == int.class ? (Object) Integer.valueOf(-1) : (Object) Long.valueOf(-1);
		if (name.equals("equals"))
			return Boolean.valueOf(proxy == args[0]);
		if (name.equals("hashCode"))
			return Integer.valueOf(System.identityHashCode(proxy));
		if (name.equals("toString"))
			return "Silent";
		if (m.getReturnType() == boolean.class)
			return Boolean.FALSE;
		if (m.getReturnType() == int.class)
			return Integer.valueOf(0);
		if (m.getReturnType() == long.class)
			return Long.valueOf(0);
		return null;
	}
}
