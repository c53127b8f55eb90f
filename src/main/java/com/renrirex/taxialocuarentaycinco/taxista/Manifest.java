/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package com.renrirex.taxialocuarentaycinco.taxista;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.renrirex.taxialocuarentaycinco.taxista.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.renrirex.taxialocuarentaycinco.taxista.permission.MAPS_RECEIVE";
	}
}
