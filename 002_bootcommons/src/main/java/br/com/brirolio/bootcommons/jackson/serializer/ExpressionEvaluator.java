package br.com.brirolio.bootcommons.jackson.serializer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl.Expression;
import org.apache.commons.jexl.ExpressionFactory;
import org.apache.commons.jexl.JexlContext;

public class ExpressionEvaluator {

	/**
	 * Shared by all threads and keyed by the exact expression text.
	 */
	private static final Map<String, Expression> EXPRESSIONS = new ConcurrentHashMap<String, Expression>();

	/**
	 * Evaluates a property name in the format ${property}
	 * 
	 * @param context
	 *            JEXL Context containing the bean whose properties will be evaluated
	 * @param property
	 *            property to be evaluated
	 * @param clazz
	 *            class of the return value
	 * @return result of the evaluated property
	 * @throws Exception
	 *             if there is anything wrong with the expression provided
	 */
	public static <T> T evaluateProperty(JexlContext context, String property, Class<T> clazz) throws Exception {
		Expression expr = getCompiledExpression(extractExpression(property));

		// clazz is not checked; a mismatched result surfaces as ClassCastException in the caller.
		return (T) expr.evaluate(context);
	}

	/**
	 * Evaluate all expressions present in a string
	 * 
	 * @param context
	 *            JEXL Context containing the bean whose property will be returned
	 * @param propertyWithName
	 *            value to be evaluated
	 * @return result of the evaluated property
	 * @throws Exception
	 *             if there is anything wrong with the expression provided
	 */
	public static String evaluateString(JexlContext context, String propertyWithName) throws Exception {
		if (!propertyWithName.contains("${")) {
			return propertyWithName;
		}

		// The key is the braced text and the value the expression inside it, so a repeated
		// placeholder is evaluated once and replace() covers each occurrence, and no other text.
		Map<String, String> map = getExpression(propertyWithName);

		for (Map.Entry<String, String> exp : map.entrySet()) {
			String expression = exp.getValue();
			Expression expr = getCompiledExpression(expression);

			String result = String.valueOf(expr.evaluate(context));
			propertyWithName = propertyWithName.replace(exp.getKey(), "{" + result + "}");
		}

		// "/users/${this.id}" with id 7 becomes "/users/${7}" above, then "/users/7" here; every
		// other ${ and } in the string goes too.
		propertyWithName = propertyWithName.replaceAll("\\$\\{", "").replaceAll("\\}", "");
		return propertyWithName;
	}

	static Map<String, String> getExpression(String value) {
		Map<String, String> map = new HashMap<String, String>();
		Pattern p = Pattern.compile("\\{(.*?)\\}");
		Matcher m = p.matcher(value);
		while (m.find()) {
			map.put(m.group(), m.group(1));
		}

		return map;

	}

	/**
	 * Only the first placeholder counts: "${this.active}" yields "this.active".
	 */
	private static String extractExpression(String str) {
		return str.substring(str.indexOf("${") + 2, str.indexOf("}"));
	}

	private static Expression getCompiledExpression(String expression) throws Exception {
		Expression compiledExpression = EXPRESSIONS.get(expression);
		// Not atomic: two threads may compile the same text, and the later put wins.
		if (compiledExpression == null) {
			compiledExpression = ExpressionFactory.createExpression(expression);

			EXPRESSIONS.put(expression, compiledExpression);
		}

		return compiledExpression;
	}

}
