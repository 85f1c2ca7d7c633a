/*
 * Returns the exchange a message first arrived on: the header set by RetryMessageRecoverer when
 * present, otherwise the exchange it was just received from.
 */
package br.com.brirolio.bootcommons.amqp;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

public class RetryableMessages {

  public static final String getOriginExchange(final Message message){
    // A null message fails here with an exception.
    Validate.notNull(message);
    final MessageProperties messageProperties = message.getMessageProperties();
    final String receivedExchange = messageProperties.getReceivedExchange();
    final Map<String, Object> headers = messageProperties.getHeaders();
    return (String) headers.getOrDefault(Headers.ORIGIN_EXCHANGE, receivedExchange);
  }
}
