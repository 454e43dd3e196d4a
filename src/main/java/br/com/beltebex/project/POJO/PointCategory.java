/*
 * A category's Id and Nome as plain public fields.
 */
package br.com.beltebex.project.POJO;

public class PointCategory {
    public int Id;
    public String Nome;
}
