/*
 * Unit-tests RetryMessageRecoverer with a mocked RabbitMessagingTemplate and captures the headers
 * it sends. While attempts remain, a failed body goes back to its consumer queue's name as
 * exchange and routing key, with an incremented retryCount and an x-delay. Once the attempts run
 * out it goes to "dlq." + queue with the failure's message and stack trace. The origin exchange
 * header is carried along in both cases.
 */
package br.com.brirolio.bootcommons.amqp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitMessagingTemplate;

class RetryMessageRecovererTest {

    private final RabbitMessagingTemplate template = mock(RabbitMessagingTemplate.class);
    /**
     * Reused by the tests that send with the same arguments; the tests below trace what these
     * three numbers lead to.
     */
    private final RetryMessageRecoverer recoverer = new RetryMessageRecoverer(template, 3, 1.5, 2);

    @SuppressWarnings("unchecked")
    private final ArgumentCaptor<Map<String, Object>> headers = ArgumentCaptor.forClass(Map.class);

    /**
     * Builds a message consumed from the queue "deposits". retryCount and the origin header are
     * set only for a message that has already been retried once or more; a null retryCount stands
     * for a first failure.
     */
    private static Message received(String exchange, Long retryCount) {
        MessageProperties properties = new MessageProperties();
        properties.setContentType(MessageProperties.CONTENT_TYPE_TEXT_PLAIN);
        properties.setConsumerQueue("deposits");
        properties.setReceivedExchange(exchange);
        if (retryCount != null) {
            properties.setHeader("retryCount", retryCount);
            properties.setHeader(Headers.ORIGIN_EXCHANGE, "bank");
        }
        return new Message("dep-1".getBytes(), properties);
    }

    @Test
    void belowTheAttemptsTheBodyGoesBackToTheQueueWithADelay() {
        // First failure: retryCount starts at 1 and x-delay is 1500. The target is the queue
        // "deposits", not the received exchange "bank", which is recorded as the origin instead.
        recoverer.recover(received("bank", null), new RuntimeException("failed"));
        verify(template).convertAndSend(eq("deposits"), eq("deposits"), eq("dep-1"), headers.capture());
        assertThat(headers.getValue()).containsEntry("retryCount", 1L).containsEntry("x-delay", 1500L)
                .containsEntry(Headers.ORIGIN_EXCHANGE, "bank").doesNotContainKey("x-exception-message");

        RabbitMessagingTemplate other = mock(RabbitMessagingTemplate.class);
        // With 10 attempts a retryCount of 2 becomes 3 and still retries. The expected delay is
        // 2000, against 1500 for the first retry with the same 1.5 and 2.
        new RetryMessageRecoverer(other, 10, 1.5, 2).recover(received("deposits", 2L), new RuntimeException("failed"));
        verify(other).convertAndSend(eq("deposits"), eq("deposits"), eq("dep-1"), headers.capture());
        assertThat(headers.getValue()).containsEntry("retryCount", 3L).containsEntry("x-delay", 2000L)
                .containsEntry(Headers.ORIGIN_EXCHANGE, "bank");
    }

    @Test
    void atTheAttemptsTheBodyGoesToTheDlqWithTheFailure() {
        // retryCount 2 plus this failure makes 3, which reaches the limit of 3, so the message
        // goes to dlq.deposits.
        recoverer.recover(received("deposits", 2L),
                new RuntimeException("listener failed", new IllegalArgumentException("bad amount")));
        verify(template).convertAndSend(eq("dlq.deposits"), eq("dlq.deposits"), eq("dep-1"), headers.capture());
        // x-exception-message comes from the cause ("bad amount"), not from the outer "listener
        // failed". A dead-lettered message gets no x-delay.
        assertThat(headers.getValue()).containsEntry("retryCount", 3L)
                .containsEntry(Headers.ORIGIN_EXCHANGE, "bank")
                .containsEntry("x-exception-message", "bad amount")
                .doesNotContainKey("x-delay");
        assertThat((String) headers.getValue().get("x-exception-stacktrace")).contains("bad amount");
    }

    @Test
    void originExchangeIsTheRecordedOneElseTheReceivedOne() {
        // A recorded origin header wins. Without one, the exchange the message was received from
        // is used.
        assertThat(RetryableMessages.getOriginExchange(received("deposits", 1L))).isEqualTo("bank");
        assertThat(RetryableMessages.getOriginExchange(received("deposits", null))).isEqualTo("deposits");
    }
}
