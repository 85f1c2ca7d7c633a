/*
 * Jackson module whose only addition is a serializer modifier built from the api.gateway value
 * passed in.
 */
package br.com.brirolio.bootcommons.jackson;

import br.com.brirolio.bootcommons.jackson.serializer.UnvSerializationModifier;

import com.fasterxml.jackson.databind.module.SimpleModule;

public class UnovationSerializationModule extends SimpleModule {


    public UnovationSerializationModule(String apiGateway) {
        setSerializerModifier(new UnvSerializationModifier(apiGateway));
    }

}
