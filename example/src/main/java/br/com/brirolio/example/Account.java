/*
 * An account as JSON bodies carry it and as responses return it. Validation groups split the
 * rules: Create requires id, owner and period, Update requires only owner, and both reject a
 * negative balance. @Links adds a self link and, while active is true, a deposits link. Where
 * @TurnOnPropertyWriters is in force, balance is written only for callers with ROLE_ADMIN.
 */
package br.com.brirolio.example;

import br.com.brirolio.api.bacen.model.DepositPeriod;
import br.com.brirolio.api.uaa.model.valistionsgroups.Create;
import br.com.brirolio.api.uaa.model.valistionsgroups.Update;
import br.com.brirolio.bootcommons.hateoas.Link;
import br.com.brirolio.bootcommons.hateoas.Links;
import br.com.brirolio.bootcommons.jackson.security.SecuredAs;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.PositiveOrZero;

@Links(links = {
        @Link(href = "/accounts/${this.id}"),
        @Link(rel = "deposits", href = "/accounts/${this.id}/deposits", condition = "${this.active}")})
public class Account implements Serializable {

    private static final long serialVersionUID = 1L;

    // Required only on Create, because update takes the id from the path.
    @NotNull(groups = Create.class)
    private Long id;

    @NotBlank(groups = {Create.class, Update.class})
    private String owner;

    // Primitive, so an omitted value is false and the deposits link is left out.
    private boolean active;

    @NotNull(groups = Create.class)
    private DepositPeriod period;

    // @PositiveOrZero lets null through, so a missing balance passes both groups.
    @SecuredAs("ROLE_ADMIN")
    @PositiveOrZero(groups = {Create.class, Update.class})
    private BigDecimal balance;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public DepositPeriod getPeriod() {
        return period;
    }

    public void setPeriod(DepositPeriod period) {
        this.period = period;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }
}
