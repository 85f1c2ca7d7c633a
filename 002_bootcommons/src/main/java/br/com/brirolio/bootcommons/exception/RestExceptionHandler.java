/*
 * Maps exceptions escaping controllers annotated with RestController into HTTP responses whose
 * body is an UnovationErrors list and whose status depends on the exception type. Spring picks the
 * handler whose declared exception type is closest to the thrown one, so the Exception handler
 * only receives what no narrower handler matches. Validation failures become one UnovationError
 * per ObjectError, with a generic entry when that list is empty. A HttpRedirectException becomes a
 * 301 whose Location is built from the api.gateway property.
 */
package br.com.brirolio.bootcommons.exception;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.validation.BindException;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The advice applies only to controllers annotated with RestController, and ResponseBody writes
 * each handler's return value as the response body.
 */
@RequestMapping(produces = "application/vnd.error")
@ControllerAdvice(annotations = RestController.class)
@ResponseBody
public class RestExceptionHandler {

    /**
     * Read only by the redirect handler, to look up api.gateway.
     */
    @Autowired
    private Environment env;

    private static final Logger LOGGER = LoggerFactory.getLogger(RestExceptionHandler.class);
    /**
     * Shared method reference used by getErrors to turn each validation ObjectError into an
     * UnovationError.
     */
    private static final Function<ObjectError, UnovationError> TO_UNV_ERROR = RestExceptionHandler::toUnvError;

    private static UnovationError toUnvError(ObjectError objectError) {
        return new UnovationError(objectError);
    }

    /**
     * Catch-all: the full stack trace is logged at error level, while the client gets only the 500
     * status text as code and its reason phrase.
     */
    @ExceptionHandler(value = Exception.class)
    public ResponseEntity<UnovationErrors> handle(Exception e) {
        LOGGER.error("unexpected error", e);
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        return new ResponseEntity<>(new UnovationErrors(status.toString(), status.getReasonPhrase()), status);
    }

    @ResponseBody
    @ExceptionHandler(HttpRedirectException.class)
    @ResponseStatus(HttpStatus.MOVED_PERMANENTLY)
    public ResponseEntity<String> build(HttpRedirectException ex) {
        // A non-empty target is appended to api.gateway, or to the literal undefined when that
        // property is unset; e.g. gateway value api and resource /users/7 give Location
        // api/users/7.
        String resource = ex.getNewUrlRedirect();
        if(null != resource && !resource.isEmpty()){
            String location = env.getProperty("api.gateway", "undefined")
                    .concat(resource);
            HttpHeaders headers = new HttpHeaders();
            // A location that java.net.URI cannot parse surfaces as IllegalArgumentException
            // carrying the combined text.
            try {
                headers.setLocation(new URI(location));
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Invalid URI: ".concat(location));
            }
            return new ResponseEntity<>(headers, HttpStatus.MOVED_PERMANENTLY);
        } else {
            // A null or empty target cannot form a Location, so it is rejected instead of
            // answering 301.
            throw new IllegalArgumentException("Invalid URL Redirect"+resource);
        }
    }

    /**
     * Failed validation of a controller argument answers 422, with one entry per field or global
     * error from the binding result.
     */
    @ExceptionHandler(value = MethodArgumentNotValidException.class)
    public ResponseEntity<UnovationErrors> handle(MethodArgumentNotValidException e) {
        LOGGER.warn("invalid request params {}", e.getMessage());
        UnovationErrors errors = getErrors(e.getBindingResult().getAllErrors());
        HttpStatus status = HttpStatus.UNPROCESSABLE_ENTITY;
        // An empty binding result would give an empty body, so a single generic entry is used
        // instead.
        if (!hasErrors(errors)) {
            errors = new UnovationErrors(String.valueOf(status.value()), "invalid request json");
        }
        return new ResponseEntity<>(errors, status);
    }

    @ExceptionHandler(BaseException.class)
    public ResponseEntity<UnovationErrors> handle(BaseException e) {
        LOGGER.warn(e.toString());
        // The status comes from the ResponseStatus annotation found on the concrete exception
        // class or its supertypes, so each BaseException subclass chooses its own code.
        ResponseStatus responseStatus = AnnotationUtils.findAnnotation(e.getClass(), ResponseStatus.class);
        HttpStatus status = responseStatus.value();
        UnovationErrors errors;
        // A prepared error list wins; otherwise one entry is built from the logref, or the status
        // text when logref is null, plus the message and its arguments.
        if(hasErrors(e)){
            errors = new UnovationErrors(e.getErrors());
        }else{
            errors = new UnovationErrors(firstNonNull(e.getLogref(), status.toString()), e.getMessage(), e.getArguments());
        }
        return new ResponseEntity<>(errors, status);
    }

