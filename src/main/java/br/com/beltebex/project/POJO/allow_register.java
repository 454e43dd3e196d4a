/*
 * One flag, allow_to_register, read from a JSON answer by field name.
 */
package br.com.beltebex.project.POJO;

public class allow_register {
    public boolean allow_to_register;
}
