/*
 * Parses by recursive descent with precedence from or (lowest) through and, down to not and single
 * values (highest). All methods share one cursor, position, which each step advances. peek skips
 * whitespace before every look, so spaces are allowed between any tokens.
 */
package org.ifmc.qms.expression.engine;

import java.util.ArrayList;
import java.util.List;

import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;

/**
 * Reads the text of an expression (see {@link ExpressionEngine}) into an {@link Expression}.
 */
class ExpressionParser {

	private final String text;

	private int position;

	ExpressionParser(String text) {
		this.text = text;
	}

	Expression parse() throws ExpressionEngineException {
		Expression expression = or();
		// The whole text must be consumed, so "A B" fails at B.
		if (peek() != 0) {
			throw error("Unexpected text");
		}
		return expression;
	}

	private Expression or() throws ExpressionEngineException {
		Expression left = and();
		while (keyword("or")) {
			// The loop builds a left-leaning tree: "a or b or c" becomes ((a or b) or c).
			left = new Expression.Logical(false, left, and());
		}
		return left;
	}

	private Expression and() throws ExpressionEngineException {
		Expression left = unary();
		while (keyword("and")) {
			left = new Expression.Logical(true, left, unary());
		}
		return left;
	}

	private Expression unary() throws ExpressionEngineException {
		if (keyword("not")) {
			// Not binds tighter than and, so "not A and B" means (not A) and B.
			return new Expression.Not(unary());
		}
		char c = peek();
		if (c == '(') {
			position++;
			Expression inner = or();
			expect(')');
			return inner;
		}
		if (c == '\'' || c == '"') {
			// There is no escaping, so a literal ends at the next quote of the same kind.
			int end = text.indexOf(c, position + 1);
			if (end < 0) {
				throw error("Unclosed text");
			}
			String literal = text.substring(position + 1, end);
			position = end + 1;
			return new Expression.Literal(literal);
		}
		String word = word();
		if (word.isEmpty()) {
			throw error("Expected a value");
		}
		// word() accepts '-', so "-5" is read as a literal.
		if (Character.isDigit(word.charAt(0)) || word.charAt(0) == '-') {
			return new Expression.Literal(word);
		}
		if (peek() != '(') {
			return new Expression.Field(word);
		}
		// Method names are checked against the registry while parsing, so an unknown method fails
		// before any evaluation.
		if (!ExpressionEngine.isMethod(word)) {
			throw error("No method " + word);
		}
		position++;
		List<Expression> arguments = new ArrayList<Expression>();
		if (peek() != ')') {
			arguments.add(or());
			while (peek() == ',') {
				position++;
				arguments.add(or());
			}
		}
		expect(')');
		return new Expression.Call(word, arguments);
	}

	/** The next character that is not a space, or 0 at the end. */
	private char peek() {
		while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
			position++;
		}
		return position < text.length() ? text.charAt(position) : 0;
	}

	private String word() {
		peek();
		int start = position;
		while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position))
				|| "_.-".indexOf(text.charAt(position)) >= 0)) {
			position++;
		}
		return text.substring(start, position);
	}

	private boolean keyword(String keyword) {
		int start = position;
		// The whole word is compared, ignoring case, so "AND" matches but "order" does not match
		// "or". On a mismatch the cursor goes back.
		if (word().equalsIgnoreCase(keyword)) {
			return true;
		}
		position = start;
		return false;
	}

	private void expect(char c) throws ExpressionEngineException {
		if (peek() != c) {
			throw error("Expected " + c);
		}
		position++;
	}

	private ExpressionEngineException error(String message) {
		return new ExpressionEngineException(message + " at " + position + " in: " + text);
	}
}
