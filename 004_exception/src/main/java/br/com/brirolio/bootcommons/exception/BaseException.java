package br.com.brirolio.bootcommons.exception;

import java.util.LinkedList;
import java.util.List;

/**
 * Base of the applications' exceptions; a subclass carries @ResponseStatus, which gives the
 * response status. Without errors the response has one error built from logref, message and
 * arguments.
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String logref;
	private final List<String> arguments;
	private final List<UnovationError> errors;

	public BaseException(String logref, String message, List<String> arguments) {
		super(message);
		this.logref = logref;
		this.arguments = arguments;
		this.errors = new LinkedList<>();
	}

	public BaseException(List<UnovationError> errors) {
		super(errors.toString());
		this.logref = null;
		this.arguments = new LinkedList<>();
		this.errors = errors;
	}

	public String getLogref() {
		return logref;
	}

	public List<String> getArguments() {
		return arguments;
	}

	public List<UnovationError> getErrors() {
		return errors;
	}

}
