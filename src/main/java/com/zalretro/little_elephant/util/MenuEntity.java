/*
 * Holds one menu entry's display text and its flag string. The six public constants are string
 * values defined for use as such flags.
 */
package com.zalretro.little_elephant.util;

public class MenuEntity {
    public static final String MENU_DASHBOARD = "menu_dashboard";
    public static final String MENU_BATTERY_STATE = "menu_battery_state";
    public static final String MENU_PARAM_LIST = "menu_param_list";
    public static final String MENU_PARAM_SET = "menu_param_set";
    public static final String MENU_CONNECT = "menu_connect";
    public static final String MENU_ABOUTUS = "menu_ABOUTUS";

    public String menuTxt;
    public String menuFlag;
}
