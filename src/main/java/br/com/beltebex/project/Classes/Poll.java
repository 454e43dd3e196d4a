package br.com.beltebex.project.Classes;

/**
 * An entry of the event's extra lists: a title and the page it links to.
 */
public class Poll {
    public int Id;
    public String Titulo, Link;
}
