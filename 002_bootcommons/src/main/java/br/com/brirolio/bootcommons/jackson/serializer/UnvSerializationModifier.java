/*
 * Hooks into Jackson's bean serializer building. Serializers of classes annotated with @Links are
 * wrapped in LinksJsonSerializer with the configured gateway prefix. Every bean's property writers
 * are passed to UnvBeanPropertyWriter, so annotated properties can be switched per request.
 */
package br.com.brirolio.bootcommons.jackson.serializer;

import br.com.brirolio.bootcommons.hateoas.Links;
import br.com.brirolio.bootcommons.jackson.serializer.writer.UnvBeanPropertyWriter;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.util.List;

public class UnvSerializationModifier extends BeanSerializerModifier {

    /**
     * Prefix handed to each LinksJsonSerializer and added to the hrefs of links marked apiLink.
     */
    private String apiGateway;

    public UnvSerializationModifier(String apiGateway) {
        this.apiGateway = apiGateway;
    }

    @SuppressWarnings("unchecked")
    @Override
    public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc,
                                              JsonSerializer<?> serializer) {
        // Classes without @Links keep the serializer Jackson built, unchanged.
        if (beanDesc.getBeanClass().isAnnotationPresent(Links.class)) {
            return new LinksJsonSerializer((JsonSerializer<Object>) serializer, apiGateway);
        }
        return serializer;
    }

    @Override
    public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc,
                                                     List<BeanPropertyWriter> beanProperties) {
        return UnvBeanPropertyWriter.changeProperties(config, beanDesc, beanProperties);
    }

}
