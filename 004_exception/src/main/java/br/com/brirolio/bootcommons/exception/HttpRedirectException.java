package br.com.brirolio.bootcommons.exception;

/**
 * Answered with 301 and a Location of the api.gateway property followed by the new URL.
 */
public class HttpRedirectException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String newUrlRedirect;

	public HttpRedirectException(String newUrlRedirect) {
		super(newUrlRedirect);
		this.newUrlRedirect = newUrlRedirect;
	}

	public String getNewUrlRedirect() {
		return newUrlRedirect;
	}

}
