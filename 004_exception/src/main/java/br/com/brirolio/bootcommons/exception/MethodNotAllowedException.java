/*
 * Unchecked exception that carries only a message and adds no state beyond RuntimeException.
 */
package br.com.brirolio.bootcommons.exception;

/**
 * Answered with 405.
 */
public class MethodNotAllowedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MethodNotAllowedException(String message) {
		super(message);
	}

}
