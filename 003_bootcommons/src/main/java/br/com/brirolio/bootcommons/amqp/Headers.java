/*
 * Names the header that records the exchange a message first arrived on.
 */
package br.com.brirolio.bootcommons.amqp;

public class Headers {

    public static final String ORIGIN_EXCHANGE = "ORIGIN_EXCHANGE";

}
