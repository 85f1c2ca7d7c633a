/*
 * Empty marker interface with no members, meaningful only as a type that other code names.
 */
package br.com.brirolio.api.uaa.model.valistionsgroups;

public interface Create {}
