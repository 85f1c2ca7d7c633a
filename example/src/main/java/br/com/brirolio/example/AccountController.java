/*
 * Serves /accounts over the Accounts store: read by id, create, update, list by owner, and post a
 * deposit to RabbitMQ. The class-level @TurnOnPropertyWriters applies to every response here, so
 * Account.balance is written only for callers holding ROLE_ADMIN. An update expires the cached
 * owner list that holds the account, so later list reads see the saved value.
 */
package br.com.brirolio.example;

import br.com.brirolio.api.uaa.model.valistionsgroups.Create;
import br.com.brirolio.api.uaa.model.valistionsgroups.Update;
import br.com.brirolio.bootcommons.cache.InvertedIndexCacheManager;
import br.com.brirolio.bootcommons.jackson.security.SecuredAs;
import br.com.brirolio.bootcommons.jackson.serializer.aspect.TurnOnPropertyWriters;

import java.util.List;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/accounts")
@TurnOnPropertyWriters(SecuredAs.class)
public class AccountController {

    private final Accounts accounts;
    private final InvertedIndexCacheManager invertedIndexCacheManager;
    private final RabbitTemplate rabbitTemplate;

    public AccountController(Accounts accounts, InvertedIndexCacheManager invertedIndexCacheManager,
            RabbitTemplate rabbitTemplate) {
        this.accounts = accounts;
        this.invertedIndexCacheManager = invertedIndexCacheManager;
        this.rabbitTemplate = rabbitTemplate;
    }

    @GetMapping("/{id}")
    public Account get(@PathVariable Long id) {
        // An unknown id throws AccountNotFoundException, answered as 404 with logref
        // account.not.found and the id as argument.
        return accounts.find(id);
    }

    @PostMapping
    public Account create(@Validated(Create.class) @RequestBody Account account) {
        return accounts.save(account);
    }

    @PutMapping("/{id}")
    public Account update(@PathVariable Long id, @Validated(Update.class) @RequestBody Account account) {
        // The path id replaces any id in the body, which is why the Update group does not require
        // one.
        account.setId(id);
        accounts.save(account);
        // Drops the cached owner list that holds this account.
        invertedIndexCacheManager.expireKeyByInvertedKey("accounts", id);
        return account;
    }

    /**
     * params = "owner" selects this method only for GET /accounts?owner=..., for example
     * owner=ann.
     */
    @GetMapping(params = "owner")
    public List<Account> byOwner(@RequestParam String owner) {
        return accounts.byOwner(owner);
    }

    /**
     * Takes the amount as raw text; other content types are refused with 415.
     */
    @PostMapping(path = "/{id}/deposits", consumes = MediaType.TEXT_PLAIN_VALUE)
    public void deposit(@PathVariable Long id, @RequestBody String amount) {
        // Called only for its exception: an unknown id ends with 404 before anything is sent. The
        // amount itself is checked only by the listener.
        accounts.find(id);
        // Exchange and routing key "deposits" match the binding that ExampleApplication declares
        // for the deposits queue.
        rabbitTemplate.convertAndSend("deposits", "deposits", amount);
    }
}
