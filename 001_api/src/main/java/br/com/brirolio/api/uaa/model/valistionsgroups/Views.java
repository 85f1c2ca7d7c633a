/*
 * Three empty nested marker interfaces, grouped under one enclosing name.
 */
package br.com.brirolio.api.uaa.model.valistionsgroups;

public interface Views {

    public interface Internal {}

    public interface Public {}

    /**
     * Inside Views, the simple name List means this interface, not java.util.List.
     */
    public interface List {}
}
