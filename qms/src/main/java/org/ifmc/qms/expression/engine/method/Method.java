package org.ifmc.qms.expression.engine.method;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.exception.MethodException;

/**
 * A function of the rule expressions. An expression names it by its class's simple name; plug-ins
 * register their methods with the extension point org.ifmc.qms.expressionMethods. The engine makes a
 * new instance for every call, gives it the call's arguments in order (field values as the form holds
 * them: text, or a java.util.List for list fields; literals as text; results of nested calls) and
 * executes it.
 */
public abstract class Method {

	protected List<Object> arguments = new ArrayList<Object>();

	public List<Object> getArguments() {
		return arguments;
	}

	public void setArguments(List<?> arguments) {
		this.arguments = new ArrayList<Object>(arguments);
	}

	public Object execute(Context context) throws ExpressionEngineException {
		return internalExecute(context);
	}

	protected abstract Object internalExecute(Context context) throws ExpressionEngineException;

	/**
	 * The argument as text: null when it is missing or null; the elements joined with "," for a list.
	 */
	public String parseSingleValueArgument(int index) {
		if (index >= arguments.size() || arguments.get(index) == null) {
			return null;
		}
		Object argument = arguments.get(index);
		if (argument instanceof Collection) {
			StringBuilder text = new StringBuilder();
			for (Object element : (Collection<?>) argument) {
				text.append(text.length() == 0 ? "" : ",").append(element);
			}
			return text.toString();
		}
		return argument.toString();
	}

	public MethodException createMethodException(String message, ExpressionEngineException.Severity severity) {
		MethodException e = new MethodException(message);
		e.setSeverity(severity);
		return e;
	}

	/** Whether the value is "UTD" (unable to determine), in any case. */
	public static boolean isUTD(String value) {
		return value != null && value.trim().equalsIgnoreCase("UTD");
	}
}
