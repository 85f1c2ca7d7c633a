/*
 * After an annotated method returns, records an index entry for each element of its list result.
 * Each entry points from a key computed off the element to the key computed off the method's
 * arguments. The annotation's expressions are SpEL strings, parsed once through the shared
 * evaluator. Element expressions see the element's bean properties as variables, while the key and
 * organization expressions see the method parameters by name. Entries go to
 * InvertedIndexCacheManager, which later uses them to evict the cached entry by the element key.
 */
package br.com.brirolio.bootcommons.cache;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.support.StandardEvaluationContext;

@Aspect
public class InvertedIndexAdvice {
    private CachedExpressionEvaluator cachedExpressionEvaluator = new CachedExpressionEvaluator();
    private InvertedIndexCacheManager invertedIndexCacheManager;

    protected InvertedIndexAdvice() {
    }

    public InvertedIndexAdvice(InvertedIndexCacheManager invertedIndexCacheManager) {
        this.invertedIndexCacheManager = invertedIndexCacheManager;
    }

    /**
     * Matches methods carrying the annotation and every method of an annotated type. The target
     * runs first, so if it throws, nothing is indexed.
     */
    @Around(value = "@within(invertedindexcacheable) || @annotation(invertedindexcacheable)", argNames = "joinPoint,invertedindexcacheable")
    public Object advice(ProceedingJoinPoint joinPoint, InvertedIndexCacheable invertedindexcacheable) throws Throwable {
        Object result = joinPoint.proceed();
        final List resultAsList = getResultAsList(joinPoint, invertedindexcacheable, result);
        final Expression invertedIndexKeyExpression = cachedExpressionEvaluator.parse(invertedindexcacheable.invertedIndexKey());
        Object organization = null;
        if (invertedindexcacheable.organizationId() != null) {
            organization = getOrganization(invertedindexcacheable.organizationId(), joinPoint);
        }
        for (Object element : resultAsList) {
            final StandardEvaluationContext context = getElementEvaluationContext(element);
            final Object invertedIndexKey = invertedIndexKeyExpression.getValue(context);
            // The cache key depends only on the arguments, so each element maps to the same key.
            // Example: findByCustomer(customerId) called with 42 returns orders with ids 7 and 9.
            // With key "#customerId" and invertedIndexKey "#id" it stores 7→42 and 9→42, or
            // "7_A"→"42_A" with organization A.
            final Object cacheKey = getCacheKey(invertedindexcacheable, joinPoint);
            invertedIndexCacheManager.createInvertedCacheEntry(invertedindexcacheable.cacheName(), invertedIndexKey, cacheKey, organization);
        }
        return result;
    }

    private StandardEvaluationContext getElementEvaluationContext(Object element) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Every readable property becomes a variable, so an element with getId() is read as #id.
        final Map<String, Object> attributes = PropertyUtils.describe(element);
        final StandardEvaluationContext context = new StandardEvaluationContext();
        context.setVariables(attributes);
        return context;
    }

    private Object getOrganization(String organization, ProceedingJoinPoint joinPoint) {
        Expression keyExpression = cachedExpressionEvaluator.parse(organization);
        Signature signature = joinPoint.getSignature();
        if (signature instanceof MethodSignature) {
            // The organization expression is evaluated against the method arguments, like the
            // cache key.
            StandardEvaluationContext context = getContextFromSignatureParameters(joinPoint.getArgs(), (MethodSignature) signature);
            return keyExpression.getValue(context);
        } else {
            throw new IllegalArgumentException("@InvertedIndexCacheable was not applied to a method");
        }
    }

    private Object getCacheKey(InvertedIndexCacheable cacheable, ProceedingJoinPoint joinPoint) {
        Expression keyExpression = cachedExpressionEvaluator.parse(cacheable.key());

        Signature signature = joinPoint.getSignature();
        if (signature instanceof MethodSignature) {
            StandardEvaluationContext context = getContextFromSignatureParameters(joinPoint.getArgs(), (MethodSignature) signature);
            return keyExpression.getValue(context);
        } else {
            throw new IllegalArgumentException("@InvertedIndexCacheable was not applied to a method");
        }
    }

    private StandardEvaluationContext getContextFromSignatureParameters(Object[] args, MethodSignature signature) {
        final DefaultParameterNameDiscoverer parameterNameDiscoverer = new DefaultParameterNameDiscoverer();
        // Names come from the discoverer, so the compiled class must keep parameter names; each is
        // bound to the argument at the same position.
        final String[] paramNames = parameterNameDiscoverer.getParameterNames(signature.getMethod());
        StandardEvaluationContext context = new StandardEvaluationContext();
        for (int i = 0; i < paramNames.length; i++) {
            context.setVariable(paramNames[i], args[i]);
        }
        return context;
    }

    private List getResultAsList(ProceedingJoinPoint joinPoint, InvertedIndexCacheable cacheable, Object result) {
        // A non-empty invertedIndexList is evaluated with the return value as #result and must
        // yield a List, for example "#result.items" for a wrapper.
        if (cacheable.invertedIndexList() != null && !cacheable.invertedIndexList().isEmpty()) {
            final StandardEvaluationContext context = new StandardEvaluationContext();
            context.setVariable("result", result);
            final Expression expression = cachedExpressionEvaluator.parse(cacheable.invertedIndexList());
            return expression.getValue(context, List.class);
        } else if (result instanceof List) {
            return (List) result;
        } else {
            // Without that expression the return value itself must be a List; a null or other
            // value throws here, after the method has already run.
            final Signature signature = joinPoint.getSignature();
            throw new IllegalArgumentException(
                String.format("@InvertedIndexCacheable must be applied to a List. %s.%s",
                    signature.getDeclaringTypeName(), signature.getName()
                )
            );
        }
    }
}
