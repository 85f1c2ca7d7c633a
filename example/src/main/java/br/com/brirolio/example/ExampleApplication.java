/*
 * Starts the example service. It uses HTTP basic authentication with all requests permitted and
 * CSRF off, and caching is enabled. It declares a deposits queue and exchange and a dlq.deposits
 * pair, each bound by its own name as routing key. The listener reads a deposit amount and throws
 * on anything that is not a positive number. The RetryMessageRecoverer bean sends failed messages
 * back to "deposits" or on to "dlq.deposits", and the declared bindings are what deliver them.
 */
package br.com.brirolio.example;

import br.com.brirolio.bootcommons.amqp.RetryMessageRecoverer;
import br.com.brirolio.bootcommons.amqp.RetryableMessages;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitMessagingTemplate;
import org.springframework.amqp.rabbit.retry.MessageRecoverer;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.web.SpringDataWebAutoConfiguration;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * The shortest application that uses each part of the library against Redis and RabbitMQ on
 * localhost.
 */
@SpringBootApplication(exclude = SpringDataWebAutoConfiguration.class)
@EnableCaching
public class ExampleApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // httpBasic lets a caller send credentials, so their roles reach the @SecuredAs check,
        // while permitAll still admits anonymous calls.
        return http.httpBasic().and().csrf().disable().authorizeRequests().anyRequest().permitAll().and().build();
    }

    @Bean
    MessageRecoverer messageRecoverer(RabbitMessagingTemplate rabbitMessagingTemplate) {
        // Same argument shape as in RetryMessageRecovererTest, with 10 as the last value.
        return new RetryMessageRecoverer(rabbitMessagingTemplate, 3, 1.5, 10);
    }

    @Bean
    Declarables deposits() {
        // The queue name doubles as exchange name and routing key, and the DLQ uses the "dlq."
        // prefix. These are the targets the recoverer sends to.
        Queue deposits = new Queue("deposits");
        DirectExchange depositsExchange = new DirectExchange("deposits");
        Queue dlq = new Queue("dlq.deposits");
        DirectExchange dlqExchange = new DirectExchange("dlq.deposits");
        // Spring AMQP's RabbitAdmin declares every member of a Declarables bean, including both
        // bindings.
        return new Declarables(deposits, depositsExchange, BindingBuilder.bind(deposits).to(depositsExchange).with("deposits"),
                dlq, dlqExchange, BindingBuilder.bind(dlq).to(dlqExchange).with("dlq.deposits"));
    }

    @RabbitListener(queues = "deposits")
    public void deposit(Message message) {
        // The parameter is the raw Message, so the body is decoded by hand as UTF-8 text.
        String amount = new String(message.getBody(), StandardCharsets.UTF_8);
        // Reports the recorded origin exchange on a retried message, or the received one on the
        // first delivery.
        LOGGER.info("deposit {} from exchange {}", amount, RetryableMessages.getOriginExchange(message));
        // Text that is not a number makes new BigDecimal throw NumberFormatException, itself an
        // IllegalArgumentException. "0" or "-5" give a signum of 0 or -1 and throw below.
        if (new BigDecimal(amount).signum() <= 0) {
            throw new IllegalArgumentException("deposit amount must be positive: " + amount);
        }
    }
}
