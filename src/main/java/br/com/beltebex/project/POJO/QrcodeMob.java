/*
 * A single string field, data, which a JSON body maps onto by name.
 */
package br.com.beltebex.project.POJO;

public class QrcodeMob {
    public String data;
}
