package br.com.beltebex.project.Classes;

/**
 * A post of the event's feed, with its author.
 */
public class Publicacao {
    public int Id;
    public int UsuarioId;
    public Usuario Usuario;
    public String Texto, Imagem;
    public int Curtidas;
    public boolean Curtido;
}
