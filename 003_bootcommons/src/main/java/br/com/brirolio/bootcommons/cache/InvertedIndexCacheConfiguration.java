/*
 * Wires the inverted-index advice and its cache manager when Redis caching is on the classpath.
 * They are backed by the application's CacheManager bean, or by a no-op one when none can be
 * taken.
 */
package br.com.brirolio.bootcommons.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cache.CacheManager;
import org.springframework.cache.support.NoOpCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.cache.RedisCacheManager;

@Configuration
@ConditionalOnClass(RedisCacheManager.class)
@Order(Ordered.LOWEST_PRECEDENCE)
public class InvertedIndexCacheConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(InvertedIndexCacheConfiguration.class);

    @Autowired
    BeanFactory beanFactory;

    @Bean
    public InvertedIndexAdvice invertedIndexAdvice() {
        getCacheManager();
        // In a @Configuration class this call returns the managed singleton rather than a second
        // instance.
        return new InvertedIndexAdvice(invertedIndexCacheManager());
    }

    @Bean
    public InvertedIndexCacheManager invertedIndexCacheManager() {
        final CacheManager cacheManager = getCacheManager();
        // Index caches are named with this prefix, so cache "orders" gets index cache
        // "inverted-orders".
        return new InvertedIndexCacheManager(cacheManager, "inverted-");
    }

    public CacheManager getCacheManager() {
        try {
            return beanFactory.getBean(CacheManager.class);
        } catch (NoSuchBeanDefinitionException e) {
            // Also reached when several CacheManager beans exist, since the non-unique exception
            // is a subclass. The no-op manager makes index puts and evictions do nothing.
            LOGGER.warn("RedisCacheManager found on classpath but no bean was defined");
            return new NoOpCacheManager();
        }
    }
}
