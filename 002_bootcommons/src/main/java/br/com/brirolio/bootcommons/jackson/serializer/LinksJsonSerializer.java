/*
 * Writes a @Links-annotated bean as one JSON object holding its normal properties plus a "links"
 * array. The wrapped default serializer writes the fields unwrapped inside an object this class
 * opens. Each @Link whose condition evaluates true, with the bean bound as "this", is then written
 * as a rel/href pair. A link whose expression fails is logged and left out, and the array is
 * omitted when no link qualifies.
 */
package br.com.brirolio.bootcommons.jackson.serializer;

import br.com.brirolio.bootcommons.hateoas.Link;
import br.com.brirolio.bootcommons.hateoas.Links;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jexl.JexlContext;
import org.apache.commons.jexl.JexlHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinksJsonSerializer extends JsonSerializer<Object> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LinksJsonSerializer.class);

    /**
     * Serializer Jackson built for the bean, used in unwrapped form for the fields and as-is for
     * typed output.
     */
    private final JsonSerializer<Object> defaultSerializer;
    /**
     * Prefix put before the href of links flagged apiLink.
     */
    private final String apiGateway;

    public LinksJsonSerializer(JsonSerializer<Object> defaultSerializer, String apiGateway) {
        this.defaultSerializer = defaultSerializer;
        this.apiGateway = apiGateway;
    }

    @Override
    public void serialize(Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        jsonGenerator.writeStartObject();
        // The unwrapping form writes only the fields, so they share the object opened above with
        // the links array.
        defaultSerializer.unwrappingSerializer(null).serialize(value, jsonGenerator, serializerProvider);

        List<Link> links = getLinks(value, jsonGenerator);
        if (links == null || links.isEmpty()) {
            jsonGenerator.writeEndObject();
            return;
        }
        serializeLinks(value, jsonGenerator, links);
        jsonGenerator.writeEndObject();
    }

    private void serializeLinks(Object value, JsonGenerator json, List<Link> links) throws IOException {
        json.writeArrayFieldStart("links");

        JexlContext context = JexlHelper.createContext();
        context.getVars().put("this", value);

        for (Link link : links) {
            try {
                writeLink(json, context, link);
            } catch (Exception e) {
                LOGGER.warn("error evaluating @Link expression {} on class {}: {}", link, value.getClass(),
                        e.getMessage());
            }
        }

        json.writeEndArray();
    }

    private List<Link> getLinks(Object value, JsonGenerator json) throws IOException {
        Links links = value.getClass().getAnnotation(Links.class);

        JexlContext context = JexlHelper.createContext();
        context.getVars().put("this", value);
        List<Link> linkList = new ArrayList<Link>();
        for (Link link : links.links()) {
            try {
                // Only the text between the first "${" and the first "}" of the condition is
                // evaluated. A null result fails unboxing, which the catch below logs, and the
                // link is dropped.
                Boolean condition = ExpressionEvaluator.evaluateProperty(context, link.condition(), Boolean.class);
                if (condition) {
                    linkList.add(link);
                }
            } catch (Exception e) {
                LOGGER.warn("error evaluating @Link expression {} on class {}: {}", link, value.getClass(),
                        e.getMessage());
            }
        }
        return linkList;
    }

    private void writeLink(JsonGenerator json, JexlContext context, Link link) throws Exception {
        String rel = link.rel();
        // The href is evaluated before the object is opened, so a failing href writes nothing for
        // this link. For example, href "/orders/${this.id}" with id 7 gives "/orders/7", and with
        // apiLink set and a gateway of "/gw" the output is "/gw/orders/7".
        String href = ExpressionEvaluator.evaluateString(context, link.href());
        json.writeStartObject();
        try {
            json.writeStringField("rel", rel);
            json.writeStringField("href", link.apiLink() ? this.apiGateway + href : href);
        } finally {
            json.writeEndObject();
        }
    }

    @Override
    public void serializeWithType(Object value, JsonGenerator gen, SerializerProvider serializers,
                                  TypeSerializer typeSer) throws IOException {
        // Typed output goes straight to the default serializer, so it carries no links array.
        defaultSerializer.serializeWithType(value, gen, serializers, typeSer);
    }

}
