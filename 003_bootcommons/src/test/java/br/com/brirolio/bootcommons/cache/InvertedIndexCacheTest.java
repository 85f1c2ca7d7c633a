/*
 * Runs @InvertedIndexCacheable in a small context with an in-memory cache manager. For each
 * element of a returned list, a cache named "inverted-" + cacheName maps the element's id back to
 * the key the list was cached under. expireKeyByInvertedKey can then evict a whole list given one
 * element's id. The tests also cover the organization suffix, taking the list from a property of
 * the result, and rejecting a result that is not a list.
 */
package br.com.brirolio.bootcommons.cache;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;

/**
 * Uses the nested Application, not TestApplication. The Accounts bean and its call counter live as
 * long as this context, but only byOwner increments the counter.
 */
@SpringBootTest(classes = InvertedIndexCacheTest.Application.class)
class InvertedIndexCacheTest {

    @Autowired
    Accounts accounts;

    @Autowired
    CacheManager cacheManager;

    @Autowired
    InvertedIndexCacheManager invertedIndexCacheManager;

    @Test
    void eachElementPointsToTheCachedListUntilItExpires() {
        accounts.byOwner("ann");
        // The second call is served from the "accounts" cache, so the method body runs once.
        accounts.byOwner("ann");
        assertThat(accounts.calls()).isEqualTo(1);
        Cache inverted = cacheManager.getCache("inverted-accounts");
        // Ids 1 and 2 from the cached list both point back to the key "ann".
        assertThat(inverted.get(1L).get()).isEqualTo("ann");
        assertThat(inverted.get(2L).get()).isEqualTo("ann");

        // Expiring by id 1 removes its inverted entry and the "ann" list, so the next call runs
        // the method again.
        invertedIndexCacheManager.expireKeyByInvertedKey("accounts", 1L);
        assertThat(inverted.get(1L)).isNull();
        assertThat(cacheManager.getCache("accounts").get("ann")).isNull();
        accounts.byOwner("ann");
        assertThat(accounts.calls()).isEqualTo(2);
    }

    @Test
    void organizationSuffixesBothKeysAndTheListCanComeFromTheResult() {
        // The organization is appended to both sides: id 3 becomes "3_org1" and owner "bob"
        // becomes "bob_org1".
        accounts.byOwnerIn("bob", "org1");
        assertThat(cacheManager.getCache("inverted-accounts").get("3_org1").get()).isEqualTo("bob_org1");

        // The result is a Page, so "#result.accounts" selects its list. Account 3 then maps to
        // "cid" in inverted-pages.
        accounts.page("cid");
        assertThat(cacheManager.getCache("inverted-pages").get(3L).get()).isEqualTo("cid");

        // one returns a single Account, and no invertedIndexList is given to pick a list from, so
        // the call is expected to fail.
        assertThatThrownBy(() -> accounts.one("dan")).isInstanceOf(IllegalArgumentException.class);
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableCaching
    static class Application {

        @Bean
        CacheManager cacheManager() {
            // ConcurrentMapCacheManager creates caches on first request, so the inverted caches
            // need no declaration.
            return new ConcurrentMapCacheManager();
        }

        @Bean
        Accounts accounts() {
            // Must be a bean so the caching and inverted-index advice wrap its methods; a plain
            // new Accounts() would not be advised.
            return new Accounts();
        }
    }

    public static class Account {
        private final long id;

        Account(long id) {
            this.id = id;
        }

        /**
         * "#id" in invertedIndexKey has only this getter to read from.
         */
        public long getId() {
            return id;
        }
    }

    public static class Page {
        public List<Account> getAccounts() {
            return Collections.singletonList(new Account(3));
        }
    }

    public static class Accounts {
        private int calls;

        public int calls() {
            return calls;
        }

        @Cacheable("accounts")
        @InvertedIndexCacheable(cacheName = "accounts", invertedIndexKey = "#id", key = "#owner", organizationId = "null")
        public List<Account> byOwner(String owner) {
            calls++;
            return Arrays.asList(new Account(1), new Account(2));
        }

        @InvertedIndexCacheable(cacheName = "accounts", invertedIndexKey = "#id", key = "#owner", organizationId = "#organization")
        public List<Account> byOwnerIn(String owner, String organization) {
            return Collections.singletonList(new Account(3));
        }

        @InvertedIndexCacheable(cacheName = "pages", invertedIndexList = "#result.accounts", invertedIndexKey = "#id",
                key = "#owner", organizationId = "null")
        public Page page(String owner) {
            return new Page();
        }

        @InvertedIndexCacheable(cacheName = "accounts", invertedIndexKey = "#id", key = "#owner", organizationId = "null")
        public Account one(String owner) {
            return new Account(4);
        }
    }
}
