/*
 * Stand-in for the Xamarin.Android runtime's TypeManager (a host that cannot run here). It keeps
 * which instance was activated as which managed type with its arguments, so a run can read them
 * back; no managed peer is created.
 */
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TypeManager {
	public static final class Activation {
		public final String managedType;
		public final String signature;
		public final Object instance;
		public final Object[] arguments;

		Activation (String managedType, String signature, Object instance, Object[] arguments) {
			this.managedType = managedType;
			this.signature = signature;
			this.instance = instance;
			this.arguments = arguments;
		}
	}

	private static final List<Activation> activations = Collections.synchronizedList (new ArrayList<> ());

	private TypeManager () {
	}

	public static void Activate (String managedType, String signature, Object instance, Object[] arguments) {
		activations.add (new Activation (managedType, signature, instance, arguments.clone ()));
	}

	public static List<Activation> activations () {
		synchronized (activations) {
			return new ArrayList<> (activations);
		}
	}
}
