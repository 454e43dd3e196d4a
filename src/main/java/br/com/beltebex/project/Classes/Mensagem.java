package br.com.beltebex.project.Classes;

/**
 * A chat message between two members.
 */
public class Mensagem {
    public int RemetenteId, DestinatarioId;
    public String Texto;

    public Mensagem(String Texto) {
        this.Texto = Texto;
    }
}
