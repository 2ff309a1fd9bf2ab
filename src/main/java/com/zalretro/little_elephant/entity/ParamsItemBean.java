package com.zalretro.little_elephant.entity;

/**
 * One row of the parameters menu: an id, the label (clicks are dispatched by it) and the icon.
 */
public class ParamsItemBean {
    private int id;
    private String name;
    private int iconImg;

    /**
     * iconImg must be a drawable or mipmap resource id.
     */
    public ParamsItemBean(int id, String name, int iconImg) {
        this.id = id;
        this.name = name;
        this.iconImg = iconImg;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIconImg() {
        return iconImg;
    }
}
