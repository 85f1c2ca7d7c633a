/*
 * Holds the error list of one response. The convenience constructors build a one-element list from
 * logref, message and optional arguments. Iteration walks the held list.
 */
package br.com.brirolio.bootcommons.exception;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The errors of one response; written to JSON as the array of its errors.
 */
public class UnovationErrors implements Iterable<UnovationError>, Serializable {

	private static final long serialVersionUID = 1L;

	@JsonValue
	private final List<UnovationError> errors;

	public UnovationErrors(List<UnovationError> errors) {
		// Keeps the given list as is, without copying it.
		this.errors = errors;
	}

	public UnovationErrors(String logref, String message) {
		// An empty LinkedList rather than null keeps the arguments present.
		this(logref, message, new LinkedList<>());
	}

	public UnovationErrors(String logref, String message, List<String> arguments) {
		// singletonList is immutable, so no error can be added to this instance's list.
		this(Collections.singletonList(new UnovationError(logref, message, arguments)));
	}

	@Override
	public Iterator<UnovationError> iterator() {
		return errors.iterator();
	}

}
