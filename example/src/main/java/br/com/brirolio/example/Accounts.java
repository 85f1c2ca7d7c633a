/*
 * Keeps accounts in a concurrent map keyed by id. find turns a missing id into a 404
 * BaseException, and save stores or replaces by id. byOwner scans the map; its result is cached
 * under "accounts" by owner, and each listed id is indexed back to that owner. That index is what
 * lets AccountController evict the list after an update.
 */
package br.com.brirolio.example;

import br.com.brirolio.bootcommons.cache.InvertedIndexCacheable;
import br.com.brirolio.bootcommons.exception.BaseException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Accounts in an in-memory map; the lists by owner are cached in Redis.
 */
@Component
public class Accounts {

    private static final Logger LOGGER = LoggerFactory.getLogger(Accounts.class);

    /**
     * Shared by request threads, hence ConcurrentHashMap.
     */
    private final Map<Long, Account> accounts = new ConcurrentHashMap<>();

    public Account find(Long id) {
        Account account = accounts.get(id);
        if (account == null) {
            throw new AccountNotFoundException(id);
        }
        return account;
    }

    public Account save(Account account) {
        // Replaces any earlier account with the same id. A null id throws NullPointerException,
        // since ConcurrentHashMap refuses null keys.
        accounts.put(account.getId(), account);
        return account;
    }

    @Cacheable("accounts")
    @InvertedIndexCacheable(cacheName = "accounts", invertedIndexKey = "#id", key = "#owner", organizationId = "null")
    public List<Account> byOwner(String owner) {
        LOGGER.info("reading the accounts of {} from the map", owner);
        // No match gives an empty list, which is cached like any other.
        return accounts.values().stream().filter(account -> owner.equals(account.getOwner()))
                .collect(Collectors.toList());
    }

    @ResponseStatus(HttpStatus.NOT_FOUND)
    static class AccountNotFoundException extends BaseException {

        private static final long serialVersionUID = 1L;

        AccountNotFoundException(Long id) {
            // The id becomes the one argument string, e.g. 7 gives ["7"].
            super("account.not.found", "account not found", Collections.singletonList(String.valueOf(id)));
        }
    }
}
