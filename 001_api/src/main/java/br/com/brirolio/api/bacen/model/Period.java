package br.com.brirolio.api.bacen.model;

/**
 * Same names and shortest-first order as DepositPeriod, but a separate type, not interchangeable.
 */
public enum Period {
    DAILY,      //Diário
    WEEKLY,     //Semanal
    BIWEEKLY,   //Quinzenal
    MONTHLY,    //Mensal
}
