/*
 * Registers, when Jackson's ObjectMapper is on the classpath, two beans: a serialization module
 * built from the api.gateway property and the Java time module.
 */
package br.com.brirolio.bootcommons.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
@ConditionalOnClass(ObjectMapper.class)
public class UnovationObjectMapperConfiguration {

    @Autowired
    Environment environment;

    @Bean
    public UnovationSerializationModule unvSerializationModule() {
        // An unset api.gateway passes the literal undefined to the module rather than null, so the
        // serializer modifier always receives a value.
        String apiGateway = environment.getProperty("api.gateway","undefined");
        return new UnovationSerializationModule(apiGateway);
    }

    @Bean
    public JavaTimeModule javaTimeModule() {
        return new JavaTimeModule();
    }
}
