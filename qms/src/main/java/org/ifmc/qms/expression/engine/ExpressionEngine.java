package org.ifmc.qms.expression.engine;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.data.Data;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.method.Method;

/**
 * Evaluates rule expressions. An expression is a condition built of method calls, field names and
 * literals, combined with not, and, or and parentheses:
 * <pre>IsEmpty(FAC_PHONE) or IsValidPhoneNumber(FAC_PHONE, '10')</pre>
 * <ul>
 * <li>a call <code>Name(argument, ...)</code> runs the {@link Method} registered under its class's simple
 * name with the extension point {@value #EXTENSION_POINT} (<code>&lt;method class="..."/&gt;</code>);
 * its arguments are expressions too;</li>
 * <li>a field name (letters, digits, "_" and ".") stands for the field's value in the {@link Context}
 * (null when it has none); "Demographic.x" and "Resident.x" are read through the context's adapters;</li>
 * <li>a literal is text in single or double quotes, or a number (passed as text);</li>
 * <li>and/or evaluate their right side only when the left does not decide.</li>
 * </ul>
 */
public class ExpressionEngine {

	public static final String EXTENSION_POINT = "org.ifmc.qms.expressionMethods";

	private static Map<String, IConfigurationElement> methods;

	/** The expression read from its text, ready to be evaluated many times. */
	public static Expression parse(String expression) throws ExpressionEngineException {
		return new ExpressionParser(expression).parse();
	}

	/** The value of the expression against the context. */
	public static Object evaluate(String expression, Context context) throws ExpressionEngineException {
		return parse(expression).evaluate(context);
	}

	/** Whether the condition holds for the field values. */
	public static boolean isTrue(String expression, Map<String, ? extends Data> values)
			throws ExpressionEngineException {
		return parse(expression).isTrue(new Context(values));
	}

	static synchronized boolean isMethod(String name) {
		if (methods == null) {
			methods = new HashMap<String, IConfigurationElement>();
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
				String className = e.getAttribute("class");
				methods.put(className.substring(className.lastIndexOf('.') + 1), e);
			}
		}
		return methods.containsKey(name);
	}

	/** A new instance of the method registered under the name. */
	static Method createMethod(String name) throws ExpressionEngineException {
		if (!isMethod(name)) {
			throw new ExpressionEngineException("No method " + name);
		}
		try {
			return (Method) methods.get(name).createExecutableExtension("class");
		} catch (Exception e) {
			throw new ExpressionEngineException("Method " + name + " cannot be created", e);
		}
	}
}
