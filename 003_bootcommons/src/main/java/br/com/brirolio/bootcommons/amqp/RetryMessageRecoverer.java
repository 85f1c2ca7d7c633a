/*
 * Handles a message whose listener failed. It either re-sends the message for another try or, once
 * the allowed number of tries is used up, sends it to a dead-letter destination. Each pass bumps a
 * retry counter in the message's own headers and records the first exchange. Since those headers
 * travel with the re-sent message, the count and the origin carry across passes. Re-sends get a
 * growing delay header capped at a maximum.
 */
package br.com.brirolio.bootcommons.amqp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitMessagingTemplate;
import org.springframework.amqp.rabbit.retry.MessageRecoverer;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.amqp.support.converter.SimpleMessageConverter;

public class RetryMessageRecoverer implements MessageRecoverer {

  private static final Logger LOGGER = LoggerFactory.getLogger(RetryMessageRecoverer.class);
  /**
   * Turns the failed message back into a payload before it is re-sent; the first constructor keeps
   * this SimpleMessageConverter default.
   */
  private MessageConverter messageConverter = new SimpleMessageConverter();
  private static final String RETRY_COUNT = "retryCount";
  private long retryAttempts;
  /**
   * Seconds of delay per retry already made; addDelay multiplies it by the count.
   */
  private double retryMultiplier;
  /**
   * Upper bound on the delay, in seconds.
   */
  private long retryMaxInterval;
  private RabbitMessagingTemplate messagingTemplate;

  public RetryMessageRecoverer(RabbitMessagingTemplate messagingTemplate,
                               long retryAttempts,
                               double retryMultiplier,
                               long retryMaxInterval) {
    this.messagingTemplate = messagingTemplate;
    this.retryAttempts = retryAttempts;
    this.retryMultiplier = retryMultiplier;
    this.retryMaxInterval = retryMaxInterval;
  }

  public RetryMessageRecoverer(RabbitMessagingTemplate messagingTemplate,
                               MessageConverter messagingMessageConverter,
                               long retryAttempts,
                               double retryMultiplier,
                               long retryMaxInterval) {
    this.messageConverter = messagingMessageConverter;
    this.retryAttempts = retryAttempts;
    this.retryMultiplier = retryMultiplier;
    this.retryMaxInterval = retryMaxInterval;
    this.messagingTemplate = messagingTemplate;
  }

  @Override
  public void recover(Message message, Throwable cause) {
    Map<String, Object> headers = message.getMessageProperties().getHeaders();
    // A missing counter starts at 0, so the first failure records 1. With retryAttempts 3, counts
    // 1 and 2 are re-sent and count 3 goes to the dead-letter queue.
    long retryCount = (long) headers.getOrDefault(RETRY_COUNT, 0L);
    headers.put(RETRY_COUNT, ++retryCount);
    // putIfAbsent keeps the exchange from the first pass, so later passes, received from the retry
    // exchange, do not overwrite it.
    headers.putIfAbsent(Headers.ORIGIN_EXCHANGE, message.getMessageProperties().getReceivedExchange());

    LOGGER.warn("error on queue={} retry={} message={}",message.getMessageProperties().getReceivedRoutingKey(), retryCount, cause.getCause() != null ? cause.getCause().getMessage() : cause.getMessage());
    Object object = messageConverter.fromMessage(message);

    if (retryCount < retryAttempts) {
      addDelay(headers, retryCount);
      // Uses an exchange and routing key both named after the queue that consumed the message,
      // carrying the updated headers.
      messagingTemplate.convertAndSend(message.getMessageProperties().getConsumerQueue(),
          message.getMessageProperties().getConsumerQueue(),
          object, headers);
    } else {
      LOGGER.error("error on queue={} moving to dlq", message.getMessageProperties().getReceivedRoutingKey(), retryCount, cause);
      // The stack trace and message are stored only on the dead-letter copy; the message prefers
      // the wrapped cause, as the warning above does.
      headers.put("x-exception-stacktrace", getStackTraceAsString(cause));
      headers.put("x-exception-message", cause.getCause() != null ? cause.getCause().getMessage() : cause.getMessage());
      messagingTemplate.convertAndSend(
          "dlq." + message.getMessageProperties().getConsumerQueue(),
          "dlq." + message.getMessageProperties().getConsumerQueue(),
          object, headers);
    }
  }

  private void addDelay(Map<String, Object> headers, long retryCount) {
    double maxRetryIntervalInMs = retryMaxInterval * 1000;
    // Example: retryCount 3, multiplier 2.0 and max 5 give 6000 ms, capped to 5000 ms and stored
    // as a long in x-delay.
    double retryIntervalInMs = retryCount * retryMultiplier * 1000;
    headers.put("x-delay", (long) Math.min(retryIntervalInMs, maxRetryIntervalInMs));
  }

  private String getStackTraceAsString(Throwable cause) {
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter, true);
    cause.printStackTrace(printWriter);
    return stringWriter.getBuffer().toString();
  }

}
