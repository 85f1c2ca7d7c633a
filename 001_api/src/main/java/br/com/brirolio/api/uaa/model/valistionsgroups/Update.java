/*
 * Empty marker interface with no members, used purely as a distinct type.
 */
package br.com.brirolio.api.uaa.model.valistionsgroups;

public interface Update {}
