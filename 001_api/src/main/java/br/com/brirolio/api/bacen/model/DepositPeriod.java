package br.com.brirolio.api.bacen.model;

/**
 * Constants run from shortest to longest deposit interval; reordering them changes ordinal() and
 * compareTo().
 */
public enum DepositPeriod {
    DAILY,      //Deposito diário
    WEEKLY,     //Deposito semanal
    BIWEEKLY,   //Deposito quinzenal
    MONTHLY,    //Deposito mensal
}
