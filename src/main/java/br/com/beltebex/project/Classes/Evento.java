/*
 * Holds an event's Id, Nome and Mapa as plain public fields.
 */
package br.com.beltebex.project.Classes;

public class Evento {
    public int Id;
    public String Nome, Mapa;
}
