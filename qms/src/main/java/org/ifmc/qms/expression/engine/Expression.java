package org.ifmc.qms.expression.engine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.data.Data;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.exception.MethodException;
import org.ifmc.qms.expression.engine.method.Method;

/**
 * A parsed expression (see {@link ExpressionEngine}).
 */
public abstract class Expression {

	/** The value against the context: a method's result, a field's value or a literal. */
	public abstract Object evaluate(Context context) throws ExpressionEngineException;

	/** The fields the expression reads. */
	public Set<String> getFields() {
		Set<String> fields = new LinkedHashSet<String>();
		addFields(fields);
		return fields;
	}

	void addFields(Set<String> fields) {
	}

	/** Whether the expression, a condition, holds. */
	public boolean isTrue(Context context) throws ExpressionEngineException {
		Object value = evaluate(context);
		if (value != null && !(value instanceof Boolean)) {
			throw new ExpressionEngineException("Not a condition: " + this);
		}
		return Boolean.TRUE.equals(value);
	}

	static class Literal extends Expression {
		private final String text;

		Literal(String text) {
			this.text = text;
		}

		public Object evaluate(Context context) {
			return text;
		}

		public String toString() {
			return "'" + text + "'";
		}
	}

	static class Field extends Expression {
		private final String name;

		Field(String name) {
			this.name = name;
		}

		public Object evaluate(Context context) {
			Data data = context.getFieldValue(name);
			return data == null ? null : data.getValue();
		}

		void addFields(Set<String> fields) {
			fields.add(name);
		}

		public String toString() {
			return name;
		}
	}

	static class Call extends Expression {
		private final String name;

		private final List<Expression> arguments;

		Call(String name, List<Expression> arguments) {
			this.name = name;
			this.arguments = arguments;
		}

		public Object evaluate(Context context) throws ExpressionEngineException {
			List<Object> values = new ArrayList<Object>();
			for (Expression argument : arguments) {
				values.add(argument.evaluate(context));
			}
			Method method = ExpressionEngine.createMethod(name);
			method.setArguments(values);
			try {
				return method.execute(context);
			} catch (RuntimeException e) {
				throw new MethodException("Method " + name + " failed on " + values, e);
			}
		}

		void addFields(Set<String> fields) {
			for (Expression argument : arguments) {
				argument.addFields(fields);
			}
		}

		public String toString() {
			String text = arguments.toString();
			return name + "(" + text.substring(1, text.length() - 1) + ")";
		}
	}

	static class Not extends Expression {
		private final Expression operand;

		Not(Expression operand) {
			this.operand = operand;
		}

		public Object evaluate(Context context) throws ExpressionEngineException {
			return !operand.isTrue(context);
		}

		void addFields(Set<String> fields) {
			operand.addFields(fields);
		}

		public String toString() {
			return "not " + operand;
		}
	}

	/** and (when {@link #and}) or or: the right side runs only when the left does not decide. */
	static class Logical extends Expression {
		private final boolean and;

		private final Expression left;

		private final Expression right;

		Logical(boolean and, Expression left, Expression right) {
			this.and = and;
			this.left = left;
			this.right = right;
		}

		public Object evaluate(Context context) throws ExpressionEngineException {
			if (left.isTrue(context) != and) {
				return !and;
			}
			return right.isTrue(context);
		}

		void addFields(Set<String> fields) {
			left.addFields(fields);
			right.addFields(fields);
		}

		public String toString() {
			return "(" + left + (and ? " and " : " or ") + right + ")";
		}
	}
}
