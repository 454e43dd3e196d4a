/*
 * UserReport builds an instance with only UsuarioId set, leaving Id at 0.
 */
package br.com.beltebex.project.POJO;

/**
 * A report about a member.
 */
public class Denuncia {
    public int Id;
    public int UsuarioId;

    public static Denuncia UserReport(int usuarioId) {
        Denuncia denuncia = new Denuncia();
        denuncia.UsuarioId = usuarioId;
        return denuncia;
    }
}