    /**
     * Rejected OAuth2 grants answer 403 with a fixed message instead of the exception text.
     */
    @ExceptionHandler(InvalidGrantException.class)
    public ResponseEntity<UnovationErrors> handle(InvalidGrantException e) {
        LOGGER.warn("error handling request", e);
        HttpStatus status = HttpStatus.FORBIDDEN;
        return new ResponseEntity<>(new UnovationErrors(status.toString(), "Token is no longer valid"), status);
    }

    /**
     * Treats a null list the same as an empty one.
     */
    private boolean hasErrors(BaseException e) {
        List<UnovationError> errors = e.getErrors();
        return errors != null && !errors.isEmpty();
    }

    /**
     * Unparseable request bodies answer 400, echoing the parser message after the invalid request
     * json prefix.
     */
    @ExceptionHandler(value = HttpMessageNotReadableException.class)
    public ResponseEntity<UnovationErrors> handle(HttpMessageNotReadableException e) {
        LOGGER.warn("error handling request", e);
        HttpStatus status = HttpStatus.BAD_REQUEST;
        return new ResponseEntity<>(
                new UnovationErrors(status.toString(),
                        String.format("invalid request json: %s", e.getMessage())
                ), status);
    }

    /**
     * Binding failures answer 400 rather than the 422 used for MethodArgumentNotValidException,
     * with the same generic fallback when no errors are listed.
     */
    @ExceptionHandler(value = BindException.class)
    public ResponseEntity<UnovationErrors> handle(BindException e) {
        LOGGER.warn("invalid request params {}", e.getMessage());
        HttpStatus status = HttpStatus.BAD_REQUEST;
        UnovationErrors errors = getErrors(e.getAllErrors());
        if (!hasErrors(errors)) {
            errors = new UnovationErrors(String.valueOf(status.value()), "invalid request json");
        }
        return new ResponseEntity<>(errors, status);
    }

    /**
     * Counts as non-empty when its iterator yields at least one entry.
     */
    private static boolean hasErrors(UnovationErrors errors) {
        return errors != null && errors.iterator().hasNext();
    }

    /**
     * Not logged; the reply carries only the 415 status text and reason phrase.
     */
    @ExceptionHandler(value = HttpMediaTypeNotSupportedException.class)
    public ResponseEntity<UnovationErrors> handle(HttpMediaTypeNotSupportedException e) {
        HttpStatus status = HttpStatus.UNSUPPORTED_MEDIA_TYPE;
        return new ResponseEntity<>(new UnovationErrors(status.toString(), status.getReasonPhrase()), status);
    }

    /**
     * Declared with Exception but invoked only for AccessDeniedException; only the message is
     * logged, not the stack trace.
     */
    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<UnovationErrors> accessDenied(Exception e) {
        LOGGER.warn("unexpected error {}", e.getMessage());
        HttpStatus status = HttpStatus.FORBIDDEN;
        return new ResponseEntity<>(new UnovationErrors(status.toString(), status.getReasonPhrase()), status);
    }

    /**
     * Same shape as accessDenied, answering 405 for MethodNotAllowedException.
     */
    @ExceptionHandler(MethodNotAllowedException.class)
    public ResponseEntity<UnovationErrors> methodNotAllowed(Exception e) {
        LOGGER.warn("unexpected error {}", e.getMessage());
        HttpStatus status = HttpStatus.METHOD_NOT_ALLOWED;
        return new ResponseEntity<>(new UnovationErrors(status.toString(), status.getReasonPhrase()), status);
    }

    @ExceptionHandler(value = MissingServletRequestParameterException.class)
    public ResponseEntity<UnovationErrors> handle(MissingServletRequestParameterException e) {
        // The servlet exception message is both logged and returned to the client unchanged.
        LOGGER.warn(e.getMessage());
        HttpStatus status = HttpStatus.BAD_REQUEST;
        return new ResponseEntity<>(new UnovationErrors(status.toString(), e.getMessage()), status);
    }

    /**
     * Lets a BaseException without logref still get a code.
     */
    private String firstNonNull(String first, String last) {
        if (first != null) {
            return first;
        }else{
            return last;
        }

    }

    /**
     * Builds the list before wrapping it; an empty input yields an UnovationErrors with no
     * entries, which callers detect through hasErrors.
     */
    private UnovationErrors getErrors(List<ObjectError> allErrors) {
        return new UnovationErrors(allErrors.stream()
                .map(TO_UNV_ERROR)
                .collect(Collectors.toList()));
    }

}
