package br.com.beltebex.project.POJO;

/**
 * An option of the profile form's lists (states, cities, genders): its id and its name.
 */
public class Team {
    public int id;
    public String name;

    public Team(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
