package com.ralnovan.vezuzerno.drawer;

/**
 * Pairs an id with a name. toString returns the name, which Item.getAddress uses as label text.
 */
public class Option {
    private Integer id;
    public String name;

    public Option(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
