/*
 * Holds one selectable entry: whether it is selected, its name, a numeric id and an itemline
 * string. The constructor sets all four, and each has a getter and a setter with no checks or
 * derived values.
 */
package com.zalretro.little_elephant.entity;

public class BottomSelectBean {
    private boolean itemSelect;
    private String itemName;
    private int itemid;
    private String itemline;


    public BottomSelectBean(boolean ItemSelect, String ItemName, int Itemid,String Itemline){
        this.itemSelect = ItemSelect;
        this.itemName = ItemName;
        this.itemid = Itemid;
        this.itemline = Itemline;
    }

    public String getItemline() {
        return itemline;
    }

    public void setItemline(String itemline) {
        this.itemline = itemline;
    }

    public boolean isItemSelect() {
        return itemSelect;
    }

    public void setItemSelect(boolean itemSelect) {
        this.itemSelect = itemSelect;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getItemid() {
        return itemid;
    }

    public void setItemid(int itemid) {
        this.itemid = itemid;
    }
}
