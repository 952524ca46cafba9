/*
 * Stand-in for the Xamarin.Android runtime's registration (a host that cannot run here). It keeps
 * which Java class stands for which managed type with its method list, so a run can read them
 * back; no managed runtime answers the native methods.
 */
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Runtime {
	public static final class Registration {
		public final String managedType;
		public final Class<?> javaClass;
		public final String methods;

		Registration (String managedType, Class<?> javaClass, String methods) {
			this.managedType = managedType;
			this.javaClass = javaClass;
			this.methods = methods;
		}
	}

	private static final List<Registration> registrations = Collections.synchronizedList (new ArrayList<> ());

	private Runtime () {
	}

	public static void register (String managedType, Class<?> javaClass, String methods) {
		registrations.add (new Registration (managedType, javaClass, methods));
	}

	public static List<Registration> registrations () {
		synchronized (registrations) {
			return new ArrayList<> (registrations);
		}
	}
}
