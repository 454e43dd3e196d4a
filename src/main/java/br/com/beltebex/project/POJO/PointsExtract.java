package br.com.beltebex.project.POJO;

/**
 * One entry of the points statement: what earned the points, and in which category.
 */
public class PointsExtract {
    public int Id, CategoriaId, Pontos;
    public String Descricao;
}
