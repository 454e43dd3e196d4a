/*
 * Id and Nome of a feed category; being Serializable lets it travel in Intents and Bundles.
 */
package br.com.beltebex.project.POJO;

import java.io.Serializable;

public class FeedCategory implements Serializable {
    public int Id;
    public String Nome;
}
