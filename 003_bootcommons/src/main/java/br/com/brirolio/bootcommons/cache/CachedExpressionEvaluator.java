/*
 * Parses each distinct SpEL string once and reuses the result; the cache is static, so all
 * instances share it.
 */
package br.com.brirolio.bootcommons.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;

public final class CachedExpressionEvaluator {

    private static final Map<String, Expression> CACHED = new ConcurrentHashMap<>();
    final SpelExpressionParser expressionParser = new SpelExpressionParser();

    public Expression parse(String expression) {
        // On a parse error nothing is stored and the exception propagates.
        return CACHED.computeIfAbsent(expression, expressionParser::parseExpression);
    }
}
