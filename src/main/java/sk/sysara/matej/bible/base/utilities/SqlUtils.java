/*
 * Wraps query values in ORMLite SelectArg objects so they are passed as bound arguments rather
 * than inlined into SQL.
 */
package sk.sysara.matej.bible.base.utilities;

import com.j256.ormlite.stmt.SelectArg;

public class SqlUtils {

	public static <T> Object[] objs2Args(T... objects) {
		Object[] args = new Object[objects.length];
		for(int i = 0; i < objects.length; i++) {
			args[i] = new SelectArg(objects[i]);
		}
		return args;
	}
	
	public static Object obj2Arg(Object object) {
		return new SelectArg(object);
	}
}
