/*
 * Extracts resource ids from Spring HATEOAS links by taking the text after the last slash of the
 * href.
 */
package br.com.brirolio.bootcommons.hateoas;

import java.util.List;

public class HateoasUtils {

    public static String getSelfId(List<org.springframework.hateoas.Link> links) {
        return getId(links, "self");
    }

    /**
     * Returns the id of the first link whose rel equals rel, or null when links is null, empty,
     * has no such link, or that href lacks a slash.
     */
    public static String getId(List<org.springframework.hateoas.Link> links, String rel) {
        if (links != null && !links.isEmpty()) {
            return links.stream()
                    .filter(link -> link.getRel().equals(rel))
                    .map(HateoasUtils::toId)
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    private static String toId(org.springframework.hateoas.Link link) {
        return toId(link.getHref());
    }

    // The id is the last path segment of the href.
    public static String toId(String href) {
        // E.g. a/b/42 gives 42, while a trailing slash as in a/b/ gives an empty string.
        if (href != null && !href.trim().isEmpty() && href.contains("/")) {
            return href.substring(href.lastIndexOf("/") + 1);
        }
        return null;
    }

}
