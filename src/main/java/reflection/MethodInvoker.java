package reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a method found by reflection, so code can use methods that not every SDK declares.
 */
public class MethodInvoker {

	private MethodInvoker() {
	}

	public static Object invoke(Method method, Object target, Object[] args)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return method.invoke(target, args);
	}
}
