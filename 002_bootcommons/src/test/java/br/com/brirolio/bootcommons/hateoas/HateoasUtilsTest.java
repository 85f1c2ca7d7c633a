/*
 * Checks that HateoasUtils takes an id from the last path segment of a link's href. The self id
 * comes from the link created without a rel, and the owner id from the named rel. An absent rel
 * gives null, and toId on the bare "7" is expected to give null.
 */
package br.com.brirolio.bootcommons.hateoas;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HateoasUtilsTest {

    @Test
    void idsAreTheLastSegmentOfTheRelsHref() {
        List<org.springframework.hateoas.Link> links = Arrays.asList(
                new org.springframework.hateoas.Link("http://gw/owners/3", "owner"),
                new org.springframework.hateoas.Link("http://gw/accounts/7"));
        assertThat(HateoasUtils.getSelfId(links)).isEqualTo("7");
        assertThat(HateoasUtils.getId(links, "owner")).isEqualTo("3");
        assertThat(HateoasUtils.getId(links, "other")).isNull();
        assertThat(HateoasUtils.toId("7")).isNull();
    }
}
