/*
 * Exposes one custom permission name as Manifest.permission.JPUSH_MESSAGE.
 */
package com.norriro.rxjava;

public final class Manifest {

	public static final class permission {

		public static final String JPUSH_MESSAGE = "com.zjhpyy.b2b.permission.JPUSH_MESSAGE";

	}

}
