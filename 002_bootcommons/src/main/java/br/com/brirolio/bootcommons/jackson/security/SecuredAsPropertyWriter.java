/*
 * Wraps a Jackson property writer so a field is emitted only when the current Spring Security user
 * holds the authority named by SecuredAs.
 */
package br.com.brirolio.bootcommons.jackson.security;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecuredAsPropertyWriter extends BeanPropertyWriter {

    /**
     * Copies the wrapped writer's settings, so only the field-level check below differs.
     */
    public SecuredAsPropertyWriter(BeanPropertyWriter writer) {
        super(writer);
    }

    // The field is written unless an authenticated user lacks the required authority.
    @Override
    public void serializeAsField(Object bean, JsonGenerator gen, SerializerProvider prov) throws Exception {
        SecuredAs securedAs = getAnnotation(SecuredAs.class);
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A field without SecuredAs, or serialization with no authentication in the security
        // context, writes the field as usual.
        if (securedAs == null || authentication == null || isUserInRole(securedAs, authentication)) {
            super.serializeAsField(bean, gen, prov);
        }
    }

    private boolean isUserInRole(SecuredAs securedAs, Authentication authentication) {
        // Each authority string must equal the annotation value exactly, so ROLE_ADMIN does not
        // match ADMIN.
        return authentication.getAuthorities().stream().anyMatch(grantedAuthority -> grantedAuthority.getAuthority().equals(securedAs.value()));
    }

}
